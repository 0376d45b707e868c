/*
 * Holds the CREATE TABLE statements for device.db. Each is meant to run once, when its table is
 * absent, as CommandInfoDao does for CommandInfo. Changing columns here does not alter tables that
 * already exist, and CommandInfoDao reads rows by these exact column names.
 */
package com.example.mytt.dao;

// device.db 的建表语句
public class DBContent {

	public static class DeviceInfo {

		public static String getCreateSQL() {
			return "CREATE TABLE DeviceInfo (ID INTEGER PRIMARY KEY AUTOINCREMENT, deviceName TEXT,"
					+ " devicePwd TEXT, deviceMacAddress TEXT, deviceType TEXT)";
		}

		public static String getCreateListenerSQL() {
			return "CREATE TABLE CmdListenerInfo (ListenerID INTEGER PRIMARY KEY AUTOINCREMENT, CmdName TEXT,"
					+ " ListData TEXT, SendData TEXT, ListenerState TEXT)";
		}

		public static String getCreateLogSQL() {
			return "CREATE TABLE LogInfo (LogID INTEGER PRIMARY KEY AUTOINCREMENT, LogName TEXT,"
					+ " LogState TEXT, LogTime TEXT)";
		}

		public static String getCreateCommandSQL() {
			return "CREATE TABLE CommandInfo (CommandID INTEGER PRIMARY KEY AUTOINCREMENT, CommandName TEXT,"
					+ " CommandData TEXT)";
		}
	}
}
