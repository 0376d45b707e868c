/*
 * Shows one row per DeviceInfoCache with name, MAC and a status area chosen by getOnLine: a
 * progress bar while connecting, a switch image when online, or a status text for the other
 * handled states. Tapping the switch image sends one of two fixed commands for that row's device
 * through the DeviceListActivity passed in as the context. The caller's list is kept by reference;
 * updateList swaps it and redraws.
 */
package com.example.mytt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.mytt.DeviceListActivity;
import com.example.mytt.data.DeviceInfoCache;
import com.valnotix.smartswitch.R;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {
	private class ViewHolder {
		private TextView m_tvName;
		private TextView m_tvMac;
		private TextView m_tvAction;
		private ImageView m_imgIcon;
		private ImageView m_imgSwitch;
		private ProgressBar m_progressBar;
	}

	List<DeviceInfoCache> list;
	Context con;
	ViewHolder holder;

	DeviceInfoCache device;

	/**
	 * con must be a DeviceListActivity for switch taps to work, since onClick casts it; the
	 * inflater needs only a Context.
	 */
	public DeviceAdapter(List<DeviceInfoCache> li, Context con) {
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
	
	public void updateList(List<DeviceInfoCache> list){
		this.list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(con).inflate(
					R.layout.item_device_adapter, null);

			holder = new ViewHolder();
			holder.m_progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.m_tvName = (TextView) convertView.findViewById(R.id.tvDeviceName);
			holder.m_tvMac = (TextView) convertView.findViewById(R.id.tvMac);
			holder.m_tvAction = (TextView) convertView.findViewById(R.id.tvAction);
			holder.m_imgIcon = (ImageView) convertView.findViewById(R.id.imgDeviceLog);
			holder.m_imgSwitch = (ImageView) convertView.findViewById(R.id.imgSwitch);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		device = list.get(position);
		
		holder.m_tvName.setText(device.getName());		
		holder.m_tvMac.setText("mac:"+device.getMac());
		// Cleared first so that states which set no text show no text left over from a recycled
		// row.
		holder.m_tvAction.setText("");
		//设备连接状态 -1:连接中  0：不存在  1：在线  2：离线
		if(list.get(position).getOnLine() == -1){
			// State -1: only the progress bar is shown.
			holder.m_progressBar.setVisibility(View.VISIBLE);
			holder.m_tvAction.setVisibility(View.GONE);
			holder.m_imgSwitch.setVisibility(View.GONE);
		}else if(list.get(position).getOnLine() == 0){
			// States 0 and 2 to 5 share this layout, hiding the bar and switch and showing
			// tvAction; they differ only in the string resource.
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_imgSwitch.setVisibility(View.GONE);
			holder.m_tvAction.setVisibility(View.VISIBLE);
			//不存在
			holder.m_tvAction.setText(con.getString(R.string.shebei_bucunzai));
		}else if(list.get(position).getOnLine() == 1){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_tvAction.setVisibility(View.GONE);					
			// Only state 1 shows the switch: slip_on when isBlSwitch is true, slip_off otherwise.
			holder.m_imgSwitch.setVisibility(View.VISIBLE);
			if(!list.get(position).isBlSwitch()){
				holder.m_imgSwitch.setImageResource(R.drawable.slip_off);
			}else{
				holder.m_imgSwitch.setImageResource(R.drawable.slip_on);
			}				
		}else if(device.getOnLine() == 2){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_imgSwitch.setVisibility(View.GONE);
			holder.m_tvAction.setVisibility(View.VISIBLE);
			holder.m_tvAction.setText(con.getResources().getString(R.string.device_offline));
		}else if (device.getOnLine() == 3){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_imgSwitch.setVisibility(View.GONE);
			holder.m_tvAction.setVisibility(View.VISIBLE);
			holder.m_tvAction.setText(con.getResources().getString(R.string.device_weijihuo));
		}else if(device.getOnLine() == 4){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_imgSwitch.setVisibility(View.GONE);
			holder.m_tvAction.setVisibility(View.VISIBLE);
			holder.m_tvAction.setText(con.getString(R.string.shebei_weiding));
		}else if(device.getOnLine() == 5){
			holder.m_progressBar.setVisibility(View.GONE);
			holder.m_imgSwitch.setVisibility(View.GONE);
			holder.m_tvAction.setVisibility(View.VISIBLE);
			holder.m_tvAction.setText(con.getString(R.string.shebei_mimacuo));
		}
		
		// Replaced on every bind so the captured position matches the current row. isBlSwitch is
		// read at tap time: a device that is on gets the first command, one that is off gets the
		// second. onClick changes neither isBlSwitch nor the image.
		holder.m_imgSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(list.get(position).isBlSwitch()){
					((DeviceListActivity)con).SendData(list.get(position).getGDevice(), "AA01000100FFFFFFFFFFFFFFFFFFFFFFFF6404BB");					
				}else{
					((DeviceListActivity)con).SendData(list.get(position).getGDevice(), "AA01000101FFFFFFFFFFFFFFFFFFFFFFFF6405BB");
				}
			}
		});
		
		return convertView;
	}
	
}
