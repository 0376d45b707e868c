// 代替外部日期选择库 com.codbking.widget（此处不提供）：用 Android 自带 TimePicker（24 小时）选时分，
// 点"确定"时以今天的该时分回调 onChanged。内容视图：LinearLayout{TimePicker, Button"确定"}。
package com.codbking.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.codbking.widget.bean.DateType;

import java.util.Calendar;
import java.util.Date;

public class DatePickDialog extends Dialog {

	private TimePicker timePicker;
	private OnChangeLisener onChangeLisener;

	public DatePickDialog(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		Button btnConfirm = new Button(context);
		btnConfirm.setText("确定");
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
				calendar.set(Calendar.MINUTE, timePicker.getMinute());
				dismiss();
				onChangeLisener.onChanged(calendar.getTime());
			}
		});
		layout.addView(timePicker);
		layout.addView(btnConfirm);
		setContentView(layout);
	}

	// 只选时分，年份限制、简版、类型和消息格式不起作用
	public void setYearLimt(int yearLimt) {
	}

	public void setSimpleVer(boolean simpleVer) {
	}

	public void setType(DateType type) {
	}

	public void setMessageFormat(String format) {
	}

	public void setStartDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
	}

	public void setOnChangeLisener(OnChangeLisener onChangeLisener) {
		this.onChangeLisener = onChangeLisener;
	}
}
