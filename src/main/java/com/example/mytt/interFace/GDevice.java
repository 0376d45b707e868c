/*
 * Mutable holder for a device's MAC and password plus an integer status and network type;
 * DeviceInfoCache.getGDevice fills only the MAC and password, leaving both integers at 0.
 */
package com.example.mytt.interFace;

public class GDevice {
	private String macAdress;
	private String devicePswd;
	private int deviceStatus;
	private int netType;

	public String getMacAdress() {
		return macAdress;
	}

	public void setMacAdress(String macAdress) {
		this.macAdress = macAdress;
	}

	public String getDevicePswd() {
		return devicePswd;
	}

	public void setDevicePswd(String devicePswd) {
		this.devicePswd = devicePswd;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}
}
