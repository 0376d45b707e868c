package com.example.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the switch on the phone's LAN (a device that can't be had here), on this machine
 * only. Answers the app's UDP search ("SEARCH_DEVICE" on port 8089, sent to the Wi-Fi's broadcast
 * address, so bound on the wildcard) with its user id, and serves TCP 8080 on loopback, where each
 * frame the app writes is answered by the cloud stand-in's simulated switch for its MAC.
 */
public class LanDevice {
	public static final String USER = "HL00008343";
	public static final String MAC = "4A4B4C4D4E4F";
	public static final int SEARCH_PORT = 8089;
	public static final int TCP_PORT = 8080;

	private final CloudStandIn cloud;
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private volatile boolean open = true;

	public static LanDevice start(CloudStandIn cloud) throws IOException {
		return new LanDevice(cloud);
	}

	private LanDevice(CloudStandIn cloud) throws IOException {
		this.cloud = cloud;
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(SEARCH_PORT));
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TCP_PORT));
		daemon(this::searchLoop);
		daemon(this::acceptLoop);
	}

	private void searchLoop() {
		byte[] buf = new byte[256];
		while (open) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim().equals("SEARCH_DEVICE")) {
					byte[] reply = USER.getBytes(StandardCharsets.US_ASCII);
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private void acceptLoop() {
		while (open) {
			try {
				Socket s = tcp.accept();
				clients.add(s);
				daemon(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One connection: each read is one frame from the app, answered by the simulated switch. */
	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while (open && (len = in.read(buf)) > 0) {
				String reply = cloud.device(MAC).answer(SimSwitch.hex(SimSwitch.subArray(buf, 0, len)));
				if (reply != null) {
					out.write(SimSwitch.bytes(reply));
					out.flush();
				}
			}
		} catch (IOException e) {
		}
		clients.remove(s);
	}

	public void close() {
		open = false;
		udp.close();
		try {
			tcp.close();
			for (Socket s : clients) {
				s.close();
			}
		} catch (IOException e) {
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
