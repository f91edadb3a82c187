/*
 * Records one event with its time and the device it concerns. It is parceled as id, event,
 * eventTime and then the device, and CREATOR reads them back in that order.
 */
package com.renlator.videodetector.info;

import android.os.Parcel;
import android.os.Parcelable;

public class LogInfo implements Parcelable {
	public int id;
	public String event;
	public String eventTime;
	public CameraDevice device;


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.event);
		dest.writeString(this.eventTime);
		// The whole CameraDevice, including its own logList, is written as a nested Parcelable
		// with every entry. A null device writes a null marker and reads back as null.
		dest.writeParcelable(device, flags);
		
	}

	public static final Parcelable.Creator<LogInfo> CREATOR = new Parcelable.Creator<LogInfo>() {
		
		@Override
		public LogInfo[] newArray(int size) {
			return new LogInfo[size];
		}
		
		@Override
		public LogInfo createFromParcel(Parcel source) {
			LogInfo log = new LogInfo();
			log.id = source.readInt();
			log.event = source.readString();
			log.eventTime = source.readString();
			log.device = source.readParcelable(CameraDevice.class.getClassLoader());
			return log;
		}
	};

}
