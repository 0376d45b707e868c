/*
 * Lets the user tick days of the week and hands the choice back as a seven-character string of "0"
 * and "1". onCreate reads the "str2Binary" extra, initView binds the seven check images, and
 * setSelectState then copies the string into strSelect and shows the matching images. selectRepet
 * flips one day at a time, keeping the image's Integer tag, its visibility and one strSelect
 * character in step. Leaving through tvBack or the Back key joins strSelect in index order and
 * finishes with result code 100 and the extra "result".
 */
package com.example.mytt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnotix.smartswitch.R;

public class WeekSelectActivity extends BaseActivity {
	/**
	 * Check-mark images whose Integer tag (1 ticked, 0 not) mirrors one strSelect index: m_img1 to
	 * m_img5 pair with indices 5 down to 1, m_img6 with index 0 and m_img7 with index 6.
	 */
	private ImageView m_img1,m_img2,m_img3,m_img4,m_img5,m_img6,m_img7;
	/**
	 * Index i holds character i of the incoming str2Binary (0 Saturday ... 5 Monday, 6 Sunday); see
	 * setSelectState.
	 */
	private String[] strSelect = new String[]{"0","0","0","0","0","0","1"};//存储每天的选中状态
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_week_select);
		
		Intent intent = getIntent();
		String str2Binary = intent.getStringExtra("str2Binary");
		
		// initView must run first, since setSelectState works through the m_img fields that
		// initView assigns and would throw on null fields otherwise.
		initView();
		setSelectState(str2Binary);
	}

	private void initView() {
		findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//返回选择的星期
				String strNowSelect = strSelect[0]+strSelect[1]+strSelect[2]+strSelect[3]+strSelect[4]+strSelect[5]+strSelect[6];
				// Uses the same result code and "result" key as the Back-key path in
				// dispatchKeyEvent, so the caller gets the same reply either way.
				Intent intent = new Intent();
				intent.putExtra("result", strNowSelect);
				setResult(100, intent);
				finish();
			}
		});
		
		LinearLayout linearL = (LinearLayout) findViewById(R.id.include1);

		m_img1 = (ImageView) linearL.findViewById(R.id.img1);
		m_img2 = (ImageView) linearL.findViewById(R.id.img2);
		m_img3 = (ImageView) linearL.findViewById(R.id.img3);
		m_img4 = (ImageView) linearL.findViewById(R.id.img4);
		m_img5 = (ImageView) linearL.findViewById(R.id.img5);
		m_img6= (ImageView) linearL.findViewById(R.id.img6);
		m_img7= (ImageView) linearL.findViewById(R.id.img7);		
		
		//tag为1表示选中，0表示未选中
		m_img1.setTag(0);
		m_img2.setTag(0);
		m_img3.setTag(0);
		m_img4.setTag(0);
		m_img5.setTag(0);
		m_img6.setTag(0);
		// Only m_img7 starts ticked, matching strSelect's default "1" at index 6; in onCreate,
		// setSelectState overwrites these tags right after.
		m_img7.setTag(1);
		
	}
	
	/**
	 * Copies strPeriod into strSelect and shows the matching check marks. strPeriod
	 * must be exactly seven characters: any other non-zero length throws from substring, and null
	 * throws. An empty string keeps the defaults. Example: "1000001" sets strSelect[0] and
	 * strSelect[6] to "1", so m_img7 and m_img6 become visible.
	 */
	private void setSelectState(String strPeriod){
		for(int i=0; i<strPeriod.length(); i++){

			strSelect[i] = strPeriod.substring(i, i+1);
		}
		
		// Index 6 drives m_img7, then indices 5 down to 0 drive m_img1 to m_img6, the same pairing
		// selectRepet uses; any character other than "1" counts as unticked.
		if(strSelect[6].equals("1")){
			m_img7.setTag(1);
			m_img7.setVisibility(View.VISIBLE);
		}else{
			m_img7.setTag(0);
			m_img7.setVisibility(View.INVISIBLE);
		}
		if(strSelect[5].equals("1")){
			m_img1.setTag(1);
			m_img1.setVisibility(View.VISIBLE);
		}else{
			m_img1.setTag(0);
			m_img1.setVisibility(View.INVISIBLE);
		}
		if(strSelect[4].equals("1")){
			m_img2.setTag(1);
			m_img2.setVisibility(View.VISIBLE);
		}else{
			m_img2.setTag(0);
			m_img2.setVisibility(View.INVISIBLE);
		}
		if(strSelect[3].equals("1")){
			m_img3.setTag(1);
			m_img3.setVisibility(View.VISIBLE);
		}else{
			m_img3.setTag(0);
			m_img3.setVisibility(View.INVISIBLE);
		}
		if(strSelect[2].equals("1")){
			m_img4.setTag(1);
			m_img4.setVisibility(View.VISIBLE);
		}else{
			m_img4.setTag(0);
			m_img4.setVisibility(View.INVISIBLE);
		}
		if(strSelect[1].equals("1")){
			m_img5.setTag(1);
			m_img5.setVisibility(View.VISIBLE);
		}else{
			m_img5.setTag(0);
			m_img5.setVisibility(View.INVISIBLE);
		}
		if(strSelect[0].equals("1")){
			m_img6.setTag(1);
			m_img6.setVisibility(View.VISIBLE);
		}else{
			m_img6.setTag(0);
			m_img6.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_BACK:
			// Only the down event of Back saves and finishes; the up event of Back and every other
			// key are passed to the superclass.
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				// Joining in index order, as tvBack does, restores the order of str2Binary. For
				// example, "1000001" comes back as "1000001" if nothing was changed.
				String strNowSelect = strSelect[0]+strSelect[1]+strSelect[2]+strSelect[3]+strSelect[4]+strSelect[5]+strSelect[6];
				Intent intent = new Intent();
				intent.putExtra("result", strNowSelect);
				setResult(100, intent);
				finish();				
			}else{
				ret = super.dispatchKeyEvent(event);
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		
		return ret;
	}	
	
	/**
	 * Toggles the day whose row was clicked: reads that image's tag, flips it, writes the paired
	 * strSelect character and shows or hides the image. Example: clicking ll1 while m_img1's tag
	 * is 0 sets the tag to 1 and strSelect[5] to "1", and makes m_img1 visible. Views with other
	 * ids change nothing.
	 */
	public void selectRepet(View v){
		switch (v.getId()) {
		case R.id.ll1:
			// The cast needs an Integer tag, which the int setTag calls in initView and
			// setSelectState supply through autoboxing.
			if((Integer)m_img1.getTag() == 0){
				m_img1.setTag(1);
				strSelect[5] = "1";
				m_img1.setVisibility(View.VISIBLE);
			}else{
				m_img1.setTag(0);
				strSelect[5] = "0";
				m_img1.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ll2:
			if((Integer)m_img2.getTag() == 0){
				m_img2.setTag(1);
				strSelect[4] = "1";
				m_img2.setVisibility(View.VISIBLE);
			}else{
				m_img2.setTag(0);
				strSelect[4] = "0";
				m_img2.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ll3:
			if((Integer)m_img3.getTag() == 0){
				m_img3.setTag(1);
				strSelect[3] = "1";
				m_img3.setVisibility(View.VISIBLE);
			}else{
				m_img3.setTag(0);
				strSelect[3] = "0";
				m_img3.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ll4:
			if((Integer)m_img4.getTag() == 0){
				m_img4.setTag(1);
				strSelect[2] = "1";
				m_img4.setVisibility(View.VISIBLE);
			}else{
				m_img4.setTag(0);
				strSelect[2] = "0";
				m_img4.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ll5:
			if((Integer)m_img5.getTag() == 0){
				m_img5.setTag(1);
				strSelect[1] = "1";
				m_img5.setVisibility(View.VISIBLE);
			}else{
				m_img5.setTag(0);
				strSelect[1] = "0";
				m_img5.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ll7:
			if((Integer)m_img7.getTag() == 0){
				m_img7.setTag(1);
				strSelect[6] = "1";
				m_img7.setVisibility(View.VISIBLE);
			}else{
				m_img7.setTag(0);
				strSelect[6] = "0";
				m_img7.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.ll6:
			if((Integer)m_img6.getTag() == 0){
				m_img6.setTag(1);
				strSelect[0] = "1";
				m_img6.setVisibility(View.VISIBLE);
			}else{
				m_img6.setTag(0);
				strSelect[0] = "0";
				m_img6.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}
}
