/*
 * Callback delivering the bound device list together with an integer result code.
 */
package com.example.mytt.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface GetBindDeviceListListener extends IInterface {
	void onGetBindDeviceList(List<GDevice> listDevices, int code) throws RemoteException;
}
