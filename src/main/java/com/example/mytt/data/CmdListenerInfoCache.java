/*
 * In-memory form of one listener command: its row id, open or closed state, name, the data to
 * watch for and the data to send. New entries are built with id 0 before insertion.
 */
package com.example.mytt.data;

public class CmdListenerInfoCache {

	private int id;
	// LISTENER_STATE_OPEN / LISTENER_STATE_CLOSE
	private String listenerState;
	private String name;
	private String listenerData;
	private String sendData;

	public CmdListenerInfoCache(int id, String listenerState, String name, String listenerData, String sendData) {
		this.id = id;
		this.listenerState = listenerState;
		this.name = name;
		this.listenerData = listenerData;
		this.sendData = sendData;
	}

	public int getId() {
		return id;
	}

	public String getListenerState() {
		return listenerState;
	}

	/**
	 * The state is the only field that can change after construction.
	 */
	public void setListenerState(String listenerState) {
		this.listenerState = listenerState;
	}

	public String getName() {
		return name;
	}

	public String getListenerData() {
		return listenerData;
	}

	public String getSendData() {
		return sendData;
	}
}
