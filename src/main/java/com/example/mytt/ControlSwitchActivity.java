/*
 * Shows one smart switch's on/off state and lets the user toggle it or open the timer and
 * deferred-action screens for the same device. The device arrives as the intent extra "device".
 * The logo's view tag holds the state the screen believes is current: initView and analysisData
 * write it, and ControlSwitch reads it to pick the command that SendData transmits. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, feeds hex text for this device's
 * MAC into SplitCombinationData, which passes complete frames to analysisData to redraw the
 * screen. DEVICE_STATUS broadcasts update the online flag that SendData checks.
 */
package com.example.mytt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.SendPipeListener;
import com.example.mytt.service.GlinkAgent;
import com.valnotix.smartswitch.R;

public class ControlSwitchActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout m_llParent;
	private ImageView m_imgSwitchLogo;
	private TextView m_tvNowState;
	private TextView m_tvTitleName;

	/**
	 * Changes to the switch flag and online status are made on this instance, and it is the object
	 * forwarded to the timer and defer screens.
	 */
	private DeviceInfoCache nowDevice;
	/**
	 * Holds the characters of a partly received frame between broadcasts; empty means no frame is
	 * in progress.
	 */
	private String oldData="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_switch);
		
		// Must not be null, because initView and every handler dereference it without a check.
		nowDevice = (DeviceInfoCache)getIntent().getSerializableExtra("device");
		
		initView();
		reciverBand();
	}

	private void initView() {
		m_llParent=(LinearLayout) findViewById(R.id.llParent);
		m_imgSwitchLogo=(ImageView)findViewById(R.id.imgSwitchLogo);
		m_tvNowState=(TextView)findViewById(R.id.tvNowState);
		m_tvTitleName = (TextView)findViewById(R.id.tvTitleName);
		m_tvTitleName.setText(nowDevice.getName());

		findViewById(R.id.img_top_left).setOnClickListener(this);
		findViewById(R.id.img_top_right).setOnClickListener(this);
		findViewById(R.id.llSwitch).setOnClickListener(this);
		findViewById(R.id.llTimer).setOnClickListener(this);
		findViewById(R.id.llDefer).setOnClickListener(this);
		m_imgSwitchLogo.setOnClickListener(this);
		
		// The Boolean tag is read back with a cast in ControlSwitch, so it has to be set before
		// any click can arrive.
		m_imgSwitchLogo.setTag(nowDevice.isBlSwitch());
		if (nowDevice.isBlSwitch()){
			m_tvNowState.setText(getString(R.string.switch_yikai));
			m_imgSwitchLogo.setImageResource(R.drawable.shut_on_bill);
			m_llParent.setBackgroundResource(R.drawable.plug_background_on_xx);
		}else{
			m_tvNowState.setText(getString(R.string.switch_yiguan));
			m_imgSwitchLogo.setImageResource(R.drawable.shut_off_bill);
			m_llParent.setBackgroundResource(R.drawable.plug_background_off_xx);
		}
	}
	
	private void reciverBand() {

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		myIntentFilter.addAction("SOCKET_ON_COLSED");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
		myIntentFilter.addAction("DEVICE_STATUS");
		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps cannot reach it; older versions use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_left:
			finish();
			break;
		// Tapping either the logo or the switch row sends the same toggle.
		case R.id.imgSwitchLogo:
			ControlSwitch();
			break;
		case R.id.llSwitch:
			ControlSwitch();
			break;
		case R.id.llTimer:
			startActivity(new Intent(this,TimerListActivity.class).putExtra("device", nowDevice));
			break;
		case R.id.llDefer:
			startActivity(new Intent(this,DeferActionActivity.class).putExtra("device", nowDevice));
			break;
		default:
			break;
		}
	}
	
	private void ControlSwitch() {
		// The tag, not nowDevice, chooses the command: false sends the first string and true sends
		// the second. The screen does not change here; it changes only when a reply frame reaches
		// analysisData.
		boolean swBool = (Boolean) m_imgSwitchLogo.getTag();
		if (!swBool) {
			SendData("AA01000101FFFFFFFFFFFFFFFFFFFFFFFF6405BB");
		}else{
			SendData("AA01000100FFFFFFFFFFFFFFFFFFFFFFFF6404BB");
		}
	}
	
	/**
	 * Reassembles hex text that may arrive split across several broadcasts: characters move two at
	 * a time into oldData, which persists between calls, and a lone trailing character is dropped.
	 * A frame starts with "CC0100" and its type sits at characters 6-8. Leading pairs that can't
	 * start a frame are dropped, and a frame of another type, or one that reaches its length without
	 * ending in "DD", empties the buffer.
	 */
	private void SplitCombinationData(String newData, String mac) {
		String Mac = mac.toLowerCase();
		while (newData.length() >= 2) {
			oldData += newData.substring(0, 2);
			newData = newData.substring(2);
			oldData = BaseVolume.dropBeforeHeader(oldData, "CC0100");
			if (oldData.length() >= 8 && oldData.substring(0, 6).equalsIgnoreCase("CC0100")) {
				if (oldData.substring(6, 8).equalsIgnoreCase("01")) {
					// A type-01 frame is a fixed 40 characters and is passed on only if it ends in
					// "DD" and characters 22-24 are "ff"; at that length the buffer is cleared
					// either way.
					if (oldData.length() == 40) {
						if (oldData.substring(oldData.length() - 2).equalsIgnoreCase("DD")
								&& oldData.substring(22, 24).equalsIgnoreCase("ff")) {
							analysisData(oldData,Mac);
						}
						oldData = "";
					}
				} else if (oldData.substring(6, 8).equalsIgnoreCase("02") && oldData.length() >= 14) {
					int dataNumber;
					try {
						dataNumber = Integer.parseInt(oldData.substring(12, 14), 16);
					} catch (NumberFormatException e) {
						oldData = "";
						continue;
					}
					// Worked example: with "01" at characters 10-12 and a count of "03", the
					// expected length is 3*8+14+6 = 44; with "02" it is 3*16+20 = 68; with "ff" or
					// any other code it is 20.
					int dataLength = dataNumber * 0 + 14 + 6;
					if (oldData.substring(10, 12).equalsIgnoreCase("ff")) {
						dataLength = dataNumber * 0 + 14 + 6;
					}
					if (oldData.substring(10, 12).equalsIgnoreCase("01")) {
						dataLength = dataNumber * 8 + 14 + 6;
					}
					if (oldData.substring(10, 12).equalsIgnoreCase("02")) {
						dataLength = dataNumber * 16 + 14 + 6;
					}
					if (oldData.length() == dataLength) {
						if (oldData.substring(oldData.length() - 2).equalsIgnoreCase("DD")) {
							analysisData(oldData,Mac);
						}
						oldData = "";
					}
				} else if (!oldData.substring(6, 8).equalsIgnoreCase("02")) {
					oldData = "";
				}

			}
		}
	}

	private void analysisData(String goodData, String mac) {
		// Only characters 8-10 are read: exactly "00" means off, and any other value means on. The
		// device flag, tag, text, icon and background are all set to match the two branches of
		// initView.
		if (goodData.substring(8, 10).equals("00")) {
			nowDevice.setBlSwitch(false);
			m_imgSwitchLogo.setTag(false);
			m_tvNowState.setText(getString(R.string.switch_yiguan));
			m_imgSwitchLogo.setImageResource(R.drawable.shut_off_bill);
			m_llParent.setBackgroundResource(R.drawable.plug_background_off_xx);
		} else {
			nowDevice.setBlSwitch(true);
			m_imgSwitchLogo.setTag(true);
			m_tvNowState.setText(getString(R.string.switch_yikai));
			m_imgSwitchLogo.setImageResource(R.drawable.shut_on_bill);
			m_llParent.setBackgroundResource(R.drawable.plug_background_on_xx);
		}
	}
	/**
	 * Passed as the callback to sendPipeData; the result it reports is not acted on.
	 */
	private SendPipeListener sendPipeListener = new SendPipeListener() {
		@Override
		public void onSendLocalPipeData(MessageEntity msg, int code, String message) throws RemoteException {}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};
	
	
	public void SendData(String data) {
		// Only an online value of exactly 1 sends; any other value, including the -1 default from
		// DEVICE_STATUS, shows a toast instead.
		if (nowDevice.getOnLine() !=1) {
			Toast.makeText(this, getString(R.string.switch_yilixian), Toast.LENGTH_SHORT).show();
		} else {
			MessageEntity msg1 = new MessageEntity(data, "000000", nowDevice.getMac());
			GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(), msg1, sendPipeListener);    
		}
	}
	
	private BroadcastReceiver mBroadcastReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("SOCKET_ON_CONNECTED")) {
				// nothing to do
			} else if (action.equals("SOCKET_ON_COLSED")) {
				// nothing to do
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN") || action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
				String data = intent.getStringExtra("result_data");
				String mac = intent.getStringExtra("result_mac");
				// Broadcasts for other devices or with missing extras are skipped, so the shared
				// buffer only ever holds this device's data.
				if (data != null && mac != null && mac.equalsIgnoreCase(nowDevice.getMac())) {
					SplitCombinationData(data, mac);
				}
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
				// taken with the WAN data above
			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {
				// nothing to do
			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {
				// nothing to do
			} else if (action.equals("DEVICE_STATUS")) {
				String mac = intent.getStringExtra("DEVICE_MAC");
				// Defaults to -1 when the extra is absent, which SendData then treats as offline.
				int status = intent.getIntExtra("DEVICE_STATUS", -1);
				if (mac != null && mac.equalsIgnoreCase(nowDevice.getMac())) {
					nowDevice.setOnLine(status);
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(mBroadcastReceiver);
	}
	
}
