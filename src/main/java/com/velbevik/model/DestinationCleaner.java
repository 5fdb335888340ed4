/*
 * Two writes on ZAIRLINECOMPANY, keyed by a destination's row id: one clears the links of a
 * voyage's destinations before they are removed, the other stores a single link.
 */
package com.velbevik.model;

import android.content.ContentValues;

import com.velbevik.dao.DatabaseManager;

/**
 * The rows that hang on the destinations of a voyage (ZDESTINATIONS): the airlines' check-in
 * links (ZAIRLINECOMPANY).
 */
public final class DestinationCleaner {

	private DestinationCleaner() {
	}

	/**
	 * Drops the check-in links of the voyage's destinations that are about to be removed: those
	 * without a local id of their own.
	 */
	public static void cleanVoyage(DatabaseManager db, int voyageId) {
		// A local id that is NULL, empty or the text 'null' counts as none, so destinations with a
		// real local id keep their links.
		db.execSql("DELETE FROM ZAIRLINECOMPANY WHERE ZDESTINATIONS IN (SELECT Z_PK FROM ZDESTINATIONS WHERE ZVOYAGEID=?"
				+ " AND (ZIDLOCAL IS NULL OR ZIDLOCAL LIKE '' OR ZIDLOCAL LIKE 'null'))", new String[]{String.valueOf(voyageId)});
	}

	/**
	 * Stores the check-in address of the destination's airline for a language; one per language
	 * and destination.
	 */
	public static boolean insertCheckInLink(DatabaseManager db, String url, int destinationRowId, String language) {
		ContentValues values = new ContentValues();
		values.put("ZURL", url);
		values.put("ZDESTINATIONS", destinationRowId);
		values.put("ZLANGUAGE", language);
		return db.replaceRow("ZAIRLINECOMPANY", values) > 0;
	}
}
