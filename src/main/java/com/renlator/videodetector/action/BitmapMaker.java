/*
 * Decodes an image file in two passes: the first reads only its size, the second decodes pixels at
 * a power-of-two sample size chosen so neither side is more than double the requested box.
 */
package com.renlator.videodetector.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files, scaled down for thumbnails or to fit a screen. null when the file can't be
 * decoded.
 */
public class BitmapMaker {

	/** 网格缩略图的边长 */
	private static final int THUMB_SIZE = 160;

	/**
	 * Uses the 160-pixel square meant for grid thumbnails.
	 */
	public static Bitmap createBitmap(String path) {
		return createBitmap(path, THUMB_SIZE, THUMB_SIZE);
	}

	public static Bitmap createBitmap(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Keeps doubling while one more halving would still meet the limit on either side; e.g.
		// 1000x600 into 160x160 goes 1, 2, 4 and stops because 125 and 75 fall below 160, so
		// 250x150 comes back.
		while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
