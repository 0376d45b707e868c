/*
 * Callback reporting a login result as a MessageEntity, an integer flag and a message.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface LoginListener extends IInterface {
	void onLoginUser(MessageEntity messageEntity, int flag, String msg) throws RemoteException;
}
