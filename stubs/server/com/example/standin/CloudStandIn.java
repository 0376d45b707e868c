package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud servers (cloud.example HTTP 80, tcp-server.example TCP 9999) and the
 * devices behind them, hosts that can't be had here. All answers come from its own memory;
 * each request and frame it gets is recorded for the tests.
 */
public class CloudStandIn {
	private static final byte[] APP_MARK = { 0x67, 0x69, 0x63, 0x69, 0x73, 0x6b, 0x79 };
	private static final byte[] CLOUD_MARK = "valnotix".getBytes();
	private static CloudStandIn running;

	/** One HTTP request: path, its last part and the query parameters. */
	public static class Request {
		public final String path, name;
		public final Map<String, String> params;

		Request(String path, Map<String, String> params) {
			this.path = path;
			this.name = path.substring(path.lastIndexOf('/') + 1);
			this.params = params;
		}

		public String toString() {
			return path + " " + params;
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());	// 收到的 TCP 帧 (hex)
	public int heartbeat = 30;	// 登录回复里的心跳间隔(秒)

	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, Set<String>> bound = new HashMap<String, Set<String>>();
	private final Map<String, SimSwitch> devices = new LinkedHashMap<String, SimSwitch>();
	private final Map<String, String[]> messages = new HashMap<String, String[]>();
	private final Set<String> relations = new HashSet<String>();
	private final List<Socket> apps = Collections.synchronizedList(new ArrayList<Socket>());
	private int msgCount = 0;
	private HttpServer http;
	private ServerSocket tcp;
	private Thread acceptor;
	private LanDevice lan;
	public WifiModule wifi;

	public static synchronized CloudStandIn start() throws IOException {
		if (running != null) {
			return running;
		}
		final CloudStandIn c = new CloudStandIn();
		InetAddress lo = InetAddress.getLoopbackAddress();
		c.http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		c.http.createContext("/HomeCloud_Server/", ex -> c.onHttp(ex));
		c.http.start();
		c.tcp = new ServerSocket();
		c.tcp.setReuseAddress(true);
		c.tcp.bind(new InetSocketAddress(lo, 9999));
		c.acceptor = daemon(() -> c.acceptLoop());
		running = c;
		c.lan = LanDevice.start(c);
		c.wifi = WifiModule.start(c);
		return c;
	}

	public void stop() {
		synchronized (CloudStandIn.class) {
			if (running == this) {
				running = null;
			}
		}
		http.stop(0);
		try {
			tcp.close();
			acceptor.join();	// no connection is taken after this
		} catch (IOException | InterruptedException e) {
		}
		dropConnections();
		lan.close();
		wifi.close();
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("cloud stand-in: HTTP 80, TCP 9999");
		Thread.currentThread().join();
	}

	// ---- for the tests ----

	public synchronized SimSwitch device(String mac) {
		SimSwitch s = devices.get(mac.toLowerCase());
		if (s == null) {
			s = new SimSwitch(mac);
			devices.put(s.mac, s);
		}
		return s;
	}

	public synchronized void addUser(String user, String pwd) {
		users.put(user, pwd);
	}

	/** Puts a device on or off line and tells the connected apps (type 06: 1 online, 2 offline). */
	public void setOnline(String mac, boolean online) {
		SimSwitch s = device(mac);
		s.online = online;
		toApps(0x06, SimSwitch.bytes(s.mac + (online ? "01" : "02")));
	}

	/** Sends a type-03 message id to the connected apps; getmsg then answers it. Returns the id. */
	public String pushMessage(String title, String desc) {
		String id;
		synchronized (this) {
			id = String.format("%08x", ++msgCount);
			messages.put(id, new String[] { title, desc });
		}
		toApps(0x03, SimSwitch.bytes(id));
		return id;
	}

	/** Data the device sends by itself, relayed to the apps as a type-04 frame. */
	public void pushData(String mac, String hex) {
		toApps(0x04, SimSwitch.bytes(device(mac).mac + hex));
	}

	/** Bytes that start no frame, as line noise, sent to the connected apps. */
	public void pushNoise(String hex) throws IOException {
		for (Socket s : new ArrayList<Socket>(apps)) {
			synchronized (s) {
				s.getOutputStream().write(SimSwitch.bytes(hex));
			}
		}
	}

