/*
 * Writes one language's text of a suggested itinerary to ZTRIPINFO.
 */
package com.velbevik.model;

import android.content.ContentValues;

import com.velbevik.dao.DatabaseManager;

/**
 * The text of a suggested itinerary in one language (ZTRIPINFO).
 */
public final class TripInfo {
	public int id;
	public int tripId;
	public String name;
	public String languageCode;
	public String description;
	public String theme;

	/**
	 * Stores the text; a text of the same id is replaced.
	 */
	public static boolean save(TripInfo info, DatabaseManager db) {
		ContentValues values = new ContentValues();
		values.put("ZIDSHARE", info.id);
		values.put("ZTRIPIDSHARE", info.tripId);
		values.put("ZNAME", info.name);
		values.put("ZLANGUAGE", info.languageCode);
		values.put("ZDESC", info.description);
		values.put("ZTHEME", info.theme);
		// The object's id is stored as ZIDSHARE and its trip id as ZTRIPIDSHARE. The result is
		// true when replaceRow returns a value above zero.
		return db.replaceRow("ZTRIPINFO", values) > 0;
	}
}
