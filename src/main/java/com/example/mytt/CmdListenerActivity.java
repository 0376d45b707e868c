/*
 * Lets the user view, add and delete two kinds of saved commands in one ListView. Send commands
 * hold a name and data; listener commands add the data to watch for. The isSendList flag picks the
 * adapter shown and the table that add and delete act on. Send commands are kept in a local list
 * loaded from CommandInfo, while listener commands live in the static
 * ControlDeviceActivity.CmdListenerList, which this screen edits in place. Every change to send
 * commands is followed by an UPDATE_CMD broadcast so other screens reload.
 */
package com.example.mytt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mytt.adapter.CmdListAdapter;
import com.example.mytt.adapter.CmdListenerAdapter;
import com.example.mytt.dao.CmdListenerInfoDao;
import com.example.mytt.dao.CommandInfoDao;
import com.example.mytt.data.CmdListenerInfoCache;
import com.example.mytt.data.CommandInfoCache;
import com.valnotix.smartswitch.R;

import java.util.ArrayList;

/**
 * 发送指令和监听指令的管理
 */
public class CmdListenerActivity extends BaseActivity implements View.OnClickListener {
	private ListView m_lvCmd;
	private TextView m_tvSendCmd, m_tvListenerCmd;
	private LinearLayout m_llParent;
	private CmdListAdapter cmdAdapter;
	private CmdListenerAdapter listenerAdapter;
	/**
	 * Loaded in onCreate and replaced after each insert. It is always the same object the send
	 * adapter shows, so view positions index it directly.
	 */
	private ArrayList<CommandInfoCache> cmdList = new ArrayList<CommandInfoCache>();
	// true：发送指令列表  false：监听指令列表
	private boolean isSendList = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cmdlistener);

		m_llParent = (LinearLayout) findViewById(R.id.llParent);
		m_lvCmd = (ListView) findViewById(R.id.lvCmd);
		m_tvSendCmd = (TextView) findViewById(R.id.tvSendCmd);
		m_tvListenerCmd = (TextView) findViewById(R.id.tvListenerCmd);
		m_tvSendCmd.setOnClickListener(this);
		m_tvListenerCmd.setOnClickListener(this);
		findViewById(R.id.tvAdd).setOnClickListener(this);
		findViewById(R.id.tvBack).setOnClickListener(this);

		CommandInfoDao commandInfoDao = new CommandInfoDao(this);
		cmdList = commandInfoDao.queryAllCommand();
		commandInfoDao.closeDb();
		cmdAdapter = new CmdListAdapter(this, cmdList);
		// Built without a list; deleteCmd and showAdd change ControlDeviceActivity.CmdListenerList
		// and then call updateList.
		listenerAdapter = new CmdListenerAdapter(this);
		showList(true);

		m_lvCmd.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(CmdListenerActivity.this);
				builder.setMessage(getString(R.string.jianting_shan));
				builder.setTitle(getString(R.string.xitong));
				builder.setPositiveButton(getString(R.string.queding), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCmd(position);
					}
				});
				builder.setNegativeButton(getString(R.string.quxiao), null);
				builder.show();
				return true;
			}
		});
	}

	/**
	 * The flag is set first because deleteCmd and showAdd read it to choose the table. The active
	 * tab is drawn black and the other grey.
	 */
	private void showList(boolean sendList) {
		isSendList = sendList;
		m_tvSendCmd.setTextColor(sendList ? Color.BLACK : Color.GRAY);
		m_tvListenerCmd.setTextColor(sendList ? Color.GRAY : Color.BLACK);
		if (sendList) {
			m_lvCmd.setAdapter(cmdAdapter);
		} else {
			m_lvCmd.setAdapter(listenerAdapter);
		}
	}

	private void deleteCmd(int position) {
		// Deletes the row by its stored id, then removes the same position in memory, so list and
		// table stay in step.
		if (isSendList) {
			CommandInfoDao commandInfoDao = new CommandInfoDao(this);
			commandInfoDao.deleteData(cmdList.get(position));
			commandInfoDao.closeDb();
			cmdList.remove(position);
			cmdAdapter.setCmds(cmdList);
			// Tells other screens holding send commands to reload them.
			sendBroadcast(new Intent("UPDATE_CMD"));
		} else {
			CmdListenerInfoDao cmdListenerInfoDao = new CmdListenerInfoDao(this);
			cmdListenerInfoDao.deleteData(ControlDeviceActivity.CmdListenerList.get(position));
			cmdListenerInfoDao.closeDb();
			// Edits the static list shared with ControlDeviceActivity, so that screen sees the
			// removal without rereading the table.
			ControlDeviceActivity.CmdListenerList.remove(position);
			listenerAdapter.updateList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvBack:
			finish();
			break;
		case R.id.tvSendCmd:
			showList(true);
			break;
		case R.id.tvListenerCmd:
			showList(false);
			break;
		case R.id.tvAdd:
			showAdd();
			break;
		default:
			break;
		}
	}

	private PopupWindow m_pwAdd = null;

	// 添加窗口：发送指令只填名称和数据，监听指令还填监听数据
	private void showAdd() {
		// A new popup is inflated on every call; m_pwAdd always refers to the latest window, which
		// its buttons dismiss.
		View popupView = LayoutInflater.from(this).inflate(R.layout.popupwindo_add_cmd, null);
		final EditText edName = (EditText) popupView.findViewById(R.id.tvName);
		final EditText edListener = (EditText) popupView.findViewById(R.id.tvListener);
		final EditText edSend = (EditText) popupView.findViewById(R.id.tvSend);
		// The block holding the listener-data field is shown only for listener commands.
		popupView.findViewById(R.id.llCmdEdit).setVisibility(isSendList ? View.GONE : View.VISIBLE);
		m_pwAdd = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		popupView.findViewById(R.id.btnCancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_pwAdd.dismiss();
			}
		});
		popupView.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = edName.getText().toString().trim();
				// Spaces are stripped from the data fields, so "CC 01 00" is stored as "CC0100";
				// the name is only trimmed at both ends.
				String listenerData = edListener.getText().toString().replace(" ", "");
				String sendData = edSend.getText().toString().replace(" ", "");
				if (name.equals("")) {
					Toast.makeText(CmdListenerActivity.this, getString(R.string.name_not_null), Toast.LENGTH_SHORT).show();
				} else if (sendData.equals("") || (!isSendList && listenerData.equals(""))) {
					Toast.makeText(CmdListenerActivity.this, getString(R.string.edit_command), Toast.LENGTH_SHORT).show();
				} else if (isSendList) {
					CommandInfoDao commandInfoDao = new CommandInfoDao(CmdListenerActivity.this);
					commandInfoDao.insertSingleData(new CommandInfoCache(0, name, sendData));
					// Rereads the table instead of appending the inserted object, which still has
					// id 0. The reread rows carry the autoincrement ids that deleteData matches
					// on.
					cmdList = commandInfoDao.queryAllCommand();
					commandInfoDao.closeDb();
					cmdAdapter.setCmds(cmdList);
					sendBroadcast(new Intent("UPDATE_CMD"));
					m_pwAdd.dismiss();
				} else {
					CmdListenerInfoDao cmdListenerInfoDao = new CmdListenerInfoDao(CmdListenerActivity.this);
					// Listener names must be unique; on a duplicate the popup stays open for
					// editing.
					if (cmdListenerInfoDao.isCmdExist(name)) {
						Toast.makeText(CmdListenerActivity.this, getString(R.string.cmd_haved), Toast.LENGTH_SHORT).show();
					} else {
						// New listener commands start in the open state.
						cmdListenerInfoDao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_OPEN", name, listenerData, sendData));
						ControlDeviceActivity.CmdListenerList = cmdListenerInfoDao.queryAllListener();
						listenerAdapter.updateList();
						m_pwAdd.dismiss();
					}
					// Reached on both paths, after a duplicate and after an insert.
					cmdListenerInfoDao.closeDb();
				}
			}
		});

		// Made focusable so the popup's EditTexts can take keyboard input.
		m_pwAdd.setFocusable(true);
		m_pwAdd.showAtLocation(m_llParent, Gravity.CENTER, 0, 0);
	}
}
