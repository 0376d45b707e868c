/*
 * Shows the phone's current Wi-Fi name and takes the Wi-Fi password, then hands both to
 * ConnectDeviceWifiActivity as the "ssid" and "pwd" extras and closes itself. onCreate starts a
 * UdpServer on its own thread, feeding results back through the handler field, and registers a
 * connectivity receiver that keeps the SSID label current. onDestroy undoes both: it unregisters
 * the receiver and tells the UdpServer to stop. The loading dialog and the smartLinkExportObject
 * connection are shared between the handler, the button listeners and the popup.
 */
package com.example.mytt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mytt.helper.SmartLinkExportObject;
import com.example.mytt.helper.UdpServer;
import com.example.mytt.view.AreaAddWindowHint;
import com.example.mytt.view.LoadingDialog;
import com.valnotix.smartswitch.R;

/**
 * 智能配网
 */
public class SmartLinkActivity extends Activity {

	private ImageView m_imgPwd;
	private TextView m_tvSSID, m_tvChangeWifi;
	private EditText m_edPwd;
	private Button m_btnConfig;
	private LinearLayout m_llParent;

	private boolean showPwd = false;
	private String SSID, PWD;

	private SmartLinkExportObject smartLinkExportObject = null;
	private UdpServer udpServer = null;
	private LoadingDialog loadingDialog = null;
	/**
	 * Built during activity construction on the main thread, so its messages run on the UI thread
	 * even though UdpServer posts them from a worker thread. Code -654123 only dismisses the
	 * loading dialog and shows a toast. Code 666888 also closes the smart-link connection and
	 * opens the success dialog. Any other code is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -654123:
				loadingDialog.dismiss();
				Toast.makeText(SmartLinkActivity.this, getString(R.string.peizhi_jieshu), Toast.LENGTH_SHORT).show();
				break;
			case 666888:
				loadingDialog.dismiss();
				smartLinkExportObject.closeConnection();
				Toast.makeText(SmartLinkActivity.this, getString(R.string.peizhi_chenggong), Toast.LENGTH_SHORT).show();
				returnDialog();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airkiss);

		smartLinkExportObject = new SmartLinkExportObject(SmartLinkActivity.this);
		loadingDialog = new LoadingDialog(SmartLinkActivity.this, R.style.LoadingDialogStyle);
		// With cancelling disabled, the Back key cannot close the dialog, so only the handler
		// cases above dismiss it.
		loadingDialog.setCancelable(false);

		// The server gets the handler so it can report back, and it runs on its own thread so the
		// UI thread is never blocked. It keeps running until onDestroy clears its life flag.
		udpServer = new UdpServer(handler);
		udpServer.setListenerType(1);
		Thread t = new Thread(udpServer);
		t.start();

		m_imgPwd = (ImageView) findViewById(R.id.imgPwdState);
		m_tvSSID = (TextView) findViewById(R.id.tvSSID);
		m_edPwd = (EditText) findViewById(R.id.edPwd);
		m_btnConfig = (Button) findViewById(R.id.tvConfig);
		m_llParent = (LinearLayout) findViewById(R.id.llParent);

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.d("wifiInfo", wifiInfo.toString());
		String ssid = wifiInfo.getSSID();
		// Strips the double quotes that getSSID may put around the network name, so a value of
		// "\"Home\"" becomes Home. When the SDK number cannot be parsed, the version is 0 and the
		// quotes stay.
		if (getAndroidSDKVersion() > 13) {
			ssid = ssid.replaceAll("\"", "");
		}

		m_tvSSID.setText(ssid);

		m_btnConfig.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The SSID is read back from the label, so it is whatever onCreate or the
				// connectivity receiver last wrote there.
				SSID = m_tvSSID.getText().toString();
				PWD = m_edPwd.getText().toString();
				// An empty password only triggers a confirmation dialog, and confirming it still
				// starts the same activity with the empty password. Both paths call finish(), so
				// this screen leaves the back stack.
				if (PWD.equals("")) {
					hintRegister(getString(R.string.xitong), getString(R.string.peizhi_mimakong));
				} else {
					Log.e("AKeyConfigActivity", "开始配置！");
					Intent intent = new Intent(SmartLinkActivity.this, ConnectDeviceWifiActivity.class);
					intent.putExtra("ssid", SSID);
					intent.putExtra("pwd", PWD);
					startActivity(intent);
					finish();
				}
			}
		});

		// Closes the connection and sends the same broadcast as the success dialog before leaving.
		findViewById(R.id.tvDelete).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				smartLinkExportObject.closeConnection();
				sendBroadcast(new Intent("BROADCAST_CONFIG_SUCCESS"));
				finish();
			}
		});

		// Tapping empty space in the layout hides the soft keyboard.
		findViewById(R.id.llParent).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

		// Toggles the password between visible and masked, but leaves the eye icon unchanged. The
		// icon listener below shares showPwd, so the two controls stay in step on visibility.
		findViewById(R.id.tvPwdShow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!showPwd) {
					m_edPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					showPwd = true;
				} else {
					m_edPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					showPwd = false;
				}
			}
		});
		findViewById(R.id.imgPwdState).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!showPwd) {
					m_edPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					showPwd = true;
					m_imgPwd.setImageResource(R.drawable.img_pwd_show);
				} else {
					m_edPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
					showPwd = false;
					m_imgPwd.setImageResource(R.drawable.img_pwd_hide);
				}
			}
		});

		m_tvChangeWifi = (TextView) findViewById(R.id.tvChangeWifi);
		// Html.fromHtml with <u> tags shows the label underlined, so it looks like a link.
		m_tvChangeWifi.setText(Html.fromHtml("<u>" + getString(R.string.genghuan_wifi) + "</u>"));
		m_tvChangeWifi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		// Must be paired with the unregisterReceiver call in onDestroy.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myNetReceiver, mFilter);
	}
	

	/**
	 * title is the dialog title and content its message. Confirming starts ConnectDeviceWifiActivity
	 * with the current SSID and PWD fields.
	 */
	private void hintRegister(String title, String content) {
		// The string passed to refreshListener is ignored. Confirming always uses the SSID and PWD
		// fields as the click handler last set them.
		AreaAddWindowHint pwdDialog = new AreaAddWindowHint(SmartLinkActivity.this, R.style.dialog_style, title,
				new AreaAddWindowHint.PeriodListener() {

					@Override
					public void refreshListener(String string) {
						Log.e("AKeyConfigActivity", "开始配置！");
						Intent intent = new Intent(SmartLinkActivity.this, ConnectDeviceWifiActivity.class);
						intent.putExtra("ssid", SSID);
						intent.putExtra("pwd", PWD);
						startActivity(intent);
						finish();
					}
				}, content);
		pwdDialog.show();
	}

