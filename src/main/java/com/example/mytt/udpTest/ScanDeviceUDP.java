/*
 * Keeps one shared scanner that holds the device list and status listener given to
 * addDeviceBufferFromList, and starts a UDP search when NetUtil reports network state 1. The
 * search is a four-second CountDownTimer that sends a UDP command about once a second through
 * FindDeviceIP, passing mHandler. Replies come back to mHandler as message 123, carrying an ip and
 * a user. When the reply and device match, a TCP socket is opened or reused through
 * SocketThreadManager and the listener is told the device's status. Message 3, posted five seconds
 * after the search starts, clears the timer so another search can begin.
 */
package com.example.mytt.udpTest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.example.mytt.NetUtil;
import com.example.mytt.interFace.GDevice;
import com.example.mytt.interFace.QueryDeviceStateListener;

import java.util.ArrayList;
import java.util.List;

public class ScanDeviceUDP {
	
	private static ScanDeviceUDP scanDeviceUDP=null;
	private Context con;
	private FindDeviceIP findIP=new FindDeviceIP();
	private boolean isScan=false;
	private List<GDevice> list = new ArrayList<GDevice>(); 
	final private int isConnect=3;
	
	public ScanDeviceUDP(Context con) {
		super();
		this.con = con;
	}
	
	/**
	 * Only the first call's context is kept, and later callers share that instance whatever
	 * context they pass.
	 */
	public static ScanDeviceUDP sharedInstance(Context con){
		if (scanDeviceUDP==null) {
			scanDeviceUDP=new ScanDeviceUDP(con);
		}
		return scanDeviceUDP;
	}
	private QueryDeviceStateListener connectListener=null;
	/**
	 * The caller's list object replaces the held list, so haveDevice and getGDeviceByMac read that
	 * same list, and later changes the caller makes to it are seen here.
	 */
	public void addDeviceBufferFromList(List<GDevice> devices,QueryDeviceStateListener listener){
		list=devices;
		connectListener=listener;
		if (NetUtil.getNetworkState(con)==1) {
			startUdpFind();
		}
		// Builds a list of devices that have no TCP client yet, holding only each one's MAC and
		// password.
		List<GDevice> gDeviceList=new ArrayList<GDevice>();
		for(GDevice gDevice:list){
			String macAdress=gDevice.getMacAdress();
			SocketThreadManager socketThreadManager=SocketThreadManager.sharedInstance(con);
			if (socketThreadManager.getTCPClient(macAdress)==null) {
				GDevice g_Device=new GDevice();
				g_Device.setMacAdress(gDevice.getMacAdress());
				g_Device.setDevicePswd(gDevice.getDevicePswd());
				gDeviceList.add(g_Device);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 123:
				Bundle bundle=msg.getData();
				String ip=bundle.getString("ip");
				String user=bundle.getString("user");
				if (user.equalsIgnoreCase("HL00008343")) {
					String mac="4A4B4C4D4E4F";
					if (haveDevice(mac)) {
						
						SocketThreadManager socketThreadManager=SocketThreadManager.sharedInstance(con);
						if (socketThreadManager.getTCPClient(mac)==null) {
							// Port 8080 is used. Checking getTCPClient again afterwards tells
							// whether createSocket registered a client: status 1 if it did, 2 if
							// not.
							socketThreadManager.createSocket(mac, ip, 8080);
							List<GDevice> deviceAddrys=new ArrayList<GDevice>();
							GDevice g_Device=getGDeviceByMac(mac);
							if (socketThreadManager.getTCPClient(mac)!=null) {
								g_Device.setDeviceStatus(1);
							}else {
								g_Device.setDeviceStatus(2);
							}
							g_Device.setNetType(135);
							deviceAddrys.add(g_Device);
							try {
								connectListener.onQueryDeviceState(deviceAddrys, 1);
							} catch (RemoteException e) {
								Log.e("测试！！！", "测试！！！异常"+e.toString());
								e.printStackTrace();
							}
						}else {
							// When a socket for this MAC already exists, it is reported as status
							// 1 without opening a new one.
							try {
								Log.e("测试！！！", ""+mac+"Socket已存在！");
								List<GDevice> deviceAddrys=new ArrayList<GDevice>();
								GDevice g_Device=getGDeviceByMac(mac);
								deviceAddrys.add(g_Device);
								g_Device.setDeviceStatus(1);
								g_Device.setNetType(135);
								connectListener.onQueryDeviceState(deviceAddrys, 1);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
					
				}
				break;
			// Nulling findCount here is what lets startUdpFind run again, because its guard checks
			// for null.
			case 3://搜索5秒
				findCount.cancel();
				findCount=null;
				break;
			default:
				break;
			}
		}
	};
	/**
	 * MACs are compared without regard to case, so "4a4b…" and "4A4B…" match.
	 */
	public boolean haveDevice(String mac){
		boolean isHave=false;
		for (GDevice device:list) {
			if(device.getMacAdress().equalsIgnoreCase(mac)){
				isHave=true;
			}
		}
		return isHave;
	}
	/**
	 * Returns the last case-insensitive match in the list, or null when none match.
	 */
	public GDevice getGDeviceByMac(String mac){
		GDevice gd=null;
		for (GDevice device:list) {
			if(device.getMacAdress().equalsIgnoreCase(mac)){
				gd=device;
			}
		}
		return gd;
	}
	private TimeCount findCount;
	public void startUdpFind(){
		if (findCount==null) {
			// With 4000 ms total and a 1000 ms interval, onTick fires about four times. Message 3
			// at 5000 ms comes after the timer has finished.
			findCount=new TimeCount(4*1000, 1*1000,mHandler);
			findCount.start();
			mHandler.sendEmptyMessageDelayed(3, 5*1000);
		}
	}
	public class TimeCount extends CountDownTimer{
		Handler handler=null;
		public TimeCount(long millisInFuture, long countDownInterval,Handler handler) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			this.handler=handler;
		}
		@Override
		public void onFinish() {// 计时完毕时触发
			this.cancel();
			Log.e("设备", "停止查找！");
		}
		@Override
		public void onTick(long millisUntilFinished) {
			Log.e("设备", "UDP查找！");
			// Sends with the outer mHandler, not this timer's own handler field.
			findIP.sendUdpCommand(con,mHandler);
		}
	}
}
