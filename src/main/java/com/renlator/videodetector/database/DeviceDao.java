/*
 * Reads and writes camera device rows in the "device" table of "detector_database" through
 * DetectorDatabaseHelper. Each public method gets a database from the helper, runs its query,
 * insert, update or delete, and closes it before returning. Rows become CameraDevice objects
 * through the static readIntFromCursor and readStringFromCursor helpers. The add methods first
 * look up id_str with queryByDevice_Id to skip duplicates, and devices without a group are saved
 * under defaultGroup. deleteDevice also removes the device's parameter row through ParamsDao.
 */
package com.renlator.videodetector.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.renlator.videodetector.action.InputValidate;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.DetectorParams;

import java.util.ArrayList;

public class DeviceDao {

	private DetectorDatabaseHelper mDataHelper;
	/**
	 * The fallback group used when a device is saved or updated without a group. It also selects
	 * the devices returned by queryAllDevicesInDefaultGroup.
	 */
	public CameraGroup defaultGroup = null;
	private SQLiteDatabase database;
	/**
	 * Set only by the Context constructor. deleteDevice passes it to ParamsDao.
	 */
	private Context mContext;
	
	public DeviceDao(Context context,CameraGroup defaultGroup) {
		mContext = context;
		mDataHelper = new DetectorDatabaseHelper(context, "detector_database");
		this.defaultGroup = defaultGroup;
		// When no default group is passed in, it is taken from a new GroupDao built on the same
		// context.
		if(this.defaultGroup==null){
			/**默认分组,初始化*/
			GroupDao dao = new GroupDao(context);
			this.defaultGroup = dao.defaultGroup;
		}
	}
	
	/**
	 * Reuses a helper supplied by the caller. No GroupDao lookup happens here, so a null
	 * defaultGroup stays null.
	 */
	public DeviceDao(DetectorDatabaseHelper databaseHelper,CameraGroup defaultGroup) {
		this.mDataHelper = databaseHelper;
		this.defaultGroup = defaultGroup;
	}
	
	/**
	 *  查询所有设备
	 */
	public ArrayList<CameraDevice> queryAllDevices() throws SQLiteException{
		
		SQLiteDatabase database = mDataHelper.getReadableDatabase();
		// Rows come back sorted by name. A null group is passed next, so each device gets its own
		// CameraGroup holding only its row's group_id.
		Cursor cursor = database.query("device", Constanst.SQL.DEVICE.COLUMNS, null, null, null, null, "name");
		// The result is null, not an empty list, when the table has no rows.
		ArrayList<CameraDevice> devices = queryCameraFromCursor(cursor, null);
		
		cursor.close();
		database.close();
		return devices;
	}
	
	/**
	 * 查询默认组设备
	 * @return
	 */
	public ArrayList<CameraDevice> queryAllDevicesInDefaultGroup(){
		if(defaultGroup!=null){
			return queryGroupDevice(defaultGroup);
		}else{
			// Without a default group there is nothing to query, and the caller receives null.
			return null;
		}
	}
	
	/**
	 * 设备组的所属变更
	 * @param src 所属组的改变,原组ID
	 * @param dest 变更到的组ID
	 */
	public void updateGroup(int src,int dest){
		ContentValues values = new ContentValues();
		values.put("group_id", dest);
		SQLiteDatabase database = mDataHelper.getWritableDatabase();
		
		// Moves every device whose group_id equals src into dest. The int is quoted in the where
		// clause, but SQLite applies the column's integer affinity, so the comparison is still
		// numeric.
		database.update("device", values, "group_id" + "='" + src +"'",null);
		
		database.close();
	}
	
	/**
	 * 查询分组下的设备
	 */
	public ArrayList<CameraDevice> queryGroupDevice(CameraGroup group) throws SQLiteException{
		
		SQLiteDatabase database = mDataHelper.getReadableDatabase();
		// Only rows with this group's id are selected. The group itself is passed on, so every
		// returned device refers to this same CameraGroup object.
		Cursor cursor = database.query("device", Constanst.SQL.DEVICE.COLUMNS, "group_id" + "='" + group.getId()+"'", null, null, null, "name");
		ArrayList<CameraDevice> devices = queryCameraFromCursor(cursor, group);
		// The group's device list is replaced by the query result, which is null when the group
		// has no devices.
		group.setDevices(devices);
		
		cursor.close();
		database.close();
		return devices;
	}
	
