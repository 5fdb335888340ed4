/*
 * Picks the visited state to list from the sort key, falling back to the database.
 */
package com.velbevik.model;

import com.velbevik.dao.DatabaseManager;

/**
 * Which visited state a visited-sorted list shows.
 */
public final class VisitChecker {

	private VisitChecker() {
	}

	/**
	 * 1 for the visited POIs, 0 for the others: the sort key names which ("visited" or
	 * "not_visited"); any other key lists the visited ones when the subject has some.
	 */
	public static int getVisitedState(int subjectId, String sortField, DatabaseManager db) {
		// Matching ignores case and looks for substrings, so "Not_Visited" gives 0 and
		// "visited_first" gives 1.
		if (sortField != null && sortField.toLowerCase().contains("visited")) {
			return sortField.toLowerCase().contains("not") ? 0 : 1;
		}
		// Without such a key, the result is 1 if any of the subject's POIs has a visit row with
		// ZVISITED=1, and 0 otherwise.
		return Poi.intQuery(db, "SELECT count(*) FROM ZPOI JOIN ZPOIVISIT ON ZPOIVISIT.ZPOI=ZPOI.Z_PK WHERE ZPOIVISIT.ZVISITED=1"
				+ " AND ZPOI.ZSUBJECT=?", String.valueOf(subjectId)) > 0 ? 1 : 0;
	}
}
