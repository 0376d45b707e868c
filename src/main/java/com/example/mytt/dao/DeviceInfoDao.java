/*
 * Keeps device records in the DeviceInfo table of the same device.db file, using the MAC address
 * as the key for lookup, update and delete. The constructor creates the table if the helper
 * reports it missing. Reads map cursor rows to DeviceInfoCache through mBaseDao, and writes use
 * ContentValues on the SQLiteDatabase. insertSingleData checks for an existing MAC first, so a MAC
 * is inserted at most once through this class. deleteAllData clears the table and logs the count.
 */
package com.example.mytt.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.mytt.data.DeviceInfoCache;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoDao {

	/**
	 * Each instance has its own handle, and closeDb() closes only that one.
	 */
	SQLiteDatabase mDB;
	DBBaseDao mBaseDao;
	private static final SQLiteTemplate.RowMapper<DeviceInfoCache> mRowMapper_DeviceInfo = new SQLiteTemplate.RowMapper<DeviceInfoCache>() {
		@Override
		public DeviceInfoCache mapRow(Cursor cursor, int rowNum) {
			// ID is read as a string here, unlike the integer ids in the other tables' mappers.
			String ID = cursor.getString(cursor.getColumnIndex("ID"));
			String Name = cursor.getString(cursor
					.getColumnIndex("deviceName"));
			String Pwd = cursor.getString(cursor
					.getColumnIndex("devicePwd"));
			String mac = cursor.getString(cursor
					.getColumnIndex("deviceMacAddress"));
			// Only the returned object is lower-cased; the stored column keeps whatever case
			// makeValues wrote.
			mac = mac.toLowerCase();
			String tyep = cursor.getString(cursor
					.getColumnIndex("deviceType"));
			return new DeviceInfoCache(ID, Name, Pwd,
					mac, tyep);
		}
	};

	public DeviceInfoDao(Context context) {

		mDB = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir()
				.getAbsolutePath() + "/" + "device.db", null);
		if (mDB != null) {
			mBaseDao = new DBBaseDao(mDB);
		}
		if (!mBaseDao.tabIsExist("DeviceInfo")) {
			mDB.execSQL(DBContent.DeviceInfo.getCreateSQL());
		}

	}

	public Boolean isDeviceExist(String deviceMac) {
		Boolean result = false;
		DeviceInfoCache temp = featchDeviceByMac(deviceMac);
		if (temp != null) {
			result = true;
		}
		return result;
	}

	/**
	 * Compares against the raw argument with no case change, matching the stored value rather than
	 * the lower-cased one a mapper returns.
	 */
	public DeviceInfoCache featchDeviceByMac(String deviceMac) {

		// quotes are doubled so the value stays inside the SQL literal
		String sql = "select * from DeviceInfo where deviceMacAddress = '"
				+ String.valueOf(deviceMac).replace("'", "''") + "'";
		DeviceInfoCache deviceinfo = null;
		List<DeviceInfoCache> temp = mBaseDao.queryForListBySql(sql,
				mRowMapper_DeviceInfo, null);
		if (temp.size() > 0) {
			deviceinfo = temp.get(0);
		}
		return deviceinfo;
	}

	public ArrayList<DeviceInfoCache> queryAllDevice() {

		String sql = "select * from DeviceInfo";
		return (ArrayList<DeviceInfoCache>) (mBaseDao.queryForListBySql(sql,
				mRowMapper_DeviceInfo, null));
	}

	public int insertSingleData(DeviceInfoCache data) {
		int result = 0;
		// An existing MAC returns -1 before any write, the same code used for an insert exception,
		// so callers can't tell the two apart.
		if (isDeviceExist(data.getMac())) {
			return -1;
		}
		try {

			mDB.insert("DeviceInfo", null, makeValues(data));

		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;

	}

	/**
	 * ID is not included, so it is never written from the cached object.
	 */
	private ContentValues makeValues(DeviceInfoCache temp) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("deviceName", temp.getName());
		initialValues.put("devicePwd", temp.getPwd());
		initialValues.put("deviceMacAddress", temp.getMac());
		initialValues.put("deviceType", temp.getType());
		return initialValues;
	}

	public int updateData(DeviceInfoCache data) {
		String whereClause = "deviceMacAddress" + " = ?";
		// The row is found by the object's own MAC, so this can't change a device's MAC; it
		// rewrites name, password, MAC and type together.
		return mDB.update("DeviceInfo", makeValues(data),
				whereClause, new String[] { String.valueOf(data.getMac()) });
	}

	/**
	 * Lets callers update only the columns they put in contents, for every row with that MAC.
	 */
	public int updateDataByDeviceMac(ContentValues contents,
			String deviceMacAddress) {
		String whereClause = "deviceMacAddress" + " = ?";
		return mDB.update("DeviceInfo", contents, whereClause,
				new String[] { String.valueOf(deviceMacAddress) });
	}

	public void closeDb() {
		mDB.close();
	}

	public int deleteData(DeviceInfoCache data) {
		int result;
		String whereClause = "deviceMacAddress" + " = ? ";
		try {
			// Returns the number of rows removed, or -1 if delete throws.
			result = mDB.delete("DeviceInfo", whereClause,
					new String[] { data.getMac() });
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	public void deleteAllData() {
		// With an empty where clause no WHERE is added, so every row in the table is removed; the
		// value delete returns is logged at error level.
		int result = mDB.delete("DeviceInfo", "", null);
		Log.e("\u5220\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u501f\u5907",
				"\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c\u951f\u65a4\u62f7" + result);
	}

}
