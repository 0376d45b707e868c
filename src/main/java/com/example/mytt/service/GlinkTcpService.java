/*
 * Keeps one TCP connection to a server for the logged-in account, built on ChatClient. After each
 * connect it sends a login frame. The login reply gives a heartbeat interval, and heartbeats then
 * repeat on the Handler at that interval. Received bytes are reassembled into frames, parsed, and
 * rebroadcast as Intents. Bound clients drive it through ServiceImpl: startTcpConnect enables
 * connecting, sendMsg routes commands over a LAN socket or as a framed WAN packet, and the other
 * calls forward to HttpUtl with the token stored after an HTTP login. Reconnects come from
 * connectivity broadcasts, channel exceptions and delayed Handler posts, all gated by
 * isStartConnection and a non-empty strLoginUser.
 */
package com.example.mytt.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.example.mytt.BaseVolume;
import com.example.mytt.LoginActivity;
import com.example.mytt.MyLog;
import com.example.mytt.dao.LogInfoDao;
import com.example.mytt.data.LogInfoCache;
import com.example.mytt.http.HttpUtl;
import com.example.mytt.http.ProtocolHttpUtl;
import com.example.mytt.interFace.DeviceRelationBindListener;
import com.example.mytt.interFace.GDevice;
import com.example.mytt.interFace.GetBindDeviceListListener;
import com.example.mytt.interFace.GlinkNetListener;
import com.example.mytt.interFace.IGlinkTcpFacade;
import com.example.mytt.interFace.LoginListener;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.QueryDeviceStateListener;
import com.example.mytt.interFace.RegisterListener;
import com.example.mytt.interFace.SendPipeListener;
import com.example.mytt.interFace.SubDeviceListener;
import com.example.mytt.interFace.UnBindDeviceListener;
import com.example.mytt.interFace.UpdatePwdDeviceListener;
import com.example.mytt.netty.ChatClient;
import com.example.mytt.udpTest.BusinessOperate;
import com.example.mytt.udpTest.SocketThreadManager;
import com.example.mytt.webSocket.WebSocket;
import com.example.mytt.webSocket.WebSocketConnection;
import com.valnotix.smartswitch.R;

import java.net.ConnectException;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.json.JSONObject;

/**
 * Serves as a bound Service and as the ChatClient.MessageListener, so netty callbacks and the
 * binder calls share the same fields.
 */
public class GlinkTcpService extends Service implements ChatClient.MessageListener{
	/**
	 * Starts true, so the connectivity receiver does not call doConnect until exceptionCaught or a
	 * lost-network broadcast sets it false. channelConnected sets it back to true.
	 */
	public static boolean IS_CONNECTION = true;
	
	//当前用户名,当前密码
	public static String NowUser = "";
	public static String NowPwd  = "";
	
	//是否输出心跳
	public static boolean isHeart = false;
	//是否输出心跳
	public static boolean isHeartShow = false;
	
	//缓存本地账号
	public static String strLoginUser = "";
	
