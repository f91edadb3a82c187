package com.renlator.videodetector.action;

import com.renlator.videodetector.info.CameraDevice;
import com.renlator.videodetector.info.CameraGroup;
import com.renlator.videodetector.info.DetectorParams;

/**
 * Contract for a player and controller of camera sources. Callers pick a single camera, a group or
 * a plain data source.
 */
public interface VideoDetector {
	/**
	 * Error codes run from 0 to 4. The no-argument constructor leaves the type at 0, NO_ERROR.
	 */
	static class ErrorType {
		public static final int NO_ERROR = 0;
		public static final int NET_ERROR = 1;
		public static final int PLAYER_ERROR = 2;
		public static final int IO_ERROR = 3;
		public static final int OUTOFMEMORY_ERROR = 4;
		private int mType;
		public ErrorType(){}
		public ErrorType(int type) {
			this.mType = type;
		}
		public void setType(int type) {
			this.mType = type;
		}
		public int getType() {
			return this.mType;
		}
	}

	/**
	 * Both overloads are declared, so an implementer must supply each one. The second also passes
	 * a numeric error code.
	 */
	static interface OnErrorListener {
		public void onError(VideoDetector detector, ErrorType errorType);

		public void onError(VideoDetector detector, ErrorType errorType,
				int errorNum);
	}

	/**
	 * 解析器准备
	 */
	void prepera();

	void preperaAnsy();

	/**
	 * 开始播放
	 */
	void start();

	/**
	 * 暂定播放，与start() 对应
	 */
	void pause();

	/**
	 * 停止所有播放
	 */
	void stop();

	/**
	 * 停止指定第的播放
	 * 
	 * @param position
	 */
	void stop(int position);

	/**
	 * 设置数据源
	 * 
	 * @param dataSource
	 */
	void setDataSource(String dataSource);

	/**
	 * 设置单设备解码源
	 * 
	 * @param camera
	 */
	void setDataSource(CameraDevice camera);

	/**
	 * 设置设备源的时候 同时设置解码参数
	 * 
	 * @param camera
	 * @param detectorParams
	 */
	void setDataSource(CameraDevice camera, DetectorParams detectorParams);

	/**
	 * 设置分类设备源
	 * 
	 * @param group
	 */
	void setDataSource(CameraGroup group);

	/**
	 * @param count
	 *            分组设备播放数量
	 */
	void setGroupPlayCount(int count);

	/**
	 * 发送参数改变的消息
	 */
	void paramChangedNotify(DetectorParams detectorParams);

	void onFocalLengthChange(int focalLength);

	/**
	 * 报警通知
	 * 
	 * @param camera
	 * @param message
	 * @param time
	 */
	void alertNotify(CameraDevice camera, String message, long time);

	/**
	 * 设置Error 监听器
	 * 
	 * @param listener
	 */
	void setOnErrorListener(OnErrorListener listener);

	/**
	 * 用户认证
	 * 
	 * @param account
	 * @param password
	 * @param port
	 */
	String certification(String account, String password,String port);

	/*
	 * 对摄像头进行移动操作
	 */
	int move(CameraDevice camera, int action, int move, int speed, int callback);

	/*
	 * 对摄像头进行画面细调
	 */
	int changeFocus(CameraDevice camera, int move);

	/**
	 * 重置控制器
	 */
	void reset();
}
