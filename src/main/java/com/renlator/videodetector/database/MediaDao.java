/*
 * Stores and reads media records of one kind in a SQLite table chosen by the type given at
 * construction, and links each record to a camera device. Each method that touches the table opens
 * a database from this object's helper, runs its query, insert, update or delete, and closes the
 * database before returning. Rows become MediaInfo objects through one shared cursor reader. The
 * list queries then drop entries whose local file no longer exists and delete those rows as they
 * go. Device ids are stored as text: a numeric value fills the device's int id and any other value
 * fills idStr.
 */
package com.renlator.videodetector.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;

import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.MediaInfo;

import java.util.ArrayList;

public class MediaDao {

	public DetectorDatabaseHelper mDatabaseHelper;
	private Context context;
	private int type;
	/**
	 * Table name and column set for this media type, filled once in the constructor from
	 * MediaInfo.getBasecolumns, so every query here targets that type's table.
	 */
	private Constanst.SQL.MEDIA_BASECOLUMNS mediaColumns = null;
	public MediaDao(Context context, int type) {
		this.type = type;
		this.context = context;
		mediaColumns = MediaInfo.getBasecolumns(type);
		// Each MediaDao gets its own helper on the "detector_database" file, and each method opens
		// and closes a database through it.
		mDatabaseHelper = new DetectorDatabaseHelper(context,
				"detector_database");
	}

	/**
	 * 根据视频信息，查询设备
	 * 
	 * @param mediaInfo
	 * @return：得到与该视频相关的设备
	 */
	public CameraDevice queryDevice(MediaInfo mediaInfo) {
		CameraDevice device = mediaInfo.device;
		// A device already on the media with a nonzero id is returned as is; otherwise the stored
		// row is read again to learn its device_id.
		if (device == null || device.getId() == 0) {
			mediaInfo = queryMediaByID(mediaInfo);
			// then...query device
			device = mediaInfo.device;
			// With no matching row, queryMediaByID leaves the media's device as it was, so it can
			// still be null here.
			if (device == null)
				return null;
			DeviceDao daoManager = new DeviceDao(context, null);
			// A nonempty idStr takes priority over the int id when the full device is looked up
			// through DeviceDao.
			if (device.idStr != null && !"".equals(device.idStr))
				device = daoManager.queryByDevice_Id(device.idStr);
			else
				device = daoManager.queryByDeviceId(device.getId());
		}
		return device;
	}

	public ArrayList<MediaInfo> queryAllMedias() {
		// A writable database is needed because filterMedia may delete rows while the list is
		// walked.
		SQLiteDatabase database = mDatabaseHelper
				.getWritableDatabase();
		Cursor cursor = null;
		ArrayList<MediaInfo> medias = null;
		try {
			// Reads every row of the type's table in ascending modify_date order; medias stays
			// null when the table is empty.
			cursor = database.query(
					mediaColumns.getTableName(),
					Constanst.SQL.MEDIA_BASECOLUMNS.COLUMNS, null, null, null, null,
					"modify_date");
			medias = queryMediaInfoFromCursor(cursor, null);
			if (medias != null && medias.size() > 0) {
				// filterMedia returns 1 after removing the current entry, so i steps back and the
				// element shifted into slot i is not skipped. With three entries and the first
				// missing on disk, i goes 0, then -1, then 0 again for the former second entry.
				for (int i = 0; i < medias.size(); i++) {
					// 过滤掉不存在本地的记录
					i -= filterMedia(medias, database, medias.get(i));
				}
			}
		} catch (SQLiteException e) {
			// The error is logged, and whatever medias holds at that point, possibly null or
			// partly filtered, is returned.
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null)
					cursor.close();
				if (database != null)
					database.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return medias;
	}

