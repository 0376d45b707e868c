/*
 * Process-wide singleton created by init, which starts and binds GlinkTcpService and registers a
 * receiver for the service's three broadcast actions. Each public operation forwards to the facade
 * obtained in onServiceConnected. Binding completes asynchronously, so facade is null until then,
 * and operations must wait until the service has connected. Broadcast events fan out to every
 * listener added through addXlinkListener.
 */
package com.example.mytt.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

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

import java.util.ArrayList;
import java.util.List;

/**
 * 界面访问 GlinkTcpService 的入口：绑定服务，转交调用，把服务的广播交给 GlinkNetListener
 */
public class GlinkAgent {
	private static GlinkAgent instance;
	private IGlinkTcpFacade facade;
	private List<GlinkNetListener> listeners = new ArrayList<GlinkNetListener>();

	public static void init(Context context) {
		// Only the first call does anything; later calls keep the existing instance, receiver and
		// binding made with the first Context.
		if (instance != null) {
			return;
		}
		instance = new GlinkAgent();
		Intent intent = new Intent(context, GlinkTcpService.class);
		// The service is started as well as bound, so it keeps running independently of this
		// binding.
		context.startService(intent);
		context.bindService(intent, instance.connection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("BUNDLE_KEY_ONOPEN_DATA");
		filter.addAction("BUNDLE_KEY_ONCLOSED_DATA");
		filter.addAction("BUNDLE_KEY_RECEIVER_DATA_WAN");
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps cannot
		// deliver these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(instance.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(instance.receiver, filter);
		}
	}

	/**
	 * Null until init has run.
	 */
	public static GlinkAgent getInstance() {
		return instance;
	}

	public void addXlinkListener(GlinkNetListener listener) {
		// Adding the same listener twice is ignored, so each event reaches it once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			facade = IGlinkTcpFacade.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the service connection is lost; forwarded calls need it to be set again
			// by a new onServiceConnected.
			facade = null;
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each listener gets one callback per broadcast, and any action other than the first
			// two is treated as device data.
			for (GlinkNetListener listener : listeners) {
				if (action.equals("BUNDLE_KEY_ONOPEN_DATA")) {
					listener.onConnected();
				} else if (action.equals("BUNDLE_KEY_ONCLOSED_DATA")) {
					// The close code defaults to 0 when the intent carries no DATA_ERROR_CODE.
					listener.onClosed(intent.getIntExtra("DATA_ERROR_CODE", 0), intent.getStringExtra("DATA_ERROR_REASON"));
				} else {
					listener.onRecvPipeData(intent.getStringExtra("DATA_MACADRESS_RECEIVER"), intent.getStringExtra("DATA_CONTENT_RECEIVER"));
				}
			}
		}
	};

	/**
	 * Every forwarding method catches only RemoteException and prints it; any result comes back
	 * through the listener passed in.
	 */
	public void loginUser(String userName, String pwd, LoginListener listener) {
		try {
			facade.loginUser(userName, pwd, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void registerUser(String userName, String pwd, RegisterListener listener) {
		try {
			facade.registerUser(userName, pwd, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void startTcpConnect() {
		try {
			facade.startTcpConnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void stopTcpConnect() {
		try {
			facade.stopTcpConnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Named sendPipeData here but maps to the facade's sendMsg.
	 */
	public void sendPipeData(GDevice device, MessageEntity msg, SendPipeListener listener) {
		try {
			facade.sendMsg(device, msg, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void queryDeviceState(List<GDevice> deviceList, QueryDeviceStateListener listener) {
		try {
			facade.queryDeviceState(deviceList, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void getBindDeviceList(GetBindDeviceListListener listener) {
		try {
			facade.getBindDeviceList(listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps to the facade's subDevice.
	 */
	public void gotoSubDevice(String mac, SubDeviceListener listener) {
		try {
			facade.subDevice(mac, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void unBindDevice(String mac, UnBindDeviceListener listener) {
		try {
			facade.unBindDevice(mac, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void deviceRelationBind(String macA, String macB, boolean isBind, DeviceRelationBindListener listener) {
		try {
			facade.deviceRelationBind(macA, macB, isBind, listener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
