/*
 * Holds per-camera streaming and motion-detection options as int flags where 1 means on and 0 off.
 * Boolean setters and is-getters translate between the two forms. It is Parcelable, and it keeps
 * an optional reference back to its CameraDevice that is not parceled.
 */
package com.renlator.videodetector.info;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectorParams implements Parcelable {
	public int id ;
	
	public int level;
	/** 视频连接方式 （子码流或主码流） */
	public int connectMethod;
	/** 帧率 */
	public int fPS;
	/**  码率 */
	public int kbites;
	/** 自动上传连拍图片到云  */
	public int autoToNet;
	/**  麦克风状态：按下,暂停 */
	public int micOn;
	/** 语音对讲  */
	public int audioEnable;
	/**  移动侦测 */
	public int movingDetect;
	/** 移动侦测录像  */
	public int movingVideo;
	/** 移动侦测 报警 */
	public int moving_alert;
	public int moving_alert_video_time;
	
	
	/**
	 * These values also seed objects rebuilt by CREATOR, which calls this constructor before
	 * overwriting the parceled fields. micOn is not set here, so it starts at 0.
	 */
	public DetectorParams() {
		super();
		 level = 1;
		// 1:主码流；0：子码流
		 connectMethod = 1;
		 fPS = 0;
		 kbites = 0;
		 autoToNet = 0;
		 audioEnable = 0;
		 movingDetect = 0;
		 movingVideo = 1;
		 moving_alert = 1;
		 moving_alert_video_time = 6;
	}
	
	public void setMovingVideo(boolean on) {
		if (on) {
			this.movingVideo = 1;
		}else{
			this.movingVideo = 0;
		}
	}
	
	public boolean isMovingVideo() {
		// Only exactly 1 reads as on, so any other stored value reads as off; every is-getter in
		// this class tests == 1 the same way.
		return this.movingVideo == 1;
	}
	
	public void setMovingDetect(boolean on) {
		if (on) {
			this.movingDetect = 1;
		}else{
			this.movingDetect = 0;
		}
	}
	
	public boolean isMovingDetect() {
		return this.movingDetect == 1;
	}
	
	public void setMovingAlert(boolean on) {
		if (on) {
			this.moving_alert = 1;
		}else{
			this.moving_alert = 0;
		}
	}
	
	public boolean isMovingAlert() {
		return this.moving_alert == 1;
	}
	
	public void setAutoNet(boolean on) {
		if (on) {
			this.autoToNet = 1;
		}else{
			this.autoToNet = 0;
		}
	}
	
	public boolean isAutoNet() {
		return this.autoToNet == 1;
	}
	
	public void setMainConnect(boolean on) {
		if (on) {
			this.connectMethod = 1;
		}else{
			this.connectMethod = 0;
		}
	}
	
	public boolean isMainConnect() {
		return this.connectMethod == 1;
	}
	
	public void setAudioEnable(boolean on) {
		if (on) {
			this.audioEnable = 1;
		}else{
			this.audioEnable = 0;
		}
	}
	
	public boolean isAudioEnable() {
		return this.audioEnable == 1;
	}
	
	/**
	 * Stores the raw value, so anything other than 1, including values other than 0, makes isMicOn
	 * false.
	 */
	public void setMicOn(int on) {
		this.micOn = on;
	}
	
	public void setMicOn(boolean on) {
		if (on) {
			this.micOn = 1;
		}else{
			this.micOn = 0;
		}
	}
	
	public boolean isMicOn(){
		return this.micOn == 1;
	}
	
	/**
	 * Not written by writeToParcel, so an instance rebuilt from a Parcel has no device until
	 * setDevice is called.
	 */
	private CameraDevice device;
	
	public void setDevice(CameraDevice d){
		this.device = d;
	}
	
	public CameraDevice getDevice(){
		return device;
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
		// createFromParcel must read in this same sequence. micOn is not written, so a parceled
		// copy comes back with micOn 0.
		dest.writeInt(this.audioEnable);
		dest.writeInt(this.autoToNet);
		
		dest.writeInt(this.connectMethod);
		dest.writeInt(this.fPS);
		dest.writeInt(this.id);
		
		dest.writeInt(this.kbites);
		dest.writeInt(this.moving_alert);
		dest.writeInt(this.moving_alert_video_time);
		
		dest.writeInt(this.movingDetect);
		dest.writeInt(this.movingVideo);
		dest.writeInt(this.level);
	}

	public static final Parcelable.Creator<DetectorParams> CREATOR = new Parcelable.Creator<DetectorParams>() {
		
		@Override
		public DetectorParams[] newArray(int size) {
			return new DetectorParams[size];
		}
		
		@Override
		public DetectorParams createFromParcel(Parcel source) {
			DetectorParams param = new DetectorParams();
			param.audioEnable = source.readInt();
			param.autoToNet = source.readInt();
			
			param.connectMethod = source.readInt();
			param.fPS = source.readInt();
			param.id = source.readInt();
			
			param.kbites = source.readInt();
			param.moving_alert = source.readInt();
			param.moving_alert_video_time = source.readInt();
			
			param.movingDetect = source.readInt();
			param.movingVideo = source.readInt();
			param.level = source.readInt();
			return param;
		}
	};
	
}
