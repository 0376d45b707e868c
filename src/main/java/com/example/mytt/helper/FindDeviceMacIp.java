/*
 * Sends one discovery datagram to the gateway from a new thread and waits for a single reply,
 * which it reports through the given Handler. The Handler gets nothing when no reply arrives or
 * the socket fails.
 */
package com.example.mytt.helper;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 在设备自己的 Wi-Fi 里找设备：向 DHCP 网关（即设备）的 UDP 8091 发 "FIND_DEVICE_MAC"，
 * 设备回复它的 MAC（按应用的写法转为小写，本地库按它删改）。回复 -> 消息 -123654，obj 为 Bundle（DEVIEC_MAC, DEVIEC_IP）。
 */
public class FindDeviceMacIp {
	/**
	 * The UDP port the device listens on; AKeyConfiguration sends its AT commands to this port
	 * too.
	 */
	public static final int DEVICE_PORT = 8091;

	public void startFindCommand(Context con, final Handler handler) {
		WifiManager wifiManager = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final String gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		new Thread(new Runnable() {
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// The reply must arrive within 900 ms; otherwise the exception is swallowed
					// and the caller simply gets no message.
					socket.setSoTimeout(900);
					byte[] data = "FIND_DEVICE_MAC".getBytes();
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(gateway), DEVICE_PORT));
					byte[] buf = new byte[256];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					Bundle bundle = new Bundle();
					bundle.putString("DEVIEC_MAC", new String(packet.getData(), 0, packet.getLength()).trim().toLowerCase());
					// The IP is the reply's source address, which can differ from the gateway
					// string the request was sent to.
					bundle.putString("DEVIEC_IP", packet.getAddress().getHostAddress());
					handler.sendMessage(handler.obtainMessage(-123654, bundle));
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