	//连接对象
	private WebSocketConnection wsC;
	/**
	 * Overwritten with the channel's remote address on every received message and used only in the
	 * receive log.
	 */
	private SocketAddress desIpAddress = null;
	//是否启动连接,第一次不启动连接，用户确认启动后连接
	private boolean isStartConnection = false;
	//网络监听是否已注册
	private boolean isNetReceiverOn = false;
	/**
	 * Goes into the address slot of the login frame in place of a MAC.
	 */
	private String User_Different_Number = "01";
	//web链接回调
	private WebSocket.ConnectionHandler connectionHandler = new WebSocket.ConnectionHandler() {
        
        // Sends the same login frame that channelConnected sends. The server's 0x01 reply is what
        // starts the heartbeats.
        @Override
        public void onOpen() {
        	//发送登录包
        	MyLog.e("GlinkTcpService","Socket创建成功！");
        	sendHextOrTextMessage(ReConnection);
        }
        
        @Override
        public void onTextMessage(String payload,String toMacAdress) {
        }
        
        @Override
        public void onHexTextMessage(byte[] payload,String toMacAdress) { 
        	// Data from a named device goes out as a raw-data broadcast. Frames tagged "MQW" are
        	// protocol traffic and go to dataAnalysis first.
        	if(!toMacAdress.equalsIgnoreCase("MQW")){
        		//采集数据
        		String received = BaseVolume.getHexBinString(payload);
		        final Intent mIntent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
	            mIntent.putExtra("DATA_CONTENT_RECEIVER", received);
	            mIntent.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
	            sendBroadcast(mIntent);
        	}else{
				dataAnalysis(payload);
				if(payload.length > 7 && payload[7] != 0x02){
					String received = BaseVolume.bytesToHexString(payload);
			        final Intent mIntent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
		            mIntent.putExtra("DATA_CONTENT_RECEIVER", received);
		            mIntent.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
				}else{
					String received = BaseVolume.bytesToHexString(payload);
					if(isHeartShow){
				        final Intent mIntent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
			            mIntent.putExtra("DATA_CONTENT_RECEIVER", received);
			            mIntent.putExtra("DATA_MACADRESS_RECEIVER", toMacAdress);
					}
				}
        	}
        }
        
        @Override
        public void onClose(int code, String reason) {
        	// The reason text decides the retry. SocketTimeoutException gets no retry.
        	// ConnectException queues a ReConnection message 30000 ms later. Any other reason
        	// reconnects at once. Heartbeats are stopped first in every case, so none run on a
        	// dead socket.
        	MyLog.e("GlinkTcpService","Socket关闭！code："+code+"reason："+reason);
        	StopHeartSend();
        	Intent intent = new Intent();
        	intent.setAction("BUNDLE_KEY_ONCLOSED_DATA");
        	intent.putExtra("DATA_ERROR_CODE", code);
        	intent.putExtra("DATA_ERROR_REASON", reason);
        	sendBroadcast(intent);
        	isHeart = false;
        	if(reason != null && reason.indexOf("java.net.SocketTimeoutException") != -1){
        		//超时不重连
        	}
        	else if(reason != null && reason.indexOf("java.net.ConnectException") != -1){
        		mHandler.sendEmptyMessageDelayed(ReConnection, 30000);
        	}else{
        		wsC.reconnect();
        	}
        }

		@Override
		public void onBinaryMessage(byte[] payload) {
		}
    };
    Timer timer_close = new Timer();
    /**
     * Posted 30 s after a ConnectException. It checks IS_CONNECTION again so that a connection
     * made in the meantime is not torn down by doConnect.
     */
    Runnable runReConnect = new Runnable() {
	   public void run() {
		   if(!IS_CONNECTION){
			   doConnect();
		   }
	   }
    };
    /**
     * Sends one heartbeat and then re-posts itself every timer seconds, so a timer of 30 gives a
     * heartbeat every 30000 ms. StopHeartSend removes the pending post, which ends the chain.
     * dataAnalysis only starts it when timer is above zero.
     */
    Runnable runHeartSend = new Runnable() {
	   public void run() {
		   //发送心跳包
		   sendHextOrTextMessage(222);
		   mHandler.postDelayed(this, timer*1000);
	   }
    };
	//接口返回
	private String httpAuthtoken = "0";
	//重连消息
	private final int ReConnection = 111;
	//用服务器返回的时间来发送心跳包
	private int timer = 0;
	/**
	 * Created while the service is constructed, so its messages and posted Runnables run on the
	 * thread that built the service. The heartbeat chain, reconnect delays and HTTP results all
	 * pass through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
	         switch (msg.what) {
	             // Arrives from getMessageInfo, which dataAnalysis starts for a type 0x03 frame.
	             // The "result" object supplies the title, id and description for the
	             // notification.
	             case ProtocolHttpUtl.HTTP_RESPONSE_OK:
	                 JSONObject json = (JSONObject)msg.obj;
	                 Toast.makeText(GlinkTcpService.this, json.toString(), Toast.LENGTH_SHORT).show();
	                 JSONObject jsResult = json.optJSONObject("result");
	                 String msgId = jsResult.optString("msgid");
	                 String title = jsResult.optString("title");
	                 String desc = jsResult.optString("desc");
	                 JSONObject jsMymsg = json.optJSONObject("mymsg");
	        
	                 showNotification(title, "消息ID:"+msgId+"消息内容："+desc);
	                 break;
	             // Result of loginUser. The stored user name feeds getLoginId for every frame, and
	             // the token is passed to the later HttpUtl calls. Until this arrives,
	             // httpAuthtoken stays "0" and doConnect does nothing because strLoginUser is
	             // empty.
	             case ProtocolHttpUtl.HTTP_RESPONSE_LOGIN_OK:
	                 Bundle bundle = (Bundle)msg.obj;
	                 String strUser = bundle.getString("userName");
	                 String strToken =  bundle.getString("strToken");
	                 GlinkTcpService.strLoginUser = strUser;
	                 httpAuthtoken = strToken;
	                 break;
	             // Queued by onClose after a ConnectException, 30 s later.
	             case ReConnection:
	            	 wsC.reconnect();
	            	 break;
	         }

        }
    };
    //client回调接口
	public SendPipeListener mSendPipeListener = new SendPipeListener() {
	        @Override
	        public IBinder asBinder() {
	                return null;
	        }
	        @Override
	        public void onSendLocalPipeData(MessageEntity msg,int code,String error) throws RemoteException {
	        	if(code != 0){
	        		if(msg.getToMacAdress().equalsIgnoreCase("onLogin")){
	        			MyLog.e("连接测试","发送登录失败！");
	        			Intent intent = new Intent();
	                	intent.setAction("BUNDLE_KEY_ONLOGIN_DATA");
	                	intent.putExtra("DATA_ERROR_CODE", code);
	                	intent.putExtra("DATA_ERROR_REASON", error);
	                	sendBroadcast(intent);
	        		}else{
        				//发送时返回的该设备发送错误
	        			MyLog.e("连接测试","发送心跳失败！");
	        			Intent intent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
						intent.putExtra("DATA_CONTENT_RECEIVER", "发送心跳失败："+error);
						intent.putExtra("DATA_MACADRESS_RECEIVER", "12345");
						//停止发送心跳
						StopHeartSend();
						isHeart = false;
	        		}
	        	}
	        }
	};
	private ChatClient chatClient;
    /**
     * Registers the connectivity receiver right away and records that in isNetReceiverOn. That
     * flag lets startTcpConnect, stopTcpConnect and onDestroy each register or unregister the
     * receiver only once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化TCP链接外包类
        chatClient = new ChatClient();
        //获取电话管理
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //初始化接口类
        businessOperate = new BusinessOperate();
        
        Log.e("初始化","GlinkTcpService_onCreate");
        
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);    
        registerReceiver(myNetReceiver, mFilter);
        isNetReceiverOn = true;
    }
    
    @Override
    public void onDestroy() {
    	// Unregisters only when registered, because unregistering a receiver that is not
    	// registered throws.
    	if(isNetReceiverOn){
    		unregisterReceiver(myNetReceiver);
    	}
    	timer_close.cancel();
    	super.onDestroy();
    }
    /**
     * 连接
     */
    public void doConnect(){
    	// Does nothing until startTcpConnect has run and a login user is known. The connect runs
    	// on a new thread so the network work stays off the caller's thread. The old channel and
    	// the heartbeat are closed first so only one connection and one heartbeat chain exist.
    	if (isStartConnection&&!strLoginUser.equals("")) {
            new Thread(new Runnable() {  
                @Override  
                public void run() {  
                    try {
                    	Log.e("GlinkTcpService","doConnect开始连接！");
                    	//先关掉旧的连接和心跳，只留一条连接
                    	chatClient.closeChannel();
                    	StopHeartSend();
						chatClient.start("tcp-server.example", 9999,GlinkTcpService.this);
					} catch (Exception e) {
						e.printStackTrace();
					}  
                }  
            }).start();
		}
    }

