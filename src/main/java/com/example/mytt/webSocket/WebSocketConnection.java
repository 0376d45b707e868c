/*
 * Takes a context and a handler but keeps neither; reconnect does nothing, and isConnected always
 * returns false.
 */
package com.example.mytt.webSocket;

import android.content.Context;

/**
 * WebSocket 连接。只有 GlinkTcpService 的私有 start() 创建它，而没有代码调用 start()，
 * 所以这里只写调用到的成员，后面没有客户端：从不连接。
 */
public class WebSocketConnection {
	public WebSocketConnection(Context context, WebSocket.ConnectionHandler handler) {
	}

	public void reconnect() {
	}

	public boolean isConnected() {
		return false;
	}
}
