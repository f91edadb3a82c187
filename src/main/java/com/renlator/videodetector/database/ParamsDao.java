package com.renlator.videodetector.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.DetectorParams;

import java.util.ArrayList;

/**
 * One row in the params table holds the detector settings for one device.
 */
public class ParamsDao {

	public DetectorDatabaseHelper mDatabaseHelper;

	public ParamsDao(Context context) {
		mDatabaseHelper = new DetectorDatabaseHelper(context,
				"detector_database");
	}

	public ArrayList<DetectorParams> queryAllLogs() throws SQLiteException {
		SQLiteDatabase localSQLiteDatabase = mDatabaseHelper
				.getReadableDatabase();
		Cursor localCursor = localSQLiteDatabase.query(
				"params",
				Constanst.SQL.PARAMTER.COLUMNS, null, null, null, null, null);

		ArrayList<DetectorParams> params = queryLogInfoFromCursor(localCursor,
				null);
		localCursor.close();
		localSQLiteDatabase.close();
		return params;
	}

	/**
	 * Returns null when the cursor is null or empty. Without a given viewDevice, each entry gets a
	 * CameraDevice of its own holding its row's device_id.
	 */
	private ArrayList<DetectorParams> queryLogInfoFromCursor(Cursor paramCursor,
			CameraDevice viewDevice) throws SQLiteException {
		ArrayList<DetectorParams> logs = null;
		boolean ownDevices = viewDevice == null;
		if (viewDevice == null)
			viewDevice = new CameraDevice();
		if (paramCursor == null || !(paramCursor.moveToFirst()))
			return null;

		logs = new ArrayList<DetectorParams>();
		do {
			if (ownDevices)
				viewDevice = new CameraDevice();
			DetectorParams params = new DetectorParams();
			params.id = DeviceDao.readIntFromCursor(paramCursor,
					"id");
			params.audioEnable = DeviceDao.readIntFromCursor(paramCursor,
					"audio_enable");
			String deviceId = DeviceDao.readStringFromCursor(paramCursor,
					"device_id");
			// A numeric device_id sets the int id; anything else, including null, is kept in
			// idStr.
			try {
				Integer id = new Integer(deviceId);
				viewDevice.setId(id);
			} catch (Exception e) {
				viewDevice.idStr = deviceId;
			}

			params.autoToNet = DeviceDao.readIntFromCursor(paramCursor,
					"auto_net");
			params.connectMethod = DeviceDao.readIntFromCursor(paramCursor,
					"connect_method");
			params.fPS = DeviceDao.readIntFromCursor(paramCursor,
					"fps");
			params.kbites = DeviceDao.readIntFromCursor(paramCursor,
					"kpb");
			params.moving_alert = DeviceDao.readIntFromCursor(paramCursor,
					"moving_alert");
			params.moving_alert_video_time = DeviceDao
					.readIntFromCursor(paramCursor,
							"moving_av_time");
			params.movingDetect = DeviceDao.readIntFromCursor(paramCursor,
					"moving_detector");
			params.movingVideo = DeviceDao.readIntFromCursor(paramCursor,
					"moving_vidoe");
			params.level = DeviceDao.readIntFromCursor(paramCursor,
					"level");
			params.setDevice(viewDevice);
			logs.add(params);
		} while (paramCursor.moveToNext());

		return logs;
	}

	public int deleteDetectorParams(DetectorParams logs) throws SQLiteException {
		// -1 marks a null argument, which keeps it distinct from 0 rows deleted.
		if (logs == null)
			return -1;
		int rows = 0;
		SQLiteDatabase localSQLiteDatabase = mDatabaseHelper
				.getWritableDatabase();
		// 删除
		rows = localSQLiteDatabase.delete("params",
				"id='" + logs.id + "'", null);

		localSQLiteDatabase.close();
		return rows;
	}

	public int update(DetectorParams log, ContentValues values)
			throws SQLiteException {
		if (log == null)
			return -1;
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		int rows = database.update("params", values,
				"id='" + log.id + "'", null);
		database.close();

		return rows;
	}

