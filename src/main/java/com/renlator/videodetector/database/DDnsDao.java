/*
 * Keeps one set of DDNS connection settings (host, port, user id and password) in the private
 * SharedPreferences file "main_constant". insertDDns writes only the fields that are non-empty and
 * commits them. getDDns reads the stored values, falls back to string resources for host and port
 * and to empty strings for the user id and password, then calls init on the result before
 * returning it.
 */
package com.renlator.videodetector.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.renlator.videodetector.R;
import com.renlator.videodetector.info.DDNSInfo;

public class DDnsDao {
	
	private SharedPreferences mSharedPreferences;
	
	private Context mContext;
	/**
	 * DDNS信息的存取, 保存在SharedPreferences中
	 * @param context
	 */
	public DDnsDao(Context context){
		mSharedPreferences = context.getSharedPreferences("main_constant", Context.MODE_PRIVATE);
		mContext = context;
	}
	/**
	 * 插入DDNS信息
	 * @param info DDNS类
	 */
	public void insertDDns(DDNSInfo info){
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		
		// The port is stored only together with a non-empty host. A null or empty field leaves the
		// value already stored in place, so these checks can never clear a setting.
		if(info.hostAddress != null && !info.hostAddress.equals("")){
			edit.putString("ddns_ip", info.hostAddress);
			edit.putInt("ddns_port", info.port);
		}
		
		if(info.userId != null && !info.userId.equals("")){
			edit.putString("ddns_userid", info.userId);
		}
		
		if(info.pwd != null && !info.pwd.equals("")){
			edit.putString("ddns_pwd", info.pwd);
		}
		
		// commit writes synchronously and returns only after the values are saved, so a getDDns
		// call made right after this one sees them.
		edit.commit();
	}
	/**
	 * 取DDNS信息
	 * @return DDNS类
	 */
	public DDNSInfo getDDns(){
		DDNSInfo info = new DDNSInfo();
		
		info.hostAddress = mSharedPreferences.getString("ddns_ip",mContext.getString(R.string.default_ddns_ip));
		// The default port comes from a string resource parsed as an integer. A non-numeric
		// resource value throws NumberFormatException here, even when a port is already stored.
		info.port = mSharedPreferences.getInt("ddns_port",new Integer(mContext.getString(R.string.default_ddns_port)));
		info.userId = mSharedPreferences.getString("ddns_userid", "");
		info.pwd = mSharedPreferences.getString("ddns_pwd", "");
		
		info.init();
		
		return info;
	}
}
