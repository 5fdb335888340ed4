/*
 * Maps rows of ZTRIP to Itinerary objects and back, and runs the trip reads and writes the trip
 * screens need. Rows are read with the shared COLUMNS select into read(). save() writes them
 * through values(): it updates by row id, server id or local id, and inserts when no row matched.
 * The static current field caches the main trip. getCurrent fills it once, and most methods that
 * write to ZTRIP call reset() so the next getCurrent reads the database again. Changing the main
 * trip or its visits is followed by Poi.markUsedInTrip.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.tools.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * A trip (ZTRIP): the user's itinerary, a voyage's main trip or a suggested one (a template).
 * The main trip (ZISMAIN) is the current itinerary; its day and period are where the trip screen
 * stands (ZCURRENTDAYNUMBER, ZCURRENTPERIOD).
 */
public final class Itinerary {
	/**
	 * The cached main trip; only the synchronized methods read or clear it.
	 */
	private static Itinerary current;

	public int id;
	/**
	 * Kept equal to id by read and save.
	 */
	public int tripId;
	/**
	 * The server's id. While it is 0 or less, values() leaves ZIDSHARE out of the row.
	 */
	public int idShare;
	/**
	 * save gives it a random UUID when empty; it is the last key save matches rows by.
	 */
	public String idLocal;
	public String name;
	public String localName;
	public String tripUrl;
	public int userId;
	public int guideId;
	public long createdAt;
	public long updatedAt;
	public long timestamp;
	public long duration;
	public long startTime;
	private long endTime;
	public boolean isActive;
	public boolean isTemplate;
	public boolean isUserTrip;
	public boolean mainTrip;
	/**
	 * Written to and read from ZSHOULDSHARE as an int.
	 */
	public int isShared;
	/**
	 * 1 when ZSHAREDAT is positive; derived on read and not written back by values().
	 */
	public int isSynced;
	/**
	 * True when the trip was never shared, or was edited after its last share.
	 */
	public boolean modified;
	/**
	 * False when the row's ZLOCKED is 1.
	 */
	public boolean deletable = true;
	public boolean needsReload;
	public boolean fromDestination;
	public boolean startSet;
	public boolean endSet;
	/**
	 * The day the trip screen shows; read as 1 when ZCURRENTDAYNUMBER is NULL.
	 */
	public int displayDay = 1;
	public int periodType;
	public int subject;
	public int filterValue = -1;
	public int index;
	public int kind;
	public int status;
	/**
	 * The number of visits, counted by the subquery at the end of COLUMNS.
	 */
	private int itemCount;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long millis) {
		startTime = millis;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long millis) {
		endTime = millis;
	}

	public Date getArrivalDate() {
		// A time of 0 or less means unset and gives null.
		return startTime > 0 ? new Date(startTime) : null;
	}

	public Date getDepartureDate() {
		return endTime > 0 ? new Date(endTime) : null;
	}

	/**
	 * The first and the last day of the trip.
	 */
	public Date[] getDates() {
		return new Date[]{getArrivalDate(), getDepartureDate()};
	}

	public boolean hasDates() {
		return startTime > 0 && endTime > 0;
	}

	public boolean hasItems() {
		return itemCount > 0;
	}

	/**
	 * A stored trip.
	 */
	public boolean isValid() {
		// Only read() and a successful save set a positive id.
		return id > 0;
	}

	/**
	 * A trip with dates lists its POIs by date, others by popularity.
	 */
	public String getDefaultSort() {
		return hasDates() ? "trip_dates" : "popularityRank";
	}

	// ------------------------------------------------------------------ loading

	private static final String COLUMNS = "SELECT ZTRIP.Z_PK, ZTRIP.ZIDSHARE, ZTRIP.ZIDLOCAL, ZTRIP.ZNAME, ZTRIP.ZWEBPAGE,"
			+ " ZTRIP.ZUSERID, ZTRIP.ZGUIDE, ZTRIP.ZCREATEDAT, ZTRIP.ZUPDATEDAT, ZTRIP.ZDURATION, ZTRIP.ZSTARTDATE, ZTRIP.ZENDDATE,"
			+ " ZTRIP.ZISACTIVE, ZTRIP.ZISTEMPLATE, ZTRIP.ZISMAIN, ZTRIP.ZSHOULDSHARE, ZTRIP.ZSHAREDAT, ZTRIP.ZLOCKED,"
			+ " ZTRIP.ZCURRENTDAYNUMBER, ZTRIP.ZCURRENTPERIOD, (SELECT count(*) FROM ZVISIT WHERE ZVISIT.ZTRIP=ZTRIP.Z_PK) FROM ZTRIP";

	/**
	 * The column indexes follow the order of COLUMNS, so changing one needs the other changed too.
	 */
	private static Itinerary read(Cursor c) {
		Itinerary it = new Itinerary();
		it.id = c.getInt(0);
		it.tripId = it.id;
		it.idShare = c.getInt(1);
		it.idLocal = c.getString(2);
		it.name = c.getString(3);
		it.localName = it.name;
		it.tripUrl = c.getString(4);
		it.userId = c.getInt(5);
		it.guideId = c.getInt(6);
		it.createdAt = c.getLong(7);
		it.updatedAt = c.getLong(8);
		it.duration = c.getLong(9);
		it.startTime = c.getLong(10);
		it.endTime = c.getLong(11);
		it.isActive = c.getInt(12) == 1;
		it.isTemplate = c.getInt(13) == 1;
		it.isUserTrip = !it.isTemplate;
		it.mainTrip = c.getInt(14) == 1;
		it.isShared = c.getInt(15);
		long sharedAt = c.getLong(16);
		it.isSynced = sharedAt > 0 ? 1 : 0;
		// Example: ZSHAREDAT 0 gives isSynced 0 and modified true; ZSHAREDAT 100 with updatedAt
		// 150 gives isSynced 1 and modified true; with updatedAt 80 modified is false.
		it.modified = sharedAt <= 0 || it.updatedAt > sharedAt;
		it.deletable = c.getInt(17) != 1;
		it.displayDay = c.isNull(18) ? 1 : c.getInt(18);
		it.periodType = c.getInt(19);
		it.itemCount = c.getInt(20);
		it.startSet = it.startTime > 0;
		it.endSet = it.endTime > 0;
		it.timestamp = it.updatedAt;
		return it;
	}

	private static Itinerary find(DatabaseManager db, String where, String... args) {
		Cursor c = null;
		try {
			// where is pasted into the SQL before LIMIT 1, so it may carry its own ORDER BY, as
			// getCurrent's does; only args are bound.
			c = db.rawQuery(COLUMNS + " WHERE " + where + " LIMIT 1", args);
			return c != null && c.moveToFirst() ? read(c) : null;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return null;
		} finally {
			AppUtils.closeCursor(c);
		}
	}

	/**
	 * The current itinerary, the main trip; an empty one when there is none, so it is never null.
	 * It is kept until the trip changes.
	 */
	public static synchronized Itinerary getCurrent(DatabaseManager db) {
		if (current == null) {
			// The newest main trip that is not a template; a NULL ZISTEMPLATE counts as not a
			// template.
			Itinerary it = find(db, "ZISMAIN=1 AND ifnull(ZISTEMPLATE,0)=0 ORDER BY Z_PK DESC");
			if (it == null) {
				// The placeholder has id 0, so isValid is false. It is cached too, so the database
				// isn't asked again until reset.
				it = new Itinerary();
				it.isUserTrip = true;
			}
			current = it;
		}
		return current;
	}

	/**
	 * The itinerary the last getCurrent gave when it is the one asked for, else a blank one with
	 * that id.
	 */
	public static synchronized Itinerary findById(int id) {
		// No database read: any other id gives a bare object with only id and tripId set.
		if (current != null && current.id == id) {
			return current;
		}
		Itinerary it = new Itinerary();
		it.id = id;
		it.tripId = id;
		return it;
	}

	/**
	 * The trip the server knows by the id, or a new one for it.
	 */
	public static Itinerary fromServerId(int idShare, DatabaseManager db) {
		// Ids of 0 or less skip the lookup. The new object has id 0, so a later save matches or
		// inserts by its idShare.
		Itinerary it = idShare > 0 ? find(db, "ZIDSHARE=?", String.valueOf(idShare)) : null;
		if (it == null) {
			it = new Itinerary();
			it.idShare = idShare;
		}
		return it;
	}

	public static Itinerary loadById(int idShare, DatabaseManager db) {
		return fromServerId(idShare, db);
	}

	public static synchronized void reset() {
		current = null;
	}

	public static void clearCache() {
		reset();
	}

	/**
	 * Reads the main trip from the database again; true when one is stored.
	 */
	public static synchronized boolean loadFromDatabase(DatabaseManager db) {
		// Clears, then refills the cache; the placeholder has id 0, which gives false.
		reset();
		return getCurrent(db).id > 0;
	}

	public static void refresh(DatabaseManager db) {
		reset();
		getCurrent(db);
	}

	public static void notifyChanged(DatabaseManager db) {
		refresh(db);
	}

	/**
	 * Makes sure a current itinerary exists: an empty active trip of the user when none does.
	 */
	public static void initialize(Context context) {
		DatabaseManager db = DatabaseManager.getInstance(context);
		// The same condition getCurrent uses, so once this returns, getCurrent finds a stored
		// trip.
		if (Poi.intQuery(db, "SELECT count(*) FROM ZTRIP WHERE ZISMAIN=1 AND ifnull(ZISTEMPLATE,0)=0") > 0) {
			return;
		}
		Itinerary it = new Itinerary();
		it.isActive = true;
		it.isUserTrip = true;
		// The new trip is active and not a template, so with makeMain it becomes ZISMAIN and the
		// cache is cleared.
		save(it, true, true, db);
	}

	// ------------------------------------------------------------------ saving

	private static ContentValues values(Itinerary it) {
		ContentValues values = new ContentValues();
		// Ids of 0 are left out, so an update never overwrites a stored server id or guide with 0.
		// ZISMAIN and ZSHAREDAT are set by separate statements in save and update.
		if (it.idShare > 0) {
			values.put("ZIDSHARE", it.idShare);
		}
		values.put("ZIDLOCAL", it.idLocal);
		values.put("ZNAME", it.name);
		values.put("ZWEBPAGE", it.tripUrl);
		values.put("ZUSERID", it.userId);
		if (it.guideId > 0) {
			values.put("ZGUIDE", it.guideId);
		}
		values.put("ZCREATEDAT", it.createdAt);
		values.put("ZUPDATEDAT", it.updatedAt);
		values.put("ZDURATION", it.duration);
		values.put("ZSTARTDATE", it.startTime);
		values.put("ZENDDATE", it.endTime);
		values.put("ZISACTIVE", it.isActive ? 1 : 0);
		values.put("ZISTEMPLATE", it.isTemplate ? 1 : 0);
		values.put("ZSHOULDSHARE", it.isShared);
		values.put("ZCURRENTDAYNUMBER", it.displayDay);
		values.put("ZCURRENTPERIOD", it.periodType);
		return values;
	}

	/**
	 * Inserts or updates the trip, found by its row id, server id or local id. With makeMain (or
	 * for a voyage's main trip) an active trip that is not a template becomes the current one.
	 * With refresh the current itinerary is read again on its next use.
	 */
	public static boolean save(Itinerary it, boolean refresh, boolean makeMain, DatabaseManager db) {
		try {
			long now = System.currentTimeMillis();
			// The local id is set first, so the third lookup key always exists.
			if (it.idLocal == null || it.idLocal.length() == 0) {
				it.idLocal = UUID.randomUUID().toString();
			}
			// The check on id keeps a trip that was already stored from taking its row id as a
			// server id.
			if (it.idShare <= 0 && it.mainTrip && it.tripId > 0 && it.id <= 0) {
				// A voyage's main trip is known by the server's trip id.
				it.idShare = it.tripId;
			}
			// Times are filled only when unset; save(it, refresh, db) stamps updatedAt itself
			// before calling here.
			if (it.createdAt <= 0) {
				it.createdAt = now;
			}
			if (it.updatedAt <= 0) {
				it.updatedAt = now;
			}
			ContentValues values = values(it);
			String where;
			// The keys are tried in order: row id, then server id, then local id. The local id is
			// escaped because it is pasted into the SQL. Example: id 0 and idShare 42 give WHERE
			// ZIDSHARE=42.
			if (it.id > 0) {
				where = "Z_PK=" + it.id;
			} else if (it.idShare > 0) {
				where = "ZIDSHARE=" + it.idShare;
			} else {
				where = "ZIDLOCAL=" + DatabaseUtils.sqlEscapeString(it.idLocal);
			}
			// Nothing updated means no row has the key, so the row is inserted and its new row id
			// becomes id.
			if (db.update("ZTRIP", where, values) <= 0) {
				long row = db.insert("ZTRIP", values);
				if (row <= 0) {
					return false;
				}
				it.id = (int) row;
			} else if (it.id <= 0) {
				it.id = Poi.intQuery(db, "SELECT Z_PK FROM ZTRIP WHERE " + where);
			}
			it.tripId = it.id;
			// Making a trip main clears ZISMAIN on every other row. makeMain true with isActive
			// false and mainTrip false does not make the trip main.
			if ((makeMain || it.mainTrip) && !it.isTemplate && (it.isActive || it.mainTrip)) {
				db.execSql("UPDATE ZTRIP SET ZISMAIN=CASE WHEN Z_PK=? THEN 1 ELSE 0 END", new String[]{String.valueOf(it.id)});
				Poi.markUsedInTrip(db);
			}
			// makeMain always clears the cache, because the main trip may have changed.
			if (refresh || makeMain) {
				reset();
			}
			return true;
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		}
	}

	/**
	 * Saves an edit of the user.
	 */
	public static boolean save(Itinerary it, boolean refresh, DatabaseManager db) {
		// Stamps the edit time so it is later than ZSHAREDAT and read marks the trip modified.
		it.updatedAt = System.currentTimeMillis();
		return save(it, refresh, false, db);
	}

	public static boolean saveItinerary(Itinerary it, boolean refresh, boolean makeMain, DatabaseManager db) {
		return save(it, refresh, makeMain, db);
	}

	/**
	 * Stores where the trip screen stands: the day.
	 */
	public static void save(DatabaseManager db, int displayDay, int tripId, int subject) {
		db.execSql("UPDATE ZTRIP SET ZCURRENTDAYNUMBER=? WHERE Z_PK=?",
				new String[]{String.valueOf(displayDay), String.valueOf(tripId)});
		// Clears the cache so getCurrent shows the new day.
		reset();
	}

	/**
	 * Stores where the trip screen stands: the day and the period.
	 */
	public static void save(int displayDay, int periodType, int tripId, int subject, DatabaseManager db) {
		db.execSql("UPDATE ZTRIP SET ZCURRENTDAYNUMBER=?, ZCURRENTPERIOD=? WHERE Z_PK=?",
				new String[]{String.valueOf(displayDay), String.valueOf(periodType), String.valueOf(tripId)});
		// Clears the cache so getCurrent shows the new day and period.
		reset();
	}

	/**
	 * Stores what the server answered to an upload: its id and address, synced now.
	 */
	public static boolean update(Itinerary it, boolean refresh, DatabaseManager db) {
		// With refresh false, a positive updatedAt is kept as it is.
		if (!save(it, refresh, false, db)) {
			return false;
		}
		// ZSHAREDAT is stamped after save, so it is at least updatedAt and read gives isSynced 1
		// and modified false; updatedAt 1000 shared at 2000 is an example.
		db.execSql("UPDATE ZTRIP SET ZSHAREDAT=? WHERE Z_PK=?",
				new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(it.id)});
		// The cache is cleared whatever refresh was, because ZSHAREDAT changed.
		reset();
		return true;
	}

	/**
	 * The current itinerary was changed: it waits for the next sync.
	 */
	public static void updateItinerary(DatabaseManager db) {
		// Moves ZUPDATEDAT past ZSHAREDAT, so read then marks the main trip modified.
		db.execSql("UPDATE ZTRIP SET ZUPDATEDAT=? WHERE ZISMAIN=1", new String[]{String.valueOf(System.currentTimeMillis())});
		Poi.markUsedInTrip(db);
		reset();
	}

	public static boolean updateName(DatabaseManager db, String name, int id, int idShare) {
		ContentValues values = new ContentValues();
		values.put("ZNAME", name);
		values.put("ZUPDATEDAT", System.currentTimeMillis());
		// The row id is used first, else the server id. The cache is left as it is.
		String where = id > 0 ? "Z_PK=" + id : "ZIDSHARE=" + idShare;
		return db.update("ZTRIP", where, values) > 0;
	}

	/**
	 * No trip is the current one any more.
	 */
	public static void resetCurrent(DatabaseManager db) {
		// Afterwards getCurrent gives the empty placeholder until a trip is made main again.
		db.execSql("UPDATE ZTRIP SET ZISMAIN=0 WHERE ZISMAIN=1", null);
		reset();
	}

	/**
	 * Removes a stored trip of the server id, with its visits.
	 */
	public static void clearTrip(int idShare, DatabaseManager db) {
		String[] args = {String.valueOf(idShare)};
		// Visits go first, because their subquery finds the trip by its server id and would match
		// nothing once the trip row is gone.
		db.execSql("DELETE FROM ZVISIT WHERE ZTRIP IN (SELECT Z_PK FROM ZTRIP WHERE ZIDSHARE=?)", args);
		db.execSql("DELETE FROM ZTRIP WHERE ZIDSHARE=?", args);
		reset();
	}

	/**
	 * Empties the current itinerary: its visits go, the trip stays.
	 */
	public static void clearItinerary(DatabaseManager db) {
		db.execSql("DELETE FROM ZVISIT WHERE ZTRIP IN (SELECT Z_PK FROM ZTRIP WHERE ZISMAIN=1)", null);
		// Runs here and again inside updateItinerary, which also stamps ZUPDATEDAT and clears the
		// cache.
		Poi.markUsedInTrip(db);
		updateItinerary(db);
	}

	/**
	 * Removes the suggested itineraries of the city's guide, with their visits and infos.
	 */
	public static void deleteForCity(String city, DatabaseManager db) {
		// Covers the guides owning a city with this sku and the guide with this sku, so either
		// kind of sku works.
		String guides = "(SELECT ZGUIDE FROM ZCITY WHERE ZSKU=? UNION SELECT ZIDMTRIP FROM ZGUIDE WHERE ZSKU=?)";
		String[] args = {city, city};
		// Visits and infos are found through the template rows, so they go before the ZTRIP rows;
		// trips with ZISTEMPLATE other than 1 are kept.
		db.execSql("DELETE FROM ZVISIT WHERE ZTRIP IN (SELECT Z_PK FROM ZTRIP WHERE ZISTEMPLATE=1 AND ZGUIDE IN " + guides + ")", args);
		db.execSql("DELETE FROM ZTRIPINFO WHERE ZTRIPIDSHARE IN (SELECT ZIDSHARE FROM ZTRIP WHERE ZISTEMPLATE=1 AND ZGUIDE IN " + guides + ")", args);
		db.execSql("DELETE FROM ZTRIP WHERE ZISTEMPLATE=1 AND ZGUIDE IN " + guides, args);
	}

	// ------------------------------------------------------------------ questions

	public static boolean containsPoi(Poi poi, DatabaseManager db) {
		if (poi == null) {
			return false;
		}
		// Poi.VISIT_OF_POI supplies the join condition; the match is by the POI's row id, within
		// main trips only.
		return Poi.intQuery(db, "SELECT count(*) FROM ZVISIT JOIN ZTRIP ON ZTRIP.Z_PK=ZVISIT.ZTRIP JOIN ZPOI ON" + Poi.VISIT_OF_POI
				+ " WHERE ZTRIP.ZISMAIN=1 AND ZPOI.Z_PK=?", String.valueOf(poi.id)) > 0;
	}

	/**
	 * The number of the user's own trips.
	 */
	public static int countItineraries(DatabaseManager db) {
		// Math.max keeps the result at 0 or more.
		return Math.max(0, Poi.intQuery(db, "SELECT count(*) FROM ZTRIP WHERE ifnull(ZISTEMPLATE,0)=0"));
	}

	/**
	 * The number of days of the current itinerary; 0 without dates.
	 */
	public static int getCount(DatabaseManager db) {
		Itinerary it = getCurrent(db);
		if (!it.hasDates()) {
			return 0;
		}
		// Counts the calendar days touched in the device's time zone, not 24-hour spans. Start 10
		// Jan 23:00 and end 12 Jan 01:00: day 10<12 steps to 11 (2 days), 11<12 steps to 12 (3
		// days), then stops, giving 3.
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(it.startTime);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(it.endTime);
		int days = 1;
		// The year is compared too, so a trip across New Year keeps stepping until the years
		// match.
		while (start.get(Calendar.YEAR) < end.get(Calendar.YEAR) || start.get(Calendar.DAY_OF_YEAR) < end.get(Calendar.DAY_OF_YEAR)) {
			start.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		return days;
	}

	/**
	 * Where the day's route starts: the accommodation of the current itinerary, or -1.
	 */
	public static int getStartPoiId(DatabaseManager db) {
		// -1 when Poi.findAccommodation finds none.
		Poi accommodation = Poi.findAccommodation(db);
		return accommodation != null ? accommodation.id : -1;
	}

	/**
	 * The suggested itineraries have to be fetched when none is stored.
	 */
	public static boolean needsSync(DatabaseManager db) {
		// Any stored template, active or not, means nothing has to be fetched.
		return Poi.intQuery(db, "SELECT count(*) FROM ZTRIP WHERE ZISTEMPLATE=1") <= 0;
	}

	/**
	 * A correlated subquery giving the picture file of the trip's earliest visit, ordered by day,
	 * period, then order in the period; it is NULL without a visit or a matching picture row.
	 */
	private static final String PICTURE_OF_FIRST_VISIT = "(SELECT PICTURE.ZIMAGEFILENAME FROM ZVISIT JOIN ZPOI ON" + Poi.VISIT_OF_POI
			+ " JOIN ZPICTURE PICTURE ON PICTURE.ZIDMTRIP=ZPOI.ZPICTURE WHERE ZVISIT.ZTRIP=ZTRIP.Z_PK"
			+ " ORDER BY ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD LIMIT 1)";
	/**
	 * Uses the same ordering but doesn't join ZPICTURE, so the id shows even when no picture row
	 * matches it.
	 */
	private static final String PICTURE_ID_OF_FIRST_VISIT = "(SELECT ZPOI.ZPICTURE FROM ZVISIT JOIN ZPOI ON" + Poi.VISIT_OF_POI
			+ " WHERE ZVISIT.ZTRIP=ZTRIP.Z_PK ORDER BY ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZORDERINPERIOD LIMIT 1)";

	/**
	 * The user's itinerary: id, name, duration, picture and picture id of its first visit.
	 */
	public static Cursor queryUserItineraries(DatabaseManager db) {
		// The _id alias is the column Android's CursorAdapter needs. Only main trips with at least
		// one visit are returned, and the caller must close the cursor.
		return db.rawQuery("SELECT ZTRIP.Z_PK AS _id, ZTRIP.ZNAME, ZTRIP.ZDURATION, " + PICTURE_OF_FIRST_VISIT + ", "
				+ PICTURE_ID_OF_FIRST_VISIT + ", ZTRIP.ZIDSHARE AS ztrip_zidshare, ZTRIP.ZIDLOCAL AS ztrip_zidlocal"
				+ " FROM ZTRIP WHERE ZTRIP.ZISMAIN=1 AND ifnull(ZTRIP.ZISTEMPLATE,0)=0"
				+ " AND EXISTS (SELECT 1 FROM ZVISIT WHERE ZVISIT.ZTRIP=ZTRIP.Z_PK)", null);
	}

	/**
	 * The suggested itineraries in the display language: id, name, duration, theme, description,
	 * language, picture, local id and picture id.
	 */
	public static Cursor querySuggestedItineraries(DatabaseManager db) {
		// The info row is in the user's language, else in any language the trip has info in, and
		// the name falls back to ZTRIP.ZNAME. A NULL ZISACTIVE counts as active. GROUP BY keeps
		// one row per trip, and ORDER BY 2 sorts by the shown name ignoring case.
		return db.rawQuery("SELECT ZTRIP.Z_PK AS _id, coalesce(ZTRIPINFO.ZNAME, ZTRIP.ZNAME), ZTRIP.ZDURATION, ZTRIPINFO.ZTHEME,"
				+ " ZTRIPINFO.ZDESC, ZTRIPINFO.ZLANGUAGE, " + PICTURE_OF_FIRST_VISIT + ", ZTRIP.ZIDLOCAL, " + PICTURE_ID_OF_FIRST_VISIT + ","
				+ " ZTRIP.ZIDSHARE AS ztrip_zidshare FROM ZTRIP"
				+ " LEFT JOIN ZTRIPINFO ON ZTRIPINFO.ZTRIPIDSHARE=ZTRIP.ZIDSHARE AND ZTRIPINFO.ZLANGUAGE=coalesce("
				+ " (SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1),"
				+ " (SELECT L.ZLANGUAGE FROM ZTRIPINFO L WHERE L.ZTRIPIDSHARE=ZTRIP.ZIDSHARE LIMIT 1))"
				+ " WHERE ZTRIP.ZISTEMPLATE=1 AND ifnull(ZTRIP.ZISACTIVE,1)=1 GROUP BY ZTRIP.Z_PK ORDER BY 2 COLLATE NOCASE", null);
	}

	/**
	 * Makes a copy of a suggested itinerary (by its server id), with its visits, the current one.
	 */
	public static boolean selectSuggested(int templateId, DatabaseManager db) {
		Itinerary template = find(db, "ZIDSHARE=? AND ZISTEMPLATE=1", String.valueOf(templateId));
		if (template == null) {
			return false;
		}
		Itinerary copy = new Itinerary();
		copy.name = template.name;
		copy.guideId = template.guideId;
		copy.duration = template.duration;
		// The copy keeps the current itinerary's dates; getCurrent still gives the old main trip
		// here, because save runs later.
		copy.startTime = getCurrent(db).startTime;
		copy.endTime = getCurrent(db).endTime;
		copy.isActive = true;
		copy.isUserTrip = true;
		// Saved as main first so that copy.id exists for the visit rows.
		if (!save(copy, true, true, db)) {
			return false;
		}
		// One INSERT…SELECT copies every visit, keeping the template's day, period and order and
		// stamping both times with now.
		db.execSql("INSERT INTO ZVISIT (ZTRIP, ZDAYNUMBER, ZPERIODTYPE, ZORDERINPERIOD, ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZVISIT_DURATION,"
				+ " ZCREATEDAT, ZUPDATEDAT) SELECT ?, ZDAYNUMBER, ZPERIODTYPE, ZORDERINPERIOD, ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZVISIT_DURATION, ?, ?"
				+ " FROM ZVISIT WHERE ZTRIP=?", new String[]{String.valueOf(copy.id), String.valueOf(System.currentTimeMillis()),
				String.valueOf(System.currentTimeMillis()), String.valueOf(template.id)});
		// Runs after the visits exist, so the copied POIs count as used.
		Poi.markUsedInTrip(db);
		// Clears the cache again, because the visit count read through COLUMNS changed after save.
		reset();
		return true;
	}
}
