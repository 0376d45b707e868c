package com.example.standin;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the smart switch, a device that can't be had here. It answers the frames the app
 * sends it (AA..BB in, CC..DD out) and keeps its relay, timers, countdown and colour.
 * CloudStandIn relays it over the cloud, LanDevice over the LAN.
 */
public class SimSwitch {
	public final String mac;
	public boolean online = true;
	public boolean activated = true;	// false: querydeviceState 5
	public String pwd = null;			// null: any password; else others get -1
	public boolean on = false;			// 继电器
	public String color = "";			// RRGGBB + 亮度 of the last aa05 frame
	// 定时器半段: index -> (使能|重复|时, 分, 星期); index i 开, i+1 关, 30 个定时器
	public final Map<Integer, byte[]> timers = new TreeMap<Integer, byte[]>();
	// 倒计时
	private boolean cdRun, cdAction;
	private long cdEnd;
	private int cdLeft = -1;

	public SimSwitch(String mac) {
		this.mac = mac.toLowerCase();
	}

	public synchronized String answer(String hexFrame) {
		byte[] f = bytes(hexFrame);
		if (f.length >= 6 && (f[0] & 0xff) == 0xaa && f[1] == 5) {
			color = hex(subArray(f, 2, 4));
			return null;
		}
		if (f.length != 20 || (f[0] & 0xff) != 0xaa || f[1] != 1 || (f[19] & 0xff) != 0xbb) {
			return null;
		}
		if (cdRun && System.currentTimeMillis() >= cdEnd) {
			on = cdAction;
			cdRun = false;
			cdLeft = -1;
		}
		int kind = f[11] & 0xff;
		if (f[3] == 2) {
			if (kind == 1) {
				return timerList();
			}
			return kind == 2 ? countdownList() : state();
		}
		if (f[3] != 1) {
			return null;
		}
		if (kind == 0xff) {
			on = f[4] != 0;
			return state();
		}
		if (kind == 1) {
			int idx = f[13] & 0xff;
			if (idx >= 60) {
				return null;
			}
			if ((f[16] & 0x80) != 0) {
				timers.remove(idx);
			} else {
				int flags = (f[12] & 0x80) | ((f[12] & 0x0f) != 0 ? 0x40 : 0) | (f[14] & 0x1f);
				timers.put(idx, new byte[] { (byte) flags, f[15], f[16] });
			}
			f[0] = (byte) 0xcc;
			return end(subArray(f, 0, 17));
		}
		if (kind == 2) {
			cdAction = f[4] != 0;
			if ((f[14] & 0xff) == 0x1f) {
				cdRun = false;
				cdLeft = -1;
			} else if ((f[12] & 0xff) == 0xf0) {
				cdRun = true;
				cdEnd = System.currentTimeMillis() + ((f[14] & 0xff) * 3600 + (f[15] & 0xff) * 60) * 1000L;
			} else {
				cdLeft = left();
				cdRun = false;
			}
			int left = left();
			int min = (left + 59) / 60;
			return frame(1, cdAction ? 1 : 0, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 2, cdRun ? 0xf0 : 0, 0,
					left < 0 ? 0x1f : min / 60, left < 0 ? 0 : min % 60, 0);
		}
		return null;
	}

	private int left() {
		return cdRun ? (int) Math.max(0, (cdEnd - System.currentTimeMillis() + 999) / 1000) : cdLeft;
	}

	// CC0100 01: 继电器状态在第 4 字节, 第 11 字节 ff
	private String state() {
		return frame(1, on ? 1 : 0, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff);
	}

	// CC0100 02 状态 01 半段数, 每个定时器: 开序号 3 字节 关序号 3 字节
	private String timerList() {
		ByteArrayOutputStream b = head(1);
		for (int i = 0; i < 60; i += 2) {
			if (timers.containsKey(i) || timers.containsKey(i + 1)) {
				for (int k = i; k <= i + 1; k++) {
					b.write(k);
					byte[] half = timers.get(k);
					b.write(half == null ? new byte[] { 0, 0x64, 0 } : half, 0, 3);
				}
			}
		}
		return withCount(b);
	}

	// CC0100 02 状态 02 条数, 每条 8 字节: 00 ffffffff 使能|动作|时 分 秒
	private String countdownList() {
		ByteArrayOutputStream b = head(2);
		if (cdRun) {
			int left = left();
			b.write(new byte[] { 0, -1, -1, -1, -1, (byte) (0x80 | (cdAction ? 0x20 : 0) | (left / 3600 & 0x1f)),
					(byte) (left % 3600 / 60), (byte) (left % 60) }, 0, 8);
		}
		return withCount(b);
	}

	private ByteArrayOutputStream head(int unit) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { (byte) 0xcc, 1, 0, 2, (byte) (on ? 1 : 0), (byte) unit, 0 }, 0, 7);
		return b;
	}

	private String withCount(ByteArrayOutputStream b) {
		byte[] r = b.toByteArray();
		r[6] = (byte) ((r.length - 7) / (r[5] == 1 ? 4 : 8));
		return end(r);
	}

	private String frame(int... body) {
		byte[] r = new byte[body.length + 3];
		r[0] = (byte) 0xcc;
		r[1] = 1;
		for (int i = 0; i < body.length; i++) {
			r[i + 3] = (byte) body[i];
		}
		return end(r);
	}

	// 64 + 和校验 + DD
	private static String end(byte[] body) {
		byte[] r = new byte[body.length + 3];
		System.arraycopy(body, 0, r, 0, body.length);
		r[body.length] = 0x64;
		int sum = 0;
		for (int i = 0; i <= body.length; i++) {
			sum += r[i] & 0xff;
		}
		r[body.length + 1] = (byte) sum;
		r[body.length + 2] = (byte) 0xdd;
		return hex(r);
	}

	static byte[] subArray(byte[] b, int start, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, start, r, 0, len);
		return r;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x & 0xff));
		}
		return s.toString();
	}

	public static byte[] bytes(String hex) {
		byte[] r = new byte[hex.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return r;
	}
}