	/**
	 * 根据数据库ID查询记录.
	 * @param id 数据库ID
	 * @return 设备信息
	 */
	public CameraDevice queryByDeviceId(int id){
		
		CameraDevice device = null;
		SQLiteDatabase readableDatabase = mDataHelper.getReadableDatabase();
		// Matches on the autoincrement primary key, so at most one row is found.
		Cursor cursor = readableDatabase.query("device", Constanst.SQL.DEVICE.COLUMNS, "id" + "='" + id +"'", null, null, null, null);
		// The device stays null when no row matches, and null is what the caller gets.
		if(cursor != null && cursor.moveToFirst()){
			String column = null;
			device = new CameraDevice();
			// A new group carrying only the row's group_id. Its other fields are not loaded from
			// the group table.
			CameraGroup group = new CameraGroup();

			column = "group_id";
			group.setId(readIntFromCursor(cursor, column));
			device.setGroup(group);
			
			column = "remember";
			device.remember = readIntFromCursor(cursor, column);
			
			column = "id";
			device.setId(readIntFromCursor(cursor, column));
			
			column = "camera";
			device.setCamera(readIntFromCursor(cursor, column));
			
			column = "ip";
			device.setIp(readStringFromCursor(cursor, column));
			
			column = "name";
			device.setName(readStringFromCursor(cursor, column));
			
			column = "port";
			device.setPort(readIntFromCursor(cursor, column));
			
			column = "userid";
			device.setUserId(readStringFromCursor(cursor, column));
			
			column = "pwd";
			device.setPwd(readStringFromCursor(cursor, column));
			
			column = "domain";
			device.domain = readStringFromCursor(cursor, column);
			
			column = "id_str";
			device.idStr = readStringFromCursor(cursor, column);
			
			column = "ip_addract";
			device.ipaddract = readStringFromCursor(cursor, column);
			
			column = "lan_port";
			device.lan_port = readIntFromCursor(cursor, column);
			
			column = "module";
			device.module = readStringFromCursor(cursor, column);
			
			column = "online_status";
			device.onlinestatus = readIntFromCursor(cursor, column);
			
			column = "type";
			device.type = readIntFromCursor(cursor, column);
			
			column = "udp_port";
			device.udp_port = readIntFromCursor(cursor, column);
			
			column = "vsize0_2";
			device.vise0_2 = readStringFromCursor(cursor, column);
		}
		
		cursor.close();
		readableDatabase.close();
		return device;
	}
	
