/*
 * Opens the application's SQLite database and defines its schema: device groups, devices, a log
 * table, per-device parameters, photos and records. onCreate runs every statement in CREATE_SQLS
 * in array order. onUpgrade drops each table named in TABLES and then runs the same create
 * statements again, so every stored row is lost whenever the version goes up.
 */
package com.renlator.videodetector.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renlator.videodetector.contanst.Constanst;

public class DetectorDatabaseHelper extends SQLiteOpenHelper{
	
	/**
	 * Passed to SQLiteOpenHelper as the schema version. Raising it makes the next open call
	 * onUpgrade, which wipes and rebuilds all tables.
	 */
	public static final int START_VERSION = 1;
	
	/**数组长度:表的长度*/
	public static final String[] CREATE_SQLS = {"create table devicegroup (id integer primary key autoincrement,name text  )",
												 "create table device (id integer primary key autoincrement,name text  ,group_id integer ,ip text  ,port integer  ,remember integer  ,userid text  ,pwd text  ,camera integer,id_str text  ,module text  ,udp_port text  ,lan_port text  ,type integer  ,ip_addract text  ,online_status text  ,domain text  ,vsize0_2 text  )",
												 Constanst.SQL.LOG.CREATE_SQL,
												 "create table params (id integer primary key autoincrement,device_id integer , connect_method integer, level integer,fps integer , kpb integer , audio_enable integer , auto_net integer , moving_alert integer , moving_av_time integer , moving_detector integer , moving_vidoe integer  )",
												 "create table photo (id integer primary key autoincrement,device_id integer , name text , data text , modify_date long  )",
												 "create table record (id integer primary key autoincrement,device_id integer , name text , data text , modify_date long  )"};
	
	/**
	 * Must name every table created by CREATE_SQLS. The create statements do not use "if not
	 * exists", so a table left out of this list would survive the drop step and its re-creation in
	 * onUpgrade would fail.
	 */
	public static final String TABLES[] = {"devicegroup",
											"device",
											Constanst.SQL.LOG.TABLE_NAME,
											"params",
											"photo",
											"record"};
	
	public DetectorDatabaseHelper(Context context, String name) {
		super(context, name, null, START_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		int size = CREATE_SQLS.length;
		for(int i=0; i<size; i++){
			db.execSQL(CREATE_SQLS[i]);
		}
	}

	/**
	 * 数据库升级总是删除所有表,再重新创建.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		/**1.删除表结构*/
		int size = TABLES.length;
		for(int i=0; i<size; i++){
			// "if exists" keeps the upgrade from failing when a listed table was never created.
			db.execSQL("drop table if exists " + TABLES[i]);
		}
		/**2.重新创建*/
		size = CREATE_SQLS.length;
		for(int i=0; i<size; i++){
			db.execSQL(CREATE_SQLS[i]);
		}
	}

}
