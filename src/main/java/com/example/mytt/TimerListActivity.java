/*
 * Lists the timers stored on one switch device and edits them by sending hex command frames
 * through GlinkAgent and reading hex replies that arrive as broadcasts. onCreate sends a query
 * frame. Replies for this device's MAC go through SplitCombinationData, which assembles whole
 * frames and passes timer lists to analysisData and control acknowledgements to
 * analysisControlData. Each timer has an on half and an off half, and CreateTimerCommand encodes
 * one half, so enabling and deleting each send two frames, on half first. The list field is shared
 * by the adapter, the receiver and the click handlers, and each change to it is followed by
 * adapter.updateList. SendData drops every frame unless the device's online status is 1.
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
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mytt.adapter.TimerAdapter;
import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.data.TimerInfoCache;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.SendPipeListener;
import com.example.mytt.service.GlinkAgent;
import com.valnotix.smartswitch.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimerListActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Comes from the "device" extra. Its MAC filters incoming replies, its online flag gates
	 * SendData, and DEVICE_STATUS broadcasts keep that flag current.
	 */
	private DeviceInfoCache nowDevice;
	private ListView m_lvTimer;
	private TextView m_tvNoTimer;
	/**
	 * The same instance is handed to the adapter. Timers use even index numbers (0 to 58), and the
	 * off half of a timer travels under index + 1.
	 */
	private List<TimerInfoCache> list = new ArrayList<TimerInfoCache>();
	private TimerAdapter adapter;
	/**
	 * Only the first timer-list reply after a query fills the list, so later replies of that kind
	 * cannot add duplicates. Clicking the title re-arms it.
	 */
	private boolean isFirstQueryTimerInfo = true;
	/**
	 * Calendar day of week, 1 (Sunday) to 7, written by getWillSetWeek for the on half and reused
	 * by CreateWeekField for the off half that is encoded right after it. It is 0 until the first
	 * one-shot timer is encoded.
	 */
	private int oldStartWeek = 0;

	/**
	 * Registered in reciverBand and unregistered in onDestroy. Only string pipe replies,
	 * DEVICE_STATUS and ADD_TIMER change any state; the other registered actions fall through with
	 * no effect.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("SOCKET_ON_CONNECTED")) {

			} else if (action.equals("SOCKET_ON_COLSED")) {

			} else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN") || action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
				String result_data = intent
						.getStringExtra("result_data");
				String result_mac = intent
						.getStringExtra("result_mac");
				// The MAC comparison ignores case. A reply with no MAC, or one for another device,
				// is ignored.
				if (result_mac != null
						&& result_mac.equalsIgnoreCase(nowDevice.getMac())) {
					SplitCombinationData(result_data, result_mac);
				}
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {

			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {

			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {

			} else if (action.equals("DEVICE_STATUS")) {
				String result_mac = intent
						.getStringExtra("DEVICE_MAC");
				int status = intent.getIntExtra("DEVICE_STATUS", -1);
				if (result_mac.equalsIgnoreCase(nowDevice.getMac())) {
					// SendData reads this flag, so a status change here enables or blocks the
					// commands sent afterwards.
					nowDevice.setOnLine(status);
				}
			} else if (action.equals("ADD_TIMER")) {
				// An edited timer replaces the entry with the same index number and a new one is
				// appended. For example, a timer saved with index 4 overwrites the existing index
				// 4 entry.
				TimerInfoCache timerInfo = (TimerInfoCache) intent
						.getSerializableExtra("ADD_TIMER");
				boolean isHave = false;
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getIndexNumber() == timerInfo
							.getIndexNumber()) {
						isHave = true;
						list.set(i, timerInfo);
						break;
					}
				}
				if (!isHave) {
					list.add(timerInfo);
				}
				adapter.updateList(list);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_list);
		nowDevice = (DeviceInfoCache) getIntent().getSerializableExtra(
				"device");
		initView();
		reciverBand();

		Time times = new Time("GMT");// 获取标准时间（GMT时间）
		times.hour = 10;
		times.minute = 1;

		// The reply to this query is read only while isFirstQueryTimerInfo is still true, which it
		// is on first start.
		SendData("AA01000200FFFFFFFFFFFF01FFFFFFFFFF6407BB");
	}

	private void initView() {
		findViewById(R.id.tvTitleName).setOnClickListener(this);
		m_tvNoTimer = (TextView) findViewById(R.id.tvNoTimer);
		m_lvTimer = (ListView) findViewById(R.id.lvTimer);

		// The adapter holds the same list, so each change is followed by updateList to redraw it.
		adapter = new TimerAdapter(list, TimerListActivity.this);
		m_lvTimer.setAdapter(adapter);

		m_tvNoTimer.setVisibility(View.GONE);

		findViewById(R.id.tvBack).setOnClickListener(this);
		findViewById(R.id.tvAddTimer).setOnClickListener(this);

		m_lvTimer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the editor on an existing timer, passing its index as fromIndex so the
				// saved timer replaces this entry through ADD_TIMER.
				TimerInfoCache selectTimer = list.get(position);
				startActivity(new Intent(TimerListActivity.this,
						CreateTimerActivity.class)
						.putExtra("device", nowDevice)
						.putExtra("fromIndex", selectTimer.getIndexNumber())
						.putExtra("selectTimer", selectTimer));
			}
		});

		m_lvTimer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				deleteTimer(position);
				return true;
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
		myIntentFilter.addAction("ADD_TIMER");
		// From API 33 a runtime receiver must state whether it is exported. RECEIVER_NOT_EXPORTED
		// accepts only broadcasts sent from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	/**
	 * The negative button has no listener, so it only closes the dialog.
	 */
	private void deleteTimer(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TimerListActivity.this);
		builder.setMessage(getString(R.string.dingshi_quedingshan));
		builder.setTitle(TimerListActivity.this.getResources().getString(
				R.string.xitong));
		builder.setPositiveButton(
				TimerListActivity.this.getResources().getString(
						R.string.queding),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The delete command is built from the entry before it is removed from the
						// list. Offline, the commands are dropped, so the entry stays.
						deleteTimerInfo(list.get(position));
						if (nowDevice.getOnLine() != 1) {
							return;
						}
						list.remove(position);
						adapter.updateList(list);
					}
				});
		builder.setNegativeButton(
				TimerListActivity.this.getResources().getString(
						R.string.quxiao), null);
		builder.show();
	}

	private void deleteTimerInfo(TimerInfoCache timer) {
		// isDelete forces the enable byte's first nibble to F and sets the top period bit. That
		// bit is the one analysisControlData checks to drop the entry.
		CreateTimerCommand(true, timer, true, true);
		CreateTimerCommand(false, timer, true, true);
	}

	/*
	 * 发射定时器相关信息 blAction: 开启：true 关闭：false
	 */
	private void CreateTimerCommand(boolean blAction,
			TimerInfoCache timerInfo, boolean isDelete, boolean isEnable) {
		// Frame layout in hex: "AA010001", action (01 on, 00 off), twelve F, "01", enable byte,
		// index, hour, minute, period byte, "64", checksum, "BB". For example, an enabled
		// repeating on half with index 4, device time 00:30 and period "0111110" gives
		// ...01FF04001E3E64, then the checksum and BB.
		boolean isSet;
		String strData = "AA010001";
		String strAction, strIndexHex, strHourHex, strMinuteHex, strPeriodBits;
		String strFlag = "01";
		String strEnableFlag;
		if (blAction) {
			// A half counts as set only when ':' appears after position 0. An unset half is
			// encoded as hour 00 and minute 64, and checkTimerData reads minute 64 back as unset.
			isSet = timerInfo.getStrStartTime().indexOf(":") > 0 ? true : false;
		} else {
			isSet = timerInfo.getStrStopTime().indexOf(":") > 0 ? true : false;
		}
		strAction = blAction ? "01" : "00";

		// First nibble: F when enabled or deleting. Second nibble: F when repeating. A disabled
		// one-shot gives "00" and an enabled repeating timer gives "FF".
		strEnableFlag = isEnable ? "F" : "0";
		strEnableFlag = isDelete ? "F" : strEnableFlag;
		strEnableFlag += timerInfo.isRepeat() ? "F" : "0";

		// The on half uses the timer's even index and the off half the next odd one. Index 4 gives
		// "04" and "05", padded to two hex digits.
		strIndexHex = blAction ? Integer
				.toHexString(timerInfo.getIndexNumber()) : Integer
				.toHexString(timerInfo.getIndexNumber() + 1);
		strIndexHex = strIndexHex.length() < 2 ? "0" + strIndexHex
				: strIndexHex;

		String strAreaTime = blAction ? timerInfo.getStrStartTime() : timerInfo
				.getStrStopTime();
		// The device stores times after BaseVolume.TimeToGTM, and checkTimerData applies
		// GTMToLocal when reading them back.
		String strNewTime = BaseVolume.TimeToGTM(strAreaTime);

		strHourHex = isSet ? Integer
				.toHexString(Integer.parseInt(strNewTime.split(":")[0]))
				: "00";
		strHourHex = strHourHex.length() < 2 ? "0" + strHourHex : strHourHex;
		strMinuteHex = isSet ? Integer.toHexString(Integer.parseInt(strNewTime
				.split(":")[1])) : "64";
		strMinuteHex = strMinuteHex.length() < 2 ? "0" + strMinuteHex
				: strMinuteHex;

		// The high bit of the eight-bit period marks a delete. Repeating timers send their seven
		// day bits unchanged, and one-shot timers get a single day bit from CreateWeekField.
		if (isDelete) {
			strPeriodBits = "1" + timerInfo.getStrPeriod();
		} else if (timerInfo.isRepeat()) {
			strPeriodBits = "0" + timerInfo.getStrPeriod();
		} else {
			String strNewRepeatWeek = CreateWeekField(
					timerInfo.getStrPeriod(), timerInfo, blAction);
			strPeriodBits = "0" + strNewRepeatWeek;
		}
		// Binary text to hex: "10111110" becomes "be". Results below 16 gain a leading zero.
		strPeriodBits = Integer.toHexString(Integer.parseInt(strPeriodBits, 2));
		strPeriodBits = strPeriodBits.length() < 2 ? "0" + strPeriodBits
				: strPeriodBits;

		strData += strAction;
		strData += "FFFFFFFFFFFF";
		strData += strFlag + strEnableFlag + strIndexHex + strHourHex
				+ strMinuteHex + strPeriodBits;

		strData += "64";
		// The checksum covers every byte built so far, including the trailing 64, and is appended
		// before "BB".
		byte[] byteCheck = BaseVolume.SumCheck(
				BaseVolume.hexStringToBytes(strData), 1);
		String strCheck = BaseVolume.bytesToHexString(byteCheck);
		strData += strCheck + "BB";
		SendData(strData);
	}

	/*
	 * 创建定时器的时段 returnStringPeriod 星期字段
	 */
	private String CreateWeekField(String returnStringPeriod,
			TimerInfoCache timerInfo, boolean blAction) {
		// Only a one-shot period "0000000" is rewritten, into one day bit: day 1 (Sunday) is the
		// rightmost bit and day 7 the leftmost. Any other period, or a half without ':', is
		// returned unchanged.
		String strTime = "";
		String strNewRepeatWeek = "";
		if (returnStringPeriod.equals("0000000")) {
			strTime = blAction ? timerInfo.getStrStartTime() : timerInfo
					.getStrStopTime();
			if (strTime.indexOf(":") >= 0) {
				int selectHour = Integer.parseInt(strTime.split(":")[0]) * 60;
				int selectMinute = Integer.parseInt(strTime.split(":")[1]);
				int selectTime = selectHour + selectMinute;

				if (blAction) {
					// The on half works out its own day from the current time.
					getWillSetWeek(selectTime);
				} else {
					if (timerInfo.getStrStartTime().indexOf(":") < 0) {
						getWillSetWeek(selectTime);
					} else {
						String startTime = timerInfo.getStrStartTime();
						int oldHour = Integer.parseInt(startTime.split(":")[0]) * 60;
						int oldMinute = Integer.parseInt(startTime.split(":")[1]);
						int oldTime = oldHour + oldMinute;
						// An off time at or before the start time falls on the day after the
						// start. For example, start 22:00 (1320) and stop 06:00 (360) on a Friday
						// start (6) gives 7, which is "1000000".
						if (oldTime >= selectTime) {
							oldStartWeek += 1;
							if (oldStartWeek == 8) {
								oldStartWeek = 1;
							}
						}
					}
				}

				// A value outside 1 to 7 matches no case and leaves the period empty.
				switch (oldStartWeek) {
				case 1:
					strNewRepeatWeek = "0000001";
					break;
				case 2:
					strNewRepeatWeek = "0000010";
					break;
				case 3:
					strNewRepeatWeek = "0000100";
					break;
				case 4:
					strNewRepeatWeek = "0001000";
					break;
				case 5:
					strNewRepeatWeek = "0010000";
					break;
				case 6:
					strNewRepeatWeek = "0100000";
					break;
				case 7:
					strNewRepeatWeek = "1000000";
					break;
				}
				returnStringPeriod = strNewRepeatWeek;
			}
		}

		return returnStringPeriod;
	}

	/**
	 * Sets oldStartWeek to today's DAY_OF_WEEK in the default time zone, where 1 is Sunday. If now
	 * plus one minute is already at or past selectTime, it moves to the next day. For example, at
	 * 23:30 with a selected time of 08:00, it picks tomorrow.
	 */
	private void getWillSetWeek(int selectTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String formatted = formatter.format(curDate);
		// The offsets follow the pattern: four year digits, 年, MM, 月, dd, 日 take 11 characters, so
		// HH sits at 11 to 13 and mm at 14 to 16.
		String hour = formatted.substring(11, 13);
		String minute = formatted.substring(14, 16);
		int h = Integer.parseInt(hour);
		// Adds one minute, with rollover: 10:59 becomes 11:00 and 23:59 becomes 0:00.
		int m = Integer.parseInt(minute) + 1;
		if (m == 60) {
			m = 0;
			h += 1;
			if (h == 24) {
				h = 0;
			}
		}
		String strH = new StringBuilder().append(h).toString();
		String strM = new StringBuilder().append(m).toString();
		int oldTime = h * 60 + m;
		Calendar calendar = Calendar.getInstance();
		// 设置时区
		calendar.setTimeZone(TimeZone.getDefault());
		// 获取是星期几
		oldStartWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if (oldTime >= selectTime) {
			oldStartWeek += 1;
			if (oldStartWeek == 8) {
				oldStartWeek = 1;
			}
		}
	}

	/**
	 * The local flag and the display change first and the two halves are sent after that, so
	 * offline the entry still shows the new state while SendData refuses to send.
	 */
	public void updateEnable(int position, boolean isEnable) {
		list.get(position).setEnabled(isEnable);
		adapter.updateList(list);
		CreateTimerCommand(true, list.get(position), false, isEnable);
		CreateTimerCommand(false, list.get(position), false, isEnable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvTitleName:
			// Clearing the list and re-arming isFirstQueryTimerInfo lets the next type 01 reply
			// repopulate the list. Offline, the query is dropped, so the list is kept.
			if (nowDevice.getOnLine() == 1) {
				list.clear();
				adapter.updateList(list);
			}
			isFirstQueryTimerInfo = true;
			SendData("AA01000200FFFFFFFFFFFF01FFFFFFFFFF6407BB");
			break;
		case R.id.tvBack:
			// The list is cleared before finishing, so the adapter is left with nothing.
			list.clear();
			finish();
			break;
		case R.id.tvAddTimer:
			// Thirty entries fill the even indices 0 to 58, so no free slot is left.
			if (list.size() == 30) {
				Toast.makeText(TimerListActivity.this,
						getString(R.string.dingshi_shuman), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			int fromIndex = 0;
			boolean isHave;
			// Picks the lowest unused even index. With timers at 0, 2 and 6 it picks 4.
			for (int num = 0; num < 30; num++) {
				isHave = false;
				for (TimerInfoCache timer : list) {
					if (timer.getIndexNumber() == num * 2) {
						isHave = true;
						break;
					}
				}
				if (!isHave) {
					fromIndex = num * 2;
					break;
				}
			}
			startActivity(new Intent(TimerListActivity.this,
					CreateTimerActivity.class).putExtra("device", nowDevice)
					.putExtra("fromIndex", fromIndex));
			break;
		}
	}

	private String oldData = "";

	/**
	 * Accumulates the hex reply two characters at a time in oldData, so one frame may arrive over
	 * several broadcasts. Leading pairs that can't start a "CC0100" frame are dropped, and the
	 * buffer is cleared once a frame reaches its full length (it is handed to a parser only if it
	 * ends in "DD") or turns out to be of another type.
	 */
	private void SplitCombinationData(String newData, String mac) {
		mac.toLowerCase();
		int dataNumber = 0;// 数据条数
		int dataLength = 0;// 按条数算出的总长度
		while (newData.length() >= 2) {
			oldData += newData.substring(0, 2);
			newData = newData.substring(2);
			oldData = BaseVolume.dropBeforeHeader(oldData, "CC0100");
			// Eight characters hold the header and the type pair, which decides how the frame is
			// read.
			if (oldData.length() < 8) {
				continue;
			}
			if (!oldData.substring(0, 6).equalsIgnoreCase("CC0100")) {
				continue;
			}
			// 第7、8个字符区分控制信息与定时器信息
			if (oldData.substring(6, 8).equalsIgnoreCase("01")) {// 控制信息
				// A type 01 control frame is always exactly 40 hex characters long.
				if (oldData.length() == 40) {// 40是控制信息的总长度，如果满了就判断结尾是不是DD，不是就丢弃
					if (oldData.substring(oldData.length() - 2)
							.equalsIgnoreCase("DD")) {
						// 进行分析。
						analysisControlData(oldData);
					}
					oldData = "";
				}
				continue;
			}

			if (oldData.substring(6, 8).equalsIgnoreCase("02")) {// 定时器信息
				if (oldData.length() >= 14) {
					// The count byte sits at 12 to 14 and the subtype at 10 to 12. Subtype 01 uses
					// 8 characters per count, 02 uses 16, and any other uses none, plus 20 fixed
					// characters. For example, subtype 01 with count 04 expects 4 * 8 + 20 = 52
					// characters.
					dataNumber = Integer.parseInt(oldData.substring(12, 14), 16);
					dataLength = dataNumber * 0 + 14 + 6;
					if (oldData.substring(10, 12).equalsIgnoreCase("ff")) {
						dataLength = dataNumber * 0 + 14 + 6;
					}
					if (oldData.substring(10, 12).equalsIgnoreCase("01")) {
						dataLength = dataNumber * 8 + 14 + 6;
					}
					if (oldData.substring(10, 12).equalsIgnoreCase("02")) {
						dataLength = dataNumber * 16 + 14 + 6;
					}
					if (oldData.length() == dataLength) {// 如果接满了所有的就判断结尾是不是DD，不是就丢弃
						if (oldData.substring(oldData.length() - 2)
								.equalsIgnoreCase("DD")) {
							// 进行分析。
							analysisData(oldData);
						}
						oldData = "";
					}
				}
				continue;
			}
			// A frame of any other type is discarded and matching starts over.
			oldData = "";
		}
	}

	/*
	 * 分析定时信息
	 */
	private void analysisData(String goodData) {
		// Only subtype 01 replies are read, and only while a query is pending; everything else is
		// dropped.
		if (goodData.substring(10, 12).equalsIgnoreCase("01")
				&& isFirstQueryTimerInfo) {
			isFirstQueryTimerInfo = false;
			// Each timer takes 16 hex characters, and the count is halved to get timers. Count 04
			// gives two records, at 14 to 30 and 30 to 46.
			int num = Integer.parseInt(goodData.substring(12, 14), 16);
			num /= 2;
			if (num > 0) {
				String strInfo;
				List<String> timerInfoList = new ArrayList<String>();
				for (int i = 0; i < num; i++) {
					strInfo = goodData.substring(14 + i * 16, 14 + (i + 1) * 16);
					timerInfoList.add(strInfo);
				}
				checkTimerData(timerInfoList);
			}
		}
	}

	/**
	 * Each 16-character record holds: index at 0 to 2, on flags and hour at 2 to 4, on minute at 4
	 * to 6, on period at 6 to 8, off flags and hour at 10 to 12, off minute at 12 to 14, off
	 * period at 14 to 16.
	 */
	private void checkTimerData(List<String> timerInfoList) {
		TimerInfoCache newTimer;
		for (String strInfo : timerInfoList) {
			newTimer = new TimerInfoCache();
			boolean isEnableOpen = false, isEnableClose = false, isRepeat = false, isEnable = false;
			String strP8, strP12, strRepeatOpen, strRepeatClose, strStartMin, strStartTime, strStopMin, strStopTime;
			int startHour, stopHour, startMin, stopMin;
			int iIndex = Integer.parseInt(strInfo.substring(0, 2), 16);

			// Bits are read most significant first: bit 0 enable, bit 1 repeat, the low five bits
			// the hour. For example, "c8" (11001000) is enabled, repeating, hour 8.
			strP8 = BaseVolume.hexString2binaryString(strInfo.substring(2, 4));
			if (strP8.substring(0, 1).equals("1")) {
				isEnableOpen = true;
			}
			if (strP8.substring(1, 2).equals("1")) {
				isRepeat = true;
			}
			strP8 = "000" + strP8.substring(3);
			startHour = Integer.parseInt(strP8, 2);
			strStartMin = strInfo.substring(4, 6);
			// Dropping the top bit leaves the seven day bits, in the layout CreateWeekField uses.
			strRepeatOpen = BaseVolume.hexString2binaryString(
					strInfo.substring(6, 8)).substring(1);
			if (strStartMin.equalsIgnoreCase("64")) {
				strStartTime = getString(R.string.createtime_weishe);
			} else {
				startMin = Integer.parseInt(strStartMin, 16);
				strStartTime = BaseVolume
						.GTMToLocal(String.format("%02d", startHour)
								+ ":" + String.format("%02d", startMin));
			}

			strP12 = BaseVolume.hexString2binaryString(strInfo.substring(10,
					12));
			if (strP12.substring(0, 1).equals("1")) {
				isEnableClose = true;
			}
			strP12 = "000" + strP12.substring(3);
			stopHour = Integer.parseInt(strP12, 2);
			strStopMin = strInfo.substring(12, 14);
			strRepeatClose = BaseVolume.hexString2binaryString(
					strInfo.substring(14)).substring(1);
			if (strStopMin.equalsIgnoreCase("64")) {
				strStopTime = getString(R.string.createtime_weishe);
			} else {
				stopMin = Integer.parseInt(strStopMin, 16);
				strStopTime = BaseVolume.GTMToLocal(String.format("%02d",
						stopHour) + ":" + String.format("%02d", stopMin));
			}

			String strRepeat = "";
			// With both halves set, either enable flag marks the timer enabled. Otherwise the set
			// half supplies the flag and the period, and a timer with neither half set falls back
			// to the off half.
			if (strStartTime.indexOf(":") > 0 && strStopTime.indexOf(":") > 0) {
				isEnable = isEnableOpen || isEnableClose ? true : false;
				strRepeat = strRepeatOpen;
			} else if (strStartTime.indexOf(":") > 0) {
				isEnable = isEnableOpen;
				strRepeat = strRepeatOpen;
			} else {
				isEnable = isEnableClose;
				strRepeat = strRepeatClose;
			}

			newTimer.setRepeat(isRepeat);
			newTimer.setEnabled(isEnable);
			newTimer.setIndexNumber(iIndex);
			newTimer.setStrStartTime(strStartTime);
			newTimer.setStrStopTime(strStopTime);
			// A one-shot half holds only the day it runs on; the app keeps "0000000" for it.
			newTimer.setStrPeriod(isRepeat ? strRepeat : "0000000");

			list.add(newTimer);
		}
		adapter.updateList(list);
	}

	private void analysisControlData(String goodData) {
		String strType, strIndex, strRepeat, strState, strEnable;
		// Fields read from the 40-character control frame: state at 8 to 10, type at 22 to 24,
		// enable at 24 to 26, index at 26 to 28, period at 32 to 34. Only type 01 with state 00
		// changes the list.
		strState = goodData.substring(8, 10);
		strType = goodData.substring(22, 24);
		strEnable = goodData.substring(24, 26);
		strIndex = goodData.substring(26, 28);
		strRepeat = goodData.substring(32, 34);
		strRepeat = BaseVolume.hexString2binaryString(strRepeat);
		if (strType.equalsIgnoreCase("01") && strState.equals("00")) {
			if (strRepeat.substring(0, 1).equals("1")) {
				for (int i = 0; i < list.size(); i++) {
					// The received index minus one is compared with stored even indices. So only
					// the off half's acknowledgement (index + 1) matches an entry, and the on
					// half's one matches none.
					if (list.get(i).getIndexNumber() == Integer.parseInt(
							strIndex, 16) - 1) {
						list.remove(i);
					}
				}
				adapter.updateList(list);
			} else {
				// An enable byte starting with F marks the timer enabled, which matches what
				// CreateTimerCommand sends.
				boolean isEnable = strEnable.substring(0, 1)
						.equalsIgnoreCase("f");
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getIndexNumber() == Integer.parseInt(
							strIndex, 16) - 1) {
						list.get(i).setEnabled(isEnable);
					}
				}
				adapter.updateList(list);
			}
		}
	}

	public void SendData(String data) {
		// Offline, the frame is dropped with a toast and no state changes, which is why the
		// callers check the online flag before touching the list.
		if (nowDevice.getOnLine() != 1) {
			Toast.makeText(TimerListActivity.this,
					getString(R.string.switch_yilixian), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(),
				new MessageEntity(data, "000000", nowDevice.getMac()),
				sendPipeListener);
	}

	/**
	 * Both callbacks ignore their arguments, so a send result never reaches this screen.
	 */
	private SendPipeListener sendPipeListener = new SendPipeListener() {
		@Override
		public IBinder asBinder() {
			return null;
		}

		@Override
		public void onSendLocalPipeData(MessageEntity msg, int code,
				String message) throws RemoteException {
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration in reciverBand so no broadcasts arrive after the activity is
		// gone.
		unregisterReceiver(mBroadcastReceiver);
	}
}
