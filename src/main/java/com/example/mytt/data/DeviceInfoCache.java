/*
 * Serializable record of one device: id, name, password, MAC and type are fixed at construction,
 * while the online state and switch flag change later. getGDevice adapts the record into the
 * GDevice form that the service calls take.
 */
package com.example.mytt.data;

import com.example.mytt.interFace.GDevice;

import java.io.Serializable;

public class DeviceInfoCache implements Serializable {

	private String id;
	private String name;
	private String pwd;
	private String mac;
	private String type;
	// 设备状态 -1:连接中 0:不存在 1:在线 2:离线 3:未激活 4:未绑定 5:密码错误
	private int onLine = -1;
	private boolean blSwitch;
	private int sendCount;
	private int returnCount;

	public DeviceInfoCache(String id, String name, String pwd, String mac, String type) {
		this.id = id;
		this.name = name;
		this.pwd = pwd;
		this.mac = mac;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getPwd() {
		return pwd;
	}

	public String getMac() {
		return mac;
	}

	public String getType() {
		return type;
	}

	public int getOnLine() {
		return onLine;
	}

	public void setOnLine(int onLine) {
		this.onLine = onLine;
	}

	public boolean isBlSwitch() {
		return blSwitch;
	}

	public void setBlSwitch(boolean blSwitch) {
		this.blSwitch = blSwitch;
	}

	public int getSendCount() {
		return sendCount;
	}

	public int getReturnCount() {
		return returnCount;
	}

	/**
	 * Builds a new GDevice on every call, carrying only the MAC and password; its status and
	 * network type stay at 0.
	 */
	public GDevice getGDevice() {
		GDevice device = new GDevice();
		device.setMacAdress(mac);
		device.setDevicePswd(pwd);
		return device;
	}
}
