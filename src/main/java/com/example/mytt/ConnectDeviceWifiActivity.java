/*
 * Guides the user to join a Wi-Fi network whose name contains a fixed marker, then finds a device
 * on it and passes the SSID and password from the intent extras to AKeyConfiguration. When the
 * screen resumes, checkWifiName starts findRunnable, which asks FindDeviceMacIp to search once a
 * second; results arrive through the shared handler. The first device-found message stops the
 * search, records the device and starts configuration with the same handler. After three matching
 * reboot replies, the screen opens WaitConnectActivity with that device and finishes. onDestroy
 * stops both loops and unregisters the connectivity receiver.
 */
package com.example.mytt;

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
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.helper.AKeyConfiguration;
import com.example.mytt.helper.FindDeviceMacIp;
import com.example.mytt.view.AreaAddWindowHint;
import com.example.mytt.view.AreaAddWindowHint.PeriodListener;
import com.example.mytt.view.LoadingDialog;
import com.valnotix.smartswitch.R;

public class ConnectDeviceWifiActivity extends BaseActivity {
	private String strSSID = "";
	private String strPWD = "";
	private AKeyConfiguration aKey;

	private TextView m_tvNowWifo;
	private TextView m_tvNotConnect;
	private FindDeviceMacIp findDevice = new FindDeviceMacIp();
	/**
	 * Set by the first device-found message and used as a guard so that later found messages are
	 * ignored; it is cleared after a hand-off or a new name check.
	 */
	private DeviceInfoCache willConfigDevice = null;
	/**
	 * Counts replies containing the reboot command; the third one triggers the hand-off.
	 */
	private int sendRbCount = 0;
	private LoadingDialog loading;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connectdevice_wifi);
		strSSID = getIntent().getStringExtra("ssid");
		strPWD = getIntent().getStringExtra("pwd");
		// Not cancelable, so only a failure message, the hand-off or onDestroy dismisses it.
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		loading.setCancelable(false);
		initUI();

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myNetReceiver, mFilter);

	}

	private void initUI() {
		m_tvNowWifo = (TextView) findViewById(R.id.tvNowWifi);
		m_tvNotConnect = (TextView) findViewById(R.id.tvNotConnect);
		m_tvNotConnect.setText(Html.fromHtml("<u>" + getString(R.string.wufa_lianjie) + "</u>"));
		m_tvNotConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm action of this dialog opens SureDeviceStateActivity and finishes
				// this screen.
				hintRegister(getString(R.string.xitong), getString(R.string.anzhao_tishi));
			}
		});

		findViewById(R.id.tvDelete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.tvTitleName).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		findViewById(R.id.tvConfig).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the user returns from system settings, onResume runs checkWifiName.
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		// 获取wifi连接需要wifiManager
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.d("wifiInfo", wifiInfo.toString());
		String ssid = wifiInfo.getSSID();
		// Strips the double quotes that getSSID can wrap around the name, so the shown and matched
		// text is bare.
		if (getAndroidSDKVersion() > 13) {
			ssid = ssid.replaceAll("\"", "");
		}
		Log.e("ConnectDeviceWifiActivity", "网络监测，当前网络为wifi，ssid=" + ssid);
		m_tvNowWifo.setText(getString(R.string.dangqian_wifi) + ssid);

	}

	private void hintRegister(String title, String content) {
		// 注册对话框
		AreaAddWindowHint hintDialog = new AreaAddWindowHint(this, R.style.dialog_style, title, new PeriodListener() {
			@Override
			public void refreshListener(String string) {
				startActivity(new Intent(ConnectDeviceWifiActivity.this, SureDeviceStateActivity.class));
				finish();
			}
		}, content);
		hintDialog.show();
	}

	/**
	 * The first onResume comes from the launch itself and is skipped; every later resume checks
	 * the network name.
	 */
	private boolean isFirstShow = true;
	private boolean isActive;

	@Override
	public void onResume() {
		super.onResume();
		if (isFirstShow) {
			Log.e("ConnectDeviceWifiActivity", "第一次显示，则不需要管!!!!");
			isFirstShow = false;
		} else {
			Log.e("ConnectDeviceWifiActivity", "程序从后台唤醒,需要判断当前的wifi名称!!!!");
			checkWifiName();
		}

		if (!isActive) {
			isActive = true;
		}
	}

	private void checkWifiName() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.d("wifiInfo", wifiInfo.toString());
		String ssid = wifiInfo.getSSID();
		if (getAndroidSDKVersion() > 13) {
			ssid = ssid.replaceAll("\"", "");
		}
		Log.e("ConnectDeviceWifiActivity", "网络监测，当前网络为wifi，ssid=" + ssid);
		m_tvNowWifo.setText(getString(R.string.dangqian_wifi) + ssid);

		// A substring match anywhere in the name. Clearing willConfigDevice and the reboot reply
		// count lets the next device-found message start a fresh configuration.
		if (ssid.indexOf("Hi-Switch") >= 0) {
			willConfigDevice = null;
			sendRbCount = 0;
			loading.show();
			loading.updateStatusText(getString(R.string.jian_suo_zhong));
			// Posting without delay runs the first search at once; the runnable then keeps
			// rescheduling itself.
			handler.post(findRunnable);
		} else {
			// The dialog cannot be dismissed without its button, which opens Wi-Fi settings;
			// coming back triggers this check again.
			AreaAddWindowHint hintDialog = new AreaAddWindowHint(this, R.style.dialog_style, getString(R.string.xitong), new PeriodListener() {
				@Override
				public void refreshListener(String string) {
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			}, getString(R.string.lianjie_tishi), true);
			hintDialog.setCancelable(false);
			hintDialog.show();
		}
	}

	/**
	 * Shared by the search loop and AKeyConfiguration, so each message code below can come from
	 * either path.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 666) {
				Log.e("ConnectDeviceWifiActivity", "AT指令已全部发送完成！");
			}

			if (msg.what == 555) {// 配置失败
				// aKey is still null when a failure arrives before any device was found.
				if (aKey != null) {
					aKey.stopSend();
				}
				loading.dismiss();
				Toast.makeText(ConnectDeviceWifiActivity.this, getString(R.string.peizhi_shibai), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 111) {// 收到对方回复的AT指令
				String reply = (String) msg.obj;
				// A substring match: each reply containing the command adds one, whatever else the
				// reply holds.
				if (reply.indexOf("hlkATat+Rb=1") >= 0) {
					sendRbCount++;
					if (sendRbCount == 3) {
						Log.e("ConnectDeviceWifiActivity", "最后一条重启指令已经发送了3次，则自动跳转等待连接的界面！" + willConfigDevice.getMac());
						if (aKey != null) {
							aKey.stopSend();
						}
						loading.dismiss();
						// The device goes to the next screen as the "DEVICE" extra and is cleared
						// before finishing.
						startActivity(new Intent(ConnectDeviceWifiActivity.this, WaitConnectActivity.class).putExtra("DEVICE", willConfigDevice));
						willConfigDevice = null;
						finish();
					}
				}
			} else if (msg.what == 222) {
			} else if (msg.what == -123654) {// 找到设备
				Bundle bundle = (Bundle) msg.obj;
				// The bundle keys are read with the spelling shown here, so the sender must use
				// the same keys.
				String mac = bundle.getString("DEVIEC_MAC");
				String ip = bundle.getString("DEVIEC_IP");
				Log.e("ConnectDeviceWifiActivity", "找到设备：" + mac);
				String strType = "TYPE_DEFAULT";
				// Only the first found message starts configuration; repeats arriving before
				// removal take no action.
				if (willConfigDevice == null) {
					// Removes the pending search post so the once-a-second loop ends.
					handler.removeCallbacks(findRunnable);
					willConfigDevice = new DeviceInfoCache("", getResources().getString(R.string.device), "", mac, strType);
					loading.updateStatusText(getString(R.string.pei_zhi_zhong));
					aKey = new AKeyConfiguration(strSSID, strPWD, (WifiManager) getSystemService(Context.WIFI_SERVICE), ConnectDeviceWifiActivity.this);
					aKey.setHandler(handler);
					aKey.startConfiguration();
				}
			}
		}
	};

	Runnable findRunnable = new Runnable() {
		public void run() {
			// Reschedules itself every 1000 ms until the found branch or onDestroy removes it.
			findDevice.startFindCommand(ConnectDeviceWifiActivity.this, handler);
			// 延时循环调用自身
			handler.postDelayed(this, 1000);
		}
	};
	
	/**
	 * 网络状态、类型监测
	 */
	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs or reads values; no state or UI changes in this receiver.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						String ssid = wifiManager.getConnectionInfo().getSSID();
						if (getAndroidSDKVersion() > 13) {
							ssid.replaceAll("\"", "");
						}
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
	 * Parses the string SDK field and returns 0 if it fails to parse, which makes the quote
	 * stripping above skip.
	 */
	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return version;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop any sending or search still in progress, because its results would go to a finished
		// screen. Unregistering pairs with the registration in onCreate.
		if (aKey != null) {
			aKey.stopSend();
		}
		handler.removeCallbacks(findRunnable);
		loading.dismiss();
		unregisterReceiver(myNetReceiver);
	}
	
}
