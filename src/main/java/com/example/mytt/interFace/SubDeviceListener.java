/*
 * Callback for subDevice results: a MAC, an integer flag and an integer code.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

public interface SubDeviceListener extends IInterface {
	void onSubDevice(String mac, int flag, int code) throws RemoteException;
}
