/*
 * Stores detector settings for camera devices in the params table of the detector database.
 * Readers map each row's columns onto a DetectorParams and attach a CameraDevice built from the
 * row's device_id. queryDeviceParam also links the settings back onto the device it was given.
 * addParam looks up an existing row by device key and updates it, or else inserts a new row and
 * records its id. Each method opens and closes its own database connection.
 */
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

public class ParamsDao {

	public DetectorDatabaseHelper mDatabaseHelper;

	public ParamsDao(Context context) {
		mDatabaseHelper = new DetectorDatabaseHelper(context,
				"detector_database");
	}

	/**
	 * Returns every params row, or null when the table is empty, since the cursor reader gives
	 * null for no rows.
	 */
	public ArrayList<DetectorParams> queryAllParams() throws SQLiteException {
		SQLiteDatabase database = mDatabaseHelper
				.getReadableDatabase();
		Cursor cursor = database.query(
				"params",
				Constanst.SQL.PARAMTER.COLUMNS, null, null, null, null, null);

		ArrayList<DetectorParams> params = queryParamsFromCursor(cursor,
				null);
		cursor.close();
		database.close();
		return params;
	}

	/**
	 * Returns null when the cursor is null or empty. Without a given viewDevice, each entry gets a
	 * CameraDevice of its own holding its row's device_id.
	 */
	private ArrayList<DetectorParams> queryParamsFromCursor(Cursor cursor,
			CameraDevice viewDevice) throws SQLiteException {
		ArrayList<DetectorParams> paramList = null;
		// Recorded before viewDevice is replaced, so the loop knows whether to create a fresh
		// device per row or reuse the caller's.
		boolean ownDevices = viewDevice == null;
		if (viewDevice == null)
			viewDevice = new CameraDevice();
		if (cursor == null || !(cursor.moveToFirst()))
			return null;

		paramList = new ArrayList<DetectorParams>();
		do {
			if (ownDevices)
				viewDevice = new CameraDevice();
			DetectorParams params = new DetectorParams();
			params.id = DeviceDao.readIntFromCursor(cursor,
					"id");
			params.audioEnable = DeviceDao.readIntFromCursor(cursor,
					"audio_enable");
			String deviceId = DeviceDao.readStringFromCursor(cursor,
					"device_id");
			// A numeric device_id sets the int id; text that does not parse, or null, is kept in
			// idStr.
			try {
				Integer id = new Integer(deviceId);
				viewDevice.setId(id);
			} catch (Exception e) {
				viewDevice.idStr = deviceId;
			}

			params.autoToNet = DeviceDao.readIntFromCursor(cursor,
					"auto_net");
			params.connectMethod = DeviceDao.readIntFromCursor(cursor,
					"connect_method");
			params.fPS = DeviceDao.readIntFromCursor(cursor,
					"fps");
			params.kbites = DeviceDao.readIntFromCursor(cursor,
					"kpb");
			params.moving_alert = DeviceDao.readIntFromCursor(cursor,
					"moving_alert");
			params.moving_alert_video_time = DeviceDao
					.readIntFromCursor(cursor,
							"moving_av_time");
			params.movingDetect = DeviceDao.readIntFromCursor(cursor,
					"moving_detector");
			params.movingVideo = DeviceDao.readIntFromCursor(cursor,
					"moving_vidoe");
			params.level = DeviceDao.readIntFromCursor(cursor,
					"level");
			// When the caller passed a viewDevice, every entry shares it, and it ends up holding
			// the last row's device_id.
			params.setDevice(viewDevice);
			paramList.add(params);
		} while (cursor.moveToNext());

		return paramList;
	}

	public int deleteDetectorParams(DetectorParams params) throws SQLiteException {
		// Returns -1 for null params without opening the database; otherwise it returns the count
		// of rows whose id matched.
		if (params == null)
			return -1;
		int rows = 0;
		SQLiteDatabase database = mDatabaseHelper
				.getWritableDatabase();
		// 删除
		rows = database.delete("params",
				"id='" + params.id + "'", null);

		database.close();
		return rows;
	}

	public int update(DetectorParams params, ContentValues values)
			throws SQLiteException {
		// Only params.id is used to pick the row. The result is -1 for null params, else the
		// number of rows changed.
		if (params == null)
			return -1;
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		int rows = database.update("params", values,
				"id='" + params.id + "'", null);
		database.close();

		return rows;
	}

