/*
 * Main device screen. Devices are read from the local DeviceInfo table and marked unknown. Their
 * state is then requested from the cloud through GlinkAgent and from the local network through
 * ScanDeviceUDP. Both answers update the same DeviceInfoCache objects and refresh the adapter. A
 * receiver registered for the activity's lifetime handles switch replies, status changes and
 * new-device events. Tapping a device opens its switch control; a long press opens a menu for
 * colour, the command console or deletion.
 */
package com.example.mytt;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.mytt.adapter.DeviceAdapter;
import com.example.mytt.dao.DeviceInfoDao;
import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.interFace.GDevice;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.QueryDeviceStateListener;
import com.example.mytt.interFace.SendPipeListener;
import com.example.mytt.interFace.UnBindDeviceListener;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.udpTest.ScanDeviceUDP;
import com.valnotix.smartswitch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表：登录后的主界面
 */
public class DeviceListActivity extends BaseActivity implements View.OnClickListener {
	private ListView m_lvDevice;
	private DeviceAdapter adapter;
	/**
	 * Replaced on each loadDevice. The click handlers and listeners read this field, so they
	 * always see the current list.
	 */
	private List<DeviceInfoCache> list = new ArrayList<DeviceInfoCache>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);

		m_lvDevice = (ListView) findViewById(R.id.lvDevice);
		adapter = new DeviceAdapter(list, this);
		m_lvDevice.setAdapter(adapter);
		findViewById(R.id.tvAdd).setOnClickListener(this);
		findViewById(R.id.tvModeBind).setOnClickListener(this);

		m_lvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(DeviceListActivity.this, ControlSwitchActivity.class).putExtra("device", list.get(position)));
			}
		});
		m_lvDevice.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showDeviceMenu(list.get(position));
				return true;
			}
		});

		// Registered before the connection is started, so events broadcast as it comes up can
		// reach this screen.
		reciverBand();
		GlinkAgent.getInstance().startTcpConnect();
		loadDevice();
	}

	// 读取本地设备，查询云端和局域网状态
	private void loadDevice() {
		DeviceInfoDao deviceInfoDao = new DeviceInfoDao(this);
		list = deviceInfoDao.queryAllDevice();
		deviceInfoDao.closeDb();
		List<GDevice> cloudList = new ArrayList<GDevice>();
		List<GDevice> lanList = new ArrayList<GDevice>();
		for (DeviceInfoCache device : list) {
			// -1 means the state is not known yet; the two query answers below overwrite it.
			device.setOnLine(-1);
			// Each query receives its own list of the same devices.
			cloudList.add(device.getGDevice());
			lanList.add(device.getGDevice());
		}
		adapter.updateList(list);
		// With no saved devices, neither query is made.
		if (list.size() > 0) {
			GlinkAgent.getInstance().queryDeviceState(cloudList, cloudStateListener);
			ScanDeviceUDP.sharedInstance(this).addDeviceBufferFromList(lanList, lanStateListener);
		}
	}

	/**
	 * The MAC match ignores case. A null mac or an unknown device gives null, which every caller
	 * skips.
	 */
	private DeviceInfoCache getDevice(String mac) {
		for (DeviceInfoCache device : list) {
			if (mac != null && device.getMac().equalsIgnoreCase(mac)) {
				return device;
			}
		}
		return null;
	}

	QueryDeviceStateListener cloudStateListener = new QueryDeviceStateListener() {
		@Override
		public void onQueryDeviceState(List<GDevice> listDevices, int code) throws RemoteException {
			// -2 means the request failed; a toast is shown and all states stay unknown.
			if (code == -2) {
				Toast.makeText(DeviceListActivity.this, getString(R.string.qingqiu_error), Toast.LENGTH_SHORT).show();
				return;
			}
			// Cloud codes are translated to the screen's values: 3 to 1 online, 4 to 2 offline, 0
			// to 0 not present, 5 to 3 not activated, -1 to 5 wrong password. Any other code
			// leaves the state as it was.
			for (GDevice gDevice : listDevices) {
				DeviceInfoCache device = getDevice(gDevice.getMacAdress());
				if (device == null) {
					continue;
				}
				// 云端：3在线 4离线 0不存在 5未激活 -1密码错
				switch (gDevice.getDeviceStatus()) {
				case 3:
					device.setOnLine(1);
					break;
				case 4:
					device.setOnLine(2);
					break;
				case 0:
					device.setOnLine(0);
					break;
				case 5:
					device.setOnLine(3);
					break;
				case -1:
					device.setOnLine(5);
					break;
				}
			}
			adapter.updateList(list);
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	QueryDeviceStateListener lanStateListener = new QueryDeviceStateListener() {
		@Override
		public void onQueryDeviceState(List<GDevice> listDevices, int code) throws RemoteException {
			// Only LAN states 1 and 2 are copied, since they already match the screen's online and
			// offline values; others are ignored. For a device reported by both queries, whichever
			// answer arrives last decides.
			for (GDevice gDevice : listDevices) {
				DeviceInfoCache device = getDevice(gDevice.getMacAdress());
				if (device != null && (gDevice.getDeviceStatus() == 1 || gDevice.getDeviceStatus() == 2)) {
					device.setOnLine(gDevice.getDeviceStatus());
				}
			}
			adapter.updateList(list);
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	private SendPipeListener sendPipeListener = new SendPipeListener() {
		@Override
		public void onSendLocalPipeData(MessageEntity msg, int code, String error) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	private UnBindDeviceListener unBindListener = new UnBindDeviceListener() {
		@Override
		public void onUnBindDevice(String mac, int flag) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	// DeviceAdapter的开关调用
	public void SendData(GDevice gDevice, String data) {
		// The device's reply is not read here; the switch state changes only when a matching
		// pipe-data broadcast reaches the receiver below.
		MessageEntity msg = new MessageEntity(data, "000000", gDevice.getMacAdress());
		GlinkAgent.getInstance().sendPipeData(gDevice, msg, sendPipeListener);
	}

	private void showDeviceMenu(final DeviceInfoCache device) {
		// Menu positions are fixed: 0 is colour, 1 is the command console, anything else deletes.
		// Reordering the items means changing the checks below.
		String[] items = { "调色", "指令控制台", getString(R.string.delete_device) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(device.getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startActivity(new Intent(DeviceListActivity.this, ColorChangeActivity.class).putExtra("device", device));
				} else if (which == 1) {
					startActivity(new Intent(DeviceListActivity.this, ControlDeviceActivity.class).putExtra("device", device));
				} else {
					deleteDevice(device);
				}
			}
		});
		builder.show();
	}

	private void deleteDevice(final DeviceInfoCache device) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.xitong));
		builder.setMessage(getString(R.string.delete_device) + "：" + device.getName() + "(" + device.getMac() + ")");
		builder.setPositiveButton(getString(R.string.queding), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The local row is removed first, then the cloud binding; the unbind result is not
				// acted on.
				DeviceInfoDao deviceInfoDao = new DeviceInfoDao(DeviceListActivity.this);
				deviceInfoDao.deleteData(device);
				deviceInfoDao.closeDb();
				GlinkAgent.getInstance().unBindDevice(device.getMac(), unBindListener);
				// Removes by equality; device came from this list, so the same object is found.
				list.remove(device);
				adapter.updateList(list);
			}
		});
		builder.setNegativeButton(getString(R.string.quxiao), null);
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvAdd:
			startActivity(new Intent(this, SureDeviceStateActivity.class));
			break;
		case R.id.tvModeBind:
			startActivity(new Intent(this, ModeBindActivity.class));
			break;
		default:
			break;
		}
	}

	private void reciverBand() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		myIntentFilter.addAction("DEVICE_STATUS");
		myIntentFilter.addAction("BROADCAST_CONFIG_SUCCESS");
		// From Android 13 (API 33) a receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED limits it to broadcasts sent by this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Example reply that turns the switch on: 40 hex digits beginning "CC010001", "01" at
			// digits 8-10 and "ff" at digits 22-24. "00" at digits 8-10 means off, and any other
			// value means on. Replies with another length, header or marker are ignored.
			if (action.equals("BROADCAST_RECVPIPE_STRING_WAN") || action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
				String data = intent.getStringExtra("result_data");
				DeviceInfoCache device = getDevice(intent.getStringExtra("result_mac"));
				// 开关回复：CC0100 01 ... 第22-24位ff，第8-10位00为关
				if (device != null && data != null && data.length() == 40
						&& data.substring(0, 8).equalsIgnoreCase("CC010001")
						&& data.substring(22, 24).equalsIgnoreCase("ff")) {
					device.setBlSwitch(!data.substring(8, 10).equals("00"));
					adapter.updateList(list);
				}
			} else if (action.equals("DEVICE_STATUS")) {
				DeviceInfoCache device = getDevice(intent.getStringExtra("DEVICE_MAC"));
				if (device != null) {
					// Status 1 means online. Any other value, or a missing extra (default 2), is
					// shown as offline.
					device.setOnLine(intent.getIntExtra("DEVICE_STATUS", 2) == 1 ? 1 : 2);
					adapter.updateList(list);
				}
			} else if (action.equals("BROADCAST_CONFIG_SUCCESS")) {
				// Sent by WaitConnectActivity after a new device is saved, so the list is rebuilt
				// from the table and queried again.
				loadDevice();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with reciverBand in onCreate; the receiver must not outlive the activity.
		unregisterReceiver(mBroadcastReceiver);
	}
}
