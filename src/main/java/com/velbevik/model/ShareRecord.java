/*
 * Stores a shared postcard's creation time and picture file name as a new ZPOSTCARD row.
 */
package com.velbevik.model;

import android.content.ContentValues;

import com.velbevik.dao.DatabaseManager;

/**
 * A postcard the user shared (ZPOSTCARD): its picture file and when.
 */
public final class ShareRecord {
	public long date;
	public String fileName;

	public static boolean save(DatabaseManager db, ShareRecord record) {
		ContentValues values = new ContentValues();
		values.put("ZCREATEDAT", record.date);
		values.put("ZPICTURE", record.fileName);
		// True only when the insert returns a value above zero.
		return db.insert("ZPOSTCARD", values) > 0;
	}
}