	/**
	 * Fills the given object in place from the row with its id and returns it, unchanged when no
	 * row matches; the device it attaches is always newly created.
	 */
	public DetectorParams queryParamsByID(DetectorParams param) {
		SQLiteDatabase database = mDatabaseHelper
				.getReadableDatabase();
		Cursor cursor = database.query(
				"params",
				Constanst.SQL.PARAMTER.COLUMNS, "id='" + param.id + "'", null, null, null,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			CameraDevice device = new CameraDevice();
			param.id = DeviceDao.readIntFromCursor(cursor,
					"id");
			param.audioEnable = DeviceDao.readIntFromCursor(cursor,
					"audio_enable");
			// Here device_id is read as an int, and a non-numeric idStr is not preserved as it is
			// in queryParamsFromCursor.
			device.setId(DeviceDao.readIntFromCursor(cursor,
					"device_id"));
			param.autoToNet = DeviceDao.readIntFromCursor(cursor,
					"auto_net");
			param.connectMethod = DeviceDao.readIntFromCursor(cursor,
					"connect_method");
			param.fPS = DeviceDao.readIntFromCursor(cursor,
					"fps");
			param.kbites = DeviceDao.readIntFromCursor(cursor,
					"kpb");
			param.moving_alert = DeviceDao.readIntFromCursor(cursor,
					"moving_alert");
			param.moving_alert_video_time = DeviceDao
					.readIntFromCursor(cursor,
							"moving_av_time");
			param.movingDetect = DeviceDao.readIntFromCursor(cursor,
					"moving_detector");
			param.movingVideo = DeviceDao.readIntFromCursor(cursor,
					"moving_vidoe");
			param.level = DeviceDao.readIntFromCursor(cursor,
					"level");
			param.setDevice(device);
		}
		cursor.close();
		database.close();
		return param;
	}

	public DetectorParams queryDeviceParam(CameraDevice device)
			throws SQLiteException {
		// Returns null for a null device or when no row matches; only the first matching row is
		// read.
		if (device == null)
			return null;

		DetectorParams params = null;
		SQLiteDatabase database = mDatabaseHelper
				.getReadableDatabase();
		String deviceid = device.idStr;
		// The key follows the rule addParam uses when writing: idStr unless it is null, empty or
		// "null" in any case, else the int id as text, so id 12 gives "12".
		if (deviceid == null || deviceid.equals("")
				|| "null".equalsIgnoreCase(deviceid))
			deviceid = device.getId() + "";

		Cursor cursor = database.query(
				"params",
				Constanst.SQL.PARAMTER.COLUMNS, "device_id=?",
				new String[] { deviceid }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			params = new DetectorParams();
			params.id = DeviceDao.readIntFromCursor(cursor,
					"id");
			params.audioEnable = DeviceDao.readIntFromCursor(cursor,
					"audio_enable");
			// The caller's device has its int id overwritten with device_id read as an int.
			device.setId(DeviceDao.readIntFromCursor(cursor,
					"device_id"));
			params.autoToNet = DeviceDao.readIntFromCursor(cursor,
					"auto_net");
			params.connectMethod = DeviceDao.readIntFromCursor(cursor,
					"connect_method");
			params.fPS = DeviceDao.readIntFromCursor(cursor,
					"fps");
			params.kbites = DeviceDao.readIntFromCursor(cursor,
					"kpb");
			params.moving_alert = DeviceDao.readIntFromCursor(cursor,
					"moving_alert");
			params.moving_alert_video_time = DeviceDao
					.readIntFromCursor(cursor,
							"moving_av_time");
			params.movingDetect = DeviceDao.readIntFromCursor(cursor,
					"moving_detector");
			params.movingVideo = DeviceDao.readIntFromCursor(cursor,
					"moving_vidoe");
			params.level = DeviceDao.readIntFromCursor(cursor,
					"level");
			params.setDevice(device);
			// Links both ways: the params point at the device, and the device holds these
			// settings.
			device.setSetting(params);
		}
		cursor.close();
		database.close();
		return params;
	}

	/**
	 * Saves settings for the params' device. An existing row for that device is updated in place
	 * and -1 is returned. Otherwise a new row is inserted, and its id, or -1 if the insert fails,
	 * is returned and stored in params.id.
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
		ContentValues values = new ContentValues();
		values.put("audio_enable",
				params.audioEnable);
		// deviceid stays null when params has no device, so device_id is stored as SQL NULL.
		values.put("device_id", deviceid);
		values.put("auto_net", params.autoToNet);
		values.put("connect_method",
				params.connectMethod);
		values.put("fps", params.fPS);
		values.put("kpb", params.kbites);
		values.put("moving_alert", params.moving_alert);
		values.put("moving_av_time",
				params.moving_alert_video_time);
		values.put("moving_detector",
				params.movingDetect);
		values.put("moving_vidoe", params.movingVideo);
		values.put("level", params.level);
		// The lookup runs before any write so that an existing row for the device is updated
		// rather than duplicated; a null device gives null here, so a new row is inserted.
		DetectorParams queryParam = queryDeviceParam(device);
		if (queryParam != null) {
			// update matches on queryParam.id, the stored row's id, not on params.id, which may
			// still be unset.
			update(queryParam, values);
			// The device then points at the caller's params object instead of the one
			// queryDeviceParam attached.
			device.setSetting(params);
		} else {
			SQLiteDatabase database = mDatabaseHelper
					.getWritableDatabase();
			id = database.insert(
					"params", null, values);
			params.id = (int) id;
			database.close();
		}
		return id;

	}

}