	/**
	 * Builds one MediaInfo per row from the first row on, and returns null rather than an empty
	 * list when the cursor is null or has no rows. A device passed in is shared by every entry,
	 * and each row's device_id overwrites its id or idStr.
	 */
	private ArrayList<MediaInfo> queryMediaInfoFromCursor(Cursor cursor,
			CameraDevice device) throws SQLiteException {
		ArrayList<MediaInfo> medias = null;
		if (cursor != null && cursor.moveToFirst()) {
			medias = new ArrayList<MediaInfo>();
			do {
				// Without a given device, each row gets a CameraDevice of its own holding its id.
				CameraDevice rowDevice = device != null ? device : new CameraDevice();
				MediaInfo mediaInfo = MediaInfo.getMediaInstance(type);
				mediaInfo.setId(DeviceDao.readIntFromCursor(cursor, "id"));
				mediaInfo.setData(DeviceDao.readStringFromCursor(cursor, "data"));
				String deviceId = DeviceDao.readStringFromCursor(cursor, "device_id");
				try {
					// A device_id that parses as an integer sets the int id; any other text, or
					// null, which also fails to parse, is kept in idStr.
					Integer id = new Integer(deviceId);
					rowDevice.setId(id);
				} catch (Exception e) {
					rowDevice.idStr = deviceId;
				}

				mediaInfo.device = rowDevice;
				mediaInfo.setName(DeviceDao.readStringFromCursor(cursor, "name"));
				mediaInfo.setTime(DeviceDao.readLongFromCursor(cursor, "modify_date"));
				mediaInfo.setType(type);
				medias.add(mediaInfo);
			} while (cursor.moveToNext());
		}
		return medias;

	}

	/**
	 * 获取本地所有的图片信息
	 * 
	 * @param context
	 * @return list<MediaInfo>
	 */
	public static ArrayList<MediaInfo> getMedias(Context context, int type) {
		// Lists images from the platform's external MediaStore, not from this class's table; type
		// is only passed on to MediaInfo.getMediaInstance. Returns an empty list, never null, when
		// nothing is found.
		ArrayList<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				MediaInfo media = MediaInfo.getMediaInstance(type);
				media.setData(DeviceDao.readStringFromCursor(cursor,
						MediaStore.Images.ImageColumns.DATA));
				media.setId(DeviceDao.readIntFromCursor(cursor,
						MediaStore.Images.ImageColumns._ID));
				media.setName(DeviceDao.readStringFromCursor(cursor,
						MediaStore.Images.ImageColumns.DISPLAY_NAME));
				media.setTime(DeviceDao.readLongFromCursor(cursor,
						MediaStore.Images.ImageColumns.DATE_MODIFIED));
				mediaInfos.add(media);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return mediaInfos;
	}

	public int deleteMediaInfo(MediaInfo mediaInfo) throws SQLiteException {
		SQLiteDatabase database = mDatabaseHelper
				.getWritableDatabase();
		// Deletes by the media's id and returns the number of rows removed, 0 when no row had that
		// id.
		int rows = database.delete(mediaColumns.getTableName(),
				"id='" + mediaInfo.getId() + "'", null);
		database.close();

		return rows;
	}

