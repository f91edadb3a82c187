/*
 * Reads image and video entries from the device's external MediaStore and turns each row into an
 * ImageInfo or VideoInfo holding the file path, id and modification time. queryMedias gathers
 * everything into one fresh list. The per-type query methods append to a list passed in and create
 * one only when rows were found. Every query uses the same three-column projection, and
 * getMediaInfoFromCursor picks the info type from a numeric code.
 */
package com.renlator.videodetector.action;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.renlator.videodetector.info.ImageInfo;
import com.renlator.videodetector.info.MediaInfo;
import com.renlator.videodetector.info.VideoInfo;

import java.util.ArrayList;

public class MediaGetter {
	/**
	 * Columns read for each row: file path, row id and last-modified time. The same array serves
	 * both the image and the video queries.
	 */
	private String[] projection = { MediaStore.MediaColumns.DATA,"_id",
			MediaStore.Video.Media.DATE_MODIFIED };
	private ContentResolver mResolver;

	public MediaGetter(Context context) {
		this.mResolver = context.getContentResolver();
	}

	/**
	 * Rows are first gathered in a local list. If the cursor is null or empty, mediaList comes
	 * back unchanged, and it stays null when null was passed in.
	 */
	public ArrayList<MediaInfo> queryVideos(ArrayList<MediaInfo> mediaList) {
		Cursor cursor = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, null);
		ArrayList<MediaInfo> mediainfoList = null;
		if (cursor != null && cursor.moveToFirst()) {
			mediainfoList = new ArrayList<MediaInfo>();
			do {
				// 2: video
				MediaInfo info = getMediaInfoFromCursor(cursor, 2);
				if (info != null) {
					mediainfoList.add(info);
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
		if (mediainfoList != null) {
			if (mediaList == null) {
				mediaList = new ArrayList<MediaInfo>();
			}
			mediaList.addAll(mediainfoList);
		}
		return mediaList;
	}

	/**
	 * The result holds audio entries (none are added), then images, then videos, since each call
	 * appends to the same list.
	 */
	public ArrayList<MediaInfo> queryMedias() {
		ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
		queryAudios(mediaList);
		queryImages(mediaList);
		queryVideos(mediaList);
		return mediaList;
	}

	/**
	 * Adds no entries; it only guarantees that a non-null list is returned.
	 */
	public ArrayList<MediaInfo> queryAudios(ArrayList<MediaInfo> mediaList) {
		if (mediaList == null) {
			mediaList = new ArrayList<MediaInfo>();
		}
		return mediaList;
	}

	public ArrayList<MediaInfo> queryImages(ArrayList<MediaInfo> mediaList) {
		Cursor cursor = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, null);
		ArrayList<MediaInfo> mediainfoList = null;
		if (cursor != null && cursor.moveToFirst()) {
			mediainfoList = new ArrayList<MediaInfo>();
			do {
				// 1: image
				MediaInfo info = getMediaInfoFromCursor(cursor, 1);
				if (info != null) {
					mediainfoList.add(info);
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
		if (mediainfoList != null) {
			if (mediaList == null) {
				mediaList = new ArrayList<MediaInfo>();
			}
			mediaList.addAll(mediainfoList);
		}
		return mediaList;
	}

	/**
	 * Type code 1 builds an ImageInfo and 2 builds a VideoInfo. The modified time is read as a
	 * string and parsed to a long.
	 */
	public MediaInfo getMediaInfoFromCursor(Cursor cursor, int mediaType) {
		MediaInfo info = null;
		if (cursor != null) {
			if (mediaType == 1) {
				info = new ImageInfo();
			} else if (mediaType == 2) {
				info = new VideoInfo();
			}
			info.setData(getStringFromCursor(cursor,
					MediaStore.MediaColumns.DATA));
			info.setId(getIntFromCursor(cursor, "_id"));
			info.setTime(Long.parseLong(getStringFromCursor(cursor,
					MediaStore.Video.Media.DATE_MODIFIED)));
		}
		return info;
	}

	/**
	 * Returns -1 when the cursor has no such column.
	 */
	private int getIntFromCursor(Cursor cursor, String columnName) {
		if (cursor != null && columnName != null) {
			int index = cursor.getColumnIndex(columnName);
			if (index >= 0) {
				return cursor.getInt(index);
			}
		}
		return -1;
	}

	private String getStringFromCursor(Cursor cursor, String columnName) {
		if (cursor != null && columnName != null) {
			int index = cursor.getColumnIndex(columnName);
			if (index >= 0) {
				return cursor.getString(index);
			}
		}
		return null;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mResolver.query(uri, projection, selection, selectionArgs,
				sortOrder);
	}
}
