/*
 * Answers two questions about a city from the guide database: whether it or a region under it has
 * metro stations, and which key its route files use, taken from CityCache.
 */
package com.velbevik.model;

import com.velbevik.dao.DatabaseManager;

/**
 * What data a city has.
 */
public final class AccessChecker {

	private AccessChecker() {
	}

	/**
	 * The city (its sku) has metro stations.
	 */
	public static boolean hasMetroData(String city, DatabaseManager db) {
		return Poi.intQuery(db, "SELECT count(*) FROM ZSTATIONNAME JOIN ZCITY ON ZCITY.ZIDMTRIP=ZSTATIONNAME.ZCITY"
				+ " WHERE ZCITY.ZSKU=? OR ZCITY.ZPARENTREGION IN (SELECT ZIDMTRIP FROM ZCITY WHERE ZSKU=?)", city, city) > 0;
	}

	/**
	 * The key of the route files of the city worked with.
	 */
	public static String getPathKey(DatabaseManager db) {
		return CityCache.getCityCode(db);
	}
}
