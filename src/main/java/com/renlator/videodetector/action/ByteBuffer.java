/*
 * Growable byte accumulator backed by a list of boxed Bytes: write appends a slice, toByteArray
 * copies it out, and clear and close both empty it.
 */
package com.renlator.videodetector.action;

import java.util.ArrayList;

public class ByteBuffer {

	private ArrayList<Byte> byteList = new ArrayList<Byte>();

	public byte[] toByteArray() {
		int size = byteList.size();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = byteList.get(i);
		}
		return data;
	}

	/**
	 * Throws before appending anything when data is null or offset plus len runs past its end.
	 */
	public void write(byte[] data, int offset, int len) throws IllegalAccessException {
		if (data == null || data.length < offset + len) {
			throw new IllegalAccessException();
		}

		for (int i = 0; i < len; i++) {
			byteList.add(data[i + offset]);
		}
	}

	public void clear() {
		byteList.clear();
	}

	public void close() {
		byteList.clear();
	}

}
