// 代替外部日期选择库 com.codbking.widget（此处不提供）：选定时间的回调
package com.codbking.widget;

import java.util.Date;

public interface OnChangeLisener {
	void onChanged(Date date);
}
