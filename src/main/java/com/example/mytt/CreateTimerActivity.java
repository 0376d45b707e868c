/*
 * Edits or creates one device timer and saves it by sending two hex command frames over the device
 * pipe: first the start (on) action, then the stop (off) action. The screen gathers a start time,
 * a stop time and a seven-character weekday mask in str2Binary. saveTimer builds both frames
 * through CreateTimerCommand and CreateWeekField. For a one-shot timer, the start frame stores its
 * weekday in oldStartWeek, and the stop frame then reads that value, so the start frame must be
 * built first. Replies reach the broadcast receiver, are reassembled by SplitCombinationData, and
 * a matching reply to the stop frame broadcasts ADD_TIMER and closes the screen.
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
import android.widget.TextView;
import android.widget.Toast;

import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnChangeLisener;
import com.codbking.widget.bean.DateType;
import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.data.TimerInfoCache;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.SendPipeListener;
import com.example.mytt.service.GlinkAgent;
import com.valnotix.smartswitch.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CreateTimerActivity extends BaseActivity implements View.OnClickListener{
	private TextView m_tvRepate,m_tvStart,m_tvStop,m_tvDeleteStart,m_tvDeleteStop;
	private DeviceInfoCache nowDevice;
	/**
	 * Slot number given by the caller when it creates a new timer; the start action uses this
	 * index and the stop action uses the next one.
	 */
	private int iFromIndex = 0;
	/**
	 * Repeat mask with one character per weekday; "0000000" means the timer does not repeat and
	 * runs once.
	 */
	private String str2Binary = "0000000";
	private TimerInfoCache	timerInfo = null;
	/**
	 * Weekday as a Calendar.DAY_OF_WEEK value (1 is Sunday, 7 is Saturday), or 0 before it is
	 * computed.
	 */
	private int oldStartWeek = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_timer);
		 nowDevice = (DeviceInfoCache)getIntent().getSerializableExtra("device");
		 iFromIndex = getIntent().getIntExtra("fromIndex",0);
		 timerInfo = (TimerInfoCache)getIntent().getSerializableExtra("selectTimer");
		 // With no "selectTimer" extra, a new timer starts with both times set to the placeholder
		 // text and an all-zero mask; the mask is then copied back into str2Binary.
		 if(timerInfo == null){
			timerInfo = new TimerInfoCache(iFromIndex,getString(R.string.createtime_weishe),getString(R.string.createtime_weishe),str2Binary,true);
		 }
		 str2Binary = timerInfo.getStrPeriod();
		initView();
		reciverBand();
	}
	
	private void initView(){
		m_tvRepate = (TextView)findViewById(R.id.tvRepate);
		m_tvStart = (TextView)findViewById(R.id.tvStart);
		m_tvStop = (TextView)findViewById(R.id.tvStop);
		m_tvDeleteStart = (TextView)findViewById(R.id.tvDeleteStart);
		m_tvDeleteStop = (TextView)findViewById(R.id.tvDeleteStop);
		
		
		findViewById(R.id.tvBack).setOnClickListener(this);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		findViewById(R.id.rl1).setOnClickListener(this);
		findViewById(R.id.rl2).setOnClickListener(this);
		findViewById(R.id.rl3).setOnClickListener(this);
		findViewById(R.id.tvDeleteStart).setOnClickListener(this);
		findViewById(R.id.tvDeleteStop).setOnClickListener(this);
		
		m_tvRepate.setText(timerInfo.getTimeAction(this));
		m_tvStart.setText(timerInfo.getStrStartTime());
		m_tvStop.setText(timerInfo.getStrStopTime());
		// A time counts as set only when its text has a ":" after the first character; the
		// placeholder text does not, so its delete button stays hidden.
		if(timerInfo.getStrStartTime().indexOf(":") > 0){
			m_tvDeleteStart.setVisibility(View.VISIBLE);
		}
		if(timerInfo.getStrStopTime().indexOf(":") > 0){
			m_tvDeleteStop.setVisibility(View.VISIBLE);
		}
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only string pipe data over WAN or LAN and device status updates are acted on. Both
			// are filtered by the device MAC, ignoring case.
			if(action.equals("SOCKET_ON_CONNECTED") || action.equals("SOCKET_ON_COLSED")){
			}else if(action.equals("BROADCAST_RECVPIPE_STRING_WAN") || action.equals("BROADCAST_RECVPIPE_STRING_LAN")){
				String data =intent.getStringExtra("result_data");
				String mac =intent.getStringExtra("result_mac");
				if(mac!=null && mac.equalsIgnoreCase(nowDevice.getMac())){
					SplitCombinationData(data,mac);
				}
			}else if(action.equals("BROADCAST_RECVPIPE_STRING_LAN")){
			}else if(action.equals("BROADCAST_RECVPIPE_BYTE_WAN")){
			}else if(action.equals("BROADCAST_RECVPIPE_BYTE_LAN")){
			}else if(action.equals("DEVICE_STATUS")){
				// The online status is stored on the shared device object and read by SendData,
				// which sends only when it equals 1; a missing extra gives -1.
				String mac =intent.getStringExtra("DEVICE_MAC");
				int status = intent.getIntExtra("DEVICE_STATUS", -1);
				if(mac != null && mac.equalsIgnoreCase(nowDevice.getMac())){
					nowDevice.setOnLine(status);
				}
				
				
			}
		}
	};
	private void reciverBand() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		myIntentFilter.addAction("SOCKET_ON_COLSED");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
		myIntentFilter.addAction("DEVICE_STATUS");
		// From API 33 on, the receiver is registered as not exported, so other apps cannot deliver
		// to it; it is unregistered in onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBack:
			finish();
			break;
		case R.id.btnConfirm:
			saveTimer();
			break;
		case R.id.rl1:
			//选择重复
			startActivityForResult(new Intent(this,RepateSelectActivity.class).putExtra("str2Binary", str2Binary), 100);
			break;
		case R.id.rl2:
			//点击开
			showDatePickDialog(DateType.TYPE_HM,m_tvStart);
			break;
		
		case R.id.tvDeleteStart:
			m_tvStart.setText(getResources().getString(R.string.createtime_weishe));
			m_tvDeleteStart.setVisibility(View.GONE);
			break;
		case R.id.rl3:
			//点击关
			showDatePickDialog(DateType.TYPE_HM,m_tvStop);
			
			break;
		case R.id.tvDeleteStop:
			m_tvStop.setText(getResources().getString(R.string.createtime_weishe));
			m_tvDeleteStop.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	 private void saveTimer(){
		 // Reset before each save so the weekday is computed again from the current clock.
		 oldStartWeek = 0;
		 String strOpen = m_tvStart.getText().toString();
		 String strClose = m_tvStop.getText().toString();
		 if(strOpen.indexOf(":") < 0 && strClose.indexOf(":") < 0){
			 Toast.makeText(this, getResources().getString(R.string.createtime_shedongzuo), Toast.LENGTH_SHORT).show();
		 }else{
			 // The shown texts are copied as they are, placeholder included, because
			 // CreateTimerCommand and CreateWeekField test them for ":" again.
			 timerInfo.setStrStartTime(strOpen);
			 timerInfo.setStrStopTime(strClose);
			 timerInfo.setStrPeriod(str2Binary);
			 // Both commands are sent enabled, so the saved timer is on.
			 timerInfo.setEnabled(true);
			 if(str2Binary.equals("0000000")){
				 timerInfo.setRepeat(false);
			 }else{
				 timerInfo.setRepeat(true);
			 }
			 // Start is sent before stop because the stop weekday for a one-shot timer is worked
			 // out from the start weekday. The second argument tells each frame whether its time
			 // is set.
			 CreateTimerCommand(true,timerInfo.getStrStartTime().indexOf(":") > 0);
			 CreateTimerCommand(false,timerInfo.getStrStopTime().indexOf(":") > 0);
		 }
		 
		
		 
	 }
	 
	 private void CreateTimerCommand(boolean blAction,boolean isSet){
			String strData = "";
			// Frame layout: header, action 01/00, twelve F characters, type 01, enable field,
			// index, hour, minute, week, the literal 64, checksum, then BB.
			strData = "AA010001";
			String strAction = "";
			if(blAction){
				strAction = "01";
			}else{
				strAction = "00";
			}
			strData = strData + strAction+"FFFFFFFFFFFF";
			String typeField = "01";
			strData += typeField;
			String enableField = "F";
		
			// The enable field is "F0" for a one-shot mask and "FF" for a repeating one.
			if(str2Binary.equals("0000000")){
				enableField = enableField+"0";
			}else{
				enableField = enableField+"F";
			}
			strData += enableField;
			String indexField = "";
			if(blAction){
				indexField = timerInfo.getIndexNumber()+"";
			}else{
				// The stop action takes the next slot. For example, index 4 sends 04 for start and
				// 05 for stop, and index 10 sends 0a and 0b. Values above 255 give more than two
				// hex digits.
				indexField = (timerInfo.getIndexNumber()+1)+"";
			}
			indexField = Integer.toHexString(Integer.parseInt(indexField));
			if(indexField.length() < 2){
				indexField = "0"+indexField;
			}
			
			strData += indexField;
			String hourField = "";
			String strTime = "";
			if(blAction){
				strTime = timerInfo.getStrStartTime();
			}else{
				strTime = timerInfo.getStrStopTime();
			}
			//转换成格林威治时间
			strTime = BaseVolume.TimeToGTM(strTime);
			
			// A set time is sent as two hex digits per part. For example, a converted 9:30 gives
			// hour 09 and minute 1e. An unset slot sends hour 00 and minute 64.
			if(isSet){
				hourField = Integer.toHexString(Integer.parseInt(strTime.split(":")[0]));
			}else{
				hourField = "00";
			}
			if(hourField.length() < 2){
				hourField = "0"+hourField;
			}
			strData += hourField;
			String minuteField = "";
			if(isSet){
				minuteField = Integer.toHexString(Integer.parseInt(strTime.split(":")[1]));
			}else{
				minuteField = "64";
			}
			
			if(minuteField.length() < 2){
				minuteField = "0"+minuteField;
			}
			strData += minuteField;
			String weekField = CreateWeekField(str2Binary,blAction);
			//0表示星期天，1表示星期一，以此类推
			weekField = "0"+weekField;
			weekField = Integer.toHexString(Integer.parseInt(weekField,2));
			
			if(weekField.length() < 2){
				weekField = "0"+weekField;
			}
			// An unset slot always sends week 00, whatever the mask is.
			if(!isSet){
				weekField = "00";
			}
			
			
			strData += weekField;
			strData += "64";
			// The checksum is computed over the bytes of every field built so far, and then the
			// checksum and the BB trailer are appended.
			byte[] byteCheck = BaseVolume.SumCheck(BaseVolume.hexStringToBytes(strData), 1);
			String strCheck = BaseVolume.bytesToHexString(byteCheck);
			strData = strData+strCheck+"BB";
			SendData(strData);
	 }
	 
	 /**
	  * A repeating mask is returned unchanged. A one-shot mask is replaced by a single bit for the
	  * next day the chosen time will occur.
	  */
	 private String CreateWeekField(String oldWeekField,boolean blAction){
		
		 String newWeekField = "";
		 if(oldWeekField.equals("0000000")){
			 //不重复时，只在即将到来的那一天执行
			 String strTime = "";
			 if(blAction){
				 strTime = timerInfo.getStrStartTime();
			 }else{
				 strTime = timerInfo.getStrStopTime();
			 }	
			 if(strTime.indexOf(":")>= 0){
				 int selectHour = Integer.parseInt(strTime.split(":")[0])*60;
				 int selectMinute = Integer.parseInt(strTime.split(":")[1]);
				 int selectTime = selectHour+selectMinute;
				 // For the start action, or for a stop with no start time, the weekday comes from
				 // the clock. Otherwise it reuses oldStartWeek, which the start frame has just
				 // set.
				 if(blAction){
					 getWillSetWeek(selectTime);
				 }else{
					 if(timerInfo.getStrStartTime().indexOf(":")<0){
						 //如果开始没有时间，关的星期按当前时间计算
						 getWillSetWeek(selectTime);
					 }else{
						//当开的时间不早于关的时间时，关的星期为开的星期+1
						 String startTime = timerInfo.getStrStartTime();
						 int oldHour = Integer.parseInt(startTime.split(":")[0])*60;
						 int oldMinute = Integer.parseInt(startTime.split(":")[1]);
						 int oldTime = oldHour+oldMinute;
						 // The stop moves to the next day when it is not later than the start. For
						 // example, a start at 22:00 on Friday (6) with a stop at 06:00 puts the
						 // stop on Saturday (7), and Saturday wraps to Sunday (1).
						 if(oldTime >= selectTime){
							oldStartWeek++;
							if(oldStartWeek == 8){
								oldStartWeek = 1;
							}
						 }
					 }
				 }
				 // Day 1 (Sunday) maps to the lowest bit and day 7 (Saturday) to the highest.
				 switch (oldStartWeek) {
				case 1:
					newWeekField = "0000001";
					break;
				case 2:
					newWeekField = "0000010";
					break;
				case 3:
					newWeekField = "0000100";
					break;
				case 4:
					newWeekField = "0001000";
					break;
				case 5:
					newWeekField = "0010000";
					break;
				case 6:
					newWeekField = "0100000";
					break;
				case 7:
					newWeekField = "1000000";
					break;
				}
				oldWeekField = newWeekField;
			 }	
		 }
		 return oldWeekField;
	 }
	 
	 private void getWillSetWeek(int selectTime){
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");     
		 Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
		 String nowString = formatter.format(curDate);   
		 // In this pattern the date part takes up characters 0 to 10, so the hour is at 11-13 and
		 // the minute at 14-16.
		 String hour = nowString.substring(11, 13);
		 String minute = nowString.substring(14,16);
		 
		 int h = Integer.parseInt(hour);
		 int m = Integer.parseInt(minute);
		 // One minute is added to now, with wrap at 60 minutes and at 24 hours, so a time equal to
		 // the next minute counts as already past. For example, at 13:59 the comparison value is
		 // 14:00 (840), and choosing 14:00 moves to the next day.
		 m++;
		 if(m == 60){
			 m = 0;
			 h++;
			 if(h == 24){
				 h = 0;
			 }
		 }
		 String snowhour = h+"";
		 String nowmin = m+"";
		 
		 int oldHour = h*60;
		 int oldMinute = m;
		 int oldTime = oldHour+oldMinute;
		 
		 Calendar c = Calendar.getInstance();
		 // The weekday is read in the default time zone, as the hour and minute above are.
		 c.setTimeZone(TimeZone.getDefault());
		 oldStartWeek = c.get(Calendar.DAY_OF_WEEK);
		 //所选时间今天已过，则取下一天
		 if(oldTime >= selectTime){
			oldStartWeek++;
			if(oldStartWeek == 8){
				oldStartWeek = 1;
			}
		 }
	 }
	 
	 /**
	     * 时间选择器
	     */
	    private void showDatePickDialog(DateType type,final TextView tvView) {
	    		DateFormat df = new SimpleDateFormat("HH:mm");
	    		Date firstDate = null;
	    		// An existing time is given to the dialog as its starting value; if parsing fails,
	    		// firstDate stays null and the dialog keeps its own default.
	    		if(tvView.getText().toString().indexOf(":") > 0){
	    			try {
						firstDate = df.parse(tvView.getText().toString());
					} catch (ParseException e) {
						e.printStackTrace();
					}
	    		}
				DatePickDialog dialog = new DatePickDialog(this);
				//设置上下年分限制
				dialog.setYearLimt(50);
				//设置标题
				dialog.setTitle(getResources().getString(R.string.createtime_xuanzeshi));
				dialog.setSimpleVer(true);
				if(firstDate != null){
					dialog.setStartDate(firstDate);
				}
				//设置类型
				dialog.setType(type);
				//设置消息体的显示格式，日期格式
				dialog.setMessageFormat("yyyy-MM-dd HH:mm");
				//设置选择回调
				dialog.setOnChangeLisener(new OnChangeLisener() {
					@Override
					public void onChanged(Date date) {
						SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");     
						String sNowTime = formatter.format(date);
						tvView.setText(sNowTime);
						// Choosing a time shows the delete button for the field it was chosen for;
						// any view other than the start field is treated as the stop field.
						if(tvView.getId() == R.id.tvStart){
							m_tvDeleteStart.setVisibility(View.VISIBLE);
						}else{
							m_tvDeleteStop.setVisibility(View.VISIBLE);
						}
						
					}
				});
				dialog.show();
	    }
	    
	    private String oldData = "";
	    /**
	     * oldData persists across broadcasts, so a frame may arrive split over several messages.
	     * Input is consumed two characters at a time, and a final odd character is dropped.
	     * Leading pairs that can't start a "CC0100" frame are dropped.
	     */
	    private void SplitCombinationData(String newData,String mac){
			String strWanLan = mac.toLowerCase();
			while(newData.length() >= 2){
				oldData = oldData + newData.substring(0, 2);
				newData = newData.substring(2);
				oldData = BaseVolume.dropBeforeHeader(oldData, "CC0100");
				// The header and the type byte are checked only once at least eight characters are
				// buffered.
				if(oldData.length() >= 8){
					if(oldData.substring(0,6).equalsIgnoreCase("CC0100")){
						if(oldData.substring(6,8).equalsIgnoreCase("01")){
							// A reply is accepted only when it is exactly 40 hex characters (20
							// bytes) and ends in "DD". At 40 characters the buffer is cleared
							// either way, and a frame of another type clears it at once.
							if(oldData.length() == 40){
								if(oldData.substring(oldData.length()-2).equalsIgnoreCase("DD")){
									analysisControlData(oldData);
								}
								oldData = "";
							}
						}else{
							oldData = "";
						}
					}
					
				}
			}
		
		}
		/*
		    解析 控制类型的数据
		*/
		private void analysisControlData(String goodData){
			// Fields are read at fixed offsets of the 40-character reply: state at 8, type at 22,
			// enable at 24 and index at 26.
			String strState = goodData.substring(8, 10);
			String strType = goodData.substring(22, 24);	//定时器类型
			String strEnable = goodData.substring(24, 26);
			String strIndex = goodData.substring(26, 28);
			
			if(strType.equalsIgnoreCase("01")){
				//定时器
				if(strState.equals("00")){
					if(strEnable.substring(0,1).equalsIgnoreCase("f")){
						if(timerInfo != null){
							// Only the reply for the stop slot (index plus one), which is the
							// second frame sent, confirms the save. The reply for the start slot
							// is ignored.
							if(Integer.parseInt(strIndex,16) == timerInfo.getIndexNumber()+1){
								Toast.makeText(this, getResources().getString(R.string.control_ok), Toast.LENGTH_SHORT).show();
								sendBroadcast(new Intent("ADD_TIMER").putExtra("ADD_TIMER", timerInfo));
								finish();
							}
						}
					}
				}
				
			}
			
			
			
		}
		
	public void SendData(String data){
		// When the device is not marked online, nothing is sent and only a toast is shown, so the
		// screen stays open.
		if(nowDevice.getOnLine() != 1){
			Toast.makeText(this, getResources().getString(R.string.switch_yilixian), Toast.LENGTH_SHORT).show();
			return;
		}else{
			GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(), new MessageEntity(data,"000000",nowDevice.getMac()), sendPipeListener);
		}
	}
	
	/**
	 * The send callback does nothing, so a finished save is detected only through the reply
	 * broadcast.
	 */
	private SendPipeListener sendPipeListener = new SendPipeListener() {
		
		@Override
		public IBinder asBinder() {
			return null;
		}
		
		@Override
		public void onSendLocalPipeData(MessageEntity msg, int code, String error)
				throws RemoteException {
			
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned data replaces the mask and the repeat label; the request code and the
		// result code are not checked.
		if(data != null) {
		    String sData = data.getStringExtra("result");
		    str2Binary = data.getStringExtra("result2Binary");
		    m_tvRepate.setText(sData);
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
		
}
