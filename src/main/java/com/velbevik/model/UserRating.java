package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserRating {
	public float rating;
	public int poiId;

	/**
	 * Returns an open cursor the caller must close, or null after a logged error.
	 */
	public static Cursor findUnsuggestedRatings(DatabaseManager context, String sku) {
		try {
			String query = "ZUSERRATING.ZALREADYSUGGESTED=0 OR ZUSERRATING.ZALREADYSUGGESTED is null";
			return context.queryWithJoin("ZUSERRATING", " LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP", new String[]{"ZUSERRATING.zrating", "ZPOI.zidmtrip"}, "zcity.ZSKU =" + DatabaseUtils.sqlEscapeString(String.valueOf(sku)) + " AND (" + query + ") AND ZPOI.zidmtrip>0", null, null);
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			return null;
		}
	}

	/**
	 * Uses LIMIT 1 because only whether a row exists matters; errors are logged and read as no
	 * rating.
	 */
	public static boolean hasUnsuggestedRating(DatabaseManager context, String sku) {
		Cursor cursor = null;
		try {
			cursor = context.queryWithJoin("ZUSERRATING", " LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP", new String[]{"ZUSERRATING.zrating", "ZPOI.zidmtrip"}, "zcity.ZSKU =" + DatabaseUtils.sqlEscapeString(String.valueOf(sku)) + " AND (" + "ZUSERRATING.ZALREADYSUGGESTED=0 OR ZUSERRATING.ZALREADYSUGGESTED is null" + ") AND ZPOI.zidmtrip>0 LIMIT 1", null, null);
			// A null cursor counts as no rating instead of throwing.
			boolean hasRating = cursor != null && cursor.getCount() > 0;
			return hasRating;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			return false;
		} finally {
			AppUtils.closeCursor(cursor);
		}
	}

	public static boolean markAsSuggested(DatabaseManager context, String sku) {
		try {
			ContentValues values = new ContentValues();
			values.put("ZALREADYSUGGESTED", 1);
			// Sets ZALREADYSUGGESTED on every unsuggested rating whose POI belongs to the escaped
			// sku; returns false when no row changed or the update failed.
			int count = context.update("ZUSERRATING", "(ZUSERRATING.ZALREADYSUGGESTED=0 OR ZUSERRATING.ZALREADYSUGGESTED is null) AND ZUSERRATING.ZPOI IN (select ZPOI.z_pk FROM ZUSERRATING LEFT JOIN ZPOI ON ZUSERRATING.ZPOI=ZPOI.z_pk LEFT JOIN zcity ON ZPOI.ZCITY=ZCITY.ZIDMTRIP WHERE zcity.ZSKU =" + DatabaseUtils.sqlEscapeString(String.valueOf(sku)) + ")", values);
			return count > 0;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	// Returns 1 when a new rating was inserted, -1 when an existing one was updated, -9 on error.
	public static int saveRating(DatabaseManager context, int poiId, float rating) {
		try {
			ContentValues values = new ContentValues();
			values.put("ZRATING", rating);
			values.put("ZPOI", poiId);
			values.put("ZCREATEDAT", StringUtils.now());

			// Updates an existing row for the POI and falls back to an insert if the update
			// touched no row; either way the result is -1.
			if (hasRatingForPoi(context, poiId)) {
				int count = context.update("ZUSERRATING", "ZPOI=" + String.valueOf(poiId), values);
				if (count <= 0) {
					context.insert("ZUSERRATING", values);
				}
				return -1;
			}

			// Only new rows get ZALREADYSUGGESTED cleared, so updating an existing rating keeps
			// its suggested state.
			values.put("ZALREADYSUGGESTED", false);
			context.insert("ZUSERRATING", values);
			return 1;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			return -9;
		}
	}

	/**
	 * Any query error is logged and treated as no existing rating, which sends saveRating down the
	 * insert path.
	 */
	private static boolean hasRatingForPoi(DatabaseManager context, int poiId) {
		Cursor cursor = null;
		try {
			cursor = context.query("zuserrating", new String[]{"z_pk"}, "ZPOI=?", new String[]{String.valueOf(poiId)});
			return cursor != null && cursor.moveToFirst();
		} catch (Throwable e) {
			AppUtils.logError(e, false);
			return false;
		} finally {
			AppUtils.closeCursor(cursor);
		}
	}

	/**
	 * The intent argument is written under "iphone_poi_id"; null comes back if JSON building
	 * throws.
	 */
	public String toJson(String intent) {
		JSONObject object = new JSONObject();
		try {
			object.put("value", rating);
			object.put("poi_id", poiId);
			object.put("iphone_poi_id", intent);
			return object.toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
