/*
 * Holds one camera's address, port, credentials, permissions, group, detector settings, event logs
 * and media lists, and passes them between Android components as a Parcelable. writeToParcel and
 * CREATOR handle the same fields in the same order, so a new field has to be added to both at
 * matching positions. In practice it usually also belongs in reset and clone. reset clears an
 * instance in place, and clone copies field values and references into another instance.
 */
package com.renlator.videodetector.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CameraDevice implements Parcelable,IClone<CameraDevice> {
    public boolean saved = false;
	public int type = 0;
	private int id;
	private String name;
	private String ip;
	public String vise0_2  = "";
	private int port = 80;
	private int camera;
	private CameraGroup group;
	private DetectorParams setting;
	private String userId = "admin" ;
	private String pwd="admin";
	//权限，默认什么都没有，分割
	public String permtion = "";
	public String domain;
	
	/**
	 * Created empty so reset can call clear without a null check. clone hands this same list
	 * object to the copy, so clearing one also empties the other.
	 */
	public ArrayList<LogInfo> logList = new ArrayList<LogInfo>();
	/**
	 * 1 means remember and any other value means not. It is kept as an int so it parcels with
	 * writeInt.
	 */
	public int remember = 1;
	public ArrayList<MediaInfo> imageInfo;
	public ArrayList<MediaInfo> videoInfo;
	
	/**
	 * Restores the declared defaults with these differences: userId and pwd become null instead of
	 * admin, and imageInfo and videoInfo are left as they are. logList is emptied in place rather
	 * than replaced.
	 */
	public void reset(){
		saved = false;
		type = 0;
		id = 0;
		name = null;
		ip = null;
		vise0_2  = "";
		port = 80;
		camera = 0;
		group = null;
		setting = null;
		userId = null;
		pwd = null;
		permtion = "";
		logList.clear();
		remember = 1;
		
		idStr = null;
		module = null;
		udp_port = 0;
		lan_port = 0;
		ipaddract = null;
		onlinestatus =0 ;
		domain = null;
	}
	
	public String getTitle(){
		return (name !=null && !"".equals(name))? name : ip;
	}
	
	/**
	 *  用作去重
	 * @return
	 */
	public String getIpInfo(){
		return "_"+ip+"_"+port+"_";
	}
	
	public void setRemember(boolean val) {
		if (val) {
			remember = 1;
		}else{
			remember = 0;
		}
	}
	
	public boolean remember(){
		return remember == 1;
	}
	
	public void setPwd(String pwd){
		this.pwd = pwd;
	}
	
	public void setUserId(String userId){
		this.userId = userId;
	}
	
	public String getPwd(){
		return pwd;
	}
	
	public String getUserId(){
		return userId;
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getCamera() {
		return camera;
	}

	public void setCamera(int camera) {
		this.camera = camera;
	}

	public CameraGroup getGroup() {
		return group;
	}

	public void setGroup(CameraGroup group) {
		this.group = group;
	}

	public DetectorParams getSetting() {
		return setting;
	}

	public void setSetting(DetectorParams param) {
		this.setting = param;
	}

	public static final Creator<CameraDevice> CREATOR = new Creator<CameraDevice>() {

		@Override
		public CameraDevice[] newArray(int size) {
			return new CameraDevice[size];
		}

		@Override
		public CameraDevice createFromParcel(Parcel source) {
			// Starts from a fresh instance, so fields that are not parceled (saved, type, domain,
			// imageInfo, videoInfo) keep their declared defaults. The reads below must follow
			// writeToParcel exactly, or every later field is shifted.
			final CameraDevice camera = new CameraDevice();
			camera.camera = source.readInt();
			camera.id = source.readInt();
			camera.ip = source.readString();
			camera.name = source.readString();
			camera.permtion = source.readString();
			camera.port = source.readInt();
			camera.pwd = source.readString();
			camera.remember = source.readInt();
			camera.userId = source.readString();
			camera.group = source.readParcelable(CameraDevice.class.getClassLoader());
			camera.setting = source.readParcelable(DetectorParams.class.getClassLoader());
			camera.logList = source.readArrayList(LogInfo.class.getClassLoader());
			
			camera.idStr = source.readString();
			camera.module = source.readString();
			camera.udp_port = source.readInt();
			camera.lan_port = source.readInt();
			camera.ipaddract = source.readString();
			camera.onlinestatus = source.readInt();
			camera.vise0_2  = source.readString();
			return camera;
		}
	};

	public String getHttpUrl(){
		return "http://"+ip+":"+port;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This sequence is the layout CREATOR reads back; reordering or inserting here without the
		// same change there breaks unparceling.
		dest.writeInt(camera);
		dest.writeInt(id);
		dest.writeString(ip);
		dest.writeString(name);
		dest.writeString(permtion);
		dest.writeInt(port);
		dest.writeString(pwd);
		dest.writeInt(remember);
		dest.writeString(userId);
		dest.writeParcelable(group, flags);
		dest.writeParcelable(setting, flags);
		dest.writeList(logList);
		
		dest.writeString(idStr);
		dest.writeString(module);
		dest.writeInt(udp_port);
		dest.writeInt(lan_port);
		dest.writeString(ipaddract);
		dest.writeInt(onlinestatus);
		dest.writeString(vise0_2);
	}

    public String idStr;
	public String module;
	public int udp_port;
	public int lan_port;
	public String ipaddract;
	public int onlinestatus;

	@Override
	public CameraDevice clone(CameraDevice t) {
		if (t == null) {
			t = new CameraDevice();
		}
		t.camera = camera;
		t.domain = domain;
		t.group = group;
		t.id = id;
		t.idStr = idStr;
		t.imageInfo = imageInfo;
		t.ip = ip;
		t.ipaddract = ipaddract;
		t.lan_port = lan_port;
		t.logList = logList;
		t.module = module;
		t.name = name;
		t.onlinestatus = onlinestatus;
		t.permtion = permtion;
		t.port = port;
		t.pwd = pwd;
		t.remember = remember;
		t.setting = setting;
		t.type = type;
		t.udp_port = udp_port;
		t.userId = userId;
		t.videoInfo = videoInfo;
		
		return t;
	}
	
}
