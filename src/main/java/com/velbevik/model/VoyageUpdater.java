/*
 * Switches the selected guide to the city's and clears cached cities. It then flags the main
 * voyage for refresh and resets the itinerary.
 */
package com.velbevik.model;

import com.velbevik.dao.DatabaseManager;

/**
 * Starting over in a city of the voyage.
 */
public final class VoyageUpdater {

	private VoyageUpdater() {
	}

	/**
	 * Works with the guide of the city from now on; the main voyage is fetched again at the next
	 * sync and the current itinerary is read again.
	 */
	public static void update(String city, DatabaseManager db) {
		GuideCache.setSelected(city, db);
		CityCache.clear(db);
		// Only rows with ZISMAIN=1 are flagged; other voyages keep their flag.
		db.execSql("UPDATE ZVOYAGE SET ZSHOULDUPDATE=1 WHERE ZISMAIN=1", null);
		Itinerary.reset();
	}
}