	/**
	 * 局域网命令发送
	 */
	private BusinessOperate businessOperate;  
	/**
	 * Uses the LAN path when SocketThreadManager holds a TCP client for the MAC. Otherwise it
	 * builds a WAN frame: header, type 05, a 2-byte length, two zero bytes, the MAC, the content
	 * and a checksum.
	 */
	public void sendHextOrTextData(GDevice gDevice,final MessageEntity msg,final SendPipeListener listener) {
		Log.e("发送命令", "发送控制命令：" + msg.getMsgContent());
		String mac = msg.getToMacAdress();
		byte[] sendByte = BaseVolume.hexStringToBytes(msg.getMsgContent());
		if(SocketThreadManager.sharedInstance(this).getTCPClient(mac) != null){
			//走局域网接口
			businessOperate.sendCommmand(this,mac, sendByte, listener);
		}
		else{//走广域网接口
			String Header = BaseVolume.toHexString("valnotix");
			String Type = "05";
			String Length = "00";
			String Yu1 = "00";
			String Yu2 = "00";
			String macAdress = mac;
			String content = msg.getMsgContent();
			// The length counts every part except the length and the parity, then adds 3 for the
			// two length bytes and one parity byte. For example, parts totalling 20 bytes give 23,
			// which is hex "17" and is padded to "0017".
			Length = Integer.toHexString(BaseVolume.hexStringToBytes(Header,Type,Yu1,Yu2,macAdress,content).length + 3);
			if(Length.length() == 1){
				Length = "000"+Length;
			}else if(Length.length() == 2){
				Length = "00"+Length;
			}else if(Length.length() == 3){
				Length = "0"+Length;
			}
			byte[] a = BaseVolume.hexStringToBytes(Header,Type,Length,Yu1,Yu2,macAdress,content);
			// The checksum covers the whole frame without the parity byte and is then appended as
			// the last byte.
			String Parity = BaseVolume.getCheck(a);
			byte[] b = BaseVolume.hexStringToBytes(Header,Type,Length,Yu1,Yu2,macAdress,content,Parity);
	    	// Tells listeners a WAN send happened for this MAC. LAN sends do not trigger it.
	    	sendBroadcast(new Intent("SEND_COUNT").putExtra("DEVICE_MAC", mac));
    		chatClient.sendMessage(b);
		}
    }
    
	
    /**
     * Opens a fresh DAO for each entry and writes the MAC, the type text and the local time as
     * "yyyy-MM-dd HH:mm:ss", then closes the database.
     */
    @SuppressLint("SimpleDateFormat")
	private void addLogSQL(String deviceMac,String type){
    	LogInfoDao logInfoDao = new LogInfoDao(GlinkTcpService.this);
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date curDate = new Date(System.currentTimeMillis());
    	String sTime = formatter.format(curDate);
    	LogInfoCache logInfoCache = new LogInfoCache(deviceMac,type,sTime);
    	logInfoDao.insertSingleData(logInfoCache);
    	logInfoDao.closeDb();
    }
    
