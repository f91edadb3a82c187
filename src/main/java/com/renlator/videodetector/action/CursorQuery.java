package com.renlator.videodetector.action;

import android.database.Cursor;
import android.net.Uri;

/**
 * Same argument order as ContentResolver.query: projection, selection, selection arguments, sort
 * order.
 */
public interface CursorQuery {

	Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder);
}
