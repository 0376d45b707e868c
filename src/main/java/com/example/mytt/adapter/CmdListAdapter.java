/*
 * Adapts a list of saved send commands to rows showing name and data, reusing row views through a
 * ViewHolder kept in each row's tag. setCmds swaps the list and triggers a redraw.
 */
package com.example.mytt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.mytt.data.CommandInfoCache;
import com.valnotix.smartswitch.R;

import java.util.ArrayList;

/**
 * 发送指令列表：名称和数据
 */
public class CmdListAdapter extends BaseAdapter {
	private class ViewHolder {
		private TextView tvName;
		private TextView tvData;
	}

	Context con;
	/**
	 * Reassigned on every getView call; it carries nothing from one row to the next.
	 */
	ViewHolder holder;
	ArrayList<CommandInfoCache> list;

	public CmdListAdapter(Context con, ArrayList<CommandInfoCache> list) {
		this.con = con;
		this.list = list;
	}

	/**
	 * Keeps the caller's list by reference, so later changes to it show after the next notify.
	 */
	public void setCmds(ArrayList<CommandInfoCache> list) {
		this.list = list;
		this.notifyDataSetChanged();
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
		// The row id is the position, not the database id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row looks up its views once and stores them in the tag; recycled rows reuse
			// them without calling findViewById.
			convertView = LayoutInflater.from(con).inflate(R.layout.cmd_tiem, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.text_cmd_name);
			holder.tvData = (TextView) convertView.findViewById(R.id.cmd_textview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvName.setText(list.get(position).getName());
		holder.tvData.setText(list.get(position).getData());
		return convertView;
	}
}
