/*
 * Holds the process-wide application object and relays connection and pipe-data events from the
 * network layer as app broadcasts. Because of this relay, activities only need broadcast receivers
 * to follow the connection.
 */
package com.example.mytt;

import android.app.Application;
import android.content.Intent;

import com.example.mytt.interFace.GlinkNetListener;

/**
 * 应用：把 GlinkAgent 转交的服务事件广播给各界面
 */
public class BaseApplication extends Application implements GlinkNetListener {
	/**
	 * Set in onCreate; getInstance returns null before the application has been created.
	 */
	private static BaseApplication instance;

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onConnected() {
		sendBroadcast(new Intent("SOCKET_ON_CONNECTED"));
	}

	@Override
	public void onClosed(int code, String reason) {
		// Receivers must match this action string exactly as spelled; code and reason are not
		// passed on.
		sendBroadcast(new Intent("SOCKET_ON_COLSED"));
	}

	@Override
	public void onRecvPipeData(String mac, String data) {
		// DeviceListActivity listens for this action and reads result_data and result_mac from it.
		sendBroadcast(new Intent("BROADCAST_RECVPIPE_STRING_WAN").putExtra("result_data", data).putExtra("result_mac", mac));
	}
}
