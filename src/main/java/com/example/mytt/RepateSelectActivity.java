/*
 * Chooses a weekly repeat pattern, kept as a seven-character string of '0' and '1' in str2Binary,
 * together with its display label in strNowType. Four rows set fixed patterns, and the fifth opens
 * WeekSelectActivity for a custom pattern, which analysisWeek turns into a list of day labels. The
 * back arrow and the back key both return label and pattern under result code 100.
 */
package com.example.mytt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotix.smartswitch.R;

public class RepateSelectActivity extends BaseActivity{
	
	private ImageView m_img1, m_img2, m_img3, m_img4, m_img5;
	private TextView m_tvUserDay;
	/**
	 * str2Binary holds seven characters of '0' or '1'; strNowType is the label shown to the
	 * caller.
	 */
	private String str2Binary = "0000000", strNowType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repate_select);
		// The caller must supply this extra, because analysisWeek calls equals and substring on it
		// right away.
		str2Binary = getIntent().getStringExtra("str2Binary");
		initView();
		analysisWeek(str2Binary);
	}
	
	private void initView(){
		findViewById(R.id.tvBack).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("result", strNowType);
				// The label goes back under "result" and the pattern under "result2Binary".
				data.putExtra("result2Binary", str2Binary);//二进制
	            setResult(100, data);
	            finish();
			}
			
		});
		
		LinearLayout linearL = (LinearLayout) findViewById(R.id.include1);
		m_img1 = (ImageView) linearL.findViewById(R.id.img1);
		m_img2 = (ImageView) linearL.findViewById(R.id.img2);
		m_img3 = (ImageView) linearL.findViewById(R.id.img3);
		m_img4 = (ImageView) linearL.findViewById(R.id.img4);
		m_img5 = (ImageView) linearL.findViewById(R.id.img5);
		m_tvUserDay = (TextView) linearL.findViewById(R.id.tvUserDay);
	}
	
	/**
	 * Hides every checkmark and the custom text first, so exactly one preset mark is visible after
	 * the switch; the custom row leaves them all hidden until a result arrives.
	 */
	public void selectRepet(View view){
		m_img1.setVisibility(View.INVISIBLE);
		m_img2.setVisibility(View.INVISIBLE);
		m_img3.setVisibility(View.INVISIBLE);
		m_img4.setVisibility(View.INVISIBLE);
		m_img5.setVisibility(View.INVISIBLE);
		m_tvUserDay.setVisibility(View.GONE);
		switch(view.getId()){
		case R.id.ll1:
			m_img1.setVisibility(View.VISIBLE);
			strNowType = getString(R.string.zhouqi_1);
			str2Binary = "0000000";
			break;
		case R.id.ll2:
			m_img2.setVisibility(View.VISIBLE);
			strNowType = getString(R.string.zhouqi_0);
			str2Binary = "1111111";
			break;
		case R.id.ll3:
			m_img3.setVisibility(View.VISIBLE);
			strNowType = getString(R.string.zhouqi_5);
			str2Binary = "0111110";
			break;
		case R.id.ll4:
			m_img4.setVisibility(View.VISIBLE);
			strNowType = getString(R.string.zhouqi_2);
			str2Binary = "1000001";
			break;
		case R.id.ll5:
			// Passes the current pattern so the week picker can start from it.
			startActivityForResult(new Intent(RepateSelectActivity.this, WeekSelectActivity.class)
			.putExtra("str2Binary", str2Binary), 100);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null){
			// WeekSelectActivity sends the pattern itself under "result", unlike this screen,
			// which puts its label there.
			String sData = data.getStringExtra("result");
			str2Binary = sData;
			analysisWeek(sData);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent data = new Intent();
			data.putExtra("result", strNowType);
			data.putExtra("result2Binary", str2Binary);
            setResult(100, data);
            finish();
            // Returning false after finish makes the default back handling skip this event.
            return false;
		}
		
		return super.dispatchKeyEvent(event);
	} 
	
	private void analysisWeek(String strWeek){
		// The four presets match exactly; any other string is shown as custom day labels.
		if(strWeek.equals("0000000")){
			m_img1.setVisibility(View.VISIBLE);
			strNowType = getString(R.string.zhouqi_1);
			m_tvUserDay.setVisibility(View.GONE);
		} else{
			m_img1.setVisibility(View.INVISIBLE);
			if(strWeek.equals("1111111")){
				m_img2.setVisibility(View.VISIBLE);
				strNowType = getString(R.string.zhouqi_0);
				m_tvUserDay.setVisibility(View.GONE);
			} else if(strWeek.equals("0111110")){
				m_img3.setVisibility(View.VISIBLE);
				strNowType = getString(R.string.zhouqi_5);
				m_tvUserDay.setVisibility(View.GONE);
			} else if(strWeek.equals("1000001")){
				m_img4.setVisibility(View.VISIBLE);
				strNowType = getString(R.string.zhouqi_2);
				m_tvUserDay.setVisibility(View.GONE);
			} else{
				String strValue = "";
				// Characters are read from index 6 down to 0: index 6 gives zhouqi_w7, index 5
				// gives zhouqi_w1, and so on to index 0, which gives zhouqi_w6; "0000011" yields
				// the w7 label followed by the w1 label.
				if(strWeek.substring(6).equals("1")){
					strValue += (getString(R.string.zhouqi_w7) + "，");
				}
				if(strWeek.substring(5, 6).equals("1")){
					strValue += (getString(R.string.zhouqi_w1) + "，");
				}
				if(strWeek.substring(4, 5).equals("1")){
					strValue += (getString(R.string.zhouqi_w2) + "，");
				}
				if(strWeek.substring(3, 4).equals("1")){
					strValue += (getString(R.string.zhouqi_w3) + "，");
				}
				if(strWeek.substring(2, 3).equals("1")){
					strValue += (getString(R.string.zhouqi_w4) + "，");
				}
				if(strWeek.substring(1, 2).equals("1")){
					strValue += (getString(R.string.zhouqi_w5) + "，");
				}
				if(strWeek.substring(0, 1).equals("1")){
					strValue += (getString(R.string.zhouqi_w6) + "，");
				}
				m_tvUserDay.setVisibility(View.VISIBLE);
				// Drops the trailing "，"; strValue always has at least one label here, because the
				// only seven-character 0/1 string with no '1' is "0000000", which is handled
				// above.
				strValue = strValue.substring(0, strValue.length() - 1);
				m_img5.setVisibility(View.VISIBLE);
				strNowType = strValue;
				m_tvUserDay.setText(strValue);
			}
		}
		
	}
}
