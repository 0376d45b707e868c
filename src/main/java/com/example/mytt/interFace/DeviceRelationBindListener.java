/*
 * Callback reporting a device relation bind or unbind result as flag and message.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface DeviceRelationBindListener extends IInterface {
	void onDeviceRelationBind(int flag, String msg) throws RemoteException;
}