	/**
	 *  根据设备ID查询记录
	 */
	public CameraDevice queryByDevice_Id(String device_id){
		
		CameraDevice device = null;
		// A null, empty or "null" id string (in any case) is treated as no id. The method then
		// returns null without touching the database.
		if(device_id != null && !"".equals(device_id) && !"null".equalsIgnoreCase(device_id)){
			SQLiteDatabase readableDatabase = mDataHelper.getReadableDatabase();
			// The id is bound as a selection argument rather than concatenated. Only the first
			// matching row is read.
			Cursor cursor = readableDatabase.query("device", Constanst.SQL.DEVICE.COLUMNS, "id_str" + "=?", new String[]{device_id}, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				String column = null;
				device = new CameraDevice();
				CameraGroup group = new CameraGroup();

				column = "group_id";
				group.setId(readIntFromCursor(cursor, column));
				device.setGroup(group);
				
				column = "remember";
				device.remember = readIntFromCursor(cursor, column);
				
				column = "id";
				device.setId(readIntFromCursor(cursor, column));
				
				column = "camera";
				device.setCamera(readIntFromCursor(cursor, column));
				
				column = "ip";
				device.setIp(readStringFromCursor(cursor, column));
				
				column = "name";
				device.setName(readStringFromCursor(cursor, column));
				
				column = "port";
				device.setPort(readIntFromCursor(cursor, column));
				
				column = "userid";
				device.setUserId(readStringFromCursor(cursor, column));
				
				column = "pwd";
				device.setPwd(readStringFromCursor(cursor, column));
				
				column = "domain";
				device.domain = readStringFromCursor(cursor, column);
				
				column = "id_str";
				device.idStr = readStringFromCursor(cursor, column);
				
				column = "ip_addract";
				device.ipaddract = readStringFromCursor(cursor, column);
				
				column = "lan_port";
				device.lan_port = readIntFromCursor(cursor, column);
				
				column = "module";
				device.module = readStringFromCursor(cursor, column);
				
				column = "online_status";
				device.onlinestatus = readIntFromCursor(cursor, column);
				
				column = "type";
				device.type = readIntFromCursor(cursor, column);
				
				column = "udp_port";
				device.udp_port = readIntFromCursor(cursor, column);
				
				column = "vsize0_2";
				device.vise0_2 = readStringFromCursor(cursor, column);
			}
			
			cursor.close();
			// This closes the database object the helper hands out. Callers that got a database
			// from the helper before calling this method find it closed afterwards.
			readableDatabase.close();
		}
		return device;
	}
	/**
	 * 添加一个设备
	 * @param device 设备描述对象
	 * @return 新记录的行ID
	 * @throws IllegalArgumentException 设备已经存在.
	 * @throws SQLiteException 数据库错误
	 */
	public long addDevice(CameraDevice device) throws SQLiteException,IllegalArgumentException{
		long id = 0;
		// Cleared first, so a device rejected as a duplicate keeps saved set to false.
		device.saved = false;
		// Devices with an empty or null id string skip the duplicate check, because
		// queryByDevice_Id returns null for them.
		CameraDevice dataDevice = queryByDevice_Id(device.idStr);
		
		if(dataDevice != null){
			// Thrown with no message when a row with the same id_str already exists.
			throw new IllegalArgumentException();
		}else{
			SQLiteDatabase database = mDataHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("camera", device.getCamera());
			CameraGroup group = device.getGroup();
			// Unlike the list and update methods, a group whose id is 0 also falls back to
			// defaultGroup.
			if(group == null || group.getId() == 0){
				group = defaultGroup;
			}
			
			values.put("remember", device.remember);
			values.put("group_id", group.getId());
			values.put("ip", device.getIp());
			values.put("name", device.getName());
			values.put("port", device.getPort());
			values.put("pwd", device.getPwd());
			values.put("userid", device.getUserId());
			values.put("id_str", device.idStr);
			values.put("module", device.module);
			values.put("udp_port", device.udp_port);
			values.put("lan_port", device.lan_port);
			values.put("ip_addract", device.ipaddract);
			values.put("online_status", device.onlinestatus);
			values.put("domain", device.domain);
			values.put("type", device.type);
			values.put("vsize0_2", device.vise0_2);
			
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. That
			// value is passed straight back to the caller.
			id = database.insert("device", null, values);
			
			database.close();
			device.saved = true;
		}
		return id;
	}
	/**
	 * 添加设备,如果Device_id已存在,忽略并且保存到内部实例中.
	 * @param list 设备列表
	 * @throws SQLiteException;
	 */
	public void addDeviceWithoutDelete(ArrayList<CameraDevice> list) throws SQLiteException{
		
		// A null or empty list does nothing and opens no database.
		if(list!=null && list.size()>0){
			SQLiteDatabase database = mDataHelper.getWritableDatabase();
			
			int count = list.size();
			for(int i=0; i<count; i++){
				CameraDevice device = list.get(i);
				CameraDevice dataDevice = queryByDevice_Id(device.idStr);
				
				// The saved flag is set on the copy read from the database. The list element's own
				// flag keeps whatever value it had.
				if(dataDevice != null){
					dataDevice.saved = true;
				}else{
					device.saved = false;
					ContentValues values = new ContentValues();
					values.put("camera", device.getCamera());
					CameraGroup group = device.getGroup();
					// Only a null group falls back to defaultGroup here. A group with id 0 is
					// stored as is.
					if(group == null){
						group = defaultGroup;
					}
					
					// Devices whose ip fails InputValidate.isIp are not inserted and keep saved as
					// false.
					if(InputValidate.isIp(device.getIp())){
						values.put("remember", device.remember);
						values.put("group_id", group.getId());
						values.put("ip", device.getIp());
						values.put("name", device.getName());
						values.put("port", device.getPort());
						values.put("pwd", device.getPwd());
						values.put("userid", device.getUserId());
						values.put("id_str", device.idStr);
						values.put("module", device.module);
						values.put("udp_port", device.udp_port);
						values.put("lan_port", device.lan_port);
						values.put("ip_addract", device.ipaddract);
						values.put("online_status", device.onlinestatus);
						values.put("domain", device.domain);
						values.put("type", device.type);
						values.put("vsize0_2", device.vise0_2);
						
						// queryByDevice_Id closes the shared database
						if(!database.isOpen()){
							database = mDataHelper.getWritableDatabase();
						}
						
						database.insert("device", null, values);
						device.saved = true;
					}
				}
			}
			// Closes whichever database the loop last held, which may be one reopened inside the
			// loop.
			database.close();
		}
	}
	
