/*
 * Reads and writes rows of the devicegroup table; the query and write methods each open a database
 * handle and close it before returning. An instance caches the built-in defaultGroup and
 * ddnsGroup, found by their current-locale names, and deleteGroup, update and addGroup check
 * against them so those groups are not removed, renamed or duplicated. Devices of a removed or
 * recreated group are moved with DeviceDao.updateGroup, and the WithDevices queries have DeviceDao
 * load each listed group's devices.
 */
package com.renlator.videodetector.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.renlator.videodetector.R;
import com.renlator.videodetector.contanst.Constanst;
import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;

import java.util.ArrayList;

/**
 * 组设备的增，删，改，查操作
 *
 */
public class GroupDao {
	/**
	 * Read once in the constructor; notifyLanguageChanged deletes every name listed here, so a
	 * built-in row whose name is missing from the array survives a language change.
	 */
	private final String[] DEFAULT_GROUP_NAMES;
	private Context mContext;
	private DetectorDatabaseHelper mDatabaseHelper;
	private boolean first = false;
	/**
	 * Null when no row carries the localized name; addDefaultGroup replaces both with new objects,
	 * so references held elsewhere keep the old ids.
	 */
	public CameraGroup defaultGroup;
	public CameraGroup ddnsGroup;
	
	public GroupDao(Context context) {
		this.mContext = context;
		DEFAULT_GROUP_NAMES = mContext.getResources().getStringArray(R.array.default_groups);
		mDatabaseHelper = new DetectorDatabaseHelper(context, "detector_database");
		if( defaultGroup == null){
			defaultGroup = queryGroupByName(mContext.getString(R.string.default_group_name));
			ddnsGroup = queryGroupByName(mContext.getString(R.string.default_group_ddns));
		}
	}
	
	/**
	 * 获取默认组,包括设备
	 * @return
	 */
	public CameraGroup getDefault(){
		if( defaultGroup == null){
			defaultGroup = queryGroupByName(mContext.getString(R.string.default_group_name));
		}
		// Each call hands the cached object itself to queryGroupDevice and returns that same
		// object, so every caller shares one instance.
		DeviceDao dao = new DeviceDao(mContext, defaultGroup);
		dao.queryGroupDevice(defaultGroup);
		return defaultGroup;
	}
	
	/**
	 * 获取DDNS组
	 * @return
	 */
	public CameraGroup getDDNS(){
		if( ddnsGroup == null){
			ddnsGroup = queryGroupByName(mContext.getString(R.string.default_group_ddns));
		}
		DeviceDao dao = new DeviceDao(mContext, defaultGroup);
		dao.queryGroupDevice(ddnsGroup);
		return ddnsGroup;
	}
	
	/**
	 * 根据组名查询组的信息
	 * @param groupName
	 * @return
	 */
	public CameraGroup queryGroupByName(String groupName) throws SQLiteException {
		// Only the first matching row is read, and only id and name are set, not devices.
		// String.valueOf turns a null name into the text null, so a null argument searches for
		// that literal.
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
		Cursor cursor = database.query("devicegroup", Constanst.SQL.GROUP.COLUMNS, 
				"name=?", new String[]{String.valueOf(groupName)}, null, null, null);
		CameraGroup cameraGroup = null;
		if( cursor != null){
			if( cursor.moveToFirst()){
				cameraGroup = new CameraGroup();
				cameraGroup.setId(DeviceDao.readIntFromCursor(cursor, "id"));
				cameraGroup.setName(DeviceDao.readStringFromCursor(cursor, "name"));
			}
		}
		cursor.close();
		database.close();
		return cameraGroup;
	}
	
	public ArrayList<CameraGroup> queryAllGroups() throws SQLiteException{
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
		// Ordered by name; the list is null, not empty, when the table has no rows.
		Cursor cursor = database.query("devicegroup", Constanst.SQL.GROUP.COLUMNS,
				null, null, null, null, "name");
		ArrayList<CameraGroup> groupList = queryGroupFromCursor(cursor);
		
		
		cursor.close();
		database.close();
		return groupList;
	}
	
	public ArrayList<CameraGroup> queryAllGroupsWithoutDefault() throws SQLiteException{
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
		// Both built-in groups are left out by their current-locale names only, so rows still
		// named in another language are included.
		Cursor cursor = database.query("devicegroup", Constanst.SQL.GROUP.COLUMNS,
				"(name<>'"+mContext.getString(R.string.default_group_name)+"' and "
						+"name<>'"+mContext.getString(R.string.default_group_ddns)+"')", null, null, null, "name");
		ArrayList<CameraGroup> groupList = queryGroupFromCursor(cursor);
		cursor.close();
		database.close();
		return groupList;
	}
	
