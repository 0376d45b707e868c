/*
 * Callback reporting a send result: the sent MessageEntity, a code and error text.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface SendPipeListener extends IInterface {
	void onSendLocalPipeData(MessageEntity msg, int code, String error) throws RemoteException;
}