	/**
	 * 添加设备,如果Device_id已存在,忽略并且保存到内部实例中.
	 * @param list 设备列表
	 * @return 添加成功个数.
	 * @throws SQLiteException;
	 */
	public int addDeviceList(ArrayList<CameraDevice> list) throws SQLiteException{
		int addNum = 0;
		if(list!=null && list.size()>0){
			// Opened up front, but the duplicate lookup in each iteration can close it. The isOpen
			// check below reopens it before each insert.
			SQLiteDatabase database = mDataHelper.getWritableDatabase();
			
			// The size is read before the loop because every iteration shrinks the list.
			int count = list.size();
			for(int i=0; i<count; i++){
				// Items are taken from the head, so the caller's list is empty when the method
				// returns. For example, with 3 devices, remove(0) runs three times and the list
				// ends with size 0.
				CameraDevice device = list.remove(0);
				CameraDevice dataDevice = queryByDevice_Id(device.idStr);
				
				if(dataDevice != null){
					dataDevice.saved = true;
				}else{
					device.saved = false;
					ContentValues values = new ContentValues();
					values.put("camera", device.getCamera());
					CameraGroup group = device.getGroup();
					if(group == null){
						group = defaultGroup;
					}
					
					if(InputValidate.isIp(device.getIp())){
						values.put("remember", device.remember);
						values.put("group_id", group.getId());
						values.put("ip", device.getIp());
						values.put("name", device.getName());
						values.put("port", device.getPort());
						values.put("pwd", device.getPwd());
						values.put("userid", device.getUserId());
						values.put("id_str", device.idStr);
						values.put("module", device.module);
						values.put("udp_port", device.udp_port);
						values.put("lan_port", device.lan_port);
						values.put("ip_addract", device.ipaddract);
						values.put("online_status", device.onlinestatus);
						values.put("domain", device.domain);
						values.put("type", device.type);
						values.put("vsize0_2", device.vise0_2);
						
						if(!database.isOpen()){
							database = mDataHelper.getWritableDatabase();
						}
						
						database.insert("device", null, values);
						// Counts only rows actually inserted. Duplicates and devices with an
						// invalid ip are not counted, so 5 inputs with 2 duplicates and 1 invalid
						// ip return 2.
						addNum++;
						device.saved = true;
					}
				}
			}
			database.close();
		}
		
		return addNum;
	}
	
	/**
	 * 删除一个设备
	 * @param data 设备描述对象
	 * @return 影响个数
	 * @throws SQLiteException 数据库错误
	 */
	public int deleteDevice(CameraDevice data) throws SQLiteException{
		String device_id = data.idStr;
		String where = "id_str";
		
		// Rows are matched by id_str when the device has one. Otherwise the numeric id is used: a
		// device with a null idStr and id 7 deletes "id=?" with "7".
		if(device_id == null || "".equals(device_id) || "null".equalsIgnoreCase(device_id)){
			device_id = data.getId() +"";
			where = "id";
		}
		
		SQLiteDatabase database = mDataHelper.getWritableDatabase();
		int change = database.delete("device", where + "=?", new String[]{device_id});
		database.close();
		
		// After the device row is gone, its parameter row is looked up through ParamsDao and
		// deleted.
		ParamsDao paramsDao = new ParamsDao(mContext);
		DetectorParams params = paramsDao.queryDeviceParam(data);
		paramsDao.deleteDetectorParams(params);
		
		return change;
	}
	
	/**
	 * 更新数据
	 * @param data 设备信息
	 * @return 更新数据影响行数
	 * @throws SQLiteException
	 */
	public int update(CameraDevice data) throws SQLiteException{
		// Writes every device column except "camera", which keeps its stored value. The row is
		// located by update(data, values).
		ContentValues values = new ContentValues();
		
		CameraGroup group = data.getGroup();
		if(group == null){
			// A null group is saved as defaultGroup's id. A group with id 0 is written unchanged.
			group = defaultGroup;
		}
		values.put("remember", data.remember);
		values.put("group_id", group.getId());
		values.put("ip", data.getIp());
		values.put("name", data.getName());
		values.put("port", data.getPort());
		values.put("pwd", data.getPwd());
		values.put("userid", data.getUserId());
		values.put("id_str", data.idStr);
		values.put("module", data.module);
		values.put("udp_port", data.udp_port);
		values.put("lan_port", data.lan_port);
		values.put("ip_addract", data.ipaddract);
		values.put("online_status", data.onlinestatus);
		values.put("domain", data.domain);
		values.put("type", data.type);
		values.put("vsize0_2", data.vise0_2);
		
		return update(data, values);
	}
	/**
	 * 更新数据库的idStr
	 */
	public int updateIDStr(CameraDevice data){
		ContentValues values = new ContentValues();
		values.put("id_str", data.idStr);
		
		SQLiteDatabase database = mDataHelper.getWritableDatabase();
		// Matched on the numeric id because id_str is the value being changed.
		int change = database.update("device", values, "id" + "='" + data.getId() +"'",null);
		database.close();
		return change;
	}
	
