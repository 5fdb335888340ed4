/*
 * Reads one subject's browsing settings from the guide database into a plain holder in a single
 * query, then answers questions about them through getters. load is the only place the private
 * flags are set, so a caller gets either a fully filled instance or null when the subject row is
 * missing or the query fails. Colours go through parseColor, so a bad colour value never stops the
 * load.
 */
package com.velbevik.model;

import android.database.Cursor;
import android.graphics.Color;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

/**
 * How a subject's POIs are browsed: the subject (ZSUBJECT) with its settings in the guide
 * (ZSUBJECTCONFITEM), its sort keys and its categories.
 */
public final class BrowseSettings {
	public int id;
	public String type;
	public String name;
	public String symbol;
	public int color;
	public boolean enabled;
	public boolean showPictures;
	public boolean showOnMap;
	public int categoryId;
	public int categoryCount;
	/**
	 * The subject's sort key as read from ZSORTKEY; getSortOrder and getValue both return it, and
	 * isOpenOnly tests it.
	 */
	private String sortKey;
	private boolean dated;
	private boolean tagBased;
	/**
	 * True when no category of the subject is left out; a category whose ZISSELECTED is NULL
	 * counts as chosen.
	 */
	private boolean unfiltered;

	/**
	 * The subject's default sort key (ZSORTKEYCONFITEM.ZDEFAULTKEY), or null.
	 */
	public String getSortOrder() {
		return sortKey;
	}

	public String getValue() {
		return sortKey;
	}

	/**
	 * Its POIs take place on given days (it can be sorted by date), like events.
	 */
	public boolean isSingleDay() {
		return dated;
	}

	/**
	 * Its POIs are filtered by tags rather than by categories.
	 */
	public boolean isTagBased() {
		return tagBased;
	}

	public boolean isTour() {
		// Case is ignored, so "Tour" matches too; a null type gives false.
		return "tour".equalsIgnoreCase(type);
	}

	/**
	 * Every category of the subject is chosen.
	 */
	public boolean isUnfiltered() {
		return unfiltered;
	}

	/**
	 * The subject is sorted by what is open now.
	 */
	public boolean isOpenOnly() {
		// A plain substring test on the lower-cased key, so any key containing "open", such as
		// open_now, counts; a null key gives false.
		return sortKey != null && sortKey.toLowerCase().contains("open");
	}

	/**
	 * The settings of the subject; null when the subject is unknown.
	 */
	public static BrowseSettings load(DatabaseManager db, int subjectId) {
		// Declared outside the try so that finally can close it on every path, the early returns
		// included.
		Cursor c = null;
		try {
			// The LEFT JOIN keeps the subject when it has no ZSUBJECTCONFITEM row, which leaves
			// columns 6 and 7 NULL. The subqueries give the lowest category id, the category
			// count, the count of left-out categories, the top sort key and two 0/1 flags. They
			// are read below by index, so their order here must match.
			c = db.rawQuery("SELECT ZSUBJECT.ZIDMTRIP, ZSUBJECT.ZTYPE, ZSUBJECT.ZNAME, ZSUBJECT.ZSYMBOL, ZSUBJECT.ZCOLOR, ZSUBJECT.ZISACTIVE,"
					+ " ZSUBJECTCONFITEM.ZSHOW_PICTURE, ZSUBJECTCONFITEM.ZSHOW_ON_MAP,"
					+ " (SELECT min(ZIDMTRIP) FROM ZCATEGORY WHERE ZCATEGORY.ZSUBJECT=ZSUBJECT.ZIDMTRIP),"
					+ " (SELECT count(*) FROM ZCATEGORY WHERE ZCATEGORY.ZSUBJECT=ZSUBJECT.ZIDMTRIP),"
					+ " (SELECT count(*) FROM ZCATEGORY WHERE ZCATEGORY.ZSUBJECT=ZSUBJECT.ZIDMTRIP AND ifnull(ZCATEGORY.ZISSELECTED,1)!=1),"
					+ " (SELECT ZSORTKEY.ZSORTKEY FROM ZSORTKEYCONFITEM JOIN ZSORTKEY ON ZSORTKEY.ZIDMTRIP=ZSORTKEYCONFITEM.ZSORTKEY"
					+ " WHERE ZSORTKEYCONFITEM.ZSORTKEYCONF=ZSUBJECT.ZSORTKEYCONF ORDER BY ZSORTKEYCONFITEM.ZDEFAULTKEY DESC LIMIT 1),"
					+ " EXISTS (SELECT 1 FROM ZSORTKEYCONFITEM JOIN ZSORTKEY ON ZSORTKEY.ZIDMTRIP=ZSORTKEYCONFITEM.ZSORTKEY"
					+ " WHERE ZSORTKEYCONFITEM.ZSORTKEYCONF=ZSUBJECT.ZSORTKEYCONF AND ZSORTKEY.ZSORTKEY IN ('ac_date','trip_dates')),"
					+ " EXISTS (SELECT 1 FROM ZMODELTAG JOIN ZPOI ON ZMODELTAG.ZMODELTYPE='poi' AND ZMODELTAG.ZMODELID=ZPOI.ZIDMTRIP"
					+ " WHERE ZPOI.ZSUBJECT=ZSUBJECT.ZIDMTRIP)"
					+ " FROM ZSUBJECT LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECT=ZSUBJECT.ZIDMTRIP"
					+ " WHERE ZSUBJECT.ZIDMTRIP=? LIMIT 1", new String[]{String.valueOf(subjectId)});
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			BrowseSettings settings = new BrowseSettings();
			settings.id = c.getInt(0);
			settings.type = c.getString(1);
			settings.name = c.getString(2);
			settings.symbol = c.getString(3);
			settings.color = parseColor(c.getString(4));
			settings.enabled = c.getInt(5) == 1;
			// With no config row, pictures and the map are both shown.
			settings.showPictures = c.isNull(6) || c.getInt(6) == 1;
			settings.showOnMap = c.isNull(7) || c.getInt(7) == 1;
			settings.categoryId = c.getInt(8);
			settings.categoryCount = c.getInt(9);
			// Column 10 counts the categories marked other than 1; when there are none, for
			// example all NULL or all 1, the subject is unfiltered.
			settings.unfiltered = c.getInt(10) == 0;
			// ORDER BY ZDEFAULTKEY DESC puts the default key first; with no default marked,
			// another key of the configuration may come back, and null comes back only when the
			// configuration has no keys.
			settings.sortKey = c.getString(11);
			settings.dated = c.getInt(12) == 1;
			settings.tagBased = c.getInt(13) == 1;
			return settings;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * A colour as the guide writes it ("#RRGGBB"); grey when it has none or a bad one.
	 */
	static int parseColor(String value) {
		try {
			// Adds a missing "#", so "3366CC" becomes "#3366CC"; null or empty gives grey without
			// parsing.
			return value != null && value.length() > 0 ? Color.parseColor(value.startsWith("#") ? value : "#" + value) : Color.GRAY;
		} catch (IllegalArgumentException e) {
			// Color.parseColor throws on text it cannot read, such as "#12", which falls back to
			// grey as well.
			return Color.GRAY;
		}
	}
}
