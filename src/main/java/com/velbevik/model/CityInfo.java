/*
 * Looks up the name of the cached current city by its sku and gives "" when there is no such city.
 */
package com.velbevik.model;

import com.velbevik.dao.DatabaseManager;

/**
 * The city the journal is about.
 */
public final class CityInfo {

	private CityInfo() {
	}

	/**
	 * The name of the main city of the guide worked with, or "".
	 */
	public static String getCityName(DatabaseManager db) {
		String name = Poi.stringQuery(db, "SELECT ZNAME FROM ZCITY WHERE ZSKU=?", CityCache.getCityCode(db));
		return name != null ? name : "";
	}
}
