/*
 * Feeds a list view with one row per DeviceInfoCache, showing its MAC, a connection-state label
 * and its send and return counts. Rows are inflated once and then reused, with a ViewHolder kept
 * in the row's tag so the views are not looked up again.
 */
package com.example.mytt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.mytt.data.DeviceInfoCache;
import com.valnotix.smartswitch.R;

import java.util.List;

public class AllDeviceAdapter extends BaseAdapter{
	private class ViewHolder {
		TextView m_tvMac;
		TextView m_tvState;
		TextView m_tvSend;
		TextView m_tvReturn;

	}

	List<DeviceInfoCache> list;
	Context con;
	/**
	 * holder and device are scratch fields overwritten on each getView call, not per-row state.
	 */
	ViewHolder holder;

	DeviceInfoCache device;

	public AllDeviceAdapter(List<DeviceInfoCache> li, Context con) {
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
	 * Keeps the given list by reference and calls notifyDataSetInvalidated, so the list view
	 * treats the old data as no longer valid.
	 */
	public void updateList(List<DeviceInfoCache> list){
		this.list = list;
		this.notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(con).inflate(
					R.layout.item_all_device, null);

			holder = new ViewHolder();
			holder.m_tvMac = (TextView) convertView.findViewById(R.id.tvMac);
			holder.m_tvState = (TextView) convertView.findViewById(R.id.tvState);
			holder.m_tvSend = (TextView) convertView.findViewById(R.id.tvSend);
			holder.m_tvReturn = (TextView) convertView.findViewById(R.id.tvReturn);	
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		device = list.get(position);
		
		holder.m_tvMac.setText(device.getMac());
		// Cleared on every bind, so a recycled row keeps no earlier state; only states 0 to 3 set a
		// text.
		holder.m_tvState.setText("");
		if (device.getOnLine() == 0) {
			holder.m_tvState.setText("连接...");
		} else if (device.getOnLine() == 1) {
			holder.m_tvState.setText("在线");
		} else if (device.getOnLine() == 2) {
			holder.m_tvState.setText("离线");
		} else if (device.getOnLine() == 3){
			holder.m_tvState.setText("未激活");
		}
		// Appending "" turns each count into a String before setText.
		holder.m_tvSend.setText(device.getSendCount()+"");
		holder.m_tvReturn.setText(device.getReturnCount()+"");
				
		return convertView;
	}
}
