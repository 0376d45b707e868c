/*
 * Callback reporting an unbind result as device MAC and integer flag.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface UnBindDeviceListener extends IInterface {
	void onUnBindDevice(String mac, int flag) throws RemoteException;
}