	/**
	 * Fills the given object in place. If no row matches, it is returned unchanged.
	 */
	public DetectorParams queryLogByID(DetectorParams param) {
		SQLiteDatabase localSQLiteDatabase = mDatabaseHelper
				.getReadableDatabase();
		Cursor localCursor = localSQLiteDatabase.query(
				"params",
				Constanst.SQL.PARAMTER.COLUMNS, "id='" + param.id + "'", null, null, null,
				null);
		if (localCursor != null && localCursor.moveToFirst()) {
			CameraDevice device = new CameraDevice();
			param.id = DeviceDao.readIntFromCursor(localCursor,
					"id");
			param.audioEnable = DeviceDao.readIntFromCursor(localCursor,
					"audio_enable");
			// Here device_id is read as an int, and a non-numeric idStr is not preserved as it is
			// in queryLogInfoFromCursor.
			device.setId(DeviceDao.readIntFromCursor(localCursor,
					"device_id"));
			param.autoToNet = DeviceDao.readIntFromCursor(localCursor,
					"auto_net");
			param.connectMethod = DeviceDao.readIntFromCursor(localCursor,
					"connect_method");
			param.fPS = DeviceDao.readIntFromCursor(localCursor,
					"fps");
			param.kbites = DeviceDao.readIntFromCursor(localCursor,
					"kpb");
			param.moving_alert = DeviceDao.readIntFromCursor(localCursor,
					"moving_alert");
			param.moving_alert_video_time = DeviceDao
					.readIntFromCursor(localCursor,
							"moving_av_time");
			param.movingDetect = DeviceDao.readIntFromCursor(localCursor,
					"moving_detector");
			param.movingVideo = DeviceDao.readIntFromCursor(localCursor,
					"moving_vidoe");
			param.level = DeviceDao.readIntFromCursor(localCursor,
					"level");
			param.setDevice(device);
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return param;
	}

	public DetectorParams queryDeviceParam(CameraDevice device)
			throws SQLiteException {
		if (device == null)
			return null;

		DetectorParams params = null;
		SQLiteDatabase localSQLiteDatabase = mDatabaseHelper
				.getReadableDatabase();
		// The lookup key follows the same rule addParam uses to write device_id: idStr, unless it
		// is empty or "null", in which case the numeric id is used.
		String deviceid = device.idStr;
		if (deviceid == null || deviceid.equals("")
				|| "null".equalsIgnoreCase(deviceid))
			deviceid = device.getId() + "";

		Cursor localCursor = localSQLiteDatabase.query(
				"params",
				Constanst.SQL.PARAMTER.COLUMNS, "device_id=?",
				new String[] { deviceid }, null, null, null);
		// Only the first matching row is read. Returns null when the device has no stored params.
		if (localCursor != null && localCursor.moveToFirst()) {
			params = new DetectorParams();
			params.id = DeviceDao.readIntFromCursor(localCursor,
					"id");
			params.audioEnable = DeviceDao.readIntFromCursor(localCursor,
					"audio_enable");
			// The caller's device has its id replaced by the stored device_id. Params and device
			// are then linked in both directions.
			device.setId(DeviceDao.readIntFromCursor(localCursor,
					"device_id"));
			params.autoToNet = DeviceDao.readIntFromCursor(localCursor,
					"auto_net");
			params.connectMethod = DeviceDao.readIntFromCursor(localCursor,
					"connect_method");
			params.fPS = DeviceDao.readIntFromCursor(localCursor,
					"fps");
			params.kbites = DeviceDao.readIntFromCursor(localCursor,
					"kpb");
			params.moving_alert = DeviceDao.readIntFromCursor(localCursor,
					"moving_alert");
			params.moving_alert_video_time = DeviceDao
					.readIntFromCursor(localCursor,
							"moving_av_time");
			params.movingDetect = DeviceDao.readIntFromCursor(localCursor,
					"moving_detector");
			params.movingVideo = DeviceDao.readIntFromCursor(localCursor,
					"moving_vidoe");
			params.level = DeviceDao.readIntFromCursor(localCursor,
					"level");
			params.setDevice(device);
			device.setSetting(params);
		}
		localCursor.close();
		localSQLiteDatabase.close();
		return params;
	}

	/**
	 * Works as an upsert keyed by device. When a row exists for the device, that row is updated
	 * and -1 is returned. Otherwise a new row is inserted, and its row id is stored in params.id
	 * and returned. A null device skips the lookup and always inserts with a null device_id.
	 */
	public long addParam(DetectorParams params) {
		CameraDevice device = params.getDevice();
		String deviceid = null;
		if (device != null) {
			deviceid = device.idStr;
			if (deviceid == null || deviceid.equals("")
					|| "null".equalsIgnoreCase(deviceid))
				deviceid = device.getId() + "";
		}

		long id = -1;
		ContentValues localContentValues = new ContentValues();
		localContentValues.put("audio_enable",
				params.audioEnable);
		localContentValues.put("device_id", deviceid);
		localContentValues.put("auto_net", params.autoToNet);
		localContentValues.put("connect_method",
				params.connectMethod);
		localContentValues.put("fps", params.fPS);
		localContentValues.put("kpb", params.kbites);
		localContentValues.put("moving_alert", params.moving_alert);
		localContentValues.put("moving_av_time",
				params.moving_alert_video_time);
		localContentValues.put("moving_detector",
				params.movingDetect);
		localContentValues.put("moving_vidoe", params.movingVideo);
		localContentValues.put("auto_net", params.autoToNet);
		localContentValues.put("auto_net", params.autoToNet);
		localContentValues.put("level", params.level);
		// The lookup has to run before the insert branch. Without it, every save would add another
		// row for the same device.
		DetectorParams queryParam = queryDeviceParam(device);
		if (queryParam != null) {
			// The update goes through the stored row's id. On this path params.id is left as it
			// was.
			update(queryParam, localContentValues);
			device.setSetting(params);
		} else {
			SQLiteDatabase localSQLiteDatabase = mDatabaseHelper
					.getWritableDatabase();
			id = localSQLiteDatabase.insert(
					"params", null, localContentValues);
			params.id = (int) id;
			localSQLiteDatabase.close();
		}
		return id;

	}

}
