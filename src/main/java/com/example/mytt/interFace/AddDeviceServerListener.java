/*
 * Callback reporting an add-device result as MAC, integer flag and message.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface AddDeviceServerListener extends IInterface {
	void onAddDevice(String mac, int flag, String msg) throws RemoteException;
}
