/*
 * Immutable record of one saved command: an integer id, a display name and the command data
 * string, all fixed at construction.
 */
package com.example.mytt.data;

// 保存的发送指令
public class CommandInfoCache {

	private int id;
	private String name;
	private String data;

	public CommandInfoCache(int id, String name, String data) {
		this.id = id;
		this.name = name;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}
}