	/**
	 * 注册WebPipe
	 */
	public void register(GlinkNetListener listen) throws RemoteException{
    	
    }

	/**
	 * START_STICKY makes the system restart the service after it is killed, and the intent may
	 * then be null, which is why it is checked. The action only changes the log text.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = "";
		if(intent != null){
			action = intent.getAction();
		}
		if(action != null && action.equals("UPDATE_URL")){
			Log.e("重新初始化","onStartCommand");
		}else{
			Log.e("初始化","onStartCommand");
		}
		return START_STICKY;
	}
	
	/**
	 * ServiceImpl 子类实现方法
	 */
	public class ServiceImpl extends IGlinkTcpFacade.Stub{
		/**
		 * Turns connecting on and re-registers the connectivity receiver if stopTcpConnect removed
		 * it, so network changes can trigger reconnects again.
		 */
		@Override
		public void startTcpConnect() throws RemoteException {
			//启动TCP连接
			isStartConnection = true;
			if(!isNetReceiverOn){
				registerReceiver(myNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				isNetReceiverOn = true;
			}
			doConnect();
		}
		
		@Override
		public void sendMsg(GDevice gDevice, MessageEntity msg, SendPipeListener listener)
			throws RemoteException {
			// Stamps type 333 and the hex login id as the auth token before routing the message.
			msg.setMsgType(333);
			msg.setAuthtoken(getLoginId());
			sendHextOrTextData(gDevice,msg,listener);
		}

		@Override
		public void onUpdateDevice(String mac, String oldpwd, String newpwd,UpdatePwdDeviceListener updatelistener)
				throws RemoteException {
			// Passes the token from the last HTTP login, or "0" if none has arrived.
			new HttpUtl().updateDevicePwd(mac, oldpwd, newpwd,httpAuthtoken, updatelistener);
		}
		//是否连接设备
		@Override
		public boolean isServiceConnected()
				throws RemoteException {
			// Falls back to the TCP client whenever no WebSocketConnection has been created.
			if(wsC == null){
				return chatClient.isConnected();
			}else{
			        return wsC.isConnected();
			}
		}
		
		@Override
		public void queryDeviceState(List<GDevice> deviceList,
				QueryDeviceStateListener onQueryDeviceState)
				throws RemoteException {
			new HttpUtl().doQueryDeviceState(GlinkTcpService.this, deviceList, httpAuthtoken, onQueryDeviceState);
		}

		@Override
		public void deviceRelationBind(String deviceMacA, String deviceMacB,
				boolean isBind, DeviceRelationBindListener listener)
				throws RemoteException {
			// This call and registerUser run without the stored token.
			new HttpUtl().deviceRelationBind(deviceMacA, deviceMacB, isBind, listener);
		}

		@Override
		public void registerUser(String userName, String pwd,
				RegisterListener registerlistener) throws RemoteException {
			new HttpUtl().registerUserInfo(userName, pwd, registerlistener);
		}

		@Override
		public void loginUser(String username, String pwd,
				LoginListener loginlistener) throws RemoteException {
			// Passes mHandler so the login result comes back as HTTP_RESPONSE_LOGIN_OK and sets
			// the token and user.
			new HttpUtl().loginUserInfo(username, pwd, loginlistener,mHandler);
		}

		@Override
		public void getBindDeviceList(
				GetBindDeviceListListener getBindDeviceListener)
				throws RemoteException {
			new HttpUtl().getBindDeviceList(httpAuthtoken, getBindDeviceListener);
		}

		@Override
		public void unBindDevice(String deviceDeviceMac,
				UnBindDeviceListener unBindDeviceListener)
				throws RemoteException {
			new HttpUtl().unBindDevice(deviceDeviceMac, httpAuthtoken, unBindDeviceListener);
		}

		@Override
		public void subDevice(String deviceDeviceMac,
				SubDeviceListener subDeviceListener) throws RemoteException {
			new HttpUtl().setSubDevice(deviceDeviceMac, httpAuthtoken, subDeviceListener);
		}

		@Override
		public void stopTcpConnect() throws RemoteException {
			// Clearing the user and the flag makes later doConnect calls do nothing, so the
			// receiver and exception paths stop reconnecting. The receiver is also unregistered.
			strLoginUser = "";
			isStartConnection = false;
			//停止发送心跳
			StopHeartSend();
			chatClient.closeChannel();
			if(isNetReceiverOn){
				unregisterReceiver(myNetReceiver);
				isNetReceiverOn = false;
			}
		}
	}
    
    
	/**
	 * 接收
	 */
	private void start() {
		// The only place wsC is assigned. It uses connectionHandler for its callbacks.
		wsC = new WebSocketConnection(this,connectionHandler);
	}
	
