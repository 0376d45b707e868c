/*
 * Broadcasts one search datagram from a new thread, then collects replies until none arrives for
 * 800 ms, posting one Handler message per reply.
 */
package com.example.mytt.udpTest;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 局域网搜索：向手机 Wi-Fi 的广播地址（UDP 8089）发 "SEARCH_DEVICE"，设备回复它的用户号。
 * 每个回复 -> 消息 123，data 中 "ip"（回复方地址）和 "user"。
 */
public class FindDeviceIP {
	public static final int SEARCH_PORT = 8089;

	public void sendUdpCommand(Context con, final Handler handler) {
		WifiManager wifiManager = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		// 广播地址：(ip & netmask) | ~netmask
		final String broadcast = Formatter.formatIpAddress((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
		new Thread(new Runnable() {
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// Required before a datagram can be sent to a broadcast address.
					socket.setBroadcast(true);
					// Each receive waits up to 800 ms; the timeout throws SocketTimeoutException,
					// which ends the loop through the empty catch.
					socket.setSoTimeout(800);
					byte[] data = "SEARCH_DEVICE".getBytes();
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(broadcast), SEARCH_PORT));
					byte[] buf = new byte[256];
					// 收到超时为止
					while (true) {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						Bundle bundle = new Bundle();
						bundle.putString("ip", packet.getAddress().getHostAddress());
						// The string is built before the next receive reuses buf.
						bundle.putString("user", new String(packet.getData(), 0, packet.getLength()).trim());
						// Results go in the message's data Bundle, unlike FindDeviceMacIp, which
						// puts its Bundle in obj.
						Message msg = handler.obtainMessage(123);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}).start();
	}
}
