/*
 * A Runnable meant for its own thread. run binds the port, polls with one-second receives until it
 * is stopped or the deadline passes, then closes the socket and clears lifeMsg.
 */
package com.example.mytt.helper;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * 在 UDP 8092 上等配置好的设备上线通告 "DEVICE_ONLINE:<mac>"，最多 120 秒。
 * 类型 1 收到通告 -> 666888（obj 为通告）后停止；超时或出错自行停止 -> -654123。
 */
public class UdpServer implements Runnable {
	public static final int PORT = 8092;
	private Handler handler;
	/**
	 * Announcements are acted on only when this is 1; with the default of 0 they are read and
	 * dropped.
	 */
	private int listenerType = 0;
	private volatile boolean udpLife = true;
	private volatile boolean lifeMsg = true;

	public UdpServer(Handler handler) {
		this.handler = handler;
	}

	public void setListenerType(int type) {
		listenerType = type;
	}

	public void setUdpLife(boolean life) {
		udpLife = life;
	}

	public boolean getLifeMsg() {
		return lifeMsg;
	}

	public void run() {
		DatagramSocket socket = null;
		try {
			// Created unbound so that address reuse can be switched on before bind; set after
			// binding, it would not apply.
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(PORT));
			// The 1 s timeout bounds each wait, so a setUdpLife(false) call or the 120 s deadline
			// is noticed within about a second.
			socket.setSoTimeout(1000);
			byte[] buf = new byte[256];
			long end = System.currentTimeMillis() + 120 * 1000;
			while (udpLife && System.currentTimeMillis() < end) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String text = new String(packet.getData(), 0, packet.getLength()).trim();
				if (listenerType == 1 && text.startsWith("DEVICE_ONLINE")) {
					// Cleared before the message is sent, so the check after the loop does not
					// also send -654123.
					udpLife = false;
					handler.sendMessage(handler.obtainMessage(666888, text));
				}
			}
		} catch (IOException e) {
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		// Still true only when the loop ended by deadline or exception; a stop made through
		// setUdpLife(false) sends nothing.
		if (udpLife) {
			handler.sendEmptyMessage(-654123);
		}
		lifeMsg = false;
	}
}
