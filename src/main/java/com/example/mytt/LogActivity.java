/*
 * Shows the log entries stored through LogInfoDao in a list and lets the user delete them all.
 * Entries load in onCreate and reload on every socket connect or close broadcast. Each load opens
 * a DAO, queries all rows and closes it before handing the list to the adapter. Clearing deletes
 * every row through a DAO, then empties the in-memory list and refreshes the adapter. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.example.mytt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mytt.adapter.LogAdapter;
import com.example.mytt.dao.LogInfoDao;
import com.example.mytt.data.LogInfoCache;
import com.valnotix.smartswitch.R;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends BaseActivity implements View.OnClickListener{
	private List<LogInfoCache> list = new ArrayList<LogInfoCache>();
	private LogAdapter adapter = null;
	private ListView m_lvLog = null;
	private TextView m_tvClear = null;
	private ImageView m_imgLeft = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		
		m_lvLog = (ListView) findViewById(R.id.lvLog);
		m_tvClear = (TextView) findViewById(R.id.tvClear);
		m_imgLeft = (ImageView) findViewById(R.id.img_left);
		
		m_imgLeft.setOnClickListener(this);
		m_tvClear.setOnClickListener(this);
		
		LogInfoDao logInfoDao = new LogInfoDao(this);
		list = logInfoDao.queryAllLog();
		logInfoDao.closeDb();
		
		adapter = new LogAdapter(list, this);
		m_lvLog.setAdapter(adapter);
		
		//广播过滤器
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("SOCKET_ON_CONNECTED");
		myIntentFilter.addAction("SOCKET_ON_COLSED");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		
	}
	// 广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both socket broadcasts run the same reload, so the list shows rows added while this
			// screen is open.
			if (action.equals("SOCKET_ON_CONNECTED")) {
				
				LogInfoDao logInfoDao = new LogInfoDao(LogActivity.this);
				list = logInfoDao.queryAllLog();
				logInfoDao.closeDb();
				adapter.updateAdapter(list);
			} else if (action.equals("SOCKET_ON_COLSED")) {
				
				LogInfoDao logInfoDao = new LogInfoDao(LogActivity.this);
				list = logInfoDao.queryAllLog();
				logInfoDao.closeDb();
				adapter.updateAdapter(list);
				
			} 
		}
	};
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left:
			this.finish();
			break;

		case R.id.tvClear:
			LogInfoDao logInfoDao = new LogInfoDao(LogActivity.this);
			logInfoDao.deleteAllData();
			logInfoDao.closeDb();
			// The shown list is emptied directly, so the screen clears without a second query.
			list.clear();
			adapter.updateAdapter(list);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);

	}
}
