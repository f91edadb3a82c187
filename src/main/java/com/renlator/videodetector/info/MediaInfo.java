/*
 * Base for image and video files tracked per camera, storing the file path in data along with
 * name, time, id and type. The type constant selects the subclass in getMediaInstance, the column
 * set in getBasecolumns and the device list in setMediaInfo. The Parcel output starts with the
 * type so CREATOR can build the right subclass before reading the rest.
 */
package com.renlator.videodetector.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.renlator.videodetector.contanst.Constanst;

import java.io.File;
import java.util.ArrayList;

/**
 * 媒体信息
 */
public abstract class MediaInfo implements Parcelable {

	public static final int TYPE_IMAGE = 1;
	
	public static final int TYPE_VIDEO = 2;
	
	private int type;
	private String data ;
	private int id;
	private long time;
	private String name;
	public CameraDevice device;
	
	public MediaInfo() {
		super();
	}
	
	public boolean exists() {
		boolean result;
		// A null path counts as missing instead of throwing.
		if(data== null){
			result = false;
		}else{
			File file = new File(data);
			result = file.exists();
		}
		return result;
	}
	
	public void init(String path) {
		File file = new File(path);
		// Fields are filled only when the file exists, so for a missing path the object keeps its
		// previous values. time is the last-modified time in milliseconds.
		if (file.exists()) {
			this.name = file.getName();
			this.data = file.getAbsolutePath();
			this.time = file.lastModified();
		}
	}
	
	public static MediaInfo getMediaInstance(int type){
		MediaInfo result;
		if (type == TYPE_IMAGE) {
			result = new ImageInfo();
		} else if (type == TYPE_VIDEO ) {
			result = new VideoInfo();
		} else{
			// Any type other than TYPE_IMAGE or TYPE_VIDEO gives null.
			result = null;
		}
		return  result;
	}
	
	public MediaInfo copy(){
		// Builds a sibling path by inserting _copy before the last dot, e.g. /sd/a.jpg becomes
		// /sd/a_copy.jpg; no file is written. Preconditions: type must be image or video, and data
		// must be non-null and contain a dot, or a runtime exception is thrown. id is not carried
		// over, so it stays 0.
		MediaInfo result = getMediaInstance(type);
		int index = data.lastIndexOf(".");
		String base = data.substring(0, index) + "_copy";
		String exp = data.substring(index);
		result.data = base + exp;
		result.device = this.device;
		result.name = this.name;
		result.time = this.time;
		return result;
	}
	
	public static Constanst.SQL.MEDIA_BASECOLUMNS getBasecolumns(int type) {
		Constanst.SQL.MEDIA_BASECOLUMNS result;
		if (type == TYPE_IMAGE) {
			result = Constanst.SQL.PHOTO.getInstance();
		} else if(type == TYPE_VIDEO){
			result = Constanst.SQL.RECORD.getInstance();
		}else{
			result = null;
		}
		return result;
	}
	
	public static void setMediaInfo(CameraDevice device, ArrayList<MediaInfo> list, int type) {
		// Any other type value leaves the device unchanged.
		if (type == TYPE_IMAGE) {
			device.imageInfo = list;
		} else if(type == TYPE_VIDEO){
			device.videoInfo = list;
		}
	}
	
	
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	public void setData(String data) {
		this.data = data;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getData() {
		return data;
	}
	
	@Override
	public boolean equals(Object o) {
		// Items are equal when their paths match. With no path on this side it falls back to
		// identity, and a null path on the other side is compared as the text null.
		if (o == null || !(o instanceof MediaInfo)) {
			return super.equals(o);
		}
		MediaInfo other = (MediaInfo) o;
		if (this.data == null) {
			return super.equals(o);
		}
		return this.data.equals(""+other.getData());
	}

	public int getId() {
		return id;
	}

	public long getTime() {
		return this.time;
	}
	
	

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		dest.writeString(this.data);
		dest.writeInt(this.id);
		dest.writeLong(this.time);
		dest.writeString(this.name);
		dest.writeParcelable(device, flags);
	}

	public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
		
		@Override
		public MediaInfo[] newArray(int size) {
			return new MediaInfo[size];
		}
		
		@Override
		public MediaInfo createFromParcel(Parcel source) {
			// The type is read first and decides the subclass. For an unknown type null is
			// returned and the remaining fields are left unread.
			int type = source.readInt();
			MediaInfo result = MediaInfo.getMediaInstance(type);
			if (result != null) {
				result.data = source.readString();
				result.id = source.readInt();
				result.time = source.readLong();
				result.name = source.readString();
				result.device = source.readParcelable(CameraDevice.class.getClassLoader());
			}
			return result;
		}
	};

}
