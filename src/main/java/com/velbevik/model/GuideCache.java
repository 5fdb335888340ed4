/*
 * Answers questions about the guides in the local database, and sets which guide is in use,
 * through static methods over a DatabaseManager. Most queries nest the CURRENT subquery, so they
 * all follow the same guide: the row with ZISSELECTED set, else the one with ZISMAIN set, else the
 * lowest ZIDMTRIP. setSelected moves that flag. Every later call then reads the new guide, since
 * nothing is cached here. longQuery and strings each run one read and always close the cursor. On
 * failure they log the error and give -1 or an empty list.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.AppPaths;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The guides on the device (ZGUIDE) and what was downloaded of them (ZDATADOWNLOAD). The guide
 * worked with is the selected one (ZISSELECTED), else the main one.
 */
public final class GuideCache {

	/**
	 * Only static methods; no instance is ever made.
	 */
	private GuideCache() {
	}

	/** The guide worked with. */
	static final String CURRENT = "SELECT ZIDMTRIP FROM ZGUIDE ORDER BY ifnull(ZISSELECTED,0) DESC, ifnull(ZISMAIN,0) DESC, ZIDMTRIP LIMIT 1";

	/**
	 * With ZGUIDE empty, the CURRENT subquery is NULL, so the outer query matches no row;
	 * getTripKey checks the result for null.
	 */
	private static String currentSku(DatabaseManager db) {
		return Poi.stringQuery(db, "SELECT ZSKU FROM ZGUIDE WHERE ZIDMTRIP=(" + CURRENT + ")");
	}

