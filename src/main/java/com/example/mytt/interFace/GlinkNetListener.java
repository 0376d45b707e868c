/*
 * Receives connection-open, connection-close (code and reason) and per-MAC device data events.
 */
package com.example.mytt.interFace;

/**
 * GlinkAgent 转交的服务事件：连接成功、连接关闭、设备数据
 */
public interface GlinkNetListener {
	void onConnected();

	void onClosed(int code, String reason);

	void onRecvPipeData(String mac, String data);
}