	/**
	 * Returns null for a null or empty cursor, so callers must check for null; each row gives a
	 * group with id and name and no devices.
	 */
	private ArrayList<CameraGroup> queryGroupFromCursor(Cursor cursor) throws SQLiteException{
		ArrayList<CameraGroup> groupList = null;
		if( cursor != null){
			if( cursor.moveToFirst()){
				groupList = new ArrayList<CameraGroup>();
				do{
					CameraGroup cameraGroup = new CameraGroup();
					cameraGroup.setId(DeviceDao.readIntFromCursor(cursor, "id"));
					cameraGroup.setName(DeviceDao.readStringFromCursor(cursor, "name"));
					groupList.add(cameraGroup);
				}while(cursor.moveToNext());

			}
		}
		return groupList;
	}
	
	/**
	 * Deletes every group whose name is listed in default_groups, then inserts the two built-in
	 * groups under the current locale's names. addDefaultGroup depends on defaultGroup and
	 * ddnsGroup still holding the old ids at this point: after a language switch the rows still
	 * carry the old language's names (even index default, odd DDNS), so they are taken from there.
	 */
	public void notifyLanguageChanged(){
		// Every listed name is deleted whether or not a row matched. When two names of the same
		// parity both exist, the later one wins: with rows at indexes 0 and 2, defaultGroup ends
		// up holding the index-2 row's id.
		for( int i=0; i<DEFAULT_GROUP_NAMES.length; i++){
			CameraGroup old = queryGroupByName(DEFAULT_GROUP_NAMES[i]);
			if( old != null){
				if( i % 2 == 0){
					defaultGroup = old;
				}else{
					ddnsGroup = old;
				}
			}
			deleteByName(DEFAULT_GROUP_NAMES[i]);
		}
		addDefaultGroup();
	}
	
	/**
	 * 重新添加默认组和DDNS组，并把旧组下的设备移到新组
	 */
	private void addDefaultGroup() {
		int oldDefaultId = -1;
		int oldDDnsId = -1;
		if(defaultGroup != null){
			oldDefaultId = defaultGroup.getId();
		}
		defaultGroup = new CameraGroup();
		defaultGroup.setName(mContext.getString(R.string.default_group_name));
		
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("name", defaultGroup.getName());
		// SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is stored
		// as the group id as is.
		long id = database.insert("devicegroup", null, values);
		defaultGroup.setId((int)id);
		
		// 初始化DDNS类型
		if(ddnsGroup != null){
			oldDDnsId = ddnsGroup.getId();
		}
		ddnsGroup = new CameraGroup();
		ddnsGroup.setName(mContext.getString(R.string.default_group_ddns));
		values.clear();
		values.put("name", ddnsGroup.getName());
		id = database.insert("devicegroup", null, values);
		ddnsGroup.setId((int)id);
		
		database.close();
		DeviceDao dao = null;
		
		// Both new rows exist before any device is moved; each updateGroup call gets the old id
		// followed by its replacement, and one DeviceDao serves both calls.
		if( oldDDnsId != -1){
			dao = new DeviceDao(mContext, defaultGroup);
			dao.updateGroup(oldDDnsId, ddnsGroup.getId());
		}
		
		if( oldDefaultId != -1){
			if( dao == null){
				dao = new DeviceDao(mContext, defaultGroup);
			}
			dao.updateGroup(oldDefaultId, defaultGroup.getId());
		}
	}
	
	/**
	 * 根据组名删除该组
	 * @param groupName
	 * @return 成功删除的数量
	 */
	private int deleteByName(String groupName){
		// -1 means no delete was attempted because the name was null or empty, as distinct from 0
		// rows matched.
		int deleteCount = -1;
		if( groupName != null && !groupName.equals("")){
			SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
			deleteCount = database.delete("devicegroup","name='"+groupName+"'", null);
			database.close();
		}
		return deleteCount;
	}
	
	/**
	 * 通过传的参数删除组
	 * @param cameraGroup
	 * @return 成功删除组的数量
	 * @throws SQLiteException
	 */
	public int deleteGroup(CameraGroup cameraGroup) throws SQLiteException{
		// The default name is compared ignoring case, the DDNS name exactly; the refusal carries
		// the localized message. A cached group that is null skips its check.
		if((defaultGroup != null && defaultGroup.getName().equalsIgnoreCase(cameraGroup.getName()))
				|| (ddnsGroup != null && ddnsGroup.getName().equals(cameraGroup.getName()))){
			throw new IllegalArgumentException(mContext.getString(R.string.cannot_delete_default_group));
		}
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		int deleteCount = database.delete("devicegroup", "id='"+cameraGroup.getId()+"'", null);
		database.close();
		// After the row is removed, updateGroup gets the deleted id and defaultGroup's id, so the
		// group's devices move to the default group.
		DeviceDao dao = new DeviceDao(mContext, defaultGroup);
		dao.updateGroup(cameraGroup.getId(), defaultGroup.getId());
		return deleteCount;
	}
	
