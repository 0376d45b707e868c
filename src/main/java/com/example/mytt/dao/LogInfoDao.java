/*
 * Stores log entries in the LogInfo table of device.db, creating the table on construction if it
 * is missing. Entries are added one at a time, read back as a list sorted by LogTime from highest
 * to lowest, and cleared all at once. Reads go through mBaseDao with a mapper, and writes go
 * directly to the SQLiteDatabase.
 */
package com.example.mytt.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.mytt.data.LogInfoCache;

import java.util.ArrayList;

public class LogInfoDao {

	/**
	 * Each instance has its own handle, and closeDb() closes only that one.
	 */
	SQLiteDatabase mDB;
	DBBaseDao mBaseDao;
	private static final SQLiteTemplate.RowMapper<LogInfoCache> mRowMapper_LogInfo = new SQLiteTemplate.RowMapper<LogInfoCache>() {
		@Override
		public LogInfoCache mapRow(Cursor cursor, int rowNum) {
			int ID = cursor.getInt(cursor.getColumnIndex("LogID"));
			String Name = cursor.getString(cursor.getColumnIndex("LogName"));
			String State = cursor.getString(cursor
					.getColumnIndex("LogState"));
			String Time = cursor.getString(cursor
					.getColumnIndex("LogTime"));
			// The constructor takes no id, so LogID is set afterwards, giving callers each row's
			// key.
			LogInfoCache logInfo = new LogInfoCache(Name, State, Time);
			logInfo.setId(ID);

			return logInfo;
		}
	};

	public LogInfoDao(Context context) {

		mDB = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir()
				.getAbsolutePath() + "/" + "device.db", null);
		if (mDB != null) {
			mBaseDao = new DBBaseDao(mDB);
		}
		if (!mBaseDao.tabIsExist("LogInfo")) {
			mDB.execSQL(DBContent.DeviceInfo.getCreateLogSQL());
		}

	}

	public ArrayList<LogInfoCache> queryAllLog() {

		// The sort uses the stored LogTime values, so newest-first order depends on how those
		// values compare.
		String sql = "select * from LogInfo ORDER BY LogTime DESC";
		return (ArrayList<LogInfoCache>) (mBaseDao.queryForListBySql(sql,
				mRowMapper_LogInfo, null));
	}

	/**
	 * Returns -1 only when insert throws; otherwise 0.
	 */
	public int insertSingleData(LogInfoCache data) {
		int result = 0;
		try {

			mDB.insert("LogInfo", null, makeValues(data));

		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;

	}

	/**
	 * LogID is not put, so the database side supplies it on insert.
	 */
	private ContentValues makeValues(LogInfoCache temp) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("LogName", temp.getLogName());
		initialValues.put("LogState", temp.getLogState());
		initialValues.put("LogTime", temp.getLogTime());

		return initialValues;
	}

	public void closeDb() {
		mDB.close();
	}

	public void deleteAllData() {
		// The empty where clause removes every log row; the result of delete is logged.
		int result = mDB.delete("LogInfo", "", null);
		Log.e("\u027e\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b5\ufffd\ufffd" + result);
	}

}
