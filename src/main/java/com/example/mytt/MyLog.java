/*
 * Thin wrapper that logs at error level through android.util.Log.
 */
package com.example.mytt;

import android.util.Log;

public class MyLog {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
