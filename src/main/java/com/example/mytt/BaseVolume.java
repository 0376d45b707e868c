/*
 * Static helpers for the device protocol: hex strings to and from bytes, XOR and additive
 * checksums, and HH:mm conversion between the local zone and GMT. No state is kept between calls.
 */
package com.example.mytt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 公共工具：十六进制转换、校验、时间换算
 */
public class BaseVolume {

	/**
	 * 多段十六进制字符串拼接后转字节
	 */
	public static byte[] hexStringToBytes(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		String hex = sb.toString();
		// Two hex digits make one byte, so with an odd total length the last digit is dropped:
		// "ab1" gives the single byte 0xab.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * 字节转十六进制（小写，每字节两位）
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes in the 0-255 range, so (byte)0xF0 prints as
			// "f0".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 设备数据转十六进制（大写，每字节两位）
	 */
	public static String getHexBinString(byte[] bytes) {
		return bytesToHexString(bytes).toUpperCase(Locale.US);
	}

	/**
	 * ASCII 字符串转十六进制
	 */
	public static String toHexString(String s) {
		// Uses the platform default charset; ASCII text gives one byte per character, so "A"
		// becomes "41".
		return bytesToHexString(s.getBytes());
	}

	/**
	 * 异或校验，两位十六进制
	 */
	public static String getCheck(byte[] data) {
		byte check = 0;
		for (byte b : data) {
			// XOR of every byte: {0x01, 0x03} gives "02", and an empty array gives "00".
			check ^= b;
		}
		return String.format("%02x", check & 0xff);
	}

	/**
	 * 累加和校验，取低 len 字节
	 */
	public static byte[] SumCheck(byte[] data, int len) {
		long sum = 0;
		for (byte b : data) {
			// Bytes are added as unsigned values. Example: {0xFF, 0x02} sums to 257 (0x0101); len
			// 2 gives {0x01, 0x01} with the high byte first, and len 1 gives {0x01}.
			sum += b & 0xff;
		}
		byte[] check = new byte[len];
		for (int i = 0; i < len; i++) {
			check[len - 1 - i] = (byte) (sum >> (8 * i));
		}
		return check;
	}

	public static byte[] subBytes(byte[] src, int start, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(src, start, bytes, 0, length);
		return bytes;
	}

	/**
	 * 当前本地时间
	 */
	public static String getTime() {
		return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * 本地时间 HH:mm 转 GMT
	 */
	public static String TimeToGTM(String time) {
		return convertTime(time, TimeZone.getDefault(), TimeZone.getTimeZone("GMT"));
	}

	/**
	 * GMT 时间 HH:mm 转本地
	 */
	public static String GTMToLocal(String time) {
		return convertTime(time, TimeZone.getTimeZone("GMT"), TimeZone.getDefault());
	}

	private static String convertTime(String time, TimeZone from, TimeZone to) {
		// Only the fixed HH:mm shape is read: hours from characters 0-2 and minutes from
		// characters 3-5.
		if (time.indexOf(":") < 0) {
			return time;	// 未设置: 调用方按未设处理
		}
		// Keeps today's date in the source zone, so the offset in force today is applied: "08:30"
		// at UTC+8 becomes "00:30" GMT.
		Calendar calendar = Calendar.getInstance(from);
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
		calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		format.setTimeZone(to);
		return format.format(calendar.getTime());
	}

	/**
	 * 十六进制转二进制字符串，每位十六进制四位二进制
	 */
	public static String hexString2binaryString(String hex) {
		StringBuilder sb = new StringBuilder();
		for (char c : hex.toCharArray()) {
			String bin = Integer.toBinaryString(Character.digit(c, 16));
			// Pads each digit to four bits on the left: "3" gives "0011" and "A" gives "1010".
			sb.append("0000".substring(bin.length())).append(bin);
		}
		return sb.toString();
	}

	/**
	 * 丢掉包头之前的字节：两位两位地去掉开头，直到剩下的能以 header 开头（不分大小写）
	 */
	public static String dropBeforeHeader(String hex, String header) {
		// A zero-length compare always matches, so hex that never contains header ends as "". A
		// tail shorter than header also matches if it is a prefix of it: "00CC01" with header
		// "CC0100" drops "00" and returns "CC01".
		while (!header.regionMatches(true, 0, hex, 0, Math.min(header.length(), hex.length()))) {
			hex = hex.substring(2);
		}
		return hex;
	}
}
