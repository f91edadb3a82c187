/*
 * Keeps one path, set once by the constructor and never changed.
 */
package com.renlator.videodetector.action;

/**
 * 音量录音文件的路径.
 */
public class VolumnRecord {

	private String path;

	public VolumnRecord(String path) {
		this.path = path;
	}
}
