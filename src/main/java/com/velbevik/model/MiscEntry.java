/*
 * Loads the guide-configured entries of the More panel and gives them display titles. loadAll
 * builds one entry per ZGUIDESCREENITEM row with a non-empty key, taking icon and subtitle from
 * whichever linked subject, category, article category or ancillary row exists; getTitle later
 * turns the key into text through the app's string resources.
 */
package com.velbevik.model;

import android.content.res.Resources;
import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * An extra entry of the More panel that the guide configures (a ZGUIDESCREENITEM with a
 * specific key), after the built-in ones.
 */
public final class MiscEntry {
	private int id;
	private String key;
	private String icon;
	public String subtitle;

	public int getId() {
		return id;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * The app's text for the entry's key, or the key itself when the app has none.
	 */
	public String getTitle(Resources resources) {
		// getIdentifier looks the key up as a string resource name in that package and gives 0
		// when there is none, which makes the raw key the title.
		int resId = resources.getIdentifier(key, "string", "com.Kurdistan_tourism.guide");
		return resId != 0 ? resources.getString(resId) : key;
	}

	public static ArrayList<MiscEntry> loadAll(DatabaseManager db) {
		ArrayList<MiscEntry> entries = new ArrayList<>();
		Cursor c = null;
		try {
			// coalesce takes the first non-null symbol and name in the order subject, category,
			// article category, ancillary.
			c = db.rawQuery("SELECT ZGUIDESCREENITEM.ZIDMTRIP, ZGUIDESCREENITEM.ZSPECIFIC, coalesce(ZSUBJECT.ZSYMBOL, ZCATEGORY.ZSYMBOL,"
					+ " ZARTICLECATEGORY.ZSYMBOL, ZANCILLARY.ZSYMBOL), coalesce(ZSUBJECT.ZNAME, ZCATEGORY.ZNAME, ZARTICLECATEGORY.ZNAME, ZANCILLARY.ZNAME)"
					+ " FROM ZGUIDESCREENITEM"
					+ " LEFT JOIN ZSUBJECT ON ZSUBJECT.ZIDMTRIP=ZGUIDESCREENITEM.ZSUBJECT"
					+ " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZGUIDESCREENITEM.ZCATEGORY"
					+ " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.ZIDMTRIP=ZGUIDESCREENITEM.ZARTICLECATEGORY"
					+ " LEFT JOIN ZANCILLARY ON ZANCILLARY.ZIDMTRIP=ZGUIDESCREENITEM.ZANCILLARY"
					+ " WHERE ifnull(ZGUIDESCREENITEM.ZSPECIFIC,'')!='' ORDER BY ZGUIDESCREENITEM.ZPOSITION", null);
			while (c != null && c.moveToNext()) {
				MiscEntry entry = new MiscEntry();
				entry.id = c.getInt(0);
				entry.key = c.getString(1);
				entry.icon = c.getString(2);
				entry.subtitle = c.getString(3);
				entries.add(entry);
			}
		} catch (Exception e) {
			// A failing query is logged and the entries read so far are returned; the cursor is
			// closed either way.
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return entries;
	}
}
