/*
 * Service contract covering connection control, device messaging and state queries, account login
 * and registration, and device binding. Every operation except isServiceConnected reports its
 * outcome through the listener passed to it, not through a return value.
 */
package com.example.mytt.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * GlinkTcpService 对外接口（服务在应用自己的进程内，直接交出本地 Binder）
 */
public interface IGlinkTcpFacade extends IInterface {
	void startTcpConnect() throws RemoteException;

	void stopTcpConnect() throws RemoteException;

	void sendMsg(GDevice gDevice, MessageEntity msg, SendPipeListener listener) throws RemoteException;

	void onUpdateDevice(String mac, String oldpwd, String newpwd, UpdatePwdDeviceListener updatelistener) throws RemoteException;

	boolean isServiceConnected() throws RemoteException;

	void queryDeviceState(List<GDevice> deviceList, QueryDeviceStateListener onQueryDeviceState) throws RemoteException;

	void deviceRelationBind(String deviceMacA, String deviceMacB, boolean isBind, DeviceRelationBindListener listener) throws RemoteException;

	void registerUser(String userName, String pwd, RegisterListener registerlistener) throws RemoteException;

	void loginUser(String username, String pwd, LoginListener loginlistener) throws RemoteException;

	void getBindDeviceList(GetBindDeviceListListener getBindDeviceListener) throws RemoteException;

	void unBindDevice(String deviceDeviceMac, UnBindDeviceListener unBindDeviceListener) throws RemoteException;

	void subDevice(String deviceDeviceMac, SubDeviceListener subDeviceListener) throws RemoteException;

	public static abstract class Stub extends Binder implements IGlinkTcpFacade {
		/**
		 * A plain cast, valid only when the IBinder is a local object that implements this
		 * interface; a proxy from another process would throw ClassCastException.
		 */
		public static IGlinkTcpFacade asInterface(IBinder obj) {
			return (IGlinkTcpFacade) obj;
		}

		@Override
		public IBinder asBinder() {
			// The Stub is itself the Binder, so the object handed to clients is the
			// implementation.
			return this;
		}
	}
}
