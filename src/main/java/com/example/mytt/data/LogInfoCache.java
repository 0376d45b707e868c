/*
 * Holds one log entry as three strings (name, state and time); the id is not a constructor
 * argument and is assigned later through setId.
 */
package com.example.mytt.data;

public class LogInfoCache {

	private int id;
	private String logName;
	private String logState;
	private String logTime;

	public LogInfoCache(String logName, String logState, String logTime) {
		this.logName = logName;
		this.logState = logState;
		this.logTime = logTime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLogName() {
		return logName;
	}

	public String getLogState() {
		return logState;
	}

	public String getLogTime() {
		return logTime;
	}
}
