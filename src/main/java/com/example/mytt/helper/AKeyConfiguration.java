/*
 * Runs a fixed AT exchange with the gateway on a background thread: it sends one command, waits
 * for one reply, and only then sends the next. Results reach the caller through the Handler given
 * to setHandler, which must be set before startConfiguration. stopSend ends the run at the next
 * check and suppresses any further messages.
 */
package com.example.mytt.helper;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 一键配置：经 UDP 8091 向网关（设备）依次发 AT 指令：at+Ssid=, at+Pwd=, 再发三次重启 at+Rb=1。
 * 设备以 "hlkAT" + 指令作答。每个回复 -> 111（obj 为回复文字）；全部发完 -> 666；设备不答 -> 555。
 */
public class AKeyConfiguration {
	private String ssid;
	private String pwd;
	private WifiManager wifiManager;
	private Context con;
	private Handler handler;
	/**
	 * Volatile because stopSend writes it on the caller's thread while the worker thread reads it.
	 */
	private volatile boolean isSend = false;

	public AKeyConfiguration(String ssid, String pwd, WifiManager wifiManager, Context con) {
		this.ssid = ssid;
		this.pwd = pwd;
		this.wifiManager = wifiManager;
		this.con = con;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void startConfiguration() {
		isSend = true;
		// The gateway address is read once, on the calling thread, from the current DHCP lease.
		final String gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		final String[] cmds = { "at+Ssid=" + ssid, "at+Pwd=" + pwd, "at+Rb=1", "at+Rb=1", "at+Rb=1" };
		new Thread(new Runnable() {
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// If no reply arrives within 3 seconds, SocketTimeoutException (an
					// IOException) is thrown; it aborts the remaining commands and reports 555.
					socket.setSoTimeout(3000);
					InetAddress address = InetAddress.getByName(gateway);
					byte[] buf = new byte[256];
					for (String cmd : cmds) {
						if (!isSend) {
							return;
						}
						byte[] data = (cmd + "\r\n").getBytes();
						socket.send(new DatagramPacket(data, data.length, address, FindDeviceMacIp.DEVICE_PORT));
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						String reply = new String(packet.getData(), 0, packet.getLength()).trim();
						Log.e("AKeyConfiguration", "AT回复：" + reply);
						// Checked again after the blocking receive, because stopSend may have been
						// called during the wait.
						if (isSend) {
							handler.sendMessage(handler.obtainMessage(111, reply));
						}
					}
					if (isSend) {
						handler.sendEmptyMessage(666);
					}
				} catch (IOException e) {
					// 设备无应答
					if (isSend) {
						handler.sendEmptyMessage(555);
					}
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}).start();
	}

	public void stopSend() {
		isSend = false;
	}
}