	/**
	 * 开始发送心跳包
	 */
	private void StartHeartSend(){
		// Runs the first heartbeat at once. runHeartSend then schedules the rest.
		mHandler.post(runHeartSend);
	}
	/**
	 * 停止发送心跳包
	 */
	private void StopHeartSend(){
		// Removes only pending posts of runHeartSend. A heartbeat that is already running still
		// sends.
		mHandler.removeCallbacks(runHeartSend);
	}
	
	/**
	 * Builds the login frame (111) or the heartbeat frame (222). Both use the same header, length
	 * and checksum scheme as the WAN command frame, with type 01 or 02 in place of 05.
	 */
	private void sendHextOrTextMessage(int sendType){
		String Header = BaseVolume.toHexString("valnotix");
		String Type = "0";
		String Length = "00";
		String Yu1 = "00";
		String Yu2 = "00";
		String macAdress = "";
		String content = "";
		switch(sendType){
		case ReConnection:
			//登录
			Type = "01";
			macAdress = User_Different_Number;
			content = getLoginId();
			// The parts are counted in a different order than they are sent, but the byte total is
			// the same. For example, a user "ab" gives the content "6162", which is 2 bytes, so
			// the length is header bytes + 1 + 1 + 2 + 2 + 3.
			Length = Integer.toHexString(BaseVolume.hexStringToBytes(Header,Type,macAdress,content,Yu1,Yu2).length + 3);
			if(Length.length() == 1){
				Length = "000"+Length;
			}else if(Length.length() == 2){
				Length = "00"+Length;
			}else if(Length.length() == 3){
				Length = "0"+Length;
			}
			byte[] a = BaseVolume.hexStringToBytes(Header,Type,Length,Yu1,Yu2,macAdress,content);
			String Parity = BaseVolume.getCheck(a);
			byte[] b = BaseVolume.hexStringToBytes(Header,Type,Length,Yu1,Yu2,macAdress,content,Parity);
			Log.e("登录","登录,发送账号："+content);
			Log.e("登录","登录,发送数据："+Header+Type+Length+Yu1+Yu2+macAdress+content+Parity+";长度："+b.length);
			chatClient.sendMessage(b);
			Intent sendIntent = new Intent("BROADCAST_RECVPIPE_STRING_WAN");
			sendIntent.putExtra("result_data", Header+Type+Length+Yu1+Yu2+macAdress+content+Parity);
			sendIntent.putExtra("result_max", "login");
			break;
		// A heartbeat puts the hex login id in the address slot and has no content.
		case 222:
			//心跳
			Type = "02";
			macAdress = getLoginId();
			content = "";
			Length = Integer.toHexString(BaseVolume.hexStringToBytes(Header,Type,macAdress,Yu1,Yu2).length + 3);
			if(Length.length() == 1){
				Length = "000"+Length;
			}else if(Length.length() == 2){
				Length = "00"+Length;
			}else if(Length.length() == 3){
				Length = "0"+Length;
			}
			byte[] a2 = BaseVolume.hexStringToBytes(Header,Type,Length,Yu1,Yu2,macAdress);
			String Parity2 = BaseVolume.getCheck(a2);
			byte[] b2 = BaseVolume.hexStringToBytes(Header,Type,Length,Yu1,Yu2,macAdress,Parity2);
			Log.e("心跳","心跳,发送数据："+Header+Type+Length+Yu1+Yu2+macAdress+Parity2+";长度："+b2.length);
			chatClient.sendMessage(b2);
			break;
		}
    }

