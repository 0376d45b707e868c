/*
 * Keeps the Context passed to its constructor; closeConnection has an empty body and changes no
 * state.
 */
package com.example.mytt.helper;

import android.content.Context;

/**
 * 只有调用到的成员：项目里没有任何地方打开这条 SmartLink 连接，故 closeConnection 无事可做。
 */
public class SmartLinkExportObject {
	private Context con;

	public SmartLinkExportObject(Context con) {
		this.con = con;
	}

	public void closeConnection() {
	}
}
