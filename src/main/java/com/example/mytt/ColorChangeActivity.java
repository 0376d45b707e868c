/*
 * Shows a color picker and a brightness seek bar for the one device passed in the "device" intent
 * extra, and sends the chosen color and brightness as a hex text frame through GlinkAgent.
 * Releasing the picker and releasing the seek bar both build the same frame from the stored red,
 * green and blue fields plus the current seek bar progress, so each control resends the other's
 * last value. A broadcast receiver is registered in onCreate and unregistered in onDestroy. It
 * updates the title's online suffix and the device's online flag, and SendData checks that flag
 * before sending.
 */
package com.example.mytt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.SendPipeListener;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.view.ColorPickerView;
import com.example.mytt.view.ColorPickerView.onColorChangedListener;
import com.example.mytt.view.ColorPickerView.onColorStopListener;
import com.valnotix.smartswitch.R;

public class ColorChangeActivity extends BaseActivity implements OnClickListener {
	private TextView m_tvName;
	private SeekBar m_seekBar;
	private TextView m_tvNowValue;
	private TextView m_tvNowColor;
	private ColorPickerView colorPickerView;
	private DeviceInfoCache nowDevice;
	/**
	 * Last color released on the picker; until the picker is first released, a brightness change
	 * sends these starting values.
	 */
	private int iRed = 110;
	private int iGreen = 0;
	private int iBlue = 255;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_change);
		// initUI and SendData use this without a null check, so the caller must supply the extra.
		nowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
		initUI();
		reciverBand();
	}

	private void initUI() {
		findViewById(R.id.tvDelete).setOnClickListener(this);
		m_tvName = (TextView) findViewById(R.id.tvName);
		// The online label is set unconditionally here; only the broadcast receiver changes it
		// later.
		m_tvName.setText(nowDevice.getName() + "(在线)");
		m_tvNowValue = (TextView) findViewById(R.id.tvNowValue);
		m_tvNowColor = (TextView) findViewById(R.id.tvNowColor);
		m_seekBar = (SeekBar) findViewById(R.id.seekBar);

		colorPickerView = (ColorPickerView) findViewById(R.id.cpv);
		// Fires while dragging and only updates the text, so no frame is sent until the drag
		// stops.
		colorPickerView.setColorChangedListener(new onColorChangedListener() {
			@Override
			public void colorChanged(int red, int green, int blue) {
				int colorRGB = Color.rgb(red, green, blue);
				m_tvNowColor.setText("当前色值：R:" + red + "，\rG:" + green + "，\rB:" + blue);
			}
		});
		// On release the color is stored first, so a later brightness change reuses it, and then a
		// frame is sent.
		colorPickerView.setColorStopListener(new onColorStopListener() {
			@Override
			public void colorStop(int red, int green, int blue) {
				iRed = red;
				iGreen = green;
				iBlue = blue;
				
				// The frame is the fixed prefix, then two lowercase hex digits each for red,
				// green, blue and seek progress, then the fixed suffix. For example, 110, 0, 255
				// and progress 50 give aa056e00ff320000000000bb, where 0 is padded to "00".
				String data = "aa05";
				String sR = Integer.toHexString(iRed);
				if (sR.length() < 2) {
					sR = "0" + sR;
				}

				String sG = Integer.toHexString(iGreen);
				if (sG.length() < 2) {
					sG = "0" + sG;
				}

				String sB = Integer.toHexString(iBlue);
				if (sB.length() < 2) {
					sB = "0" + sB;
				}

				// Progress is read at send time, so the frame carries whatever brightness the bar
				// shows now.
				String sL = Integer.toHexString(m_seekBar.getProgress());
				if (sL.length() < 2) {
					sL = "0" + sL;
				}

				data += sR + sG + sB + sL + "0000000000bb";
				SendData(data);
			}
		});

		m_seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only releasing the bar sends; intermediate progress changes update the label
				// alone.
				String data = "aa05";
				String sR = Integer.toHexString(iRed);
				if (sR.length() < 2) {
					sR = "0" + sR;
				}

				String sG = Integer.toHexString(iGreen);
				if (sG.length() < 2) {
					sG = "0" + sG;
				}

				String sB = Integer.toHexString(iBlue);
				if (sB.length() < 2) {
					sB = "0" + sB;
				}

				String sL = Integer.toHexString(seekBar.getProgress());
				if (sL.length() < 2) {
					sL = "0" + sL;
				}

				data += sR + sG + sB + sL + "0000000000bb";
				SendData(data);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs on every change, user-driven or not, so the label follows the bar while
				// dragging.
				m_tvNowValue.setText("" + progress);
			}
		});
	}

	/**
	 * These actions are the only ones this screen's receiver reacts to; the registration pairs
	 * with the unregister in onDestroy.
	 */
	private void reciverBand() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");// SOCKET连接成功
		myIntentFilter.addAction("SOCKET_ON_COLSED");// SOCKET连接失败
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");// 广域网收到透传数据
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");// 局域网收到透传数据
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");// 广域网收到透传数据
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");// 局域网收到透传数据
		myIntentFilter.addAction("DEVICE_STATUS");// 设备上下线通知
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvDelete:
			finish();
			break;
		}
	}

	private void SendData(String data) {
		// Only 1 counts as online. The receiver writes 2 on socket close and the raw status extra
		// on a status broadcast, so any other value shows the offline toast and drops the frame.
		if (nowDevice.getOnLine() != 1) {
			Toast.makeText(ColorChangeActivity.this, "设备已离线", Toast.LENGTH_SHORT).show();
		} else {
			// The frame is wrapped with the device MAC, and the send result goes to
			// sendPipeListener, whose callback does nothing with it.
			MessageEntity msg1 = new MessageEntity(data, "000000", nowDevice.getMac());
			GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(), msg1, sendPipeListener);
		}
	}

	private SendPipeListener sendPipeListener = new SendPipeListener() {
		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onSendLocalPipeData(MessageEntity msg, int resultcode, String errorReason) throws RemoteException {
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("SOCKET_ON_CONNECTED")) {// SOCKET连接成功
			} else if (action.equals("SOCKET_ON_COLSED")) {// SOCKET连接失败
				// Marks this device offline on any socket close, without checking which device the
				// broadcast concerns.
				m_tvName.setText(nowDevice.getName() + "(离线)");
				nowDevice.setOnLine(2);
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {// 广域网收到透传数据
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");
				if (result_mac.equals(nowDevice.getMac())) {
				}
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {// 局域网收到透传数据
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");
				if (result_mac.equals(nowDevice.getMac())) {
				}
			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {// 广域网收到透传数据
			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {// 局域网收到透传数据
			} else if (action.equals("DEVICE_STATUS")) {
				String mac = intent.getStringExtra("DEVICE_MAC");
				// The MAC is compared case-insensitively here, while the pipe branches above use
				// exact equals.
				if (mac.equalsIgnoreCase(nowDevice.getMac())) {
					// Both values come from the same extra and only their defaults differ. When
					// the extra is missing, the label shows offline and the stored flag becomes
					// -1, which SendData also treats as offline.
					int glinkcode = intent.getIntExtra("DEVICE_STATUS", -1);
					int iOnline = intent.getIntExtra("DEVICE_STATUS", 2);
					if (iOnline == 1) {
						m_tvName.setText(nowDevice.getName() + "(在线)");
					} else {
						m_tvName.setText(nowDevice.getName() + "(离线)");
					}
					nowDevice.setOnLine(glinkcode);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in reciverBand, which onCreate calls.
		unregisterReceiver(mBroadcastReceiver);
	}
}
