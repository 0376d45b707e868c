/*
 * Binds or unbinds two devices as a pair: the user types or scans two MAC values, and the bind or
 * unbind button sends them to GlinkAgent.deviceRelationBind with a true or false flag. Both scan
 * buttons start CaptureActivity with the same request code, so MacNumber records which field the
 * returned scan should fill. A loading dialog covers the request until the listener reports the
 * result.
 */
package com.example.mytt;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.baozi.Zxing.camera.CaptureActivity;
import com.example.mytt.interFace.DeviceRelationBindListener;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.view.LoadingDialog;
import com.valnotix.smartswitch.R;

public class ModeBindActivity extends BaseActivity{
	
	private EditText m_edMacOne, m_edMacTwo;
	private String MacOne, MacTwo;
	/**
	 * Set by each scan button just before launching the scanner; 1 selects the first field and any
	 * other value the second.
	 */
	private int MacNumber = 1;
	private LoadingDialog loading;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modebind);
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		m_edMacOne = (EditText)findViewById(R.id.edMacOne);
		m_edMacTwo = (EditText)findViewById(R.id.edMacTwo);
		findViewById(R.id.tvDelete).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		findViewById(R.id.imgRightOne).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				MacNumber = 1;
				Intent intent = new Intent(ModeBindActivity.this, CaptureActivity.class);
				// Flag passed to CaptureActivity on every scan launch from this screen.
				intent.putExtra("IS_Bind", true);
				startActivityForResult(intent, 100);
			}
			
		});
		
		findViewById(R.id.imgRightTwo).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				MacNumber = 2;
				Intent intent = new Intent(ModeBindActivity.this, CaptureActivity.class);
				intent.putExtra("IS_Bind", true);
				startActivityForResult(intent, 100);
			}
			
		});
		
		findViewById(R.id.btnBindModel).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				MacOne = m_edMacOne.getText().toString();
				MacTwo = m_edMacTwo.getText().toString();
				// Both values must be non-empty and must differ; the comparison is exact and
				// case-sensitive, and only scanned values are upper-cased.
				if(MacOne==null||MacTwo==null||MacOne.equals("")||MacTwo.equals("")){
					Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
				}else if(MacOne.equals(MacTwo)){
					Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.two_bind_model), Toast.LENGTH_SHORT).show();
				}else {
					// True requests a bind; the unbind button sends the same pair with false.
					GlinkAgent.getInstance().deviceRelationBind(MacOne, MacTwo, true, listener);
					loading.show();
				}
			}
			
		});
		
		findViewById(R.id.btnUnBindModel).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				MacOne = m_edMacOne.getText().toString();
				MacTwo = m_edMacTwo.getText().toString();
				if(MacOne==null||MacTwo==null||MacOne.equals("")||MacTwo.equals("")){
					Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.edit_devicemac), Toast.LENGTH_SHORT).show();
				}else if(MacOne.equals(MacTwo)){
					Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.two_bind_model), Toast.LENGTH_SHORT).show();
				}else {
					GlinkAgent.getInstance().deviceRelationBind(MacOne, MacTwo, false, listener);
					loading.show();
				}
			}
			
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != data) {
			String scanResult = data.getStringExtra("result");
			
			// The scan text is split on "&" and only the first field is kept as the MAC; for
			// example "ab12cd&x&y" puts "AB12CD" into the chosen field.
			String[] fields = scanResult.split("&");
			String mac = fields[0];
			String deviceNameData = fields.length > 2 ? fields[2] : "";
			mac = mac.toUpperCase();
			if(MacNumber == 1){
				m_edMacOne.setText(mac);
			}else{
				m_edMacTwo.setText(mac);
			}
			
		}
		
	}
	
	DeviceRelationBindListener listener = new DeviceRelationBindListener(){

		@Override
		public void onDeviceRelationBind(int errorCode, String errorMsg) throws RemoteException {
			loading.dismiss();
			// Only error code -2 shows the failure text; every other code shows success.
			if(errorCode == -2){
				Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.control_error), Toast.LENGTH_SHORT).show();
			} else{
				Toast.makeText(ModeBindActivity.this, getResources().getString(R.string.control_ok), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
		
	};
}
