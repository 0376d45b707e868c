/*
 * Callbacks a connection reports through: open, close with a code and reason, text or hex payloads
 * tagged with a target MAC, and raw binary data.
 */
package com.example.mytt.webSocket;

/**
 * WebSocket 回调。只有 GlinkTcpService 的私有 start() 用到，而没有代码调用 start()，
 * 所以这里只写调用到的成员，后面没有客户端。
 */
public interface WebSocket {
	interface ConnectionHandler {
		void onOpen();

		void onTextMessage(String payload, String toMacAdress);

		void onHexTextMessage(byte[] payload, String toMacAdress);

		void onClose(int code, String reason);

		void onBinaryMessage(byte[] payload);
	}
}
