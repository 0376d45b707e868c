/*
 * Keeps command-listener records in the CmdListenerInfo table of device.db in the app's files
 * directory, creating the table on construction if it is missing. Reads go through mBaseDao with a
 * row mapper that turns each cursor row into a CmdListenerInfoCache. Writes go straight to the
 * SQLiteDatabase using ContentValues built by makeValues. Lookups and updates match on CmdName,
 * while deletes match on ListenerID. closeDb should be the last call on an instance.
 */
package com.example.mytt.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.mytt.data.CmdListenerInfoCache;

import java.util.ArrayList;
import java.util.List;

public class CmdListenerInfoDao {

	/**
	 * Each instance has its own handle, and closeDb() closes only that one.
	 */
	SQLiteDatabase mDB;
	DBBaseDao mBaseDao;
	// 每个指令的信息
	private static final SQLiteTemplate.RowMapper<CmdListenerInfoCache> mRowMapper_CmdListenerInfo = new SQLiteTemplate.RowMapper<CmdListenerInfoCache>() {
		@Override
		public CmdListenerInfoCache mapRow(Cursor cursor, int rowNum) {
			// Columns are read by name, and ListenerID becomes the id that deleteData later
			// matches on.
			int ID = cursor.getInt(cursor.getColumnIndex("ListenerID"));
			String name = cursor.getString(cursor.getColumnIndex("CmdName"));
			String listener = cursor
					.getString(cursor.getColumnIndex("ListData"));
			String send = cursor.getString(cursor.getColumnIndex("SendData"));
			String listenerState = cursor.getString(cursor.getColumnIndex("ListenerState"));
			return new CmdListenerInfoCache(ID,listenerState,name,listener,send);
		}
	};

	public CmdListenerInfoDao(Context context) {

		mDB = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir()
				.getAbsolutePath() + "/" + "device.db", null);
		if (mDB != null) {
			mBaseDao = new DBBaseDao(mDB);
		}
		// Table creation is decided by the helper's existence check, so constructing several
		// instances doesn't recreate the table.
		if (!mBaseDao.tabIsExist("CmdListenerInfo")) {
			mDB.execSQL(DBContent.DeviceInfo.getCreateListenerSQL());
		}

	}

	public Boolean isCmdExist(String name) {
		Boolean result = false;
		CmdListenerInfoCache temp = featchCmdByName(name);
		if (temp != null) {
			result = true;
		}
		return result;
	}

	public CmdListenerInfoCache featchCmdByName(String name) {
		// quotes are doubled so the value stays inside the SQL literal
		String sql = "select * from CmdListenerInfo where CmdName = '"
				+ String.valueOf(name).replace("'", "''") + "'";
		CmdListenerInfoCache commandinfo = null;
		List<CmdListenerInfoCache> temp = mBaseDao.queryForListBySql(sql,
				mRowMapper_CmdListenerInfo, null);
		// If several rows share a name, only the first returned row is used; an empty result gives
		// null.
		if (temp.size() > 0) {
			commandinfo = temp.get(0);
		}
		return commandinfo;
	}

	public ArrayList<CmdListenerInfoCache> queryAllListener() {

		String sql = "select * from CmdListenerInfo";
		// The cast relies on queryForListBySql returning an ArrayList.
		return (ArrayList<CmdListenerInfoCache>) (mBaseDao.queryForListBySql(
				sql, mRowMapper_CmdListenerInfo, null));
	}

	/**
	 * Returns -1 only when insert throws; otherwise it returns 0, and the new row id from insert
	 * is dropped.
	 */
	public int insertSingleData(CmdListenerInfoCache data) {
		int result = 0;
		try {
			mDB.insert("CmdListenerInfo", null,
					makeValues(data));
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * ListenerID is left out, so neither insert nor update ever sets it.
	 */
	private ContentValues makeValues(CmdListenerInfoCache temp) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("CmdName", temp.getName());
		initialValues.put("ListData", temp.getListenerData());
		initialValues.put("SendData", temp.getSendData());
		initialValues.put("ListenerState", temp.getListenerState());

		return initialValues;
	}
	
	public void closeDb() {
		mDB.close();
	}
	public int deleteData(CmdListenerInfoCache data) {
		int result;
		String whereClause = "ListenerID" + " = ? ";
		try {
			// The id is turned into a string bind argument, e.g. id 7 becomes "7"; the result is
			// the number of rows removed, or -1 on an exception.
			result = mDB.delete("CmdListenerInfo", whereClause,
					new String[] { "" + data.getId() });
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}
	
	/**
	 * Has no try/catch, so database exceptions reach the caller; a null name is bound as the text
	 * "null".
	 */
	public int updateData(CmdListenerInfoCache data) {
		String whereClause = "CmdName" + " = ?";
		return mDB.update("CmdListenerInfo",
				makeValues(data), whereClause,
				new String[] { String.valueOf(data.getName()) });
	}
}