	/**
	 * 字符串转十六进制
	 */
	public static String strTo16(String s){
			String str = "";
			for(int i = 0; i < s.length(); i++){
				int ch = (int)s.charAt(i);
				str = str + Integer.toHexString(ch);
			}
			return str;
	}
	
	/**
	 * 解析数据包
	 * @param data
	 */
	@SuppressLint("DefaultLocale")
	private void dataAnalysis(byte[] data){ 
		if(data == null || data.length < 8){
			return;
		}
		if(data[7] == 0x01){
			//接收登录返回包
			BaseVolume.bytesToHexString(data);
			Intent intent = new Intent();
        	intent.setAction("BUNDLE_KEY_ONLOGIN_DATA");
        	intent.putExtra("DATA_ERROR_CODE", 0);
        	intent.putExtra("DATA_ERROR_REASON", "");
        	//获取心跳间隔时间
        	int HeartLocation = 7+4+GlinkTcpService.strLoginUser.length()+1;
        	timer  = HeartLocation < data.length ? data[HeartLocation] : 0;
        	if(timer < 0){
        		timer = timer + 256;
        	}
        	Log.e("心跳包", "心跳包时间间隔："+timer+"s");
        	//发起心跳间隔
        	if(timer > 0){
        		isHeart = true;
            	StartHeartSend();
        	}
        	sendBroadcast(new Intent("BUNDLE_KEY_ONOPEN_DATA"));
		}else if(data[7] == 0x02){
			//心跳
			String received = BaseVolume.bytesToHexString(data);
			Log.e("GlinkTcpService","收到心跳返回：："+received);
		}else if(data[7] == 0x03 && data.length >= 16){
			//广播请求,截取4字节消息ID
			byte[] byteID = new byte[4];
			for(int j = 0; j < byteID.length; j++){
				byteID[j] = data[j+12];
			}
			String strID = BaseVolume.bytesToHexString(byteID);
			new HttpUtl().getMessageInfo(strID, httpAuthtoken, mHandler);
		}else if(data[7] == 0x06 && data.length >= 19){
			//设备状态广播
			byte[] byteMac = new byte[6];
			for(int j = 0; j < byteMac.length; j++){
				byteMac[j] = data[j+12];
			}
			String mac = BaseVolume.bytesToHexString(byteMac);
			mac = mac.toLowerCase();
			int status = data[18];
			Log.e("GlinkTcpService","设备状态改变：：：："+mac+":::::"+status);
			Intent intent = new Intent("DEVICE_STATUS");
			intent.putExtra("DEVICE_MAC", mac);
			intent.putExtra("DEVICE_STATUS", status);
			sendBroadcast(intent);
			addLogSQL(mac, status == 1 ? "在线" : "离线");
		}else if(data[7] == 0x07 && data.length >= 19){
			//设备状态广播
			byte[] byteMac = new byte[6];
			for(int j = 0; j < byteMac.length; j++){
				byteMac[j] = data[j+12];
			}
			String mac = BaseVolume.bytesToHexString(byteMac);
			mac = mac.toLowerCase();
			int status = data[18];
			Intent intent = new Intent("DEVICE_STATUS");
			intent.putExtra("DEVICE_MAC", mac);
			intent.putExtra("DEVICE_STATUS", status);
			sendBroadcast(intent);
			addLogSQL(mac, status == 1 ? "在线" : "离线");
		}
	}

    private TelephonyManager tm;

