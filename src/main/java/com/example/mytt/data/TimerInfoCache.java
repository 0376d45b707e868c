/*
 * Serializable timer entry: an index, start and stop time strings, a seven-character period and
 * enabled and repeat flags. getTimeAction turns the period into display text using the given
 * Context's string resources.
 */
package com.example.mytt.data;

import android.content.Context;

import com.valnotix.smartswitch.R;

import java.io.Serializable;

public class TimerInfoCache implements Serializable {

	private int indexNumber;
	private String strStartTime;
	private String strStopTime;
	// 7位周期，与 RepateSelectActivity 相同
	private String strPeriod;
	private boolean enabled;
	private boolean repeat;

	/**
	 * Leaves every field at its default, so strPeriod is null until setStrPeriod is called;
	 * getTimeAction needs it to be set.
	 */
	public TimerInfoCache() {
	}

	public TimerInfoCache(int indexNumber, String strStartTime, String strStopTime, String strPeriod, boolean enabled) {
		this.indexNumber = indexNumber;
		this.strStartTime = strStartTime;
		this.strStopTime = strStopTime;
		this.strPeriod = strPeriod;
		this.enabled = enabled;
	}

	// 与 RepateSelectActivity.analysisWeek 显示的文字相同
	public String getTimeAction(Context context) {
		// Four whole patterns map to single resources and return before the per-day loop: all
		// zeros, all ones, 0111110 and 1000001.
		if (strPeriod.equals("0000000")) {
			return context.getString(R.string.zhouqi_1);
		} else if (strPeriod.equals("1111111")) {
			return context.getString(R.string.zhouqi_0);
		} else if (strPeriod.equals("0111110")) {
			return context.getString(R.string.zhouqi_5);
		} else if (strPeriod.equals("1000001")) {
			return context.getString(R.string.zhouqi_2);
		}
		// Character i of the period selects days[i], so the resource order here decides which
		// character stands for which day.
		int[] days = { R.string.zhouqi_w6, R.string.zhouqi_w5, R.string.zhouqi_w4, R.string.zhouqi_w3,
				R.string.zhouqi_w2, R.string.zhouqi_w1, R.string.zhouqi_w7 };
		String strValue = "";
		// Walks from the last character to the first, so text comes out in reverse index order;
		// for 0000011 it appends zhouqi_w7 and then zhouqi_w1, each followed by a full-width
		// comma.
		for (int i = 6; i >= 0; i--) {
			if (strPeriod.charAt(i) == '1') {
				strValue += (context.getString(days[i]) + "，");
			}
		}
		// Drops the single trailing full-width comma. A period that reaches this line with no '1'
		// leaves strValue empty, and substring(0, -1) then throws StringIndexOutOfBoundsException.
		return strValue.substring(0, strValue.length() - 1);
	}

	public int getIndexNumber() {
		return indexNumber;
	}

	public void setIndexNumber(int indexNumber) {
		this.indexNumber = indexNumber;
	}

	public String getStrStartTime() {
		return strStartTime;
	}

	public void setStrStartTime(String strStartTime) {
		this.strStartTime = strStartTime;
	}

	public String getStrStopTime() {
		return strStopTime;
	}

	public void setStrStopTime(String strStopTime) {
		this.strStopTime = strStopTime;
	}

	public String getStrPeriod() {
		return strPeriod;
	}

	public void setStrPeriod(String strPeriod) {
		this.strPeriod = strPeriod;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
}
