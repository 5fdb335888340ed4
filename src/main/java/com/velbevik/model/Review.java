/*
 * Reads and writes the user's review rows for POIs. A single lookup joins the POI name with its
 * latest rating and review text. Saving rewrites the POI's existing row or inserts one. A group of
 * queries shares the UNSUGGESTED clause to fetch, count and flag a city's reviews that still wait
 * to be suggested. markAsSuggested flags exactly the rows that findUnsuggestedReviews returns for
 * the same city, as long as no review changed in between. Facebook posting is kept per POI as a
 * timestamp column, which is set or cleared.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's review of a POI (ZREVIEW, ZPOI being the POI's row id) with the user's rating of it
 * (ZUSERRATING).
 */
public final class Review {
	public String poiName;
	public float rating;
	public String text;
	public String imageUrl;

	/**
	 * The review as a suggestion for the guide (poi_review).
	 */
	public String toJson(String identifier) {
		JSONObject json = new JSONObject();
		try {
			json.put("text", text);
			json.put("value", rating);
			json.put("image_url", imageUrl);
			json.put("iphone_poi_id", identifier);
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The POI's name with the user's review and rating of it; null for an unknown POI.
	 */
	public static Review findReview(int poiId, DatabaseManager db) {
		Cursor c = null;
		try {
			// Each subquery keeps only the highest-Z_PK rating or review of the POI, so the newest
			// row wins. The column is null when the POI has none.
			c = db.rawQuery("SELECT ZPOI.ZNAME, (SELECT ZRATING FROM ZUSERRATING WHERE ZUSERRATING.ZPOI=ZPOI.Z_PK ORDER BY Z_PK DESC LIMIT 1),"
					+ " (SELECT ZTEXT FROM ZREVIEW WHERE ZREVIEW.ZPOI=ZPOI.Z_PK ORDER BY Z_PK DESC LIMIT 1)"
					+ " FROM ZPOI WHERE ZPOI.Z_PK=?", new String[]{String.valueOf(poiId)});
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			Review review = new Review();
			// The name from Poi.getPoiName is preferred; the raw ZNAME column is used only when
			// that returns null.
			review.poiName = Poi.getPoiName(poiId, db);
			if (review.poiName == null) {
				review.poiName = c.getString(0);
			}
			review.rating = c.getFloat(1);
			review.text = c.getString(2);
			return review;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * Stores the text of the user's review of the POI; it waits to be suggested again.
	 */
	public static boolean saveReviewText(int poiId, String text, Context context) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		ContentValues values = new ContentValues();
		values.put("ZTEXT", text);
		values.put("ZALREADYSUGGESTED", 0);
		values.put("ZUPDATEDAT", System.currentTimeMillis());
		// Update comes first. An existing row for the POI gets the new text and is flagged
		// unsuggested again. Only when no row changed is a new row inserted, with the POI and
		// creation time added.
		if (db.update("ZREVIEW", "ZPOI=" + poiId, values) > 0) {
			return true;
		}
		values.put("ZPOI", poiId);
		values.put("ZCREATEDAT", System.currentTimeMillis());
		return db.insert("ZREVIEW", values) > 0;
	}

	/**
	 * Shared tail of the pending-review queries. It keeps reviews not yet suggested (a null flag
	 * counts as 0) with non-empty text, whose POI's city or that city's guide has the given SKU.
	 * Its two placeholders are both filled with the city.
	 */
	private static final String UNSUGGESTED = " FROM ZREVIEW JOIN ZPOI ON ZPOI.Z_PK=ZREVIEW.ZPOI LEFT JOIN ZCITY ON ZCITY.ZIDMTRIP=ZPOI.ZCITY"
			+ " LEFT JOIN ZGUIDE ON ZGUIDE.ZIDMTRIP=ZCITY.ZGUIDE WHERE ifnull(ZREVIEW.ZALREADYSUGGESTED,0)=0"
			+ " AND ifnull(ZREVIEW.ZTEXT,'')!='' AND (ZCITY.ZSKU=? OR ZGUIDE.ZSKU=?)";

	/**
	 * The reviews of the city's POIs not suggested yet: text, POI id and rating.
	 */
	public static Cursor findUnsuggestedReviews(DatabaseManager db, String city) {
		return db.rawQuery("SELECT ZREVIEW.ZTEXT, ZPOI.ZIDMTRIP, (SELECT ZRATING FROM ZUSERRATING WHERE ZUSERRATING.ZPOI=ZPOI.Z_PK"
				+ " ORDER BY Z_PK DESC LIMIT 1)" + UNSUGGESTED, new String[]{city, city});
	}

	public static boolean hasPending(DatabaseManager db, String city) {
		// True when the count over the same clause is above zero.
		return Poi.intQuery(db, "SELECT count(*)" + UNSUGGESTED, city, city) > 0;
	}

	public static void markAsSuggested(DatabaseManager db, String city) {
		db.execSql("UPDATE ZREVIEW SET ZALREADYSUGGESTED=1 WHERE Z_PK IN (SELECT ZREVIEW.Z_PK" + UNSUGGESTED + ")", new String[]{city, city});
	}

	/**
	 * The review of the POI was posted on Facebook now.
	 */
	public static void markPublished(DatabaseManager db, int poiId) {
		db.execSql("UPDATE ZREVIEW SET ZPOSTONFACEBOOKAT=? WHERE ZPOI=?", new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(poiId)});
	}

	public static void markUnpublished(DatabaseManager db, int poiId) {
		db.execSql("UPDATE ZREVIEW SET ZPOSTONFACEBOOKAT=NULL WHERE ZPOI=?", new String[]{String.valueOf(poiId)});
	}
}
