/*
 * Adds, removes and lists ZVISIT rows, each tying a POI to a trip, a day number, a period and a
 * position within that period. Changes the user makes go through addPoi and removeVisit: these
 * append at the end, can renumber, refresh the POIs' in-trip flags with Poi.markUsedInTrip and
 * stamp the trip through touch. The insertVisit and addVisit methods write rows directly, without
 * those follow-ups. Methods without a trip id use the current itinerary from Itinerary.getCurrent,
 * and several methods are plain aliases of the same call.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visits of the trips (ZVISIT): which POI a trip visits on which day, in which period of the
 * day and in which order. POIs are given by their row id (ZPOI.Z_PK) and trips by theirs
 * (ZTRIP.Z_PK); without a trip the current itinerary is meant.
 */
public final class DayCursors {

	private DayCursors() {
	}

	/** The condition for the visits of a POI row, given as its first argument. */
	private static final String OF_POI = " EXISTS (SELECT 1 FROM ZPOI WHERE ZPOI.Z_PK=? AND" + Poi.VISIT_OF_POI + ") ";

	private static int currentTrip(DatabaseManager db) {
		// Each call reads the current itinerary again.
		return Itinerary.getCurrent(db).id;
	}

	// ------------------------------------------------------------------ questions

	public static boolean isPoiInDay(DatabaseManager db, int poiId, int day, int period, int tripId) {
		return Poi.intQuery(db, "SELECT count(*) FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=? AND ZPERIODTYPE=? AND" + OF_POI,
				String.valueOf(tripId), String.valueOf(day), String.valueOf(period), String.valueOf(poiId)) > 0;
	}

	public static boolean contains(DatabaseManager db, int poiId, int day, int period, int tripId) {
		return isPoiInDay(db, poiId, day, period, tripId);
	}

	/**
	 * In the day and period of the current itinerary.
	 */
	public static boolean isInDay(DatabaseManager db, int poiId, int day, int period, Location location) {
		// The location is not used.
		return isPoiInDay(db, poiId, day, period, currentTrip(db));
	}

	// ------------------------------------------------------------------ adding

