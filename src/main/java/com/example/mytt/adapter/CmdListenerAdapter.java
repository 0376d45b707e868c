/*
 * Lists command listeners read straight from the static ControlDeviceActivity.CmdListenerList, so
 * the adapter holds no list of its own and shares that state with the activity. Each row shows the
 * name, then the listener data and the send data after two string-resource prefixes, and an open
 * or closed image. Tapping the image flips the listener between "LISTENER_STATE_OPEN" and
 * "LISTENER_STATE_CLOSE", saves it through CmdListenerInfoDao and redraws.
 */
package com.example.mytt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mytt.ControlDeviceActivity;
import com.example.mytt.dao.CmdListenerInfoDao;
import com.example.mytt.data.CmdListenerInfoCache;
import com.valnotix.smartswitch.R;

public class CmdListenerAdapter extends BaseAdapter {
	private class ViewHolder {
		private TextView tvName;
		private TextView tvListener;
		private TextView tvSend;
		private ImageView imgState;
	}

	Context con;
	ViewHolder holder;
	CmdListenerInfoCache cmdListener;
	
	public CmdListenerAdapter(Context con) {
		this.con = con;
	}

	@Override
	public int getCount() {
		return ControlDeviceActivity.CmdListenerList.size();
	}

	@Override
	public Object getItem(int position) {
		return ControlDeviceActivity.CmdListenerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Takes no list: callers change CmdListenerList first, then call this so the rows are redrawn
	 * from it.
	 */
	public void updateList() {
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(con).inflate(
					R.layout.item_cmd_listener_adapter, null);

			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvListener = (TextView) convertView.findViewById(R.id.tvListener);
			holder.tvSend = (TextView) convertView.findViewById(R.id.tvSend);
			holder.imgState = (ImageView) convertView.findViewById(R.id.imgState);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		cmdListener = ControlDeviceActivity.CmdListenerList.get(position);
		holder.tvName.setText(ControlDeviceActivity.CmdListenerList.get(position).getName());
		holder.tvListener.setText(con.getResources().getString(R.string.jianting)+ ControlDeviceActivity.CmdListenerList.get(position).getListenerData());
		holder.tvSend.setText(con.getResources().getString(R.string.fasong)+ ControlDeviceActivity.CmdListenerList.get(position).getSendData());
		// Any state other than exactly "LISTENER_STATE_OPEN" shows the closed image, not just the
		// close string.
		if(ControlDeviceActivity.CmdListenerList.get(position).getListenerState().equals("LISTENER_STATE_OPEN"))
		{
			holder.imgState.setImageResource(R.drawable.define_open);
		}else{
			holder.imgState.setImageResource(R.drawable.define_close);
		}
		// A new listener is set on every bind, so a recycled image always acts on the position of
		// its current row.
		holder.imgState.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh DAO is opened for each tap and closed after its single updateData call.
				CmdListenerInfoDao cmdInfoDao = new CmdListenerInfoDao(con);
				if(ControlDeviceActivity.CmdListenerList.get(position).getListenerState().equals("LISTENER_STATE_OPEN"))
				{
					ControlDeviceActivity.CmdListenerList.get(position).setListenerState("LISTENER_STATE_CLOSE");
					
					cmdInfoDao.updateData(ControlDeviceActivity.CmdListenerList.get(position));
				}else{
					ControlDeviceActivity.CmdListenerList.get(position).setListenerState("LISTENER_STATE_OPEN");
					
					cmdInfoDao.updateData(ControlDeviceActivity.CmdListenerList.get(position));
				}
				cmdInfoDao.closeDb();
				// Redraws so the row's image follows the state just saved.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