	/**
	 * Each bind gets a new ServiceImpl, and all of them act on this same service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceImpl();
	}

	private Notification baseNF;
	private PendingIntent pd;
	private NotificationManager nm;
	private int Notification_ID_BASE = 110;
	/**
	 * The first Notification only holds the icon and defaults that are copied into the builder.
	 * Creating a channel that already exists has no effect. The fixed id 110 makes each message
	 * replace the previous one. Tapping it opens LoginActivity.
	 */
	private void showNotification(String STitle,String SContext){
		baseNF = new Notification();
		baseNF.tickerText =SContext;
		baseNF.icon = R.drawable.ic_launcher;
		baseNF.defaults |= Notification.DEFAULT_SOUND;
        baseNF.defaults |= Notification.DEFAULT_VIBRATE;
        baseNF.defaults |= Notification.DEFAULT_LIGHTS;
        baseNF.flags |= Notification.FLAG_AUTO_CANCEL;
		pd = PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class), PendingIntent.FLAG_IMMUTABLE);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("glink", "消息", NotificationManager.IMPORTANCE_DEFAULT));
		baseNF = new Notification.Builder(this, "glink").setSmallIcon(baseNF.icon).setTicker(SContext).setContentTitle(STitle)
				.setContentText(SContext).setContentIntent(pd).setDefaults(baseNF.defaults).setAutoCancel(true).build();
		nm.notify(Notification_ID_BASE, baseNF);
	}
	/**
	 * 登录标识:账号的十六进制
	 * @return
	 */
	private String getLoginId(){
		return strTo16(strLoginUser);
	}
	/**
	 * Gives in-process callers the service object itself instead of the IGlinkTcpFacade stub.
	 */
	public class ServiceBinder extends Binder{
		/**
		 * 获取service对象
		 * @return
		 */
		public GlinkTcpService getService(){
			return GlinkTcpService.this;
		}
	}
	/**
	 * Uses the same routing as connectionHandler.onHexTextMessage, so TCP frames and WebSocket
	 * frames are handled alike.
	 */
	private void respondData(byte[] bytes,String macAdress){
		if(!macAdress.equalsIgnoreCase("MQW")){
			//采集数据
			String received = BaseVolume.getHexBinString(bytes);
	        Intent mIntent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
            mIntent.putExtra("DATA_CONTENT_RECEIVER", received);
            mIntent.putExtra("DATA_MACADRESS_RECEIVER", macAdress);
            sendBroadcast(mIntent);
    	}else{
			dataAnalysis(bytes);
			if(bytes.length > 7 && bytes[7] != 0x02){
				String received = BaseVolume.bytesToHexString(bytes);
		        Intent mIntent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
	            mIntent.putExtra("DATA_CONTENT_RECEIVER", received);
	            mIntent.putExtra("DATA_MACADRESS_RECEIVER", macAdress);
			}else{
				if(isHeartShow){
					String received = BaseVolume.bytesToHexString(bytes);
			        Intent mIntent = new Intent("BUNDLE_KEY_RECEIVER_DATA_WAN");
		            mIntent.putExtra("DATA_CONTENT_RECEIVER", received);
		            mIntent.putExtra("DATA_MACADRESS_RECEIVER", macAdress);
				}
			}
    	}
	}
	//黏包拆包缓存
	private int lengs = -2;
	private String oldData = "";

	/**
	 * netty 回调接口
	 */
		@Override
		@SuppressLint("DefaultLocale")
		public void onMessageReceived(MessageEvent e) {
			// Reassembles frames one byte at a time, so several frames in one read are split apart
			// and a partial frame waits for the next read. Text before the fixed header is
			// dropped. Once at least 10 bytes are buffered, bytes 8–9 give the total frame length.
			// For example, 00 13 gives 19, and the frame is complete at 38 hex characters.
			ChannelBuffer acceptBuff = (ChannelBuffer)e.getMessage();
			byte[] bytes = new byte[acceptBuff.readableBytes()];
			acceptBuff.readBytes(bytes);
			String received = BaseVolume.bytesToHexString(bytes);
			desIpAddress = e.getChannel().getRemoteAddress();
			Log.e("接收数据","接收数据："+received+"IP："+desIpAddress.toString());
			int endLength = received.length() / 2;
			for (int i = 0; i < endLength; i++) {
				String header = "67696369736b79";
				oldData += received.substring(i * 2, (i + 1) * 2);
				//丢掉包头之前的字节
				oldData = BaseVolume.dropBeforeHeader(oldData, header);
				if (oldData.indexOf(header) == 0 && oldData.length() > 18) {
					if (lengs == -2) {
						lengs = Integer.parseInt(
								oldData.substring(16, 20), 16);
					} else if (oldData.length() == lengs * 2) {
						String goodData = oldData.substring(
								oldData.indexOf(header));
						byte[] tempBytes = BaseVolume.hexStringToBytes(goodData);
						// A 0x04 frame carries data from a device. Its MAC is in bytes 12–17 and
						// its payload starts at byte 18, leaving out the final checksum byte. For
						// example, lengs 25 gives 25-18-1 = 6 payload bytes. All other types are
						// handled as protocol frames under "MQW".
						if(tempBytes[7] == (byte) 0x04){
							if(tempBytes.length >= 19 && lengs >= 19){
								//采集数据,6字节MAC地址
								byte[] byteMac = new byte[6];
								for(int j = 0; j < byteMac.length; j++){
									byteMac[j] = tempBytes[j+12];
								}
								String mac = BaseVolume.bytesToHexString(byteMac);
								mac = mac.toLowerCase();
								byte[] byteData = BaseVolume.subBytes(tempBytes, 18, lengs-18-1);
				    			respondData(byteData, mac);
							}
						}else{
							//广域网逻辑处理
							respondData(tempBytes, "MQW");
						}
						
						// Resetting here lets the next byte start a new frame.
						lengs = -2;
						oldData = "";
					}
				}
			}
		}
		
		//连接成功回调
		@Override
		public void channelConnected() {
        	MyLog.e("GlinkTcpService","Socket创建成功！");
        	// Marks the link up so the connectivity receiver will not start a second connection.
        	IS_CONNECTION = true;
        	//发送登录包
        	sendHextOrTextMessage(ReConnection);
		}
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			MyLog.e("GlinkTcpService","Socket关闭！code：-1reason："+e.toString());
			IS_CONNECTION = false;
			StopHeartSend();
        	isHeart = false;
        	ctx.getChannel().close();
        	Intent intent = new Intent();
        	intent.setAction("BUNDLE_KEY_ONCLOSED_DATA");
        	intent.putExtra("DATA_ERROR_CODE", -1);
        	intent.putExtra("DATA_ERROR_REASON", e.toString());
        	sendBroadcast(intent);
        	//网络连接状态判断
        	if(checkNetWork(this)){
        		if(e.getCause() instanceof ConnectException){
        			//连不上服务器，30秒后再连
        			mHandler.removeCallbacks(runReConnect);
        			mHandler.postDelayed(runReConnect, 30000);
        		}else{
        			doConnect();
        		}
        	}
		}
		/**
		 * 获取应用包名
		 * @return
		 */
		private String getAppInfo() {
	        String PackageName = null;        
	        try {          
	        	PackageName = getPackageName();
	            String versionName = this.getPackageManager().getPackageInfo(PackageName, 0).versionName;
	            int versionCode = this.getPackageManager().getPackageInfo(PackageName, 0).versionCode;
	            return PackageName;
	        } catch (Exception e) {
	            return null;
	        }
	    }

	@Override
	public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
	}
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		Log.e("channelDisconnected", "异常断开：：："+e.toString());	
	}
	/**
	 * Returns true only when an active network exists and reports itself available.
	 */
	public static boolean checkNetWork(Context context){
		boolean isHaveNetWork = false;
		
		ConnectivityManager cwjManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	
		if (cwjManager.getActiveNetworkInfo() != null)
			isHaveNetWork = cwjManager.getActiveNetworkInfo().isAvailable();
		
		return isHaveNetWork;
	}  
	
		//保持连接
    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);        
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isAvailable()) {
                	boolean isNetWorkTrue = true;
                    /// 判断当前网络是否已经连接
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
                        WifiInfo connInfo = wifiManager.getConnectionInfo();
                        String strWifi = connInfo.getSSID();
                        // Removes the quotes that newer releases put around the SSID, so the
                        // prefix match sees the bare name.
                        if(getAndroidSDKVersion() > 13){
                        	strWifi = strWifi.replaceAll("\"", "");
                        }
                        Log.e("网络监测", "当前网络为wifi，ssid="+strWifi);
                        // An SSID containing this prefix is treated as the device's own hotspot,
                        // and no server reconnect is attempted on it.
                        if(strWifi.indexOf("Hi-Switch_") >= 0){
                        	isNetWorkTrue = false;
                        }
                    }else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    }else{
                    }
                    Log.e("网络监测", "当前网络已经连接");
                    
                    if(isNetWorkTrue && !IS_CONNECTION){
                    	doConnect();
                    }else{
                    	Log.e("网络监测", "当前网络为设备热点，底层不进行重连");
                    }
                } else {
                	IS_CONNECTION = false;
                    // it's disconnected
                	Intent mIntent = new Intent("BUNDLE_KEY_ONCLOSED_DATA");
                    mIntent.putExtra("DATA_ERROR_CODE", 2);
                    mIntent.putExtra("DATA_ERROR_REASON", "Could not connect to WebSocket server");
                    sendBroadcast(mIntent);
                }
            }
          }
    };
    
    /**
	 * 获取系统SDK版本
	 * @return 系统SDK版本号
	 */
	private int getAndroidSDKVersion(){
		int versionCode = 0;
		try{
			versionCode = Integer.valueOf(android.os.Build.VERSION.SDK);
		}catch (NumberFormatException e){
		};
		return versionCode;
	}
}
