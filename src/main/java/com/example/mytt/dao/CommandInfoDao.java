/*
 * Reads and writes the CommandInfo table of device.db. Each instance opens its own connection and
 * creates the table if it is absent. Callers create one, make their calls and then call closeDb,
 * as the activities do around each use.
 */
package com.example.mytt.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.mytt.data.CommandInfoCache;

import java.util.ArrayList;

/**
 * device.db 中 CommandInfo 表：保存的发送指令。
 */
public class CommandInfoDao {

	SQLiteDatabase mDB;
	DBBaseDao mBaseDao;
	/**
	 * Shared by all instances; maps the current cursor row to a CommandInfoCache by column name.
	 */
	private static final SQLiteTemplate.RowMapper<CommandInfoCache> mRowMapper_CommandInfo = new SQLiteTemplate.RowMapper<CommandInfoCache>() {
		@Override
		public CommandInfoCache mapRow(Cursor cursor, int rowNum) {
			int ID = cursor.getInt(cursor.getColumnIndex("CommandID"));
			String name = cursor.getString(cursor.getColumnIndex("CommandName"));
			String data = cursor.getString(cursor.getColumnIndex("CommandData"));
			return new CommandInfoCache(ID, name, data);
		}
	};

	public CommandInfoDao(Context context) {

		mDB = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir()
				.getAbsolutePath() + "/" + "device.db", null);
		if (mDB != null) {
			mBaseDao = new DBBaseDao(mDB);
		}
		// The table is created on first use, so a fresh device.db needs no separate setup.
		if (!mBaseDao.tabIsExist("CommandInfo")) {
			mDB.execSQL(DBContent.DeviceInfo.getCreateCommandSQL());
		}

	}

	// 全部发送指令
	public ArrayList<CommandInfoCache> queryAllCommand() {

		String sql = "select * from CommandInfo";
		// The cast holds because queryForListBySql builds an ArrayList; an empty table gives an
		// empty list.
		return (ArrayList<CommandInfoCache>) (mBaseDao.queryForListBySql(
				sql, mRowMapper_CommandInfo, null));
	}

	public int insertSingleData(CommandInfoCache data) {
		int result = 0;
		try {
			ContentValues initialValues = new ContentValues();
			// The id is not written: SQLite assigns CommandID, and the passed object keeps its old
			// id.
			initialValues.put("CommandName", data.getName());
			initialValues.put("CommandData", data.getData());
			mDB.insert("CommandInfo", null, initialValues);
		} catch (Exception e) {
			e.printStackTrace();
			// The result is 0 when no exception is raised and -1 when one is.
			result = -1;
		}
		return result;
	}

	public int deleteData(CommandInfoCache data) {
		int result;
		try {
			// Returns the number of rows deleted: 0 when no row has that id, or -1 on an
			// exception.
			result = mDB.delete("CommandInfo", "CommandID = ? ",
					new String[] { "" + data.getId() });
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	public void closeDb() {
		mDB.close();
	}
}
