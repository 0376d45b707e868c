/*
 * Runs a control console for one device passed in the launching intent under "device". The screen
 * has a log view, an online/offline label and a list of stored commands loaded from the database.
 * Commands reach the device through GlinkAgent.sendPipeData from three paths: tapping a list item,
 * a SEND_DATA broadcast, and auto-replies sent when a received pipe string matches an open
 * listener rule. A dynamically registered broadcast receiver carries connection, status, receive
 * and command-list updates into the screen. Every send result is posted to the handler as an
 * UPDATEUI message, which appends it to the log. The receiver dereferences newDevice and the
 * views, so onCreate must bind them; it is registered in onCreate and unregistered in onDestroy.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mytt.adapter.CmdListAdapter;
import com.example.mytt.dao.CmdListenerInfoDao;
import com.example.mytt.dao.CommandInfoDao;
import com.example.mytt.data.CmdListenerInfoCache;
import com.example.mytt.data.CommandInfoCache;
import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.interFace.GDevice;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.QueryDeviceStateListener;
import com.example.mytt.interFace.SendPipeListener;
import com.example.mytt.service.GlinkAgent;
import com.valnotix.smartswitch.R;

import java.util.ArrayList;
import java.util.List;

public class ControlDeviceActivity extends BaseActivity implements View.OnClickListener {
	private TextView m_tvName, m_tvState, m_tvInfo;
	private LinearLayout m_llParent;
	private ScrollView mScrollView;
	private CmdListAdapter adapter;
	/**
	 * Commands shown in the list. It is replaced wholesale on UPDATE_CMD and shrunk by long-press
	 * deletes, and list positions index directly into it, so it must stay in step with the
	 * adapter.
	 */
	private ArrayList<CommandInfoCache> cmdBeans = new ArrayList<CommandInfoCache>();
	private DeviceInfoCache newDevice;
	private ListView cmd_Listview;
	/**
	 * What-code for handler messages whose obj is a ready-made log line to append.
	 */
	protected static final int UPDATEUI = 98;
	/**
	 * Auto-reply rules consulted by AutoReply. The list is static, so each onCreate reassigns it
	 * from the database and onDestroy clears it.
	 */
	public static ArrayList<CmdListenerInfoCache> CmdListenerList = new ArrayList<CmdListenerInfoCache>();
	/**
	 * Callback shared by every send path. It builds a line with the current time and a success
	 * marker when resultCode is 0, or a failure marker otherwise, and posts it through the handler
	 * so the log view is only touched in handleMessage.
	 */
	private SendPipeListener sendPipeListener = new SendPipeListener() {
		@Override
		public void onSendLocalPipeData(MessageEntity msg, int resultCode, String error) throws RemoteException {
			
			String s = resultCode == 0 ? "成功" : "失败";
			String sendMsgContent = "";

			// BaseVolume.getTime supplies the timestamp prefix used by every log line in this
			// class.
			String bjTime = BaseVolume.getTime();

			String textStr = bjTime + " 发送：" + sendMsgContent + s + "\r\n";
			Message msgUpdateUI = new Message();
			msgUpdateUI.what = UPDATEUI;
			msgUpdateUI.obj = textStr;
			handler.sendMessage(msgUpdateUI);
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	/**
	 * What-codes for the progress popup: SHOW displays it via showFind, and DISMISS hides
	 * m_pwWifiSelect, which exists only after showFind has run once.
	 */
	private static final int UPDATA_TIMING_SHOW = 111;
	private static final int UPDATA_TIMING_DISMISS = 222;
	/**
	 * Created with the no-argument constructor, so messages are handled on the thread that built
	 * the activity, where all log writes from callbacks are funneled.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_TIMING_SHOW:
				showFind();
				break;
			case UPDATA_TIMING_DISMISS:
				m_pwWifiSelect.dismiss();
				break;
			case UPDATEUI:
				String textStr = (String) msg.obj;
				// append keeps earlier lines, and scrolling to the bottom after each append keeps
				// the newest entry visible.
				m_tvInfo.append(textStr);
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				break;
			default:
				break;
			}

		}

	};
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A reconnect triggers a state query only while the label shows the offline text. The
			// query carries a single GDevice built from the stored MAC and password, and its
			// answer arrives in onConnectDeviceListener.
			if (action.equals("SOCKET_ON_CONNECTED")) {
				if (m_tvState.getText().equals("离线")) {
					List<GDevice> list = new ArrayList<GDevice>();
					GDevice device1 = new GDevice();
					device1.setMacAdress(newDevice.getMac());
					device1.setDevicePswd(newDevice.getPwd());
					list.add(device1);
					GlinkAgent.getInstance().queryDeviceState(list, onConnectDeviceListener);
				}
			} else if (action.equals("SOCKET_ON_COLSED")) {
				m_tvState.setText("离线");
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN")) {
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");
				// Only data from this device's MAC is logged, and the match is case-sensitive
				// here, unlike the DEVICE_STATUS branch.
				if (result_mac.equals(newDevice.getMac())) {
					String bjTime = BaseVolume.getTime();
					// The whole log text is rebuilt and set rather than appended, and the payload
					// is then checked against the auto-reply rules.
					String msg = m_tvInfo.getText().toString() + getResources().getString(R.string.jieshou_wan)
							+ bjTime + "\r\n" + result_data + "\r MAC:" + result_mac + "\r\n";
					m_tvInfo.setText(msg);

					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					AutoReply(result_data);
				}
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
				String result_data = intent.getStringExtra("result_data");
				String result_mac = intent.getStringExtra("result_mac");
				if (result_mac.equals(newDevice.getMac())) {
					String bjTime = BaseVolume.getTime();
					String msg = m_tvInfo.getText().toString() + getResources().getString(R.string.jieshou_lan)
							+ bjTime + "\r\n" + result_data + "\r MAC:" + result_mac + "\r\n";
					m_tvInfo.setText(msg);

					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					AutoReply(result_data);
				}
			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {

			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {

			} else if (action.equals("DEVICE_STATUS")) {
				String mac = intent.getStringExtra("DEVICE_MAC");
				if (mac.equalsIgnoreCase(newDevice.getMac())) {
					// A missing extra defaults to 2, so any value other than exactly 1 shows the
					// device offline.
					if (intent.getIntExtra("DEVICE_STATUS", 2) == 1) {
						m_tvState.setText("在线");
					} else {
						m_tvState.setText("离线");
					}
				}
			} else if (action.equals("UPDATE_CMD")) {
				// Reloads the commands from the database and installs a fresh adapter, so
				// positions used by the click handlers refer to the new cmdBeans list.
				CommandInfoDao commandInfoDao = new CommandInfoDao(ControlDeviceActivity.this);
				cmdBeans = commandInfoDao.queryAllCommand();
				commandInfoDao.closeDb();
				adapter = new CmdListAdapter(ControlDeviceActivity.this, cmdBeans);
				cmd_Listview = (ListView) findViewById(R.id.cmd_list);
				cmd_Listview.setAdapter(adapter);
			} else if (action.equals("SEND_DATA")) {

				String data = intent.getStringExtra("SEND_DATA_MSG");

				// Same send path as a list tap, but the payload comes from the broadcast extra
				// SEND_DATA_MSG.
				MessageEntity msg = new MessageEntity(data, "000000", newDevice.getMac());
				GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg, sendPipeListener);
				String bjTime = BaseVolume.getTime();
				String textStr = bjTime + getResources().getString(R.string.fasong)
						+ data + "\r\n";
				Message msgUpdateUI = new Message();
				msgUpdateUI.what = UPDATEUI;
				msgUpdateUI.obj = textStr;
				handler.sendMessage(msgUpdateUI);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control_log);

		reciverBand();

		// The device must be present in the intent, because the name label, every send and every
		// MAC filter dereference it.
		newDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");

		CmdListenerInfoDao cmdListenerInfoDao = new CmdListenerInfoDao(ControlDeviceActivity.this);
		// Loads the auto-reply rules into the shared static list before any receive broadcast can
		// be handled.
		CmdListenerList = cmdListenerInfoDao.queryAllListener();
		cmdListenerInfoDao.closeDb();
		m_llParent = (LinearLayout) findViewById(R.id.llParent);
		m_tvName = (TextView) findViewById(R.id.tvName);
		m_tvState = (TextView) findViewById(R.id.tvState);
		m_tvInfo = (TextView) findViewById(R.id.tvInfo);
		mScrollView = (ScrollView) findViewById(R.id.main_scroll);

		findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});
		findViewById(R.id.tvClear).setOnClickListener(this);
		// Lets the log text scroll by itself, in addition to the enclosing ScrollView.
		m_tvInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
		m_tvState.setOnClickListener(this);
		m_tvName.setText(newDevice.getName() + "(" + newDevice.getMac() + ")");
		CommandInfoDao commandInfoDao = new CommandInfoDao(this);
		cmdBeans = commandInfoDao.queryAllCommand();
		commandInfoDao.closeDb();
		adapter = new CmdListAdapter(ControlDeviceActivity.this, cmdBeans);
		cmd_Listview = (ListView) findViewById(R.id.cmd_list);

		cmd_Listview.setAdapter(adapter);
		cmd_Listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes cmdBeans directly, which matches the adapter as long as both
				// are built from the same list.
				String data = cmdBeans.get(position).getData();

				MessageEntity msg = new MessageEntity(data, "000000", newDevice.getMac());
				GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg, sendPipeListener);
				String bjTime = BaseVolume.getTime();

				String textStr = bjTime + getResources().getString(R.string.fasong)
						+ data + "\r\n";
				Message msgUpdateUI = new Message();
				msgUpdateUI.what = UPDATEUI;
				msgUpdateUI.obj = textStr;
				handler.sendMessage(msgUpdateUI);
			}

		});
		cmd_Listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						ControlDeviceActivity.this);
				builder.setMessage(getResources().getString(R.string.jianting_shan));
				builder.setTitle(getResources().getString(R.string.xitong));
				builder.setPositiveButton(getResources().getString(R.string.queding),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the database row first, then removes the entry from the
								// in-memory list and hands the list back to the adapter so the
								// view refreshes. position was captured as final when the dialog
								// opened.
								CommandInfoDao commandInfoDao = new CommandInfoDao(ControlDeviceActivity.this);
								commandInfoDao.deleteData(cmdBeans.get(position));
								commandInfoDao.closeDb();
								cmdBeans.remove(position);
								adapter.setCmds(cmdBeans);
							}
						});
				builder.setNegativeButton(getResources().getString(R.string.quxiao), null);
				builder.show();
				return true;
			}
		});
		findViewById(R.id.btn_cmd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons pass the same serialized device on to the next screen.
				Intent intent = new Intent(ControlDeviceActivity.this, CmdListenerActivity.class).putExtra("device",
						newDevice);
				startActivity(intent);
			}
		});
		findViewById(R.id.tvYuYin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ControlDeviceActivity.this, AsrDemo.class).putExtra("device",
						newDevice);
				startActivity(intent);
			}
		});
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
		myIntentFilter.addAction("UPDATE_CMD");
		myIntentFilter.addAction("SEND_DATA");
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// from this app are delivered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Below Android 13 only senders holding this app's signature permission get through.
			registerReceiver(mBroadcastReceiver, myIntentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	@Override
	public void onClick(View v) {
		// tvState opens the log screen and tvClear empties the log view; all other ids are
		// ignored.
		switch (v.getId()) {
		case R.id.tvState:
			startActivity(new Intent(this, LogActivity.class));
			break;
		case R.id.tvClear:
			m_tvInfo.setText("");
			break;
		default:
			break;
		}

	}

	private View popupWindowWifi = null;
	private TextView popupText = null;
	private LinearLayout m_llPopupBlank = null;

	// ****************************************************************
	// * PopuWindow变量
	// *****************************************************************
	private PopupWindow m_pwWifiSelect = null;

	/**
	 * Inflates the popup layout and builds the PopupWindow only once, then reuses both; tapping
	 * the blank area dismisses it. Each call refreshes the text from MaxCount, sendCount and
	 * sendError and shows the popup focused and centered over m_llParent.
	 */
	private void showFind() {

		if (popupWindowWifi == null) {
			popupWindowWifi = LayoutInflater.from(this).inflate(R.layout.popup_window_finddevice, null);

			popupText = (TextView) popupWindowWifi.findViewById(R.id.tvFindDeviceText);
			m_llPopupBlank = (LinearLayout) popupWindowWifi.findViewById(R.id.llPopupBlank);
		}

		if (m_pwWifiSelect == null) {
			m_pwWifiSelect = new PopupWindow(popupWindowWifi, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			m_llPopupBlank.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_pwWifiSelect.dismiss();
				}

			});
		}

		popupText.setText("发送总数：" + MaxCount + "条，已发：" + sendCount + "条；\n失败：" + sendError + "条。");

		m_pwWifiSelect.setFocusable(true);
		m_pwWifiSelect.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}

	private int MaxCount = 0;
	private int sendError = 0;
	private int sendCount = 0;

	/**
	 * Handles the reply to the query made on reconnect. Code -2 shows only a request-error toast.
	 * Otherwise each device shows a toast for its status: 3 sets the label online, -1, -2, 4 and 5
	 * set it offline, and 0, 1 and 2 leave it unchanged. Statuses outside these cases do nothing.
	 */
	QueryDeviceStateListener onConnectDeviceListener = new QueryDeviceStateListener() {

		@Override
		public void onQueryDeviceState(List<GDevice> listDevices, int code) throws RemoteException {
			if (code == -2) {
				Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.qingqiu_error),
						Toast.LENGTH_SHORT).show();
			} else {
				for (GDevice gDevice : listDevices) {
					switch (gDevice.getDeviceStatus()) {
					case 0:
						Toast.makeText(ControlDeviceActivity.this, "设备不存在！", Toast.LENGTH_SHORT).show();
						break;
					case -1:
						Toast.makeText(ControlDeviceActivity.this, "密码错误！", Toast.LENGTH_SHORT).show();
						m_tvState.setText("离线");
						break;
					case -2:
						Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.intent_error),
								Toast.LENGTH_SHORT).show();
						m_tvState.setText("离线");
						break;
					case 1:
						Toast.makeText(ControlDeviceActivity.this, "激活绑定成功！", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(ControlDeviceActivity.this, "激活绑定失败！", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.zaixian),
								Toast.LENGTH_SHORT).show();
						m_tvState.setText("在线");
						break;
					case 4:
						Toast.makeText(ControlDeviceActivity.this, getResources().getString(R.string.lixian),
								Toast.LENGTH_SHORT).show();
						m_tvState.setText("离线");
						break;
					case 5:
						Toast.makeText(ControlDeviceActivity.this, "设备未绑定激活！", Toast.LENGTH_SHORT).show();
						m_tvState.setText("离线");
						break;
					}
				}
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};

	/**
	 * Strips every space from the received string, then compares it case-insensitively with each
	 * open rule's listener data. For example, "aa bb 01" becomes "aabb01" and matches a rule
	 * holding "AABB01". Every matching rule sends and logs its own reply, so two matching rules
	 * send twice.
	 */
	private void AutoReply(String getData) {
		String s = getData.replace(" ", "");
		for (CmdListenerInfoCache cmdListenerInfoCache : CmdListenerList) {
			if (cmdListenerInfoCache.getListenerState().equals("LISTENER_STATE_OPEN")) {
				if (cmdListenerInfoCache.getListenerData().equalsIgnoreCase(s)) {
					String sendData = cmdListenerInfoCache.getSendData();
					MessageEntity msg = new MessageEntity(sendData, "000000", newDevice.getMac());
					GlinkAgent.getInstance().sendPipeData(newDevice.getGDevice(), msg, sendPipeListener);
					String bjTime = BaseVolume.getTime();

					String textStr = bjTime
							+ getResources().getString(R.string.fasong) + sendData + "\r\n";
					Message msgUpdateUI = new Message();
					msgUpdateUI.what = UPDATEUI;
					msgUpdateUI.obj = textStr;
					handler.sendMessage(msgUpdateUI);
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared static rule list and unregisters the receiver that reciverBand
		// registered in onCreate.
		CmdListenerList.clear();
		unregisterReceiver(mBroadcastReceiver);
	}
}