	/**
	 * Deletes each listed media by id through one open database; the first failing delete is
	 * logged and ends the loop, leaving the rest in place.
	 */
	public int deleteMedias(ArrayList<MediaInfo> mediaInfos) {
		if (mediaInfos == null || mediaInfos.size() == 0)
			return 0;
		int rows = 0;
		int l = mediaInfos.size();
		SQLiteDatabase database = mDatabaseHelper
				.getWritableDatabase();
		try {
			for (int i = 0; i < l; i++) {
				try {
					MediaInfo mediaInfo = mediaInfos.get(i);
					// rows is overwritten on each pass, so the method returns the count of the
					// last delete that ran.
					rows = database.delete(mediaColumns.getTableName(),
							"id='" + mediaInfo.getId() + "'", null);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		} finally {
			if (database != null)
				database.close();
		}
		return rows;
	}

	/**
	 * 更新Video
	 * 
	 * @param mediaInfo
	 * @param values
	 * @return
	 * @throws SQLiteException
	 */
	public int update(MediaInfo mediaInfo, ContentValues values)
			throws SQLiteException {
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		// Applies the caller's column values to the row with the media's id and returns the number
		// of rows changed.
		int rows = database.update(mediaColumns.getTableName(),
				values, "id='" + mediaInfo.getId() + "'", null);
		database.close();
		return rows;
	}

	/**
	 * Returns how far the caller's loop index must step back: 1 when the entry was removed, 0 when
	 * it was kept or is null. A media whose exists() is false leaves the list and its row is
	 * deleted through the caller's open database, so this must run before that database is closed.
	 */
	private int filterMedia(ArrayList<MediaInfo> medias,
			SQLiteDatabase database, MediaInfo mediaInfo) {
		int move = 1;
		if (mediaInfo == null)
			return 0;
		if (mediaInfo.exists())
			move = 0;
		else {
			// 过滤掉不存在本地的记录
			medias.remove(mediaInfo);
			database.delete(mediaColumns.getTableName(),
					"id='" + mediaInfo.getId() + "'", null);

		}
		return move;
	}

	/**
	 * Fills the given object in place from the row with its id and returns that same object,
	 * unchanged when no row matches. Unlike the cursor reader, it does not read the name column.
	 */
	public MediaInfo queryMediaByID(MediaInfo mediaInfo) {
		SQLiteDatabase database = mDatabaseHelper
				.getReadableDatabase();
		Cursor cursor = database.query(
				mediaColumns.getTableName(),
				Constanst.SQL.MEDIA_BASECOLUMNS.COLUMNS, 
				"id='"
						+ mediaInfo.getId() + "'", null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			mediaInfo.setId(DeviceDao.readIntFromCursor(cursor,
					"id"));
			mediaInfo.setData(DeviceDao.readStringFromCursor(cursor,
					"data"));
			String deviceId = DeviceDao.readStringFromCursor(cursor,
					"device_id");
			// A fresh device replaces the media's current one and carries only the parsed id or
			// idStr.
			CameraDevice device = new CameraDevice();
			try {
				Integer id = new Integer(deviceId);
				device.setId(id);
			} catch (NumberFormatException e) {
				device.idStr = deviceId;
			}
			mediaInfo.device = device;
			mediaInfo.setTime(DeviceDao.readLongFromCursor(cursor,
					"modify_date"));
		}
		cursor.close();
		database.close();

		return mediaInfo;
	}

	/**
	 * 查询设备videos
	 * 
	 * @param device
	 * @return: 通过设备，查询与该设备相关的所有视频
	 * @throws SQLiteException
	 */
	public ArrayList<MediaInfo> queryDeviceMedias(CameraDevice device)
			throws SQLiteException {
		ArrayList<MediaInfo> medias = null;
		Cursor cursor = null;
		String id;
		// The key follows the rule addMediaInfo uses when writing device_id: idStr unless it is
		// null, empty or "null" in any case, else the int id as decimal text. With idStr null and
		// id 7, the query uses device_id "7".
		if (device.idStr == null || device.idStr.equals("")
				|| device.idStr.equalsIgnoreCase("null"))
			id = device.getId() + "";
		else
			id = device.idStr;

		SQLiteDatabase database = mDatabaseHelper
				.getWritableDatabase();
		try {
			cursor = database.query(
					mediaColumns.getTableName(),
					Constanst.SQL.MEDIA_BASECOLUMNS.COLUMNS, "device_id=?",
					new String[] { id }, null, null,
					"modify_date");
			// The caller's device is shared by every returned entry and gets each row's device_id
			// written back into it.
			medias = queryMediaInfoFromCursor(cursor, device);
			MediaInfo.setMediaInfo(device, medias, type);
			if (medias != null && medias.size() > 0) {
				for (int i = 0; i < medias.size(); i++) {
					// 过滤掉不存在本地的记录(需要将该记录删除)
					i -= filterMedia(medias, database, medias.get(i));
				}
			}
		} catch (Exception e) {
			// Any error, not only a SQLite one, is logged, and medias may be null or partly
			// filtered.
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null)
					cursor.close();
				if (database != null)
					database.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return medias;
	}

	/**
	 * Inserts a new row and stores the row id returned by insert as the media's id. insert returns
	 * -1 on failure, and that then becomes the id. device_id is left out when the media has no
	 * device.
	 */
	public long addMediaInfo(MediaInfo mediaInfo) {
		SQLiteDatabase database = mDatabaseHelper
				.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("data", mediaInfo.getData());
		values.put("name", mediaInfo.getName());
		if (mediaInfo.device != null) {
			String strId;
			CameraDevice device = mediaInfo.device;
			if (device.idStr == null || device.idStr.equals("")
					|| device.idStr.equalsIgnoreCase("null"))
				strId = device.getId() + "";
			else
				strId = device.idStr;
			values.put("device_id", strId);
		}

		values.put("modify_date", mediaInfo.getTime());
		long id = database.insert(
				mediaColumns.getTableName(),
				null, values);
		mediaInfo.setId((int) id);
		database.close();
		return id;

	}
}
