// 代替外部日期选择库 com.codbking.widget（此处不提供）：只有调用方用到的类型
package com.codbking.widget.bean;

public enum DateType {
	TYPE_HM
}
