/*
 * Runs the user registration form: it checks that all three fields are filled and that both
 * password entries match, then calls GlinkAgent.registerUser with a loading dialog shown. On
 * success registerListener returns the new user name and password to the caller in newUser/newPwd
 * extras with result code 300, which LoginActivity uses to fill its fields. The back button
 * returns the same code with no data.
 */
package com.example.mytt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.RegisterListener;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.view.LoadingDialog;
import com.valnotix.smartswitch.R;

public class RegisterActivity extends BaseActivity implements OnClickListener{

	private LoadingDialog loading;
	private EditText m_edUser, m_edPwd, m_edRePwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_user);
		initUI();
	}
	
	private void initUI(){
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		m_edUser = (EditText) findViewById(R.id.edUser);
		m_edPwd = (EditText) findViewById(R.id.edPwd);
		m_edRePwd = (EditText) findViewById(R.id.edRePwd);
		findViewById(R.id.tvBack).setOnClickListener(this);
		findViewById(R.id.btnRegister).setOnClickListener(this);
		findViewById(R.id.llParent).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.llParent:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.tvBack:
			// With null data the login screen keeps its current field contents.
			setResult(300, null);
			RegisterActivity.this.finish();
			break;
		case R.id.btnRegister:
			String strUser = m_edUser.getText().toString();
			String strPwd = m_edPwd.getText().toString();
			String stRePwd = m_edRePwd.getText().toString();
			// Emptiness is checked before the passwords are compared, so a missing field always
			// gets the same message as on the login screen.
			if(strUser.equals("") || strPwd.equals("") || stRePwd.equals("")){
				Toast.makeText(this, getString(R.string.login_zhangmi), Toast.LENGTH_SHORT).show();
			} else{
				if(!strPwd.equals(stRePwd)){
					Toast.makeText(this, getString(R.string.register_ercimi), Toast.LENGTH_SHORT).show();
				} else{
					loading.show();
					GlinkAgent.getInstance().registerUser(strUser, strPwd, registerListener);
				}
			}
			
			break;
		default:
			break;
		}
	}
	
	RegisterListener registerListener = new RegisterListener(){

		@Override
		public void onRegisterUser(MessageEntity messageEntity, int flag, String msg) throws RemoteException {
			loading.dismiss();
			// Flag 1 is the only success value; for any other flag the server message is appended
			// to the failure text.
			if(flag == 1){
				Toast.makeText(RegisterActivity.this, getString(R.string.register_zhucecheng), Toast.LENGTH_SHORT).show();
				Intent data = new Intent();
				// Reads the fields at callback time, so these are the values that were submitted
				// unless they were edited while the request ran.
				data.putExtra("newUser", m_edUser.getText().toString());
				data.putExtra("newPwd", m_edPwd.getText().toString());
	            setResult(300, data);
	            RegisterActivity.this.finish();
			} else{
				Toast.makeText(RegisterActivity.this, getString(R.string.register_zhuceshibai) + msg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
		
	};

}
