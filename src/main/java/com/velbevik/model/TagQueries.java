/*
 * Builds count and cursor queries over tag links. A POI is tied to a tag either by its ZIDMTRIP
 * or, when ZMODELIDSHARE is positive, by a matching ZIDSHARE. For subject tags, only POIs passing
 * Poi.SHOWN count. Subject tags come from ZMODELTAG and ZTAG, which carry a selection flag. Tour
 * tags come from ZMODELTRAVELTAG and ZTAGTRAVEL and always read as selected.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;

/**
 * The tags of a subject's POIs (ZMODELTAG, ZTAG) and the user's choice of them; the tags of the
 * voyage's tours (ZMODELTRAVELTAG, ZTAGTRAVEL).
 */
public final class TagQueries {

	private TagQueries() {
	}

	/** The guide tags of a subject's shown POIs; needs ZSUBJECT. */
	private static final String SUBJECT_TAGS = " FROM ZTAG WHERE ZTAG.ZIDMTRIP IN (SELECT ZMODELTAG.ZTAG FROM ZMODELTAG JOIN ZPOI"
			+ " ON ZMODELTAG.ZMODELTYPE='poi' AND (ZMODELTAG.ZMODELID=ZPOI.ZIDMTRIP OR ZMODELTAG.ZMODELIDSHARE>0 AND ZMODELTAG.ZMODELIDSHARE=ZPOI.ZIDSHARE)"
			+ " WHERE ZPOI.ZSUBJECT=? AND" + Poi.SHOWN + ")";

	/**
	 * Some POI of the subject (a favourite one, with favoritesOnly) has a chosen tag.
	 */
	public static boolean hasPois(int subjectId, boolean favoritesOnly, DatabaseManager db) {
		// A null ZISSELECTED counts as chosen. One linked chosen tag is enough for a POI to count.
		return Poi.intQuery(db, "SELECT count(*) FROM ZPOI WHERE ZPOI.ZSUBJECT=? AND" + Poi.SHOWN
				+ (favoritesOnly ? " AND ZPOI.ZFAVORITE=1" : "")
				+ " AND EXISTS (SELECT 1 FROM ZMODELTAG JOIN ZTAG ON ZTAG.ZIDMTRIP=ZMODELTAG.ZTAG WHERE ZMODELTAG.ZMODELTYPE='poi'"
				+ " AND (ZMODELTAG.ZMODELID=ZPOI.ZIDMTRIP OR ZMODELTAG.ZMODELIDSHARE>0 AND ZMODELTAG.ZMODELIDSHARE=ZPOI.ZIDSHARE)"
				+ " AND ifnull(ZTAG.ZISSELECTED,1)=1)", String.valueOf(subjectId)) > 0;
	}

	/**
	 * Every tag of the subject's POIs (or of the voyage's tours) is chosen.
	 */
	public static boolean areAllTagsSelected(int subjectId, boolean passTour, DatabaseManager db) {
		if (passTour) {
			// Tour tags always read as selected (getPassTourTags returns 1 for each), so no query
			// is run.
			return true;
		}
		// Counts the subject's tags whose flag is set to anything other than 1. Zero such tags,
		// including a subject with no tags, means all are selected.
		return Poi.intQuery(db, "SELECT count(*)" + SUBJECT_TAGS + " AND ifnull(ZTAG.ZISSELECTED,1)!=1", String.valueOf(subjectId)) <= 0;
	}

	/**
	 * The tags of the voyage's tours for the subject's POIs, by name.
	 */
	public static Cursor getPassTourTags(int subjectId, DatabaseManager db) {
		// Hidden tour tags (ZVISIBLE set to something other than 1) are left out. The constant 1
		// AS ZISSELECTED makes every row read as chosen. GROUP BY keeps one row for a tag linked
		// through several POIs.
		return db.rawQuery("SELECT ZTAGTRAVEL.ZNAME AS ZCATEGORYTRANSLATION_zname, ZTAGTRAVEL.ZIDMTRIP AS zidmtrip, 1 AS ZISSELECTED"
				+ " FROM ZTAGTRAVEL WHERE ifnull(ZTAGTRAVEL.ZVISIBLE,1)=1 AND ZTAGTRAVEL.ZIDMTRIP IN (SELECT ZMODELTRAVELTAG.ZTAG"
				+ " FROM ZMODELTRAVELTAG JOIN ZPOI ON ZMODELTRAVELTAG.ZMODELID=ZPOI.ZIDMTRIP OR ZMODELTRAVELTAG.ZMODELIDSHARE>0"
				+ " AND ZMODELTRAVELTAG.ZMODELIDSHARE=ZPOI.ZIDSHARE WHERE ZPOI.ZSUBJECT=?)"
				+ " GROUP BY ZTAGTRAVEL.ZIDMTRIP ORDER BY ZTAGTRAVEL.ZNAME COLLATE NOCASE", new String[]{String.valueOf(subjectId)});
	}
}