	/**
	 * Opened by the handler on code 666888. Confirming sends the same broadcast and finish as the
	 * tvDelete button.
	 */
	private void returnDialog() {
		AreaAddWindowHint hintDialog = new AreaAddWindowHint(SmartLinkActivity.this, R.style.Dialogstyle, getString(R.string.xitong),
				new AreaAddWindowHint.PeriodListener() {
					public void refreshListener(String content) {
						sendBroadcast(new Intent("BROADCAST_CONFIG_SUCCESS"));
						finish();
					}

				}, getString(R.string.peizhi_chenggong));
		hintDialog.show();
	}

	private View popupWindowWifi = null;
	private TextView popupText = null, popupTime = null, popupCancel = null;
	private PopupWindow m_popupWindowConfig = null;
	/**
	 * The popup view and window are built on the first call and reused afterwards. Each call
	 * updates only the main text, rebinds the cancel listener and shows the popup full-screen,
	 * centred over m_llParent. Cancelling closes the smart-link connection and dismisses the
	 * popup.
	 */
	private void showFind(String sText, String sTime) {
		if (popupWindowWifi == null) {
			popupWindowWifi = LayoutInflater.from(SmartLinkActivity.this).inflate(R.layout.popup_window_find_config_device, null);
			popupText = (TextView) popupWindowWifi.findViewById(R.id.tvFindDeviceText);
			popupTime = (TextView) popupWindowWifi.findViewById(R.id.tvTime);
			popupCancel = (TextView) popupWindowWifi.findViewById(R.id.tvCancel);
		}
		if (m_popupWindowConfig == null) {
			m_popupWindowConfig = new PopupWindow(popupWindowWifi, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		popupText.setText(sText);
		popupCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				smartLinkExportObject.closeConnection();
				m_popupWindowConfig.dismiss();
			}
		});
		m_popupWindowConfig.setFocusable(true);
		m_popupWindowConfig.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}

	/**
	 * The wait for the UDP server runs on a separate thread, so the loop that spins until
	 * getLifeMsg() returns false does not freeze the UI while the activity is torn down.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myNetReceiver);
		Thread thread = new Thread(new Runnable() {
			public void run() {

				if (udpServer != null) {
					udpServer.setUdpLife(false);

					while (udpServer.getLifeMsg()) {
					}

					Looper.getMainLooper();
				}
			}
		});

		thread.start();
	}

	/**
	 * Runs on each connectivity change. If there is no active network, or it is unavailable,
	 * nothing happens. A Wi-Fi network refreshes the SSID label, using the same quote stripping as
	 * onCreate. Ethernet and mobile networks are only logged.
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 获得网络连接服务
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						String ssid = wifiManager.getConnectionInfo().getSSID();
						if (getAndroidSDKVersion() > 13) {
							ssid = ssid.replaceAll("\"", "");
						}
						Log.e("网络监测", "当前网络为wifi，ssid=" + ssid);
						m_tvSSID.setText(ssid);
					} else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
						Log.e("网络监测", "当前网络2G");
					} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						Log.e("网络监测", "当前网络3G");
					}
				}
			}
		}
	};

	/**
	 * Parses the string form Build.VERSION.SDK. On a NumberFormatException it returns 0, which
	 * makes every "> 13" check false.
	 */
	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return version;
	}
}