	/**
	 * The location (the sku of the guide's main city), the guide's sku and its id; null without
	 * a guide.
	 */
	public static Object[] getGuideInfo(DatabaseManager db) {
		Cursor c = null;
		try {
			// The third column is the guide's main city, else its city with the lowest ZPOSITION;
			// it is NULL when the guide has no city.
			c = db.rawQuery("SELECT ZGUIDE.ZSKU, ZGUIDE.ZIDMTRIP, (SELECT ZCITY.ZSKU FROM ZCITY WHERE ZCITY.ZGUIDE=ZGUIDE.ZIDMTRIP"
					+ " ORDER BY ifnull(ZCITY.ZISMAIN,0) DESC, ZCITY.ZPOSITION LIMIT 1) FROM ZGUIDE WHERE ZGUIDE.ZIDMTRIP=(" + CURRENT + ")", null);
			// No stored guide gives no row and so null.
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			// The location falls back to the guide's own sku when no city was found. Guide sku X
			// with main city Y gives {Y, X, id}; with no city it gives {X, X, id}. Index 2 is an
			// Integer.
			return new Object[]{c.getString(2) != null ? c.getString(2) : c.getString(0), c.getString(0), c.getInt(1)};
		} catch (Exception e) {
			// A failed query also ends in null, so callers can't tell it from having no guide.
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * Like getGuideInfo, for the guide of the city (its sku).
	 */
	public static Object[] getGuideInfoForCity(String city, DatabaseManager db) {
		Cursor c = null;
		try {
			// The LEFT JOIN keeps guides that have no cities, so the argument may be a city's sku
			// or the guide's own. There is no ORDER BY, so with several matches LIMIT 1 takes
			// whichever row comes first.
			c = db.rawQuery("SELECT ZGUIDE.ZSKU, ZGUIDE.ZIDMTRIP FROM ZGUIDE LEFT JOIN ZCITY ON ZCITY.ZGUIDE=ZGUIDE.ZIDMTRIP"
					+ " WHERE ZCITY.ZSKU=? OR ZGUIDE.ZSKU=? LIMIT 1", new String[]{city, city});
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			// Unlike getGuideInfo, index 0 is the argument exactly as passed; it is not looked up.
			return new Object[]{city, c.getString(0), c.getInt(1)};
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * The guide's name, in the display language when translated is set.
	 */
	public static String getGuideName(boolean translated, DatabaseManager db) {
		// The translation row belongs to the current guide (model type 'guide', id its ZIDMTRIP)
		// and to the language flagged ZUSERLANGUAGE=1.
		String name = translated ? Poi.stringQuery(db, "SELECT ZTRANSLATION.ZNAME FROM ZTRANSLATION WHERE ZMODELTYPE='guide'"
				+ " AND ZMODELID=(" + CURRENT + ") AND ZLANGUAGE=(SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1)") : null;
		// Falls back to the untranslated name when translated is false or no translation row
		// exists.
		if (name == null) {
			name = Poi.stringQuery(db, "SELECT ZNAME FROM ZGUIDE WHERE ZIDMTRIP=(" + CURRENT + ")");
		}
		// Gives the empty string, never null, when there is no guide.
		return name != null ? name : "";
	}

	/**
	 * The guide's name as the web addresses of the guide write it: lower case, dashes for spaces.
	 */
	public static String getGuideSlug(DatabaseManager db) {
		// Lower-casing uses Locale.US, so a device locale such as Turkish can't change the
		// letters. Each run of characters outside a-z and 0-9 becomes one dash. A stripped name of
		// 'Old  Town!' gives 'old-town-': the trailing dash stays because trim ran before the
		// replacement.
		return Poi.stripAccents(getGuideName(false, db)).trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
	}

	public static String getGuideTitle(DatabaseManager db) {
		return getGuideSlug(db);
	}

	public static String getGuideKey(DatabaseManager db) {
		return currentSku(db);
	}

	public static String getStoreIdentifier(DatabaseManager db) {
		return currentSku(db);
	}

	/**
	 * The part of addresses that names the guide's trips: its sku in lower case.
	 */
	public static String getTripKey(DatabaseManager db) {
		String sku = currentSku(db);
		// Gives the empty string, not null, when there is no guide; Locale.US keeps the result the
		// same on every device locale.
		return sku != null ? sku.toLowerCase(Locale.US) : "";
	}

	/**
	 * The region the guide covers: the sku of its main city, else its own; never null.
	 */
	public static String getRegionCode(boolean mainCity, DatabaseManager db) {
		// mainCity picks the location (the main city's sku, else the guide's sku); false picks the
		// guide's sku.
		Object[] info = getGuideInfo(db);
		if (info == null) {
			// Having no guide and a failed query both give the empty string.
			return "";
		}
		return String.valueOf(mainCity ? info[0] : info[1]);
	}

	/**
	 * When the guide's content was last written here.
	 */
	public static long getDataTimestamp(DatabaseManager db) {
		// With no download row for the sku, max() is NULL, so longQuery gives -1 and Math.max
		// turns it into 0.
		return Math.max(0, longQuery(db, "SELECT max(ZTIMESTAMP) FROM ZDATADOWNLOAD WHERE ZSKU=?", currentSku(db)));
	}

	public static long getLastUpdateTime(DatabaseManager db) {
		return getDataTimestamp(db);
	}

	/**
	 * When the guide's content was first written here.
	 */
	public static long getInstallTime(DatabaseManager db) {
		// Unlike getDataTimestamp, this looks at the downloads of every sku and skips rows without
		// a positive timestamp.
		long time = longQuery(db, "SELECT min(ZTIMESTAMP) FROM ZDATADOWNLOAD WHERE ZTIMESTAMP>0", (String[]) null);
		// With no such row, or on failure (-1), the current time is returned, so a fresh device
		// reads as installed now.
		return time > 0 ? time : System.currentTimeMillis();
	}

	/**
	 * When the server last changed the guide.
	 */
	public static long getServerUpdateTime(DatabaseManager db) {
		// No guide, a NULL ZUPDATETIMESTAMP or a failure all give -1 from longQuery, which becomes
		// 0.
		return Math.max(0, longQuery(db, "SELECT ZUPDATETIMESTAMP FROM ZGUIDE WHERE ZIDMTRIP=(" + CURRENT + ")", (String[]) null));
	}

	/**
	 * The content of the guide of the city is as new as the server's.
	 */
	public static boolean isUpToDate(DatabaseManager db, String city, boolean a, boolean b, boolean c) {
		// Both maxima cover every guide matched by the city's sku or by the guide's own sku.
		long local = longQuery(db, "SELECT max(ZDATADOWNLOAD.ZTIMESTAMP) FROM ZDATADOWNLOAD JOIN ZGUIDE ON ZGUIDE.ZSKU=ZDATADOWNLOAD.ZSKU"
				+ " LEFT JOIN ZCITY ON ZCITY.ZGUIDE=ZGUIDE.ZIDMTRIP WHERE ZCITY.ZSKU=? OR ZGUIDE.ZSKU=?", city, city);
		long server = longQuery(db, "SELECT max(ZGUIDE.ZUPDATETIMESTAMP) FROM ZGUIDE LEFT JOIN ZCITY ON ZCITY.ZGUIDE=ZGUIDE.ZIDMTRIP"
				+ " WHERE ZCITY.ZSKU=? OR ZGUIDE.ZSKU=?", city, city);
		// No download gives local -1 and so false. With no server time (-1), any positive local
		// time counts as current. Local 500 with server 600 gives false; local 600 with server 600
		// gives true.
		return local > 0 && local >= server;
	}

	/**
	 * Where the data files of the guide are kept.
	 */
	public static String getDataPath(DatabaseManager db, String sku) {
		// The sku is appended as-is under the app's data directory.
		return AppPaths.getInstance(db.context).getDataDir() + "/" + sku;
	}

	/**
	 * An advertisement is active for the main voyage.
	 */
	public static boolean isPubAvailable(DatabaseManager db) {
		// True when any ZACTIVEITEM row is active and typed pub, ad or ads in any letter case; the
		// query doesn't filter by guide.
		return Poi.intQuery(db, "SELECT count(*) FROM ZACTIVEITEM WHERE ZISACTIVE=1 AND lower(ZACTIVEITEMTYPE) IN ('pub','ad','ads')") > 0;
	}

	public static ArrayList<String> queryGuideSkus(DatabaseManager db) {
		// Skus of all stored guides in ZIDMTRIP order, skipping NULL and empty ones.
		return strings(db, "SELECT ZSKU FROM ZGUIDE WHERE ifnull(ZSKU,'')!='' ORDER BY ZIDMTRIP");
	}

	/**
	 * The skus of the guides whose content is on the device.
	 */
	public static ArrayList<String> getAllGuides(DatabaseManager db) {
		// DISTINCT is needed because one sku can have several download rows.
		return strings(db, "SELECT DISTINCT ZSKU FROM ZDATADOWNLOAD WHERE ifnull(ZSKU,'')!='' ORDER BY ZSKU");
	}

	/**
	 * The codes of the languages of the guide.
	 */
	public static ArrayList<String> getLanguages(DatabaseManager db) {
		// The languages come from the language configuration of the current guide; GROUP BY lists
		// a code only once even when the configuration lists it twice.
		return strings(db, "SELECT ZLANGUAGE.ZCODE FROM ZLANGUAGECONFITEM JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE"
				+ " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF=(SELECT ZLANGUAGECONF FROM ZGUIDE WHERE ZIDMTRIP=(" + CURRENT + "))"
				+ " GROUP BY ZLANGUAGE.ZCODE ORDER BY ZLANGUAGE.ZPOSITION");
	}

	/**
	 * The sku of the guide worked with.
	 */
	public static String fromDb(DatabaseManager db) {
		return currentSku(db);
	}

	/**
	 * There is a guide or a city of the sku.
	 */
	public static boolean exists(String sku, DatabaseManager db) {
		// Both sides are lower-cased, so the match ignores ASCII letter case; the counts from both
		// tables are added together.
		return Poi.intQuery(db, "SELECT (SELECT count(*) FROM ZGUIDE WHERE lower(ZSKU)=lower(?))+(SELECT count(*) FROM ZCITY WHERE lower(ZSKU)=lower(?))",
				sku, sku) > 0;
	}

	/**
	 * The content of the guide of the sku is on the device.
	 */
	public static boolean isAvailable(DatabaseManager db, String sku, boolean a, boolean b, boolean c) {
		// Only the presence of a ZDATADOWNLOAD row is checked, ignoring case.
		return Poi.intQuery(db, "SELECT count(*) FROM ZDATADOWNLOAD WHERE lower(ZSKU)=lower(?)", sku) > 0;
	}

	/**
	 * Makes the guide of the sku (or of the city of the sku) the one worked with; null for none.
	 */
	public static void setSelected(String sku, DatabaseManager db) {
		if (sku == null || sku.length() == 0) {
			// Clears every flag, so CURRENT falls back to the main guide.
			db.execSql("UPDATE ZGUIDE SET ZISSELECTED=0", null);
			return;
		}
		// Every row is rewritten: guides whose sku matches, or that own a city with that sku, get
		// 1 and all others 0. A sku that matches nothing clears all flags, the same as passing
		// null. With several matches, CURRENT takes the lowest ZIDMTRIP among them.
		db.execSql("UPDATE ZGUIDE SET ZISSELECTED=CASE WHEN lower(ZSKU)=lower(?) OR ZIDMTRIP IN (SELECT ZGUIDE FROM ZCITY WHERE lower(ZSKU)=lower(?))"
				+ " THEN 1 ELSE 0 END", new String[]{sku, sku});
	}

	public static void select(String sku, DatabaseManager db) {
		setSelected(sku, db);
	}

	public static void cacheFor(String city, DatabaseManager db) {
		setSelected(city, db);
	}

	/**
	 * Removes the content of the guide of the code: its POIs, cities, records and the guide.
	 */
	public static void deleteGuide(DatabaseManager db, String sku) {
		// The order matters: POIs are found through cities, and cities through the guide row.
		// Deleting the guide first would leave the later subqueries matching nothing and their
		// rows behind.
		String[] args = {sku};
		String cities = "(SELECT ZCITY.ZIDMTRIP FROM ZCITY JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZCITY.ZGUIDE WHERE ZGUIDE.ZSKU=?)";
		// Only POIs with a positive ZIDMTRIP are removed; other POIs in those cities stay.
		db.execSql("DELETE FROM ZPOI WHERE ifnull(ZIDMTRIP,0)>0 AND ZCITY IN " + cities, args);
		db.execSql("DELETE FROM ZCITY WHERE ZGUIDE IN (SELECT ZIDMTRIP FROM ZGUIDE WHERE ZSKU=?)", args);
		db.execSql("DELETE FROM ZDATADOWNLOAD WHERE ZSKU=?", args);
		db.execSql("DELETE FROM ZGUIDE WHERE ZSKU=?", args);
	}

	/**
	 * -1 stands for no row, a NULL value or a failure; callers turn it into 0 or a default.
	 */
	static long longQuery(DatabaseManager db, String sql, String... args) {
		Cursor c = null;
		try {
			c = db.rawQuery(sql, args);
			return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return -1;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	static ArrayList<String> strings(DatabaseManager db, String sql, String... args) {
		ArrayList<String> values = new ArrayList<>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, args);
			// A null cursor leaves the list empty; a failure midway keeps the values already read.
			while (c != null && c.moveToNext()) {
				values.add(c.getString(0));
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(c);
		}
		return values;
	}
}
