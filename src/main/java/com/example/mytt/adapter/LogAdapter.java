/*
 * Lists LogInfoCache entries, one row each, showing the log's name, state and time as text. Rows
 * reuse inflated views through a ViewHolder stored in the row tag.
 */
package com.example.mytt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.mytt.data.LogInfoCache;
import com.valnotix.smartswitch.R;

import java.util.List;

public class LogAdapter  extends BaseAdapter{
	private class ViewHolder {
		private TextView m_tvName;
		private TextView m_tvState;
		private TextView m_tvTime;
	}

	List<LogInfoCache> list;
	Context con;
	ViewHolder holder;

	LogInfoCache logInfo;

	public LogAdapter(List<LogInfoCache> li, Context con) {
		list = li;
		this.con = con;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the new list by reference and redraws; later edits to that list show on the next
	 * redraw.
	 */
	public void updateAdapter(List<LogInfoCache> li) {
		list = li;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(con).inflate(
					R.layout.item_log_adapter, null);

			holder = new ViewHolder();

			holder.m_tvName = (TextView) convertView
					.findViewById(R.id.tvLogName);
			holder.m_tvState = (TextView) convertView
					.findViewById(R.id.tvLogState);
			holder.m_tvTime = (TextView) convertView
					.findViewById(R.id.tvLogTime);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// logInfo and holder are shared fields overwritten on each call.
		logInfo = list.get(position);

		holder.m_tvName.setText(logInfo.getLogName());		
		holder.m_tvState.setText(logInfo.getLogState());		
		holder.m_tvTime.setText(logInfo.getLogTime());		

		return convertView;
	}
}
