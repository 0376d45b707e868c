/*
 * Wraps the RowMapper callback that turns the current cursor row into an object.
 */
package com.example.mytt.dao;

import android.database.Cursor;

public class SQLiteTemplate {

	// 把一行记录转成对象
	public interface RowMapper<T> {
		/**
		 * The caller moves the cursor, so mapRow should only read the current row.
		 */
		T mapRow(Cursor cursor, int rowNum);
	}
}
