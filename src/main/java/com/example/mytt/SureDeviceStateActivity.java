/*
 * Asks the user to confirm the socket's indicator-light state before Wi-Fi setup. The Next button
 * goes on to SmartLinkActivity only while the checkbox is ticked, and its text colour shows
 * whether it is active. Two status images alternate between pairs of coloured socket drawables to
 * illustrate the light states.
 */
package com.example.mytt;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.example.mytt.view.DeviceStatusChangeImageView;
import com.valnotix.smartswitch.R;

/**
 * 插上插座确认按钮
 */
public class SureDeviceStateActivity extends BaseActivity {

	private CheckBox m_cbLight;
	private Button m_btnNext;
	private TextView m_tvLightState;
	private DeviceStatusChangeImageView imgChange1;
	private DeviceStatusChangeImageView imgChange2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suredevice_state);

		// Back simply closes this screen without going on to setup.
		findViewById(R.id.tvBack).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		m_tvLightState = (TextView) findViewById(R.id.tvLightState);
		m_btnNext = (Button) findViewById(R.id.btnNext);
		m_cbLight = (CheckBox) findViewById(R.id.cbLight);

		m_tvLightState.setText(Html.fromHtml("<u>指示灯处于其他状态</u>"));
		// This colour change is only a visual cue. The real check is done again in the Next
		// button's listener.
		m_cbLight.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					m_btnNext.setTextColor(getResources().getColor(R.color.black));
				} else {
					m_btnNext.setTextColor(getResources().getColor(R.color.text_normal_color));
				}
			}
		});
		// Clicking Next while the box is unticked does nothing. When ticked, this activity is
		// finished after opening SmartLinkActivity, so Back from setup skips this screen.
		m_btnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_cbLight.isChecked()) {
					startActivity(new Intent(SureDeviceStateActivity.this, SmartLinkActivity.class));
					finish();
				}
			}
		});

		// Each view is handed two drawables to switch between, one pair for each of the two light
		// states shown.
		imgChange1 = (DeviceStatusChangeImageView) findViewById(R.id.ImgChangeStatus1);
		imgChange1.startChange(R.drawable.std_lifeline_icon_socket_bill_red, R.drawable.std_lifeline_icon_socket_bill_black);
		imgChange2 = (DeviceStatusChangeImageView) findViewById(R.id.ImgChangeStatus2);
		imgChange2.startChange(R.drawable.std_lifeline_icon_socket_bill_purple, R.drawable.std_lifeline_icon_socket_bill_blue);
	}
}