	/**
	 * 更新组信息
	 * @param cameraGroup
	 * @param values
	 * @return 更新组的数量
	 * @throws SQLiteException
	 */
	public int update(CameraGroup cameraGroup, ContentValues values) throws SQLiteException {
		// cameraGroup carries the new name, so a built-in group is known by its id; its name is
		// refused as a new name.
		if((defaultGroup != null && (defaultGroup.getId() == cameraGroup.getId() || defaultGroup.getName().equalsIgnoreCase(cameraGroup.getName())))
				|| (ddnsGroup!=null && (ddnsGroup.getId() == cameraGroup.getId() || ddnsGroup.getName().equalsIgnoreCase(cameraGroup.getName())))){
			throw new IllegalArgumentException(mContext.getString(R.string.cannot_update_default_group));
		}
		
		// Any existing row with the new name is refused, including the group's own row, so saving
		// a group under its unchanged name fails.
		if( null != queryGroupByName(cameraGroup.getName())){
			throw new IllegalArgumentException(mContext.getString(R.string.group_existed));
		}else {
			SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
			int updatedCount = database.update("devicegroup", values, "id='"+cameraGroup.getId()+"'", null);
			database.close();
			return updatedCount;
		}
	}
	
	/**
	 * 根据组ID从数据库读取组信息，填入传入的组对象
	 * @param cameraGroup
	 * @return 更新后的组信息
	 */
	public CameraGroup queryGroupByID(CameraGroup cameraGroup) {
		// Fills and returns the passed object; when no row has its id, the object comes back
		// unchanged.
		SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
		Cursor cursor = database.query("devicegroup", Constanst.SQL.GROUP.COLUMNS, "id='"+cameraGroup.getId()+"'",
				null, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				cameraGroup.setId(DeviceDao.readIntFromCursor(cursor, "id"));
				cameraGroup.setName(DeviceDao.readStringFromCursor(cursor, "name"));
			}
		}
		cursor.close();
		database.close();
		return cameraGroup;
	}
	
	/**
	 * 添加一个新组
	 * @param cameraGroup
	 * @return
	 */
	public long addGroup(CameraGroup cameraGroup) {
		
		if(cameraGroup == null){
			throw new IllegalArgumentException();
		}
		if( !first ){
			// Both cached groups are dereferenced here, so they must be non-null whenever first is
			// false.
			if(defaultGroup.getName().equals(cameraGroup.getName())
					|| ddnsGroup.getName().equals(cameraGroup.getName())){
				throw new IllegalArgumentException(mContext.getString(R.string.cannot_add_default_group));
			}
		}

		String groupName = cameraGroup.getName();
		// A null name skips the duplicate check and is inserted as is.
		if( groupName != null && queryGroupByName(groupName) != null){
			throw new IllegalArgumentException(mContext.getString(R.string.group_existed));
		}
		SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", cameraGroup.getName());
		// The row id, or -1 on error, is narrowed to int and written back into the caller's object
		// before being returned.
		long row = database.insert("devicegroup", null, values);
		cameraGroup.setId((int) row);
		database.close();
		return row;
	}
	/**
	 * 获取所有的组,包括组下的设备
	 * @return
	 */
	public ArrayList<CameraGroup> queryAllGroupsWithDevices(){
		ArrayList<CameraGroup> groupList = queryAllGroups();
		if(groupList != null && groupList.size() > 0){
			int length = groupList.size();
			// One DeviceDao built on the shared helper loads devices for every listed group; a
			// null list from queryAllGroups is returned as is.
			DeviceDao deviceDao = new DeviceDao(mDatabaseHelper, defaultGroup);
			for(int i=0; i<length; i++){
				deviceDao.queryGroupDevice(groupList.get(i));
			}
			return groupList;
		}
		return groupList;
	}
	
	/**
	 * 获取除默认组和DDNS组以外的所有组信息(包括设备)
	 * @return
	 */
	public ArrayList<CameraGroup> queryAllGroupsWithDevicesExpectDefault(){
		ArrayList<CameraGroup> groupList = queryAllGroupsWithoutDefault();
		if(groupList != null && groupList.size() > 0){
			int length = groupList.size();
			DeviceDao deviceDao = new DeviceDao(mDatabaseHelper, defaultGroup);
			for(int i=0; i<length; i++){
				deviceDao.queryGroupDevice(groupList.get(i));
			}
			return groupList;
		}
		return groupList;
	}
	
	/**
	 * Concatenates the devices of the given groups in list order, skipping null device lists; a
	 * null or empty input gives null, and a device held by two groups appears twice.
	 */
	public ArrayList<CameraDevice> getAllDevicesFromGroups(ArrayList<CameraGroup> groups){
		ArrayList<CameraDevice> cameraDevices = null;
		if( groups != null && groups.size() > 0){
			int size = groups.size();
			cameraDevices = new ArrayList<CameraDevice>();
			for(int i=0; i<size; i++){
				ArrayList<CameraDevice> devices = groups.get(i).getDevices();
				if( devices != null){
					cameraDevices.addAll(devices);
				}
			}
			return cameraDevices;
		}
		return cameraDevices;
	}
}
