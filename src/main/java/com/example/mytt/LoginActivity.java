/*
 * Runs the login screen: it fills the user and password fields from saved preferences or from the
 * launching intent, then logs in through GlinkAgent, either when the login button is pressed or
 * automatically 500 ms after start when a saved password exists. loginListener receives the
 * result: on failure it shows the message, and on success it saves the credentials, copies them
 * into GlinkTcpService's static fields and opens DeviceListActivity. The loading dialog is shown
 * before each login call and dismissed by the listener or by the socket broadcasts.
 * GlinkAgent.init must run before any getInstance call, and initUI must run before the fields are
 * filled.
 */
package com.example.mytt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.mytt.interFace.LoginListener;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.service.GlinkTcpService;
import com.example.mytt.view.LoadingDialog;
import com.valnotix.smartswitch.R;

public class LoginActivity extends BaseActivity implements OnClickListener{

	private EditText m_edUser, m_edPwd;
	private CheckBox m_cbLight;
	private ImageView m_imgPwd;
	/**
	 * Defaults to true and is replaced by the "isAutoLogin" intent extra; only the delayed handler
	 * message reads it.
	 */
	private boolean isAutoLogin = true;
	/**
	 * Credentials passed in by the caller; either is null when its extra is absent.
	 */
	private String returnUser = "", returnPwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		GlinkAgent.init(BaseApplication.getInstance());
		// Registers the application object as a listener on the freshly initialised agent, so this
		// must follow init.
		GlinkAgent.getInstance().addXlinkListener(BaseApplication.getInstance());
		initUI();
		reciverBand();
		isAutoLogin = getIntent().getBooleanExtra("isAutoLogin", true);
		returnUser = getIntent().getStringExtra("glinkTcpUser");
		returnPwd = getIntent().getStringExtra("glinkTcpPwd");
		
		// Same preference file and keys that loginListener writes, so a remembered password comes
		// back here on the next launch.
		SharedPreferences sharedPreferences = getSharedPreferences("SharedPreferencesTest", Context.MODE_PRIVATE);
		String strUser = sharedPreferences.getString("SharedPreferencesUser", "");
		String strPwd = sharedPreferences.getString("SharedPreferencesPwd", "");
		// An empty saved password means the box was unchecked at the last successful login or
		// nobody has logged in yet, so the intent extras are used; if no user extra was passed,
		// the saved user name fills in.
		if(strPwd == null || strPwd.equals("")){
			m_edUser.setText(returnUser);
			m_edPwd.setText(returnPwd);
			if(returnUser == null){
				m_edUser.setText(strUser);
			}
		} else{
			m_edUser.setText(strUser);
			m_edPwd.setText(strPwd);
			// Re-checks the box so the next successful login saves the password again.
			m_cbLight.setChecked(true);
			// The handler ignores the message code and only checks isAutoLogin, so any delayed
			// message starts the auto-login.
			handler.sendEmptyMessageDelayed(111, 500);
		}
	}
	
	private LoadingDialog loading;
	private void initUI(){
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		m_edUser = (EditText) findViewById(R.id.edUser);
		m_edPwd = (EditText) findViewById(R.id.edPwd);
		m_imgPwd = (ImageView) findViewById(R.id.imgPwdState);
		// The tag holds a Boolean for the password visibility (false means masked); onClick casts
		// and flips it.
		m_imgPwd.setTag(false);
		m_imgPwd.setOnClickListener(this);
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.tvRegistUser).setOnClickListener(this);
		findViewById(R.id.llParent).setOnClickListener(this);
		m_cbLight = (CheckBox) findViewById(R.id.cbLight);
	}
	
	private void reciverBand(){
		IntentFilter myIntentFilter = new IntentFilter();
		// Action strings must match the broadcasting side exactly, spelling included.
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		myIntentFilter.addAction("SOCKET_ON_COLSED");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.llParent:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.imgPwdState:
			if(!(boolean)m_imgPwd.getTag()){
				m_edPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				m_imgPwd.setTag(true);
				m_imgPwd.setImageResource(R.drawable.img_pwd_show);
			} else{
				m_edPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				m_imgPwd.setTag(false);
				m_imgPwd.setImageResource(R.drawable.img_pwd_hide);
			}
			break;
		case R.id.btnLogin:
			String strUser = m_edUser.getText().toString();
			String strPwd = m_edPwd.getText().toString();
			// Only empty text is rejected; whitespace-only input is sent as is.
			if(strUser.equals("") || strPwd.equals("")){
				Toast.makeText(this, getString(R.string.login_zhangmi), Toast.LENGTH_SHORT).show();
			} else{
				loading.show();
				GlinkAgent.getInstance().loginUser(strUser, strPwd, loginListener);
			}
			
			break;
		case R.id.tvRegistUser:
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			// onActivityResult ignores this request code and checks only for data, so returning
			// from registration without data leaves the fields unchanged.
			startActivityForResult(intent, 100);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the fields when the message fires, so edits made within the 500 ms delay are the ones
	 * sent.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isAutoLogin){
				loading.show();
				GlinkAgent.getInstance().loginUser(m_edUser.getText().toString(), m_edPwd.getText().toString(), loginListener);
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RegisterActivity returns null data when the user backs out and newUser/newPwd after a
		// successful registration.
		if(data != null){
			String strUser = data.getStringExtra("newUser");
			String strPwd = data.getStringExtra("newPwd");
			m_edUser.setText(strUser);
			m_edPwd.setText(strPwd);
		}
	}
	
	LoginListener loginListener = new LoginListener(){

		@Override
		public void onLoginUser(MessageEntity messageEntity, int flag, String msg) throws RemoteException {
			loading.dismiss();
			// Only flag 2 is treated as failure; every other flag takes the success path.
			if(flag == 2){
				Log.e("", "HTTP，登录接口，访问异常：" + msg);
				Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
			} else{
				// The user name is always saved; the checkbox decides whether the password is
				// saved or blanked, and that choice drives the prefill branch in onCreate.
				if(m_cbLight.isChecked()){
					SharedPreferences sharedPreferences = getSharedPreferences("SharedPreferencesTest", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("SharedPreferencesUser", m_edUser.getText().toString());
					editor.putString("SharedPreferencesPwd", m_edPwd.getText().toString());
					editor.commit();
				} else{
					SharedPreferences sharedPreferences = getSharedPreferences("SharedPreferencesTest", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("SharedPreferencesUser", m_edUser.getText().toString());
					editor.putString("SharedPreferencesPwd", "");
					editor.commit();
				}
				// Static fields that GlinkTcpService reads later for the current session.
				GlinkTcpService.NowUser = m_edUser.getText().toString();
				GlinkTcpService.NowPwd = m_edPwd.getText().toString();
				startActivity(new Intent(LoginActivity.this, DeviceListActivity.class));
				// Finishing keeps the login screen out of the back stack behind the device list.
				LoginActivity.this.finish();
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
		
	};
		
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both connection outcomes only end the loading dialog; the login outcome itself comes
			// through loginListener.
			if (action.equals("SOCKET_ON_CONNECTED")) {
				loading.dismiss();
			} else if (action.equals("SOCKET_ON_COLSED")) {
				loading.dismiss();
			}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back press stops the TCP connection, then falls through to the default handling.
			GlinkAgent.getInstance().stopTcpConnect();
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in reciverBand, called from onCreate.
		unregisterReceiver(mBroadcastReceiver);
	}
}
