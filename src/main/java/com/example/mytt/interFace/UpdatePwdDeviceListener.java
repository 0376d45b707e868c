/*
 * Callback reporting a password update as MAC, result code and password string.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface UpdatePwdDeviceListener extends IInterface {
	void onUpdatePwdDevice(String mac, int code, String pwd) throws RemoteException;
}
