/*
 * Singleton that owns one TCP socket per device MAC. createSocket connects on a helper thread; on
 * success it stores the socket and starts a daemon reader that broadcasts each chunk received.
 * When the stream ends or fails, the reader removes its own entry and closes the socket.
 */
package com.example.mytt.udpTest;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.mytt.BaseVolume;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 局域网设备的 TCP 连接，连上后按 MAC 保存；设备发来的数据以
 * BROADCAST_RECVPIPE_STRING_LAN（result_data 十六进制，result_mac）广播出去。
 */
public class SocketThreadManager {
	private static SocketThreadManager manager = null;
	private Context con;
	private Map<String, Socket> clients = new HashMap<String, Socket>();

	public static synchronized SocketThreadManager sharedInstance(Context con) {
		if (manager == null) {
			manager = new SocketThreadManager();
		}
		// Replaced with the application context on every call, so the latest one is used for
		// broadcasts.
		manager.con = con.getApplicationContext();
		return manager;
	}

	public synchronized Socket getTCPClient(String mac) {
		// Keys are upper-cased on both store and lookup, so aa:bb and AA:BB find the same socket.
		return clients.get(mac.toUpperCase());
	}

	/**
	 * 在后台线程连接，最多等 3 秒；连上才保存，调用者随后用 getTCPClient 读取。
	 */
	public void createSocket(final String mac, final String ip, final int port) {
		Thread connect = new Thread(new Runnable() {
			public void run() {
				try {
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(ip, port), 3000);
					synchronized (SocketThreadManager.this) {
						// Overwrites any socket already stored for this MAC; the old socket's
						// reader will not remove the new entry.
						clients.put(mac.toUpperCase(), socket);
					}
					startReceive(mac, socket);
				} catch (IOException e) {
					Log.e("SocketThreadManager", mac + "连接失败：" + e.toString());
				}
			}
		});
		connect.start();
		try {
			// Blocks the caller for up to 3.5 s, just over the 3 s connect timeout, so on return
			// the attempt has normally finished.
			connect.join(3500);
		} catch (InterruptedException e) {
		}
	}

	private void startReceive(final String mac, final Socket socket) {
		Thread receive = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[1024];
				try {
					InputStream in = socket.getInputStream();
					int len;
					while ((len = in.read(buf)) > 0) {
						final Intent intent = new Intent("BROADCAST_RECVPIPE_STRING_LAN");
						// The hex string is taken from buf here, before the next read overwrites
						// it; only the finished intent is posted.
						intent.putExtra("result_data", BaseVolume.bytesToHexString(BaseVolume.subBytes(buf, 0, len)));
						intent.putExtra("result_mac", mac.toLowerCase());
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								con.sendBroadcast(intent);
							}
						});
					}
				} catch (IOException e) {
				}
				// 连接断开：不再走局域网
				synchronized (SocketThreadManager.this) {
					// Removes the entry only if it still holds this socket, leaving a newer
					// connection for the same MAC in place.
					if (clients.get(mac.toUpperCase()) == socket) {
						clients.remove(mac.toUpperCase());
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		});
		receive.setDaemon(true);
		receive.start();
	}
}
