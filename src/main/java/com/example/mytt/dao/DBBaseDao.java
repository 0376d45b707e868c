/*
 * Small query helper over an already open database, used by the DAOs. It checks whether a table
 * exists and maps query rows to objects.
 */
package com.example.mytt.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBBaseDao {

	private SQLiteDatabase mDB;

	public DBBaseDao(SQLiteDatabase db) {
		mDB = db;
	}

	public boolean tabIsExist(String tabName) {
		Cursor cursor = mDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
				new String[] { tabName });
		// A table exists when sqlite_master lists at least one table of that name.
		boolean result = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return result;
	}

	// 返回 ArrayList
	public <T> List<T> queryForListBySql(String sql, SQLiteTemplate.RowMapper<T> rowMapper, String[] args) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = mDB.rawQuery(sql, args);
		// The mapper is called once per row with that row's position, and the cursor is closed
		// before returning.
		while (cursor.moveToNext()) {
			list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
		}
		cursor.close();
		return list;
	}
}
