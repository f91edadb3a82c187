/*
 * Stores event log rows in the table named by Constanst.SQL.LOG, each linked to a camera through a
 * device_id text column holding either the device's idStr or its numeric id as text. List queries
 * sort by event_time and rebuild each LogInfo with its device looked up through DeviceDao,
 * choosing the numeric or string lookup by whether device_id parses as an integer. Each method
 * opens and closes its own database handle.
 */
package com.renlator.videodetector.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.LogInfo;

import java.util.ArrayList;

public class LogDao {
	private Context context;
	public DetectorDatabaseHelper mDatabaseHelper;
	public LogDao(Context context) {
		this.context = context;
		mDatabaseHelper = new DetectorDatabaseHelper(context, "detector_database");
	}

	public ArrayList<LogInfo> queryAllLogs() throws SQLiteException {
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
		Cursor cursor = database.query(Constanst.SQL.LOG.TABLE_NAME, Constanst.SQL.LOG.COLUMNS,
				null, null, null, null, "event_time");
		ArrayList<LogInfo> logList = queryLogInfoFromCursor(cursor,null);
		cursor.close();
		database.close();
		return logList;
	}
	
	private ArrayList<LogInfo> queryLogInfoFromCursor(Cursor cursor , CameraDevice device)  throws SQLiteException{
		ArrayList<LogInfo> logList = null;
		if( device == null ){
			device = new CameraDevice();
		}
		// One DeviceDao with no group serves the device lookup of every row.
		DeviceDao dao = new DeviceDao(context,null);
		if( cursor != null){
			if( cursor.moveToFirst()){
				logList = new ArrayList<LogInfo>();
				CameraDevice mDevice = null;
				do{
					mDevice = new CameraDevice();
					LogInfo logInfo = new LogInfo();
					logInfo.id = DeviceDao.readIntFromCursor(cursor, "id");
					logInfo.event = DeviceDao.readStringFromCursor(cursor, "event");
					
					String deviceId = DeviceDao.readStringFromCursor(cursor, "device_id");
					// A device_id such as "12" parses and is looked up by numeric id; text that
					// fails to parse, or null, throws and falls back to the string lookup, as does
					// any exception from queryByDeviceId. The lookup's result replaces mDevice, so
					// the id set first only serves as the key.
					try{
						mDevice.setId(new Integer(deviceId));
						mDevice = dao.queryByDeviceId(mDevice.getId());
					}catch(Exception e){
						mDevice.idStr = deviceId;
						mDevice = dao.queryByDevice_Id(deviceId);
					}
					logInfo.device = mDevice;
					logInfo.eventTime = DeviceDao.readStringFromCursor(cursor, "event_time");
					
					logList.add(logInfo);
				}while(cursor.moveToNext());

			}
		}
		return logList;
	}
	
	public int deleteLogInfo(LogInfo log) throws SQLiteException {
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		int deleteCount = database.delete(Constanst.SQL.LOG.TABLE_NAME, "id='"+log.id+"'", null);
		database.close();
		return deleteCount;
	}
	
	public int update(LogInfo log, ContentValues values) throws SQLiteException {
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		int updatedCount = database.update(Constanst.SQL.LOG.TABLE_NAME, values, "id='"+log.id+"'", null);
		database.close();
		return updatedCount;
	}
	
	/**
	 * 根据日志ID从数据库读取日志，填入传入的对象
	 * @param logInfo
	 * @return 更新后的log对象
	 */
	public LogInfo queryLogByID(LogInfo logInfo) {
		// Unlike the list queries, device_id is read with readIntFromCursor into a fresh
		// CameraDevice that gets only its id; no DeviceDao lookup is made.
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
			Cursor cursor = database.query(Constanst.SQL.LOG.TABLE_NAME, Constanst.SQL.LOG.COLUMNS, 
					"id='"+logInfo.id+"'",null, null, null, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					CameraDevice  cameraDevice = new CameraDevice();
					logInfo.id = DeviceDao.readIntFromCursor(cursor, "id");
					logInfo.event = DeviceDao.readStringFromCursor(cursor, "event");
					
					cameraDevice.setId(DeviceDao.readIntFromCursor(cursor, "device_id"));
					logInfo.device = cameraDevice;
					logInfo.eventTime = DeviceDao.readStringFromCursor(cursor, "event_time");
				}
			}
			cursor.close();
			database.close();
		return logInfo;
	}
	
	/**
	 * 获取指定设备的日志信息
	 * @param  cameraDevice
	 * @return
	 */
	public ArrayList<LogInfo> queryDeviceLogs(CameraDevice cameraDevice) throws SQLiteException {
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
		// Same key rule as addLog: idStr when non-empty, else the numeric id as text, so logs are
		// found under the value they were stored with.
		String deviceId = cameraDevice.idStr;
		if(deviceId == null || "".equals(deviceId)){
			deviceId = cameraDevice.getId()+"";
		}
		Cursor cursor = database.query(Constanst.SQL.LOG.TABLE_NAME, Constanst.SQL.LOG.COLUMNS, 
				"device_id=?", new String[]{deviceId}, null, null, "event_time");
		ArrayList<LogInfo> logList = queryLogInfoFromCursor(cursor,cameraDevice);
		// The result, null when the device has no logs, is also stored on the device.
		cameraDevice.logList = logList;
		cursor.close();
		database.close();
		return logList;
	}
	
	/**
	 * 添加一条日志LOG
	 * @param  eventLog
	 * @return
	 */
	public long addLog(LogInfo eventLog){
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("event", eventLog.event);
		CameraDevice device = eventLog.device;
		// A log without a device is inserted with no device_id value.
		if( device != null ){
			String deviceId = device.idStr;
			if(deviceId == null || "".equals(deviceId)){
				deviceId = device.getId()+"";
			}
			values.put("device_id", deviceId);
		}
		values.put("event_time", eventLog.eventTime);
		// The new row id, or -1 on error, is written back into eventLog and returned.
		long id = database.insert(Constanst.SQL.LOG.TABLE_NAME, null, values);
		eventLog.id = (int) id;
		database.close();
		return id;
	}
}
