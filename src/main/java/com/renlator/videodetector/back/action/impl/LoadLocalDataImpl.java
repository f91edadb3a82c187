/*
 * Reads the whole file at the path given at construction into a byte array, 4096 bytes at a time.
 * Any failure, such as a missing file, is thrown to the caller.
 */
package com.renlator.videodetector.back.action.impl;

import com.renlator.videodetector.back.action.ILoadData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 读取本地数据
 */
public class LoadLocalDataImpl implements ILoadData {
	private String filePath = null;
	public LoadLocalDataImpl(String path) {
		this.filePath = path;
	}
	@Override
	public byte[] read() throws Exception {
		try {
			File f = new File(filePath);
			FileInputStream fis = new FileInputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tempByte = new byte[4096];
			int len = fis.read(tempByte);
			// read() returns -1 at end of file, which ends the loop.
			while (len > 0) {
				baos.write(tempByte, 0, len);
				len = fis.read(tempByte);
			}
			fis.close();
			baos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			throw e;
		}
	}
}
