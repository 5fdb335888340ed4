/*
 * Static helpers over ZPOI and ZCATEGORY. Counts and flags come through Poi.intQuery, lists come
 * back as cursors the caller must close, and the set methods write ZISACTIVE on POIs and
 * ZISSELECTED on categories. The selection written here is what BrowseSettings later reads as
 * unfiltered or not, and both sides treat a NULL selection as chosen.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.location.LocationProvider;

/**
 * The categories of the subjects (ZCATEGORY) and the user's choice of them, and the selection of
 * a subject's POIs.
 */
public final class CategoryQuery {

	private CategoryQuery() {
	}

	/**
	 * The POI lists hide distances while no location is known to measure them from.
	 */
	public static boolean isDistanceHidden() {
		// Asks the shared LocationProvider for its last fix, so distances stay hidden until one
		// exists.
		return LocationProvider.getInstance().getLastLocation() == null;
	}

	public static boolean hasPois(int categoryId, DatabaseManager db) {
		return Poi.intQuery(db, "SELECT count(*) FROM ZPOI WHERE ZCATEGORY=? AND" + Poi.SHOWN, String.valueOf(categoryId)) > 0;
	}

	/**
	 * Some POI of the subject has dated hours.
	 */
	public static boolean hasDates(DatabaseManager db, int subjectId) {
		return Poi.intQuery(db, "SELECT count(*) FROM ZPOI JOIN ZOPERATIONHOURS OH ON OH.ZPOI=ZPOI.ZIDMTRIP WHERE ZPOI.ZSUBJECT=? AND"
				+ Poi.SHOWN + " AND (OH.ZONDATE>0 OR OH.ZSTARTDATE>0)", String.valueOf(subjectId)) > 0;
	}

	/**
	 * The categories the trip planner fills a trip with, in the display language.
	 */
	public static Cursor getCategories(DatabaseManager db) {
		// The translation subquery takes the name in the language marked ZUSERLANGUAGE=1, and
		// coalesce falls back to the category's own ZNAME when no translation exists. GROUP BY
		// keeps one row per category when several configuration items name it, and the _id alias
		// is the id column that Android cursor adapters require.
		return db.rawQuery("SELECT ZCATEGORY.ZIDMTRIP AS _id, ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP,"
				+ " coalesce((SELECT T.ZNAME FROM ZTRANSLATION T WHERE T.ZMODELTYPE='category' AND T.ZMODELID=ZCATEGORY.ZIDMTRIP"
				+ " AND T.ZLANGUAGE=(SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1)), ZCATEGORY.ZNAME) AS ZCATEGORY_ZNAME,"
				+ " ZCATEGORY.ZSYMBOL AS ZSYMBOL, ZSUBJECTCONFCATEGORYITEM.ZINTENSITY_WEIGHT AS ZINTENSITY_WEIGHT,"
				+ " ZSUBJECTCONFCATEGORYITEM.ZMAX_NUM_GENIUS AS ZMAX_NUM_GENIUS, ZSUBJECTCONFCATEGORYITEM.ZDURATION AS ZDURATION"
				+ " FROM ZSUBJECTCONFCATEGORYITEM JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZSUBJECTCONFCATEGORYITEM.ZCATEGORY"
				+ " WHERE ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 GROUP BY ZCATEGORY.ZIDMTRIP ORDER BY ZSUBJECTCONFCATEGORYITEM.ZPOSITION", null);
	}

	/**
	 * How many POIs the subject shows, the subject, and its first POI.
	 */
	public static Object[] loadCategoryCounts(int subjectId, DatabaseManager db) {
		// Math.max keeps the count from going below zero.
		int count = Math.max(0, Poi.intQuery(db, "SELECT count(*) FROM ZPOI WHERE ZSUBJECT=? AND" + Poi.SHOWN, String.valueOf(subjectId)));
		// Takes the row id of the shown POI with the lowest ZPOPULARITYRANK; with ranks 3, 1 and 7
		// it picks the rank-1 row.
		int first = Poi.intQuery(db, "SELECT Z_PK FROM ZPOI WHERE ZSUBJECT=? AND" + Poi.SHOWN + " ORDER BY ZPOPULARITYRANK LIMIT 1",
				String.valueOf(subjectId));
		// Callers read the array by position: index 0 is the count, 1 the subject id and 2 the
		// first POI's row id.
		return new Object[]{count, subjectId, first};
	}

	/**
	 * The POIs of the subject; with activeOnly only the active ones.
	 */
	public static Cursor queryByMode(int subjectId, boolean activeOnly, DatabaseManager db) {
		// ifnull makes a POI whose ZHIDDEN is NULL count as visible, so only ZHIDDEN=1 hides it.
		return db.rawQuery("SELECT Z_PK AS _id, ZIDMTRIP, ZNAME, ZISACTIVE FROM ZPOI WHERE ZSUBJECT=? AND ifnull(ZHIDDEN,0)!=1"
				+ (activeOnly ? " AND ZISACTIVE=1" : ""), new String[]{String.valueOf(subjectId)});
	}

	/**
	 * Sets whether the subject's POIs are active (1) or not (0).
	 */
	public static void setMode(int subjectId, int active, DatabaseManager db) {
		// Writes every POI of the subject, hidden ones included.
		db.execSql("UPDATE ZPOI SET ZISACTIVE=? WHERE ZSUBJECT=?", new String[]{String.valueOf(active), String.valueOf(subjectId)});
	}

	public static void setActive(boolean active, int poiId, DatabaseManager db) {
		db.execSql("UPDATE ZPOI SET ZISACTIVE=? WHERE Z_PK=?", new String[]{active ? "1" : "0", String.valueOf(poiId)});
	}

	public static boolean isActive(int subjectId, int poiId, DatabaseManager db) {
		return Poi.intQuery(db, "SELECT count(*) FROM ZPOI WHERE Z_PK=? AND ZSUBJECT=? AND ZISACTIVE=1",
				String.valueOf(poiId), String.valueOf(subjectId)) > 0;
	}

	/**
	 * Chooses (1) or leaves out (0) the category.
	 */
	public static void setCategoryStatus(int categoryId, int selected, DatabaseManager db) {
		db.execSql("UPDATE ZCATEGORY SET ZISSELECTED=? WHERE ZIDMTRIP=?", new String[]{String.valueOf(selected), String.valueOf(categoryId)});
	}

	public static boolean isCategoryEnabled(int categoryId, DatabaseManager db) {
		// A NULL ZISSELECTED reads as 1, so a category that was never set counts as enabled.
		return Poi.intQuery(db, "SELECT ifnull(ZISSELECTED,1) FROM ZCATEGORY WHERE ZIDMTRIP=?", String.valueOf(categoryId)) == 1;
	}
}