	/**
	 * Adds the POI at the end of the day's period in the trip; a POI already there is kept once.
	 * The host (the asking screen) is not used.
	 */
	public static boolean addPoi(int poiId, int day, int period, int tripId, Object host, DatabaseManager db) {
		// A missing trip (id 0 or less) fails. A POI already in that day and period is not added a
		// second time, but the call still reports success.
		if (tripId <= 0 || isPoiInDay(db, poiId, day, period, tripId)) {
			return tripId > 0;
		}
		Cursor c = null;
		try {
			// The visit stores the POI's own ids (guide id, server id and local id), not its row
			// id.
			c = db.rawQuery("SELECT ZIDMTRIP, ZIDSHARE, ZIDLOCAL FROM ZPOI WHERE Z_PK=?", new String[]{String.valueOf(poiId)});
			if (c == null || !c.moveToFirst()) {
				return false;
			}
			// Appends after the last position: a period holding positions 1, 2 and 3 gives 4, and
			// an empty period gives 1.
			int order = Poi.intQuery(db, "SELECT ifnull(max(ZORDERINPERIOD),0)+1 FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=? AND ZPERIODTYPE=?",
					String.valueOf(tripId), String.valueOf(day), String.valueOf(period));
			ContentValues values = visit(c.getInt(0), c.getInt(1), c.getString(2), day, period, order, tripId);
			boolean added = db.insert("ZVISIT", values) > 0;
			if (added) {
				// The trip is stamped and the in-trip flags are refreshed only after a real
				// insert.
				touch(db, tripId);
				Poi.markUsedInTrip(db);
			}
			return added;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	public static boolean addPoiToDay(int poiId, int day, int period, int tripId, Object host, DatabaseManager db) {
		return addPoi(poiId, day, period, tripId, host, db);
	}

	/**
	 * Adds the POI to the day's period of the current itinerary.
	 */
	public static boolean addToDay(int poiId, int day, int period, Location location, Object host, DatabaseManager db) {
		return addPoi(poiId, day, period, currentTrip(db), host, db);
	}

	private static ContentValues visit(int poiId, int userPoiId, String poiLocalId, int day, int period, int order, int tripId) {
		ContentValues values = new ContentValues();
		values.put("ZTRIP", tripId);
		values.put("ZDAYNUMBER", day);
		values.put("ZPERIODTYPE", period);
		values.put("ZORDERINPERIOD", order);
		if (poiId > 0) {
			values.put("ZPOI", poiId);
		}
		if (userPoiId > 0) {
			values.put("ZPOIIDSHARE", userPoiId);
		}
		if (poiLocalId != null && poiLocalId.length() > 0) {
			values.put("ZPOIIDLOCAL", poiLocalId);
		}
		long now = System.currentTimeMillis();
		values.put("ZCREATEDAT", now);
		values.put("ZUPDATEDAT", now);
		return values;
	}

	/**
	 * A visit of a synced itinerary: a guide POI or a user POI by its server id.
	 */
	public static boolean addVisit(int poiId, int userPoiId, int day, int period, int order, int tripId, DatabaseManager db) {
		// No position is computed here; the caller's order is stored as given, and the trip is not
		// touched.
		return db.insert("ZVISIT", visit(poiId, userPoiId, null, day, period, order, tripId)) > 0;
	}

	/**
	 * A visit of a suggested itinerary; the server's visit id is not kept.
	 */
	public static boolean insertVisit(int serverId, int poiId, int day, int period, int order, int tripId, String poiLocalId,
			DatabaseManager db) {
		return db.insert("ZVISIT", visit(poiId, 0, poiLocalId, day, period, order, tripId)) > 0;
	}

	/**
	 * A visit of a voyage's trip, with its booking details.
	 */
	public static boolean insertVisit(int poiId, int userPoiId, int day, int period, int order, int tripId, String reservationCode,
			String roomType, String comments, String startTime, int visitDuration, int destinationId, boolean optional,
			String bookingUrl, String reminder, DatabaseManager db) {
		ContentValues values = visit(poiId, userPoiId, null, day, period, order, tripId);
		values.put("ZRESERVATION_CODE", reservationCode);
		values.put("ZTYPE_OF_ROOM", roomType);
		values.put("ZCOMMENTS", comments);
		values.put("ZSTART_TIME", startTime);
		values.put("ZVISIT_DURATION", visitDuration);
		values.put("ZISOPTIONEL", optional ? 1 : 0);
		values.put("ZBOOKING_URL", bookingUrl);
		values.put("ZREMINDER", reminder);
		return db.insert("ZVISIT", values) > 0;
	}

	/**
	 * The tags of a visit of a voyage, kept for the destination (ZMODELTRAVELTAG). A tag is its
	 * id or an object with an "id".
	 */
	public static void insertDayTags(DatabaseManager db, JSONArray tags, int poiId, int userPoiId, int day, int period, int order,
			int tripId, int destinationId) {
		if (tags == null) {
			return;
		}
		for (int i = 0; i < tags.length(); i++) {
			JSONObject object = tags.optJSONObject(i);
			// A tag may be a bare number or an object with an "id". In both cases an id of 0 or
			// less, including one that could not be read, is skipped.
			int tag = object != null ? object.optInt("id") : tags.optInt(i);
			if (tag <= 0) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("ZDESTINATIONID", destinationId);
			values.put("ZMODELTYPE", "poi");
			values.put("ZMODELID", poiId);
			values.put("ZMODELIDSHARE", userPoiId);
			values.put("ZTAG", tag);
			db.insert("ZMODELTRAVELTAG", values);
		}
	}

	// ------------------------------------------------------------------ removing

	/**
	 * Removes the POI from the day's period of the trip. With reorder the visits after it move up,
	 * with updateUsed the POIs' in-trip flags follow and with touch the trip waits for the next
	 * sync.
	 */
	public static boolean removeVisit(int poiId, int day, int period, boolean reorder, boolean updateUsed, int tripId,
			boolean touch, Object host, DatabaseManager db) {
		String[] args = {String.valueOf(tripId), String.valueOf(day), String.valueOf(period), String.valueOf(poiId)};
		// Counting first lets the method return false, with no follow-ups, when the POI is not in
		// that day and period.
		int before = Poi.intQuery(db, "SELECT count(*) FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=? AND ZPERIODTYPE=? AND" + OF_POI, args);
		if (before <= 0) {
			return false;
		}
		db.execSql("DELETE FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=? AND ZPERIODTYPE=? AND" + OF_POI, args);
		if (reorder) {
			// Renumbers the remaining visits of that day and period by counting the visits at or
			// before each one. After position 3 is deleted from 1, 2, 3, 4, the rows 1, 2, 4
			// become 1, 2, 3.
			db.execSql("UPDATE ZVISIT SET ZORDERINPERIOD=(SELECT count(*) FROM ZVISIT V WHERE V.ZTRIP=ZVISIT.ZTRIP"
					+ " AND V.ZDAYNUMBER=ZVISIT.ZDAYNUMBER AND V.ZPERIODTYPE=ZVISIT.ZPERIODTYPE AND V.ZORDERINPERIOD<=ZVISIT.ZORDERINPERIOD)"
					+ " WHERE ZTRIP=? AND ZDAYNUMBER=? AND ZPERIODTYPE=?", new String[]{args[0], args[1], args[2]});
		}
		if (updateUsed) {
			Poi.markUsedInTrip(db);
		}
		if (touch) {
			touch(db, tripId);
		}
		return true;
	}

	public static boolean removePoiFromDay(int poiId, int day, int period, boolean reorder, boolean updateUsed, int tripId,
			boolean touch, Object host, DatabaseManager db) {
		return removeVisit(poiId, day, period, reorder, updateUsed, tripId, touch, host, db);
	}

	/**
	 * Removes the POI from the day's period of the current itinerary.
	 */
	public static boolean removeFromDay(int poiId, int day, int period, boolean reorder, boolean updateUsed, Location location,
			boolean touch, Object host, DatabaseManager db) {
		return removeVisit(poiId, day, period, reorder, updateUsed, currentTrip(db), touch, host, db);
	}

	/**
	 * Empties the day the trip screen shows.
	 */
	public static boolean deleteTripDay(int tripId, DatabaseManager db) {
		String[] args = {String.valueOf(tripId)};
		// The day emptied is the trip's ZCURRENTDAYNUMBER, or day 1 when that is NULL; when that
		// day has no visit, nothing is written and false comes back.
		if (Poi.intQuery(db, "SELECT count(*) FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP WHERE ZTRIP.Z_PK=?"
				+ " AND ZVISIT.ZDAYNUMBER=ifnull(ZTRIP.ZCURRENTDAYNUMBER,1)", args) <= 0) {
			return false;
		}
		db.execSql("DELETE FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=(SELECT ifnull(ZCURRENTDAYNUMBER,1) FROM ZTRIP WHERE Z_PK=ZVISIT.ZTRIP)", args);
		Poi.markUsedInTrip(db);
		touch(db, tripId);
		return true;
	}

	/**
	 * Removes every visit of the trip the server knows by the id.
	 */
	public static void deleteVisits(int tripIdShare, DatabaseManager db) {
		// Trips are matched by the server id ZIDSHARE, not by row id, and the trip rows themselves
		// stay.
		db.execSql("DELETE FROM ZVISIT WHERE ZTRIP IN (SELECT Z_PK FROM ZTRIP WHERE ZIDSHARE=?)",
				new String[]{String.valueOf(tripIdShare)});
	}

	/**
	 * The trip now lasts that many days; the day shown stays inside it.
	 */
	public static void updateDayCount(long days, int tripId, DatabaseManager db) {
		// ZCURRENTDAYNUMBER is clamped to the range 1 to max(days, 1): shortening a trip that
		// shows day 5 to 3 days moves it to day 3, and 0 days moves it to day 1.
		db.execSql("UPDATE ZTRIP SET ZDURATION=?, ZCURRENTDAYNUMBER=min(max(ifnull(ZCURRENTDAYNUMBER,1),1),?) WHERE Z_PK=?",
				new String[]{String.valueOf(days), String.valueOf(Math.max(days, 1)), String.valueOf(tripId)});
		Itinerary.reset();
	}

	private static void touch(DatabaseManager db, int tripId) {
		// Stamps the trip with the current time so it counts as changed, then calls
		// Itinerary.reset, as every write to ZTRIP in this class does.
		db.execSql("UPDATE ZTRIP SET ZUPDATEDAT=? WHERE Z_PK=?",
				new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(tripId)});
		Itinerary.reset();
	}

	// ------------------------------------------------------------------ lists

	/**
	 * The visits of the current itinerary with the ids of their POIs, for the upload.
	 */
	public static Cursor queryVisits(DatabaseManager db) {
		// Only visits of the trip marked ZISMAIN=1 are listed. The LEFT JOIN keeps visits whose
		// POI row is missing, falling back to the ids stored on the visit, and GROUP BY keeps one
		// row per visit when several POI rows match; rows are ordered by day, period and position.
		return db.rawQuery("SELECT ZVISIT.Z_PK AS ZVISIT_Z_PK, ZVISIT.ZDAYNUMBER AS ZVISIT_ZDAYNUMBER,"
				+ " ZVISIT.ZPERIODTYPE AS ZVISIT_ZPERIODTYPE, ZVISIT.ZORDERINPERIOD AS ZVISIT_ZORDERINPERIOD,"
				+ " coalesce(ZPOI.ZIDMTRIP, ZVISIT.ZPOI) AS ZA_ZIDMTRIP, coalesce(ZPOI.ZIDSHARE, ZVISIT.ZPOIIDSHARE) AS ZA_ZIDSHARE,"
				+ " coalesce(ZPOI.ZIDLOCAL, ZVISIT.ZPOIIDLOCAL) AS ZA_ZIDLOCAL"
				+ " FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP LEFT JOIN ZPOI ON" + Poi.VISIT_OF_POI
				+ " WHERE ZTRIP.ZISMAIN=1 GROUP BY ZVISIT.Z_PK ORDER BY ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD", null);
	}

	/**
	 * The POIs of one day of the trip, in visit order; kind is not used.
	 */
	public static Cursor queryDays(int day, int kind, int tripId, DatabaseManager db) {
		// Passed on to Poi.queryVisitsOfDay; the caller closes the cursor.
		return Poi.queryVisitsOfDay(db, tripId, day);
	}
}
