/*
 * Keeps the code of the current city in one static field, filled lazily from
 * GuideCache.getGuideInfo and dropped by clear, and offers lookups of cities, their areas and
 * their names. The getters are synchronized so threads share one cached value. After the guide
 * changes, clear must be called, or the old code keeps coming back.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;

import java.util.ArrayList;

/**
 * The cities of the guides (ZCITY; their areas are cities of region type 6). The code of the city
 * worked with is kept until clear.
 */
public final class CityCache {
	/**
	 * Null until it is first asked for, and again after clear.
	 */
	private static String cityCode;

	private CityCache() {
	}

	/**
	 * The sku of the city worked with: the main city of the guide worked with.
	 */
	public static synchronized String getCityCode(DatabaseManager db) {
		if (cityCode == null) {
			Object[] info = GuideCache.getGuideInfo(db);
			// Element 0 of the guide info is taken as the city code; without a guide the field
			// stays null and the next call asks again.
			cityCode = info != null ? String.valueOf(info[0]) : null;
		}
		return cityCode;
	}

	public static synchronized void clear(DatabaseManager db) {
		cityCode = null;
	}

	public static String fromDb(DatabaseManager db) {
		return getCityCode(db);
	}

	/**
	 * The key a city's route file is named with: the city's sku, else the city worked with.
	 */
	public static String forDatabase(DatabaseManager db, String city) {
		return city != null && city.length() > 0 ? city : getCityCode(db);
	}

	/**
	 * The skus of the cities of the guide (its sku), areas left out.
	 */
	public static ArrayList<String> getCities(DatabaseManager db, String guideSku) {
		// Rows with region type 6 are areas and are left out, as are cities without a sku;
		// ZPOSITION gives the order.
		return GuideCache.strings(db, "SELECT ZCITY.ZSKU FROM ZCITY JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZCITY.ZGUIDE WHERE ZGUIDE.ZSKU=?"
				+ " AND ifnull(ZCITY.ZREGIONTYPE,0)!=6 AND ifnull(ZCITY.ZSKU,'')!='' ORDER BY ZCITY.ZPOSITION", guideSku);
	}

	/**
	 * The name of the city of the id, or of the city of the POI of that row id.
	 */
	public static String getCityName(DatabaseManager db, int id) {
		// The id is tried first as a city id, and only when that finds no name is it tried as a
		// POI row id; when neither matches, the result is "" rather than null.
		String name = Poi.stringQuery(db, "SELECT ZNAME FROM ZCITY WHERE ZIDMTRIP=?", String.valueOf(id));
		if (name == null) {
			name = Poi.stringQuery(db, "SELECT ZCITY.ZNAME FROM ZPOI JOIN ZCITY ON ZCITY.ZIDMTRIP=ZPOI.ZCITY WHERE ZPOI.Z_PK=?",
					String.valueOf(id));
		}
		return name != null ? name : "";
	}

	/**
	 * The zones of the city (its sku): the skus of its areas, or the city itself without areas.
	 */
	public static Cursor getZonesCursor(DatabaseManager db, String city) {
		// The first part lists the areas under the city; the second returns the city's own sku
		// only when the city has no area with a sku. A city with areas A1 and A2 gives those two
		// rows, and a city without areas gives just its own sku.
		return db.rawQuery("SELECT AREA.ZSKU FROM ZCITY AREA JOIN ZCITY CITY ON AREA.ZPARENTREGION=CITY.ZIDMTRIP"
				+ " WHERE CITY.ZSKU=? AND ifnull(AREA.ZSKU,'')!='' UNION SELECT ZSKU FROM ZCITY WHERE ZSKU=?"
				+ " AND NOT EXISTS (SELECT 1 FROM ZCITY AREA WHERE AREA.ZPARENTREGION=ZCITY.ZIDMTRIP AND ifnull(AREA.ZSKU,'')!='')",
				new String[]{city, city});
	}

	/**
	 * Places the user added in the city wait to be suggested.
	 */
	public static boolean hasSuggestions(DatabaseManager db, String city) {
		Cursor c = null;
		try {
			// The cursor is only counted, and finally always closes it.
			c = db.queryPoiSuggestions(city);
			return c != null && c.getCount() > 0;
		} finally {
			com.velbevik.tools.AppUtils.closeCursor(c);
		}
	}
}