	/** Resets every app connection, as a dropped network does. */
	public void dropConnections() {
		for (Socket s : new ArrayList<Socket>(apps)) {
			try {
				s.setSoLinger(true, 0);
				s.close();
			} catch (IOException e) {
			}
		}
		apps.clear();
	}

	// ---- HTTP ----

	private void onHttp(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		String path = ex.getRequestURI().getPath();
		requests.add(new Request(path, p));
		String body = answer(path.substring("/HomeCloud_Server".length()), p);
		byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	private synchronized String answer(String path, Map<String, String> p) {
		String user = tokens.get(p.get("token"));
		String mac = p.get("deviceID");
		switch (path) {
		case "/api/userRegister":
			if (users.containsKey(p.get("userID"))) {
				return reply(false, "user already exists", null);
			}
			addUser(p.get("userID"), p.get("password"));
			return reply(true, "", null);
		case "/api/userlogin":
			String pwd = users.get(p.get("userID"));
			if (pwd == null) {
				return reply(false, "user does not exist", null);
			}
			if (!pwd.equals(p.get("userPswd"))) {
				return reply(false, "wrong password", null);
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, p.get("userID"));
			return reply(true, "", q(token));
		case "/api/queryDervicesByUser":
			if (user == null) {
				return reply(false, "token invalid", null);
			}
			StringBuilder list = new StringBuilder();
			for (String m : macs(user)) {
				list.append(list.length() == 0 ? "" : ",").append("{\"mac\":").append(q(m)).append('}');
			}
			return reply(true, "", "[" + list + "]");
		case "/api2/subscription":
			if (user == null || mac == null) {
				return reply(false, "token invalid", "101");
			}
			macs(user).add(device(mac).mac);
			return reply(true, "", null);
		case "/api/Unsubscription":
			boolean had = user != null && mac != null && macs(user).remove(mac.toLowerCase());
			return reply(had, had ? "" : "not bound", null);
		case "/api/querydeviceState":
			StringBuilder states = new StringBuilder();
			Matcher m = Pattern.compile("\\{[^}]*\\}").matcher(p.containsKey("deviceArray") ? p.get("deviceArray") : "");
			while (m.find()) {
				String d = field(m.group(), "mac"), dpwd = field(m.group(), "macpwd");
				SimSwitch s = d == null ? null : devices.get(d.toLowerCase());
				int code = s == null ? 0 : s.pwd != null && !s.pwd.equals(dpwd) ? -1 : !s.activated ? 5 : s.online ? 3 : 4;
				states.append(states.length() == 0 ? "" : ",").append("{\"mac\":").append(q(d))
						.append(",\"macpwd\":").append(q(dpwd == null ? "" : dpwd))
						.append(",\"status\":\"").append(code).append("\"}");
			}
			return reply(true, "", "[" + states + "]");
		case "/api/getmsg":
			String id = p.get("msgid") == null ? "" : p.get("msgid").toLowerCase();
			String[] msg = messages.get(id);
			if (msg == null) {
				return reply(false, "no such message", null);
			}
			return reply(true, "", "{\"msgid\":" + q(id) + ",\"title\":" + q(msg[0]) + ",\"desc\":" + q(msg[1]) + "}");
		case "/api/addmac":
			boolean known = p.get("mac") == null || devices.containsKey(p.get("mac").toLowerCase());
			if (!known) {
				device(p.get("mac"));
			}
			return reply(!known, known ? "mac exists" : "mac added", null);
		case "/api/editmacpwd":
			if (tokens.get(p.get("authtoken")) == null) {
				return reply(false, "token invalid", null);
			}
			SimSwitch s = p.get("mac") == null ? null : devices.get(p.get("mac").toLowerCase());
			int code = s == null ? 0 : s.pwd != null && !s.pwd.equals(p.get("macpwd")) ? -1 : 1;
			if (code == 1) {
				s.pwd = p.get("newpwd");
			}
			return reply(code == 1, "", "{\"status\":\"" + code + "\",\"macpwd\":" + q(s == null || s.pwd == null ? "" : s.pwd) + "}");
		case "/api/addDeviceRelationBind":
		case "/api/unDeviceRelationBind":
			String a = p.get("serialMacA"), b = p.get("serialMacB");
			if (a == null || b == null) {
				return reply(false, "mac missing", null);
			}
			String pair = a.toLowerCase() + "|" + b.toLowerCase();
			boolean ok = path.startsWith("/api/add")
					? devices.containsKey(a.toLowerCase()) && devices.containsKey(b.toLowerCase()) && relations.add(pair)
					: relations.remove(pair);
			return reply(ok, ok ? "" : "failed", null);
		}
		return null;
	}

	private Set<String> macs(String user) {
		if (!bound.containsKey(user)) {
			bound.put(user, new LinkedHashSet<String>());
		}
		return bound.get(user);
	}

	private static String reply(boolean status, String msg, String result) {
		return "{\"status\":" + status + ",\"msg\":" + q(msg) + (result == null ? "" : ",\"result\":" + result) + "}";
	}

	private static String field(String obj, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(obj);
		return m.find() ? m.group(1) : null;
	}

	// JSON 字符串, 非 ASCII 写成 \\uXXXX
	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	// ---- TCP ----

	private void acceptLoop() {
		while (!tcp.isClosed()) {
			try {
				final Socket s = tcp.accept();
				apps.add(s);
				daemon(() -> readLoop(s));
			} catch (IOException e) {
			}
		}
	}

	// 帧: "valnotix" 类型 长度(2, 整帧) 00 00 内容 校验(异或)
	private void readLoop(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] f = new byte[11];
				in.readFully(f);
				int len = ((f[9] & 0xff) << 8) | (f[10] & 0xff);
				if (!new String(f, 0, 8).equals(new String(CLOUD_MARK)) || len < 14) {
					break;
				}
				byte[] all = new byte[len];
				System.arraycopy(f, 0, all, 0, 11);
				in.readFully(all, 11, len - 11);
				frames.add(SimSwitch.hex(all));
				if (xor(all, len - 1) != all[len - 1]) {
					System.err.println("cloud stand-in: bad parity, dropped " + SimSwitch.hex(all));
					continue;
				}
				onFrame(s, all);
			}
		} catch (IOException e) {
		}
		apps.remove(s);
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void onFrame(Socket s, byte[] f) throws IOException {
		int type = f[8];
		if (type == 0x01) {
			// 回复: 账号 + 心跳间隔 (dataAnalysis: 7+4+账号长度+1)
			byte[] p = new byte[f.length - 14];
			System.arraycopy(f, 14, p, 0, f.length - 15);
			p[p.length - 1] = (byte) heartbeat;
			send(s, 0x01, p);
		} else if (type == 0x02) {
			send(s, 0x02, SimSwitch.subArray(f, 13, f.length - 14));
		} else if (type == 0x05 && f.length >= 20) {
			String mac = SimSwitch.hex(SimSwitch.subArray(f, 13, 6));
			SimSwitch d;
			synchronized (this) {
				d = devices.get(mac);
			}
			String answer = d != null && d.online ? d.answer(SimSwitch.hex(SimSwitch.subArray(f, 19, f.length - 20))) : null;
			if (answer != null) {
				send(s, 0x04, SimSwitch.bytes(mac + answer));
			}
		}
	}

	public void toApps(int type, byte[] payload) {
		for (Socket s : new ArrayList<Socket>(apps)) {
			try {
				send(s, type, payload);
			} catch (IOException e) {
			}
		}
	}

	// 给 app 的帧: 标记(7) 类型 长度(2, 整帧) 00 00 内容 校验
	private static void send(Socket s, int type, byte[] payload) throws IOException {
		byte[] f = new byte[12 + payload.length + 1];
		System.arraycopy(APP_MARK, 0, f, 0, 7);
		f[7] = (byte) type;
		f[8] = (byte) (f.length >> 8);
		f[9] = (byte) f.length;
		System.arraycopy(payload, 0, f, 12, payload.length);
		f[f.length - 1] = xor(f, f.length - 1);
		synchronized (s) {
			s.getOutputStream().write(f);
			s.getOutputStream().flush();
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static byte xor(byte[] b, int n) {
		byte x = 0;
		for (int i = 0; i < n; i++) {
			x ^= b[i];
		}
		return x;
	}
}
