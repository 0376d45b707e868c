/*
 * Lets the user set, start, stop or clear a timed switch action for one device, shown on a
 * draggable hour/minute dial. onCreate takes the device from the intent, sizes and wires the dial
 * and buttons, asks the device for its countdown data, then registers a receiver. Text received
 * for this device's MAC is rebuilt into frames by SplitCombinationData and parsed by
 * analysisControlData or analysisData/checkDelayData. These update the dial, labels and the shared
 * oldHour/oldMinute and selectHour/selectMinute fields. Button taps build hex frames that SendData
 * passes to GlinkAgent only while the device is marked online.
 */
package com.example.mytt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnChangeLisener;
import com.codbking.widget.bean.DateType;
import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.SendPipeListener;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.view.TimeProgressBarView;
import com.valnotix.smartswitch.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeferActionActivity extends BaseActivity implements View.OnClickListener{
	private TimeProgressBarView timeProgressBarView;
	private TextView m_tvNowState,m_btnCancel,m_btnAction;
	/**
	 * strWillAction is the label suffix appended after the time text, and strNowTime is the
	 * "HH:mm" value the picker opens at.
	 */
	private String strWillAction="",strNowTime;
	/**
	 * Chooses the state byte in CreateDelayData: true gives "01", false gives "00".
	 */
	private boolean blWillAction=false;
	/**
	 * Countdown last reported by the device; the dial listener compares the user's selection
	 * against it to decide whether to re-arm the action button.
	 */
	private int oldHour=0,oldMinute=0;
	//选择时
	private int selectHour=0;
	//选择分
	private int selectMinute=0;
	private View viewMiddle;
	/**
	 * Until this turns true the dial listener ignores every change, so it records nothing and
	 * relabels nothing. It is set directly when the device reports no countdown, or by the handler
	 * 500 ms after one is loaded.
	 */
	private boolean isAutoInitView=false;
	private DeviceInfoCache nowDevice;
	/**
	 * Any message just enables the dial listener; only checkDelayData posts one, delayed by 500
	 * ms.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isAutoInitView=true;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_defer_action);
		
		// initView and the receiver both dereference nowDevice, so this extra must be present.
		nowDevice = (DeviceInfoCache) getIntent().getSerializableExtra("device");
		
		initView();
		
		reciverBand();
	}
	
	private void initView(){
		m_tvNowState = (TextView) findViewById(R.id.tvNowState);
		viewMiddle=findViewById(R.id.viewMiddle);
		// The pending action starts as the inverse of the device's current switch flag.
		if (nowDevice.isBlSwitch()) {
			strWillAction = getString(R.string.createtime_guan);
			blWillAction=false;
		}else {
			strWillAction = getString(R.string.createtime_kai);
			blWillAction=true;
		}
		strNowTime="00:00";
		
		timeProgressBarView = (TimeProgressBarView) findViewById(R.id.progress2);
		WindowManager wm = this.getWindowManager();
        // Makes the dial square at 60% of the screen width, e.g. 1080 px wide gives 648 x 648 px.
        int width = wm.getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) timeProgressBarView.getLayoutParams(); //取控件当前的布局参数 
        int willWidth=(int) ((double)width*0.6);
        linearParams.width = willWidth;// 控件的宽设为屏幕宽度的60%
        linearParams.height = willWidth;// 控件的高与宽相同
        timeProgressBarView.setLayoutParams(linearParams); //使设置好的布局参数应用到控件中 
        //设置最大值
        timeProgressBarView.setMax(60);
        //设置可以调整
        timeProgressBarView.setDraggingEnabled(true);
        // The listener reads maxCount as hours and minValue as minutes: 1 and 5 show hours text,
        // then minutes text, then strWillAction, while 0 and 5 show only the minutes part. When
        // the choice differs from the device's reported time, the button returns to the start text
        // with tag true, so the next tap sends run flag F0.
        timeProgressBarView.setValueChangeListener(new TimeProgressBarView.ValueChangeListener() {
			@Override
			public void changeListener(int maxCount, int minValue) {
				if (isAutoInitView) {
					selectHour=maxCount;
					selectMinute=minValue;
					
	                if (maxCount>0) {
	                	m_tvNowState.setText(maxCount+getString(R.string.daojishi_xiaoshi)
		 	                    		+minValue+getString(R.string.daojishi_fenzhong)+strWillAction);
					}else {
						m_tvNowState.setText(minValue+getString(R.string.daojishi_fenzhong)+strWillAction);
					}
	                if (selectHour!=oldHour||selectMinute!=oldMinute) {
	                	m_btnAction.setText(getString(R.string.daojishi_qidong));
	        	        m_btnAction.setTag(true);
	        	        
					}
				}
			}
		});
        m_btnCancel = (TextView) findViewById(R.id.tvClear);
        m_btnAction = (TextView) findViewById(R.id.tvAction);
        
        // The Boolean tag is read by CreateDelayData to pick the run flag. The cancel button and
        // divider stay hidden until the device reports a countdown.
        m_btnAction.setTag(true);
        m_btnAction.setBackgroundResource(R.drawable.btn_border_up_press);
		m_btnCancel.setVisibility(View.GONE);
		viewMiddle.setVisibility(View.GONE);
		
		findViewById(R.id.img_top_left).setOnClickListener(this);
		findViewById(R.id.rl1).setOnClickListener(this);
		findViewById(R.id.rl2).setOnClickListener(this);
		findViewById(R.id.rl3).setOnClickListener(this);
		findViewById(R.id.rl4).setOnClickListener(this);
		findViewById(R.id.tvClear).setOnClickListener(this);
		findViewById(R.id.tvAction).setOnClickListener(this);
		//请求倒计时数据
		SendData("AA01000200FFFFFFFFFFFF02FFFFFFFFFF6408BB");
	}
	
	/**
	 * Only the two pipe-string actions and DEVICE_STATUS change anything in the receiver;
	 * onDestroy unregisters it.
	 */
	private void reciverBand(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		myIntentFilter.addAction("SOCKET_ON_COLSED");
		//网络接收
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		//局域网接收
		myIntentFilter.addAction("BROADCAST_RECVPIPE_STRING_LAN");
		//网络接收
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_WAN");
		//局域网接收
		myIntentFilter.addAction("BROADCAST_RECVPIPE_BYTE_LAN");
		//设备在线状态
		myIntentFilter.addAction("DEVICE_STATUS");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// rl1 to rl3 are presets of 1, 3 and 5 minutes with zero hours, and rl4 opens the time
		// picker instead.
		case R.id.rl1:
			timeProgressBarView.setProgressSync(1);
			timeProgressBarView.setNowCyclesCount(0);
			break;
		case R.id.rl2:
			timeProgressBarView.setProgressSync(3);
			timeProgressBarView.setNowCyclesCount(0);
			break;
		case R.id.rl3:
			timeProgressBarView.setProgressSync(5);
			timeProgressBarView.setNowCyclesCount(0);
			break;
		case R.id.rl4:
			showDatePickDialog(DateType.TYPE_HM);
			break;
		// Sends a fixed frame; the display changes only when the device's reply comes back through
		// the receiver.
		case R.id.tvClear:
			SendData("AA01000100FFFFFFFFFFFF02F0001F0000641BBB");
			break;
		case R.id.tvAction:
			// Nothing is sent for a zero duration. With tag false (device reported a running
			// countdown) the frame carries run flag "00".
			if (selectHour>0||selectMinute>0) {
				CreateDelayData();
			}
			break;
		case R.id.img_top_left:
			finish();
			break;

		default:
			break;
		}
	}
	/**
	 * 创建延时数据
	 */
	private void CreateDelayData(){
		// Builds header, state byte, filler, "02", run flag, "00", hour, minute, "00", "64",
		// checksum and "BB". Example: blWillAction true, 1 h 30 min, tag true gives AA010001 01
		// FFFFFFFFFFFF 02 F0 00 01 1e 00 64, then the checksum and BB. Hex digits come out lower
		// case and single digits get a leading zero, so 5 becomes "05".
		String data="AA010001";
		//设备状态
		String strState;
		if (blWillAction) {
			strState="01";
		}else {
			strState="00";
		}
		data+=strState;
		data+="FFFFFFFFFFFF";
		data+="02";
		//是否启动
		String strRun;
		//时
		String strHour = Integer.toHexString(selectHour);
		if (strHour.length()<2) {
			strHour="0"+strHour;
		}
		//分
		String strMin= Integer.toHexString(selectMinute);
		if (strMin.length()<2) {
			strMin="0"+strMin;
		}
		strRun=((Boolean) m_btnAction.getTag())?"F0":"00";
		data+=strRun;
		data+="00";
		data+=strHour;
		data+=strMin;
		data+="00";
		//定时命令
		data+="64";
		//和校验
		byte[] byteCheck = BaseVolume.SumCheck(BaseVolume.hexStringToBytes(data),1);
		String strCheck = BaseVolume.bytesToHexString(byteCheck);
		data+=strCheck;
		data+="BB";
		SendData(data);
	}
	
	private void showDatePickDialog(DateType type) {
		// If strNowTime fails to parse, firstDate stays null and the dialog keeps its own start
		// date.
		DateFormat df = new SimpleDateFormat("HH:mm");
		Date firstDate=null;
		try {
			firstDate = df.parse(strNowTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        DatePickDialog dialog = new DatePickDialog(this);
        //设置上下年分限制
        dialog.setYearLimt(50);
        //设置标题
        dialog.setTitle("选择时间");
        dialog.setSimpleVer(true);
        if (firstDate!=null) {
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
				// Stores the chosen time so the picker reopens there, then moves the dial. For
				// "00:15" it shows minutes only with zero hour cycles; for "02:15" it sets
				// progress 15 and cycles 2. selectHour/selectMinute change only through the dial
				// listener.
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				String sNowTime = formatter.format(date);
				strNowTime=sNowTime;
				String[] strTime = sNowTime.split(":");
				if (strTime[0].equals(("00"))) {
					m_tvNowState.setText(Integer.parseInt(strTime[1])+getString(R.string.daojishi_fenzhong)+strWillAction);
					timeProgressBarView.setProgressSync(Integer.parseInt(strTime[1]));
					timeProgressBarView.setNowCyclesCount(0);
				}else {
					timeProgressBarView.setProgressSync(Integer.parseInt(strTime[1]));
					timeProgressBarView.setNowCyclesCount(Integer.parseInt(strTime[0]));
					m_tvNowState.setText(Integer.parseInt(strTime[0])+getString(R.string.daojishi_xiaoshi)
							+Integer.parseInt(strTime[1])+getString(R.string.daojishi_fenzhong)+strWillAction);
				}
			}
		});
        //显示
        dialog.show();
	}
	
	// 广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Pipe text is accepted only when result_mac matches the device MAC, ignoring case.
			// DEVICE_STATUS stores the online value that SendData checks, or -1 when the extra is
			// absent.
			if (action.equals("SOCKET_ON_CONNECTED")) {

			} else if (action.equals("SOCKET_ON_COLSED")) {

			} else if (action.equals("BROADCAST_RECVPIPE_STRING_WAN") || action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {
				// 获取数据
				String data = intent.getStringExtra("result_data");
				String mac = intent.getStringExtra("result_mac");
				if (mac != null && mac.equalsIgnoreCase(nowDevice.getMac())) {
					SplitCombinationData(data,mac);
				}
			} else if (action.equals("BROADCAST_RECVPIPE_STRING_LAN")) {

			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_WAN")) {

			} else if (action.equals("BROADCAST_RECVPIPE_BYTE_LAN")) {

			}else if (action.equals("DEVICE_STATUS")) {
				String mac = intent.getStringExtra("DEVICE_MAC");
				int status = intent.getIntExtra("DEVICE_STATUS", -1);
				if (mac.equalsIgnoreCase(nowDevice.getMac())) {
					nowDevice.setOnLine(status);
				}
			}
		}
	};
	/**
	 * Holds a partly received frame between broadcasts, so a frame split over several deliveries
	 * is joined here.
	 */
	private String oldData="";
	/**
	 * 組包
	 */
	private void SplitCombinationData(String newData,String mac){
		mac.toLowerCase();
		// Reassembles frames from hex text that may arrive split across broadcasts. Two hex
		// characters (one byte) move into oldData at a time. A frame is handed on only once it
		// starts with CC0100, has the expected length and ends in DD. Leading pairs that can't
		// start a frame are dropped, and oldData is emptied once a frame reaches its length or is
		// of another type.
		while (newData.length()>=2) {
			oldData+=newData.substring(0,2);
			newData = newData.substring(2);
			oldData = BaseVolume.dropBeforeHeader(oldData, "CC0100");
			// Eight characters are needed before the header and the frame type can be read.
			if (oldData.length() >= 8) {
				if (oldData.substring(0, 6).equalsIgnoreCase("CC0100")) {
					if (oldData.substring(6, 8).equalsIgnoreCase("01")) {
						// Type 01 frames are a fixed 40 hex characters. One that reaches that
						// length without ending in DD is discarded.
						if (oldData.length() == 40) {
							if (oldData.substring(oldData.length() - 2).equalsIgnoreCase("DD")) {
								analysisControlData(oldData);
							}
							oldData="";
						}
					}else if (oldData.substring(6, 8).equalsIgnoreCase("02")) {
						if (oldData.length() >= 14) {
							// Type 02 length is 20 characters plus count times entry size: 8 for
							// kind 01, 16 for kind 02, 0 for ff. Kind 02 with count 3 gives
							// 3*16+20 = 68 characters.
							int dataNumber = Integer.parseInt(oldData.substring(12,14),16);
							int dataLength = 14+6;
							if (oldData.substring(10, 12).equalsIgnoreCase("ff")) {
								//附件区域数据长度
								int num =0;
								dataLength = dataNumber*num+14+6;
							}
							if (oldData.substring(10, 12).equalsIgnoreCase("01")) {
								//附件区域数据长度
								int num =8;
								dataLength = dataNumber*num+14+6;
							}
							if (oldData.substring(10, 12).equalsIgnoreCase("02")) {
								//附件区域数据长度
								int num =16;
								dataLength = dataNumber*num+14+6;
							}
							if (oldData.length() == dataLength) {
								if (oldData.substring(oldData.length() - 2).equalsIgnoreCase("DD")) {
									analysisData(oldData);
								}
								oldData="";
							}
						}
					}else {
						oldData="";
					}
				}
			}
		}
	}
	
	/**
	 * 解析控制数据
	 */
	private void analysisControlData(String strData){
		//当前状态
		String strState = strData.substring(8, 10);
		//数据类型
		String strType = strData.substring(22, 24);
		//是否启动
		String strRun = strData.substring(24,26);
		// Only type 02 at characters 22 to 24 is handled. The state is at 8 to 10, the run flag at
		// 24 to 26, hour at 28 to 30 and minutes at 30 to 32, all hex. Flag f0 means running: stop
		// text, tag false, cancel shown.
		if (strType.equalsIgnoreCase("02")){
			if (strRun.equalsIgnoreCase("f0")) {
				String strHour = strData.substring(28, 30);
				String strMinute = strData.substring(30, 32);
				oldHour=Integer.parseInt(strHour,16);
				oldMinute=Integer.parseInt(strMinute,16);
				selectHour = Integer.parseInt(strHour,16);
				selectMinute = Integer.parseInt(strMinute,16);
				blWillAction=(strState.equals("01"))?true:false;
				strWillAction=(strState.equals("01"))?getString(R.string.createtime_kai):getString(R.string.createtime_guan);
				m_btnCancel.setVisibility(View.VISIBLE);
				viewMiddle.setVisibility(View.VISIBLE);
				m_btnAction.setText(getResources().getString(R.string.daojishi_tingzhi));
				m_btnAction.setTag(false);
				m_btnAction.setBackgroundResource(R.drawable.btn_confirm_up_press);
				timeProgressBarView.setNowCyclesCount(selectHour);
				timeProgressBarView.setProgressSync(selectMinute);
			}else if (strRun.equalsIgnoreCase("00")) {
				// With flag 00, hour byte 1f means no countdown and everything resets to zero. Any
				// other hour is a stored, not running, time: cancel shown, start text, tag true.
				if (strData.substring(28, 30).equalsIgnoreCase("1f")) {
					oldHour=0;
					oldMinute=0;
					selectHour=0;
					selectMinute=0;
					blWillAction=(strState.equals("01"))?true:false;
					strWillAction=(strState.equals("01"))?getString(R.string.createtime_kai):getString(R.string.createtime_guan);
					m_btnCancel.setVisibility(View.GONE);
					viewMiddle.setVisibility(View.GONE);
					m_btnAction.setText(getString(R.string.daojishi_qidong));
					m_btnAction.setTag(true);
					m_btnAction.setBackgroundResource(R.drawable.btn_border_up_press);
					timeProgressBarView.setNowCyclesCount(0);
					timeProgressBarView.setProgressSync(0);
				}else {
					String strHour = strData.substring(28, 30);
					String strMinute = strData.substring(30, 32);
					oldHour=Integer.parseInt(strHour,16);
					oldMinute=Integer.parseInt(strMinute,16);
					selectHour = Integer.parseInt(strHour,16);
					selectMinute = Integer.parseInt(strMinute,16);
					blWillAction=(strState.equals("01"))?true:false;
					strWillAction=(strState.equals("01"))?getString(R.string.createtime_kai):getString(R.string.createtime_guan);
					m_btnCancel.setVisibility(View.VISIBLE);
					viewMiddle.setVisibility(View.VISIBLE);
					m_btnAction.setText(getString(R.string.daojishi_qidong));
					m_btnAction.setTag(true);
					m_btnAction.setBackgroundResource(R.drawable.btn_confirm_up_press);
					timeProgressBarView.setNowCyclesCount(selectHour);
					timeProgressBarView.setProgressSync(selectMinute);
				}
			}
		}
	}
	/**
	 * 解析延时列表数据
	 */
	private void analysisData(String strData) {
		// Only list kind 02 is parsed. Each entry is 16 hex characters from index 14, so a count
		// of 2 yields characters 14 to 30 and 30 to 46.
		if (strData.substring(10, 12).equalsIgnoreCase("02")) {
			int num = Integer.parseInt(strData.substring(12, 14), 16);
			if (num > 0) {
				List<String> delayInfoList = new ArrayList<String>();
				for (int i = 0; i < num; i++) {
					String strInfo = strData.substring(i*16+14,(i+1)*16+14);
					delayInfoList.add(strInfo);
				}
				checkDelayData(delayInfoList);
			}else {
				// An empty list enables the dial listener at once and hides the cancel controls.
				isAutoInitView=true;
				m_btnCancel.setVisibility(View.GONE);
				viewMiddle.setVisibility(View.GONE);
				timeProgressBarView.setProgressSync(0);
			}
		}
	}
	/**
	 * 检查是否有生效的延时
	 */
	private void checkDelayData(List<String> delayInfoList){
		// The first entry whose flag byte has its leading bit set is shown, and the loop stops
		// there. The flag byte at 10 to 12 becomes a binary string: the first character enables
		// the entry, the third picks the action, and the characters from index 3 give the hour.
		// Example "10100011" is enabled, action "1", hour 3.
		boolean isHaveGood =false;
		for (String strInfo : delayInfoList) {
			String strP12 = strInfo.substring(10,12);
			String strP13 = strInfo.substring(12,14);
			String strP14 = strInfo.substring(14,16);
			//十六进制字符串转换为二进制字符串
			strP12 = BaseVolume.hexString2binaryString(strP12);
			int hour = Integer.parseInt("000"+strP12.substring(3),2);
			int minute = Integer.parseInt(strP13,16);
			int second = Integer.parseInt(strP14,16);
			if (strP12.substring(0,1).equals("1")) {
				isHaveGood =true;
				if (Integer.parseInt(strP13,16)>=0) {
					// Leftover seconds round the minute up, so 2:05:30 shows as 2 h 6 min and
					// 1:59:30 as 2 h 0 min.
					if (second>0) {
						minute+=1;
						if (minute==60) {
							minute=0;
							hour+=1;
						}
					}
					oldHour=hour;
					oldMinute=minute;
					selectHour=hour;
					selectMinute=minute;
					blWillAction=(strP12.substring(2,3).equals("1"))?true:false;
					strWillAction=(strP12.substring(2,3).equals("1"))?getString(R.string.createtime_kai):getString(R.string.createtime_guan);
					m_btnCancel.setVisibility(View.VISIBLE);
					viewMiddle.setVisibility(View.VISIBLE);
					m_btnAction.setText(getString(R.string.daojishi_tingzhi));
					m_btnAction.setTag(false);
					m_btnAction.setBackgroundResource(R.drawable.btn_confirm_up_press);
					timeProgressBarView.setProgressSync(oldMinute);
					timeProgressBarView.setNowCyclesCount(oldHour);
					if (oldHour>0) {
						m_tvNowState.setText(oldHour+getString(R.string.daojishi_xiaoshi)
			 	                    +oldMinute+getString(R.string.daojishi_fenzhong)+strWillAction);
					}else {
						m_tvNowState.setText(oldMinute+getString(R.string.daojishi_fenzhong)+strWillAction);
					}
					// Enables the dial listener half a second after the dial has been set to the
					// device's time.
					handler.sendEmptyMessageDelayed(0, 500);
				}else {
					m_btnCancel.setVisibility(View.GONE);
					viewMiddle.setVisibility(View.GONE);
					m_btnAction.setText(getString(R.string.createtime_kai));
					m_btnAction.setTag(true);
					m_btnAction.setBackgroundResource(R.drawable.btn_border_up_press);
					timeProgressBarView.setProgressSync(0);
				}
				break;
			}
		}
		// No enabled entry found: the dial listener is enabled at once and the cancel controls are
		// hidden.
		if (!isHaveGood) {
			isAutoInitView=true;
			m_btnCancel.setVisibility(View.GONE);
			viewMiddle.setVisibility(View.GONE);
			timeProgressBarView.setProgressSync(0);
		}
	}
	
	/**
	 * The send callback does nothing, so results of sendPipeData are not acted on here.
	 */
	private SendPipeListener sendPipeListener =new SendPipeListener() {
		
		@Override
		public void onSendLocalPipeData(MessageEntity msg, int code,
				String error) throws RemoteException {
			
		}
		
		@Override
		public IBinder asBinder() {
			return null;
		}
	};
	
	public void SendData(String data){
		// Only an online value of 1 allows sending. Any other value shows a toast and drops the
		// frame. The message carries the frame, "000000" and the device MAC.
		if (nowDevice.getOnLine() != 1) {
			Toast.makeText(this, getString(R.string.switch_yilixian), Toast.LENGTH_SHORT).show();
		}
		else {
			GlinkAgent.getInstance().sendPipeData(nowDevice.getGDevice(), new MessageEntity(data, "000000", nowDevice.getMac()), sendPipeListener);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in reciverBand during onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}
	
}
