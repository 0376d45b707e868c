/*
 * Final step of adding a device. The device passed in the DEVICE extra is stored in the local
 * table, then GlinkAgent is asked to subscribe to it in the cloud. When the answer arrives, a hint
 * shows success if flag is 1. Its listener broadcasts BROADCAST_CONFIG_SUCCESS, so the device list
 * reloads, and then ends this screen.
 */
package com.example.mytt;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.example.mytt.dao.DeviceInfoDao;
import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.interFace.SubDeviceListener;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.view.AreaAddWindowHintToast;
import com.valnotix.smartswitch.R;

/**
 * 等待设备连网：保存设备，云端订阅，显示结果
 */
public class WaitConnectActivity extends BaseActivity {
	private DeviceInfoCache newDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waitconnect_device);
		newDevice = (DeviceInfoCache) getIntent().getSerializableExtra("DEVICE");

		// Saved before the cloud step, so the device is in the table whatever the subscription
		// result.
		DeviceInfoDao deviceInfoDao = new DeviceInfoDao(this);
		deviceInfoDao.insertSingleData(newDevice);
		deviceInfoDao.closeDb();
		GlinkAgent.getInstance().gotoSubDevice(newDevice.getMac(), subDeviceListener);
	}

	private SubDeviceListener subDeviceListener = new SubDeviceListener() {
		@Override
		public void onSubDevice(String mac, int flag, int code) throws RemoteException {
			AreaAddWindowHintToast hint = new AreaAddWindowHintToast(WaitConnectActivity.this, R.style.dialog_style,
					new AreaAddWindowHintToast.PeriodListener() {
						@Override
						public void refreshListener() {
							sendBroadcast(new Intent("BROADCAST_CONFIG_SUCCESS"));
							finish();
						}
					}, flag == 1);
			// Not cancelable, so it stays up until its own controls close it.
			hint.setCancelable(false);
			hint.show();
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	};
}
