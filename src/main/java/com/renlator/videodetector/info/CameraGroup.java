/*
 * Holds a device group's id, name, device list and an edit-list flag. Parcels and copies carry
 * only id and name, so a group rebuilt either way has a null device list until setDevices is
 * called.
 */
package com.renlator.videodetector.info;

import java.util.ArrayList;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备分组. Only id and name are parcelled: a device's group holds that device.
 */
public class CameraGroup implements Parcelable {
	private int id;
	private String name;
	/**
	 * May be null: it is never set by the constructor, the parcel or copy, and setListNull clears
	 * it.
	 */
	private ArrayList<CameraDevice> devices;
	/** 编辑列表中是否显示操作按钮 */
	public boolean show;

	public CameraGroup() {
		super();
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

	public ArrayList<CameraDevice> getDevices() {
		return devices;
	}

	public void setDevices(ArrayList<CameraDevice> devices) {
		this.devices = devices;
	}

	/**
	 * Does nothing when no list is set; otherwise it drops the first element that equals the
	 * device.
	 */
	public void remove(CameraDevice device) {
		if (devices != null) {
			devices.remove(device);
		}
	}

	/**
	 * Afterwards getDevices returns null, not an empty list.
	 */
	public void setListNull() {
		devices = null;
	}

	/** id and name only; the copy has no devices. */
	public CameraGroup copy() {
		CameraGroup group = new CameraGroup();
		group.id = id;
		group.name = name;
		return group;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}

	/**
	 * Fields are read back in the order writeToParcel wrote them, int then string, so the two
	 * methods must change together.
	 */
	public static final Parcelable.Creator<CameraGroup> CREATOR = new Parcelable.Creator<CameraGroup>() {

		@Override
		public CameraGroup[] newArray(int size) {
			return new CameraGroup[size];
		}

		@Override
		public CameraGroup createFromParcel(Parcel source) {
			CameraGroup group = new CameraGroup();
			group.id = source.readInt();
			group.name = source.readString();
			return group;
		}
	};
}
