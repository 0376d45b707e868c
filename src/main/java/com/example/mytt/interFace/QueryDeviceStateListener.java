/*
 * Callback delivering device states as a GDevice list plus an integer result code.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface QueryDeviceStateListener extends IInterface {
	void onQueryDeviceState(List<GDevice> listDevices, int code) throws RemoteException;
}
