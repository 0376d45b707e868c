/*
 * Writes raw bytes to the stored TCP connection for a MAC on a new thread, then reports the
 * outcome to the listener on the main thread.
 */
package com.example.mytt.udpTest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.example.mytt.BaseVolume;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.SendPipeListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 局域网发送：把命令写到该 MAC 的 TCP 连接上，结果交给 listener（0 成功，否则失败及原因）。
 */
public class BusinessOperate {

	public void sendCommmand(Context con, final String mac, final byte[] data, final SendPipeListener listener) {
		// Looked up on the calling thread; a connection for this MAC must already exist from
		// SocketThreadManager.createSocket.
		final Socket socket = SocketThreadManager.sharedInstance(con).getTCPClient(mac);
		new Thread(new Runnable() {
			public void run() {
				int code = 0;
				String error = "";
				try {
					OutputStream out = socket.getOutputStream();
					out.write(data);
					out.flush();
				} catch (IOException e) {
					// Any write failure gives code -1 with the exception text as the error.
					code = -1;
					error = e.toString();
				}
				final int resultCode = code;
				final String resultError = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						try {
							// The entity reports the sent bytes as hex, with 000000 as the source
							// and the target MAC as the destination.
							listener.onSendLocalPipeData(new MessageEntity(BaseVolume.bytesToHexString(data), "000000", mac), resultCode, resultError);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
}
