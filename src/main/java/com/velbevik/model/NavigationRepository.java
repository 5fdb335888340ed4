/*
 * Answers questions about the day route of the main trip from the database: whether a period is
 * the accommodation period or stands for the whole day, whether the shown day has visits in a
 * period, and which POIs make up that day in order.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;

/**
 * The day route of the current itinerary: the visits of the day the trip screen shows.
 */
public final class NavigationRepository {

	private NavigationRepository() {
	}

	/**
	 * Adding to the period changes the day's route: the period is the accommodation, where the
	 * route starts.
	 */
	public static boolean hasChanged(DatabaseManager db, int period) {
		// A count above 0 means the period row is flagged as accommodation; a failed query gives
		// -1 from intQuery and so false.
		return Poi.intQuery(db, "SELECT count(*) FROM ZPERIODTYPE WHERE ZIDMTRIP=? AND ZISACCOMMODATION=1", String.valueOf(period)) > 0;
	}

	/**
	 * The period stands for the whole day.
	 */
	public static boolean isPlanned(DatabaseManager db, int period) {
		return period == DateUtils.ALL.value;
	}

	/**
	 * The day shown has visits in the period.
	 */
	public static boolean hasPeriod(DatabaseManager db, int period) {
		// A trip with no current day number counts as being on day 1.
		return Poi.intQuery(db, "SELECT count(*) FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP WHERE ZTRIP.ZISMAIN=1"
				+ " AND ZVISIT.ZDAYNUMBER=ifnull(ZTRIP.ZCURRENTDAYNUMBER,1) AND ZVISIT.ZPERIODTYPE=?", String.valueOf(period)) > 0;
	}

	/**
	 * The POIs of the day shown, in visit order.
	 */
	public static Cursor getNavigationCursor(DatabaseManager db) {
		Itinerary current = Itinerary.getCurrent(db);
		// The trip id and shown day of the current itinerary go to the day query, which orders by
		// period and position.
		return Poi.queryVisitsOfDay(db, current.id, current.displayDay);
	}
}