	/**
	 * 更新设备记录
	 * @param data 设备对象
	 * @param values 要更新的数据对象
	 * @return 数据影响行数
	 * @throws SQLiteException
	 */
	public int update(CameraDevice data,ContentValues values) throws SQLiteException{
		
		String device_id = data.idStr;
		String where = "id_str";
		
		// Uses the same key choice as deleteDevice: id_str when present, otherwise the numeric id
		// converted to a string.
		if(device_id == null || "".equals(device_id) || "null".equalsIgnoreCase(device_id)){
			device_id = data.getId() +"";
			where = "id";
		}
		
		SQLiteDatabase database = mDataHelper.getWritableDatabase();
		int change = database.update("device", values, where + "=?", new String[]{device_id});
		database.close();
		return change;
	}
	
	
	
	//DB-方法-开始/***********************************************************************************/
	private ArrayList<CameraDevice> queryCameraFromCursor(Cursor cursor,CameraGroup group) throws SQLiteException{
		String column = null;
		ArrayList<CameraDevice> devices = null;
		// Without a given group (all devices), each device gets a group of its own with its row's
		// group_id.
		boolean ownGroups = group == null;
		if(group==null){
			group = new CameraGroup();
		}
		group.copy().setDevices(null);
		
		if(cursor != null && cursor.moveToFirst()){
			devices = new ArrayList<CameraDevice>();
				do {
					CameraDevice device = new CameraDevice();
					if(ownGroups){
						group = new CameraGroup();
					}
					column = "group_id";
					// With a shared group, the id is reset on every row. In queryGroupDevice all
					// rows carry that group's id, so the value does not change.
					group.setId(readIntFromCursor(cursor, column));
					device.setGroup(group);
					
					column = "remember";
					device.remember = readIntFromCursor(cursor, column);
					
					column = "id";
					device.setId(readIntFromCursor(cursor, column));
					
					column = "camera";
					device.setCamera(readIntFromCursor(cursor, column));
					
					column = "ip";
					device.setIp(readStringFromCursor(cursor, column));
					
					column = "name";
					device.setName(readStringFromCursor(cursor, column));
					
					column = "port";
					device.setPort(readIntFromCursor(cursor, column));
					
					column = "userid";
					device.setUserId(readStringFromCursor(cursor, column));
					
					column = "pwd";
					device.setPwd(readStringFromCursor(cursor, column));
					
					column = "domain";
					device.domain = readStringFromCursor(cursor, column);
					
					column = "id_str";
					device.idStr = readStringFromCursor(cursor, column);
					
					column = "ip_addract";
					device.ipaddract = readStringFromCursor(cursor, column);
					
					column = "lan_port";
					device.lan_port = readIntFromCursor(cursor, column);
					
					column = "module";
					device.module = readStringFromCursor(cursor, column);
					
					column = "online_status";
					device.onlinestatus = readIntFromCursor(cursor, column);
					
					column = "type";
					device.type = readIntFromCursor(cursor, column);
					
					column = "udp_port";
					device.udp_port = readIntFromCursor(cursor, column);
					
					column = "vsize0_2";
					device.vise0_2 = readStringFromCursor(cursor, column);
					
					// The cursor is not closed here. The calling method closes it after this
					// returns.
					devices.add(device);
				} while (cursor.moveToNext());
			}
		return devices;
	}
	
	/**
	 * 从游标读取String
	 * @param cursor 游标
	 * @param columnName 字段名
	 * @return 值, 取不到时返回null
	 */
	public static String readStringFromCursor(Cursor cursor,String columnName) throws SQLiteException{
		String value = null;
		int index = cursor.getColumnIndex(columnName);
		if(index >-1){
			value = cursor.getString(index);
		}
		return value;
	}
	
	/**
	 * 从游标读取整型
	 * @param cursor 游标
	 * @param columnName 字段名
	 * @return 值, 取不到时返回0
	 */
	public static int readIntFromCursor(Cursor cursor,String columnName) throws SQLiteException{
		int value = 0;
		int index = cursor.getColumnIndex(columnName);
		if(index >-1){
			value = cursor.getInt(index);
		}
		return value;
	}
	
	/**
	 * 从游标读取长整型
	 * @param cursor 游标
	 * @param columnName 字段名
	 * @return 值, 取不到时返回0
	 */
	public static long readLongFromCursor(Cursor cursor,String columnName) throws SQLiteException{
		long value = 0;
		int index = cursor.getColumnIndex(columnName);
		if(index >-1){
			value = cursor.getLong(index);
		}
		return value;
	}
	//DB-方法-结束/***********************************************************************************/
}
