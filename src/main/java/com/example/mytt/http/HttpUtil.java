/*
 * One static AsyncHttpClient serves every GET; callers pass the URL, parameters and response
 * handler straight through to it.
 */
package com.example.mytt.http;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 共用的 HTTP 客户端
 */
public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (Looper.myLooper() == null) {
			// 无 Looper 的线程（如 TCP 收包线程）发起的请求，在线程池里回调
			responseHandler.setUsePoolThread(true);
		}
		client.get(url, params, responseHandler);
	}
}
