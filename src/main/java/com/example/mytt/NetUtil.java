/*
 * Reports the active network as a small code: 0 when there is none or it is not connected, 1 for
 * Wi-Fi, and 2 for any other type.
 */
package com.example.mytt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	/**
	 * 网络状态：0 无网络，1 Wi-Fi，2 其他
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
