/*
 * Looks up streets in ZSTREETNAME in two ways: as a cursor of name matches for a search list, or
 * as a single street by key. The class is also a list of point lists for callers to fill; neither
 * query adds any paths.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * A street of the city (ZSTREETNAME): its key in the street data and its name, and the paths
 * (lines of points) along which the map draws it.
 */
public final class StreetViewPaths extends ArrayList<ArrayList<org.mapsforge.a.a.a>> {
	public int key;
	public int cityId;
	public String name;

	/**
	 * The streets whose name holds the text, by name.
	 */
	public static Cursor searchByName(String text, DatabaseManager db) {
		// Null text becomes the pattern %%, which matches every street with a name. Surrounding
		// spaces are trimmed, so " Main " searches %Main%.
		String pattern = "%" + (text != null ? text.trim() : "") + "%";
		// Z_PK is aliased _id because Android cursor adapters need a column of that name.
		return db.rawQuery("SELECT Z_PK AS _id, ZKEY, ZNAME, ZCITY FROM ZSTREETNAME WHERE ZNAME LIKE ? ORDER BY ZNAME COLLATE NOCASE",
				new String[]{pattern});
	}

	/**
	 * The street of the key, or null.
	 */
	public static StreetViewPaths getStreetViewPaths(int key, DatabaseManager db) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT ZKEY, ZCITY, ZNAME FROM ZSTREETNAME WHERE ZKEY=? LIMIT 1", new String[]{String.valueOf(key)});
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			// Only key, city and name are set here; the path list stays empty.
			StreetViewPaths street = new StreetViewPaths();
			street.key = c.getInt(0);
			street.cityId = c.getInt(1);
			street.name = c.getString(2);
			return street;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}
}
