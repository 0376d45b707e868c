/*
 * Four buttons call GlinkAgent's singleton to list bound devices, subscribe, query state and
 * unbind. Each call uses the same literal device address, and the listeners passed in are empty,
 * so results are discarded.
 */
package com.example.mytt;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;

import com.example.mytt.interFace.GDevice;
import com.example.mytt.interFace.GetBindDeviceListListener;
import com.example.mytt.interFace.QueryDeviceStateListener;
import com.example.mytt.interFace.SubDeviceListener;
import com.example.mytt.interFace.UnBindDeviceListener;
import com.example.mytt.service.GlinkAgent;
import com.valnotix.smartswitch.R;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends BaseActivity implements OnClickListener {

	/**
	 * Each listener here returns null from asBinder and ignores its callback arguments, including
	 * the error code.
	 */
	GetBindDeviceListListener getBindDeviceListener = new GetBindDeviceListListener() {

		@Override
		public IBinder asBinder() {

			return null;
		}

		@Override
		public void onGetBindDeviceList(List<GDevice> devicelist, int errCode) throws RemoteException {


		}

	};

	SubDeviceListener subDeviceListener=new SubDeviceListener() {
		
		@Override
		public IBinder asBinder() {
			return null;
		}
		
		@Override
		public void onSubDevice(String PSK, int errCode, int value) throws RemoteException {
			
		}
	};
	
	QueryDeviceStateListener onQueryDeviceStateListener=new QueryDeviceStateListener() {
		
		@Override
		public IBinder asBinder() {
			return null;
		}
		
		@Override
		public void onQueryDeviceState(List<GDevice> devicelist, int errCode) throws RemoteException {
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		findViewById(R.id.btnQuery).setOnClickListener(this);
		findViewById(R.id.btnSub).setOnClickListener(this);
		findViewById(R.id.btnQueryState).setOnClickListener(this);
		findViewById(R.id.btnUbSub).setOnClickListener(this);
	}

	/**
	 * Dispatches on the clicked view's id. The two query-style buttons pass the listener fields
	 * declared above.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnQuery:
			GlinkAgent.getInstance().getBindDeviceList(getBindDeviceListener);

			break;
		case R.id.btnSub:
			GlinkAgent.getInstance().gotoSubDevice("20f41b169b76", subDeviceListener);
			break;
		case R.id.btnQueryState:
			// Builds a one-element list whose device carries the literal address and password used
			// by the other buttons.
			List<GDevice> devices = new ArrayList<GDevice>();
			GDevice d = new GDevice();
			d.setMacAdress("20f41b169b76");
			d.setDevicePswd("888888");
			devices.add(d);
			GlinkAgent.getInstance().queryDeviceState(devices, onQueryDeviceStateListener);
			break;
		case R.id.btnUbSub:
			GlinkAgent.getInstance().unBindDevice("20f41b169b76", unBindDeviceListener);
			break;

		}

	}

	/**
	 * Declared after onClick, but field initialisers run when the activity is constructed, so this
	 * is set before any click can reach the btnUbSub case.
	 */
	private UnBindDeviceListener unBindDeviceListener = new UnBindDeviceListener() {

		@Override
		public IBinder asBinder() {
			
			return null;
		}

		@Override
		public void onUnBindDevice(String mac, int code) throws RemoteException {
		}

	};
}
