/*
 * Callback reporting a registration result as a MessageEntity, an integer flag and a message.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface RegisterListener extends IInterface {
	void onRegisterUser(MessageEntity messageEntity, int flag, String msg) throws RemoteException;
}
