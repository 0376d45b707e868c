/*
 * Answers UDP commands on loopback port 8091 in a background loop and keeps the at+Ssid= and
 * at+Pwd= values; the first at+Rb=1 since start or the last at+Ssid=, after half a second, sets
 * the MAC online on the cloud object and announces it to 8092.
 */
package com.example.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a new switch's own Wi-Fi module (a device that can't be had here), on this machine
 * only: the phone's DHCP gateway while it is joined to the device's Wi-Fi. On UDP 8091 it answers
 * "FIND_DEVICE_MAC" with its MAC and each AT command with "hlkAT" + the command; after the first
 * reboot (at+Rb=1) it comes online on the cloud stand-in and announces "DEVICE_ONLINE:<mac>" to
 * the app's UdpServer (UDP 8092).
 */
public class WifiModule {
	public static final String MAC = "0A1B2C3D4E5F";
	public static final int PORT = 8091;
	public static final int ANNOUNCE_PORT = 8092;

	private final CloudStandIn cloud;
	private final DatagramSocket udp;
	private volatile boolean open = true;
	private volatile String ssid, pwd;
	private boolean rebooted = false;

	public static WifiModule start(CloudStandIn cloud) throws IOException {
		return new WifiModule(cloud);
	}

	private WifiModule(CloudStandIn cloud) throws IOException {
		this.cloud = cloud;
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		LanDevice.daemon(this::loop);
	}

	/** The Wi-Fi settings the app sent (null until then). */
	public String ssid() {
		return ssid;
	}

	public String pwd() {
		return pwd;
	}

	private void loop() {
		byte[] buf = new byte[256];
		while (open) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String cmd = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
				String reply = null;
				if (cmd.equals("FIND_DEVICE_MAC")) {
					reply = MAC;
				} else if (cmd.startsWith("at+")) {
					reply = "hlkAT" + cmd;
					if (cmd.startsWith("at+Ssid=")) {
						ssid = cmd.substring(8);
						rebooted = false;
					} else if (cmd.startsWith("at+Pwd=")) {
						pwd = cmd.substring(7);
					}
				}
				if (reply != null) {
					byte[] b = reply.getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
				}
				if (cmd.equals("at+Rb=1") && !rebooted) {
					rebooted = true;
					LanDevice.daemon(() -> {
						try {
							Thread.sleep(500);
							announce();
						} catch (Exception e) {
						}
					});
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	/** The device back up on the target Wi-Fi: online on the cloud, and says so to the app. */
	public void announce() throws IOException {
		cloud.setOnline(MAC, true);
		byte[] b = ("DEVICE_ONLINE:" + MAC).getBytes(StandardCharsets.US_ASCII);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), ANNOUNCE_PORT));
		}
	}

	public void close() {
		open = false;
		udp.close();
	}
}
