/*
 * Adapts a list of TimerInfoCache entries into list rows, inflating each row layout once and
 * reusing it through a ViewHolder kept in the view's tag. Each bind shows the index, the open and
 * close times only when they look like times, the action text and an on/off switch image. Tapping
 * the switch asks the hosting TimerListActivity to flip that entry's enabled state and then
 * redraws the list. updateList swaps the whole backing list and refreshes.
 */
package com.example.mytt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mytt.TimerListActivity;
import com.example.mytt.data.TimerInfoCache;
import com.valnotix.smartswitch.R;

import java.util.List;

public class TimerAdapter extends BaseAdapter {
	/**
	 * Backing data, replaced wholesale by updateList; the adapter keeps the list it is given
	 * rather than copying it.
	 */
	List<TimerInfoCache> list;
	/**
	 * Must be a TimerListActivity, because the switch click handler casts it to one.
	 */
	Context con;
	/**
	 * Scratch fields that every getView call overwrites, so they only ever hold the row most
	 * recently bound.
	 */
	TimerInfoCache timer;
	ViewHolder holder;

	public TimerAdapter(List<TimerInfoCache> li, Context context) {
		list = li;
		this.con = context;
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
		// Ids are just positions, so they change whenever the list is reordered or replaced.
		return position;
	}

	public void updateList(List<TimerInfoCache> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(con).inflate(
					R.layout.item_timer_adapter, null);
			holder = new ViewHolder();

			holder.m_tvIndex = ((TextView) convertView
					.findViewById(R.id.tvIndex));
			holder.m_tvOpenTime = ((TextView) convertView
					.findViewById(R.id.tvOpenTime));
			holder.m_tvCloseTime = ((TextView) convertView
					.findViewById(R.id.tvCloseTime));
			holder.m_tvRepeat = ((TextView) convertView
					.findViewById(R.id.tvAction));
			holder.m_imgSwitch = ((ImageView) convertView
					.findViewById(R.id.imgSwitch));

			convertView.setTag(holder);

		} else {
			// A recycled row already carries its holder, so findViewById runs only when a row is
			// first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		timer = list.get(position);
		holder.m_tvIndex.setText("No:" + timer.getIndexNumber());
		// A time is shown only if it has a colon after its first character: "08:30" gives 2 and is
		// shown, while "" or "--" give -1 and ":30" gives 0, so those hide the view.
		if (list.get(position).getStrStartTime().indexOf(":") > 0) {
			holder.m_tvOpenTime.setVisibility(View.VISIBLE);
			holder.m_tvOpenTime.setText(con.getString(R.string.timer_kai)
					+ timer.getStrStartTime());
		} else {
			holder.m_tvOpenTime.setVisibility(View.GONE);
		}

		if (list.get(position).getStrStopTime().indexOf(":") > 0) {
			holder.m_tvCloseTime.setVisibility(View.VISIBLE);
			holder.m_tvCloseTime.setText(con.getString(R.string.timer_guan)
					+ timer.getStrStopTime());
		} else {
			holder.m_tvCloseTime.setVisibility(View.GONE);
		}

		holder.m_tvRepeat.setText(timer.getTimeAction(con));
		if (list.get(position).isEnabled()) {

			holder.m_imgSwitch.setImageResource(R.drawable.slip_on);
		} else {
			holder.m_imgSwitch.setImageResource(R.drawable.slip_off);
		}
		// A new listener is attached on each bind, capturing this row's position, so a recycled
		// view never keeps an old row's handler.
		holder.m_imgSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the entry's current state at click time rather than the state at bind
				// time.
				if (list.get(position).isEnabled()) {
					((TimerListActivity) con).updateEnable(position, false);
				} else {
					((TimerListActivity) con).updateEnable(position, true);
				}
				// Rebinding rereads isEnabled from the entry, so the switch image follows whatever
				// updateEnable changed.
				notifyDataSetChanged();

			}
		});
		return convertView;
	}

	private class ViewHolder {
		private TextView m_tvIndex;
		private TextView m_tvOpenTime;
		private TextView m_tvCloseTime;
		private TextView m_tvRepeat;
		private ImageView m_imgSwitch;

	}
}
