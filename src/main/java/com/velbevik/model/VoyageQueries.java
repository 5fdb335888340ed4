/*
 * Reads and writes the ZVOYAGE table through DatabaseManager. The row with zismain=1 is the main
 * voyage, and most methods look only at that row. setMainVoyage clears the flag on every row
 * before setting it on one, which keeps the single-row readers consistent. loadMainVoyage selects
 * the main row under alias names that parseVoyage reads back by name, filling a Voyage from the
 * columns and from the zjson text. Apart from parseVoyage and the string helper, each method
 * catches Throwable, logs it and returns a fallback value instead of throwing, and closes its
 * cursor in finally.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.a.a.a;

import com.velbevik.dao.AdQueries;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.query.VoyageColumns;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.travel.Voyage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * Queries for the current / main voyage.
 */
public final class VoyageQueries {

    // ─── ID / flags ──────────────────────────────────────────────────────

    public static int getMainVoyageId(DatabaseManager db) {
        // Returns zidmtrip of the first zismain=1 row. It returns -1 when no row is flagged or the
        // query fails. If several rows were flagged, moveToFirst takes whichever one the database
        // returns first.
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT zidmtrip FROM ZVOYAGE  WHERE zvoyage.zismain=1 ", null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            }
            return -1;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return -1;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    public static boolean needsUpdate(DatabaseManager db, int idVoyage) {
        // A negative id returns false without a query, so passing the -1 from getMainVoyageId is
        // harmless.
        if (idVoyage < 0)
            return false;
        Cursor c = null;
        try {
            // The int id is concatenated into the SQL. Only a stored value of exactly 1 gives
            // true; any other value, or no row for the id, gives false.
            c = db.rawQuery("SELECT zvoyage.ZSHOULDUPDATE FROM zvoyage  WHERE zvoyage.zidmtrip=" + idVoyage, null);
            return c != null && c.moveToFirst() && c.getInt(0) == 1;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    public static boolean setMainVoyage(DatabaseManager db, int idVoyage) {
        // Uses the same negative-id guard as needsUpdate, so preferences stay untouched in that
        // case.
        if (idVoyage < 0)
            return false;

        ContentValues values = new ContentValues();
        try {
            // The preference changes happen before the row update and are not undone if the update
            // fails or matches no row, so HAS_TRACKING_ACTIVED becomes true even for an id missing
            // from ZVOYAGE.
            AppPreferences settings = AppPreferences.getInstance(db.context);
            settings.setBoolean("HAS_TRACKING_ACTIVED", true);
            settings.clearSetting("KTTSSL");

            // Clearing first leaves at most one flagged row. Without this step, the old and new
            // main rows would both read zismain=1 and the single-row readers would pick one
            // arbitrarily. The clear's result is ignored, so an empty table still proceeds to the
            // update.
            clearMainVoyage(db);

            values.put("zismain", "1");
            // Returns true only if at least one row with that zidmtrip was updated. It returns
            // false after a logged exception.
            return db.update("ZVOYAGE", "zidmtrip=" + idVoyage, values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return false;
    }

    private static boolean clearMainVoyage(DatabaseManager db) {
        // The null where clause updates every row. The result is therefore true whenever ZVOYAGE
        // has any rows and false for an empty table.
        ContentValues values = new ContentValues();
        try {
            values.put("zismain", "0");
            return db.update("ZVOYAGE", null, values) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            values.clear();
        }
    }

    // ─── Listing ─────────────────────────────────────────────────────────

    public static Cursor listVoyages(DatabaseManager db, boolean forward) {
        try {
            // The cutoff is now minus 86400000 ms, which is 24 hours. forward=true keeps voyages
            // missing a start or end date, or ending at or after the cutoff; forward=false keeps
            // those ending before it. For example, at time T a voyage ending at T−12h is listed
            // forward, and one ending at T−30h is listed as past.
            StringBuilder where = new StringBuilder();
            where.append(forward ? "ZVOYAGE.zenddate is null or ZVOYAGE.zstartdate is null or ZVOYAGE.zenddate >= " : " ZVOYAGE.zenddate < ");
            where.append(" ").append(StringUtils.nowMillis() - 86400000L);

            // The cursor is returned open, with z_pk aliased as _id for Android cursor adapters,
            // and the caller must close it. Forward order puts undated voyages last and sorts the
            // rest by start, then name. Past order puts the latest end first. Returns null on
            // failure.
            return db.query("ZVOYAGE",
                    new String[] { "ZVOYAGE.z_pk as _id", "ZVOYAGE.ZNAME", "ZVOYAGE.zstartdate", "ZVOYAGE.zenddate",
                            "ZVOYAGE.zidmtrip", "ZVOYAGE.zfirst_product_sku" },
                    where.toString(), null,
                    forward
                            ? "case WHEN ZVOYAGE.zstartdate is null THEN 1 else 0 end asc, ZVOYAGE.zstartdate asc ,ZVOYAGE.ZNAME asc "
                            : "ZVOYAGE.zenddate desc , ZVOYAGE.ZNAME asc ");

        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    /**
     * @return the days count until the first voyage (-1 if not found)
     */
    public static int getDaysUntilNextStart(DatabaseManager db) {
        Cursor c = null;
        // Takes the earliest-starting voyage whose end is at or after now minus 24 hours. Only
        // that first row is examined: if its start is not positive, the result is -1 and later
        // rows are not tried.
        try {
            c = db.query("ZVOYAGE", new String[] { "ZVOYAGE.zstartdate", "ZVOYAGE.zenddate" },
                    "  ZVOYAGE.zenddate >= " + (StringUtils.nowMillis() - 86400000L), null,
                    " ZVOYAGE.zstartdate asc ,ZVOYAGE.ZNAME asc ");

            if (c != null && c.moveToFirst()) {
                long startDateMillis = c.getLong(0);
                if (startDateMillis > 0) {
                    // Days are counted from the same 24-hour-earlier cutoff, not from now. A start
                    // at or before the cutoff gives days ≤ 0 and returns -1.
                    long days = StringUtils.daysBetween(StringUtils.nowMillis() - 86400000L, startDateMillis);
                    if (days > 0)
                        return AppUtils.toDayCount(days);
                }
            }
            return -1;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return -1;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    // ─── Existence checks ────────────────────────────────────────────────

    public static boolean hasMainVoyage(DatabaseManager db) {
        // Uses the row count rather than moveToFirst, so one or more flagged rows give true.
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT Z_PK FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);
            return c != null && c.getCount() > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    public static String getMainDescription(DatabaseManager db) {
        Cursor c = null;
        try {
            // Returns the main row's ZDESCRIPTION, which may itself be null. It also returns null
            // when there is no main row or the query fails.
            c = db.query("ZVOYAGE", new String[] { "ZDESCRIPTION" }, "zvoyage.zismain=1", null, null);
            if (c != null && c.moveToFirst())
                return c.getString(0);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    public static boolean hasUber(DatabaseManager db) {
        Cursor c = null;
        try {
            // Any positive zhas_uber counts as true, whereas needsUpdate accepts only exactly 1.
            c = db.rawQuery(" SELECT zhas_uber FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);
            return c != null && c.moveToFirst() && c.getInt(0) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    // ─── Heavy loader ────────────────────────────────────────────────────

    public static Voyage loadMainVoyage(DatabaseManager db, GroupInfo groupInfo) {
        Cursor c = null;
        try {
            db.getClass().getName();

            // Each alias here must match the name parseVoyage passes to getColumnIndex; renaming
            // one side alone makes that lookup return -1. The group data comes from a correlated
            // subquery that takes at most one ZGROUPINFO row whose ZVOYAGE equals this zidmtrip.
            c = db.rawQuery(
                    " SELECT " +
                            "ZSTARTDATE as ZVOYAGE_ZSTARTDATE " +
                            ",ZENDDATE as ZVOYAGE_ZENDDATE " +
                            ",ZNAME as ZVOYAGE_ZNAME " +
                            ",ZIDMTRIP as ZVOYAGE_ZIDMTRIP " +
                            ",zjson as ZZVOYAGEJSON " +
                            ",ZDESCRIPTION as ZVOYAGE_ZDESCRIPTION " +
                            string(",ZVOYAGE.ZUSERSHIPSTOPEXPIRATION as ", VoyageColumns.voyageExpiration) +
                            string(" ,ZVOYAGE.ZUSERSHIPSTOPLAT as ", VoyageColumns.voyageShipLat) +
                            string(" ,ZVOYAGE.ZUSERSHIPSTOPLON as ", VoyageColumns.voyageShipLon) +
                            string(" ,(SELECT ZGROUPINFO.zdata FROM ZGROUPINFO  WHERE ZVOYAGE.zidmtrip=zgroupinfo.ZVOYAGE  limit 1 )  as",
                                    "ZVOYAGE_ZGROUPINFO_DATA") +
                            " , zvoyage.ZSHOULDUPDATE as ZVOYAGE_ZSHOULDUPDATE FROM ZVOYAGE WHERE zvoyage.zismain=1 ",
                    null);

            // Returns null without parsing when there is no main voyage.
            if (c == null || !c.moveToFirst())
                return null;

            Voyage voyage = parseVoyage(db, c, groupInfo);

            // This runs after parseVoyage and overwrites endDay, which parseVoyage set from
            // groupInfo. For example, if groupInfo.remoteGroupId is 5 and the blob holds group_id
            // 12, endDay ends as 12. A missing key gives 0 through optInt.
            int columnIndex = c.getColumnIndex("ZVOYAGE_ZGROUPINFO_DATA");
            final String keyToJSON = c.getString(columnIndex);
            if (!StringUtils.isBlank(keyToJSON)) {
                JSONObject jsonGroup = new JSONObject(keyToJSON);
                voyage.nights = jsonGroup.optInt("id");
                voyage.endDay = jsonGroup.optInt("group_id");
            }
            return voyage;
        } catch (Throwable e) {
            // Any failure, including malformed JSON in either blob, is logged and returns null
            // rather than a partly filled Voyage.
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    public static Voyage parseVoyage(DatabaseManager db, Cursor c, GroupInfo groupInfo) throws Exception {
        // Expects a cursor already positioned on a row that carries the aliases loadMainVoyage
        // selects. It never moves the cursor, and malformed zjson throws to the caller.
        Voyage voyage = new Voyage();

        long startDateMillis = c.getLong(c.getColumnIndex("ZVOYAGE_ZSTARTDATE"));
        long endDateMillis = c.getLong(c.getColumnIndex("ZVOYAGE_ZENDDATE"));

        //has Offline map
        int cIndex = c.getColumnIndex(VoyageColumns.voyageHasCruise);
        // The cruise column is optional. When it is absent from the cursor, hasOfflineMap keeps
        // its default value.
        if (cIndex != -1) {
            final int hasCruise = c.getInt(cIndex);
            voyage.hasOfflineMap = hasCruise == 1;
        }

        //start date - end date.
        if (startDateMillis > 1 && endDateMillis > 1) {
            // Dates, stop coordinates and expiration are filled only when both timestamps exceed
            // 1; otherwise they keep their defaults. Both timestamps pass through
            // StringUtils.toLocalTime before being wrapped in Date.
            voyage.dates = new Date[] {
                    new Date(StringUtils.toLocalTime(startDateMillis)),
                    new Date(StringUtils.toLocalTime(endDateMillis)) };
            voyage.offlineMap = new a(c.getDouble(c.getColumnIndex(VoyageColumns.voyageShipLat)),
                    c.getDouble(c.getColumnIndex(VoyageColumns.voyageShipLon)));
            voyage.endTimeMillis = (c.getLong(c.getColumnIndex(VoyageColumns.voyageExpiration)));
        }

        voyage.coverImageUrl = (c.getString(c.getColumnIndex("ZVOYAGE_ZNAME")));

        voyage.days = (c.getInt(c.getColumnIndex("ZVOYAGE_ZIDMTRIP")));

        // This date-only value stands when zjson is blank. Otherwise it is narrowed further down
        // by the permission flags.
        voyage.showAddItems = (Calendar.getInstance().getTimeInMillis() <= endDateMillis);
        // Requires a positive value and an existing file at the path AppPaths builds from it. The
        // exists() check reads the filesystem on every parse.
        voyage.showGuideDocuments = voyage.days > 0 &&
                (new File(AppPaths.getInstance(db.context).getWikiConfPath(voyage.days))).exists();

        voyage.showAboutTrip = (!StringUtils.isBlank(c.getString(c.getColumnIndex("ZVOYAGE_ZDESCRIPTION"))));

        final String jsonStr = c.getString(c.getColumnIndex("ZZVOYAGEJSON"));

        // isFavorite is set only when the stored value is exactly 1.
        voyage.isFavorite = ((c.getInt(c.getColumnIndex("ZVOYAGE_ZSHOULDUPDATE")) == 1));

        // Everything below needs non-blank zjson. Missing keys fall back to optString's "",
        // optBoolean's false and optInt's 0.
        if (!StringUtils.isBlank(jsonStr)) {

            JSONObject json = new JSONObject(jsonStr);

            voyage.title = (json.optString("voyage_type"));

            if (json.has("has_journal")) {
                json.optBoolean("has_journal");
            }

            // isActive is always false here, whatever the JSON holds.
            voyage.isActive = false;
            voyage.loadGalleryImages(json.optJSONArray("mobile_header_pictures"));
            // groupInfo is attached as agency only when the header pictures yield no gallery
            // images.
            if (!voyage.hasGalleryImages()) {
                voyage.agency = groupInfo;
            }

            voyage.showTourLeader = json.optBoolean("manage_allow_travellers_tracking");

            voyage.isShared = json.optBoolean("prompt_travellers_before_tracking_gps");
            voyage.isArchived = json.optBoolean("user_can_edit_destination_itinerary");
            voyage.isPublic = json.optBoolean("user_can_add_accommodations_to_voyage");
            voyage.isLocked = json.optBoolean("user_can_add_transports_to_voyage");

            voyage.isPaid = json.optBoolean("user_can_online_check_in");

            voyage.bookingCode = (json.optString("smooch_token"));
            voyage.startDay = (json.optInt("group_id"));
            // Uses -1 when groupInfo is null. loadMainVoyage may later replace this value with the
            // group blob's group_id.
            voyage.endDay = (groupInfo != null ? groupInfo.remoteGroupId : -1);
            voyage.hasTourLeader = json.optBoolean("is_tour_leader");
            voyage.timeZone = json.optString("public_url");
            voyage.subtitle = json.optString("identifier");

            // Keeps showAddItems true only if the date check passed and at least one of the two
            // add permissions is set.
            voyage.showAddItems = voyage.showAddItems && (voyage.isPublic || voyage.isLocked);

            boolean hasAddItinerary = false;
            // The loop skips null entries and stops at the first ancillary whose type matches one
            // of the six listed types, ignoring case. For example, with types meal, Visa, flights,
            // meal fails, Visa matches and the loop breaks with true.
            if (json.has("ancillaries")) {
                JSONArray jsonArray = json.optJSONArray("ancillaries");
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject item = jsonArray.optJSONObject(index);
                    if (item == null) continue;
                    final String typeItem = item.optString("ancillary_type");
                    hasAddItinerary = "flights".equalsIgnoreCase(typeItem)
                            || "accommodation".equalsIgnoreCase(typeItem)
                            || "car_rental".equalsIgnoreCase(typeItem)
                            || "airport_transfer".equalsIgnoreCase(typeItem)
                            || "insurance".equalsIgnoreCase(typeItem)
                            || "visa".equalsIgnoreCase(typeItem);
                    if (hasAddItinerary) break;
                }
            }

            // The ancillary scan result feeds the third argument, which decides the menu together
            // with groupInfo.
            voyage.loadMenuItems(json.optJSONArray("menu_items"), false, hasAddItinerary, db.context, groupInfo);
        }
        return voyage;
    }

    /**
     * @return the main voyage's identifier, or "" if not found
     */
    public static String getMainIdentifier(DatabaseManager db) {
        // A blank zjson, a missing key or an error all give "", so callers cannot tell these cases
        // apart.
        String identifier = "";
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT zjson FROM ZVOYAGE  WHERE zvoyage.zismain=1 ", null);

            if (c != null && c.moveToFirst()) {
                String jsonStr = c.getString(0);
                if (!StringUtils.isBlank(jsonStr)) {
                    identifier = new JSONObject(jsonStr).optString("identifier");
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return identifier;
    }

    public static Boolean[] getMainPermissions(DatabaseManager db) {
        // The two-FALSE fallback covers no main row, blank zjson and parse errors, so callers can
        // always index 0 and 1.
        Cursor c = null;
        try {
            c = db.rawQuery(" SELECT zjson FROM ZVOYAGE WHERE zvoyage.zismain=1 ", null);
            if (c != null && c.moveToFirst()) {
                String jsonStr = c.getString(0);
                if (!StringUtils.isBlank(jsonStr)) {
                    JSONObject json = new JSONObject(jsonStr);
                    // [0] check-in, [1] manage flight: the order FlightDetailFragment reads.
                    return new Boolean[] { json.optBoolean("user_can_online_check_in"),
                            json.optBoolean("user_can_manage_flight") };
                }
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return new Boolean[] { Boolean.FALSE, Boolean.FALSE };
    }

    // ─── Misc queries ────────────────────────────────────────────────────

    public static boolean hasAnyVoyage(DatabaseManager db) {
        Cursor c = null;
        try {
            // Reads z_pk from an arbitrary single row and returns true only if it is positive.
            c = db.rawQuery(" SELECT z_pk FROM ZVOYAGE limit 1", null);
            return c != null && c.moveToFirst() && c.getInt(0) > 0;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    public static boolean[] getVoyageDateFlags(DatabaseManager db) {
        Cursor c = null;
        try {
            // Both values come back in one row: column 0 is some voyage's z_pk, and column 1 is
            // the z_pk of a voyage that is undated or starts at or after now. An empty table
            // returns no row, so the method returns null rather than two false values, and callers
            // must check for null.
            c = db.rawQuery(
                    " SELECT zvoyage.z_pk , (SELECT ZVOYAGE.z_pk FROM zvoyage  WHERE " +
                            "ZVOYAGE.zstartdate is null " +
                            " or ZVOYAGE.zstartdate >= " + StringUtils.nowMillis() + " limit 1 )  FROM ZVOYAGE limit 1 ",
                    null);
            if (c != null && c.moveToFirst()) {
                return new boolean[] { c.getInt(0) > 0, c.getInt(1) > 0 };
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    public static boolean deleteAllVoyages(DatabaseManager db) {
        ContentValues values = new ContentValues();
        try {
            // The null where clause deletes every voyage row. The boolean comes from db.delete,
            // and false is returned after a logged exception.
            return db.delete("zvoyage", null, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            values.clear();
        }
        return false;
    }

    public static String getVoyageJson(DatabaseManager db, int idTrip) {
        Cursor c = null;
        try {
            // Returns the raw zjson of the voyage with that ZIDMTRIP. It returns null if the row
            // is absent or the query fails.
            c = db.rawQuery(" SELECT zjson FROM ZVOYAGE WHERE zvoyage.ZIDMTRIP=" + idTrip, null);
            if (c != null && c.moveToFirst())
                return c.getString(0);
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    public static Boolean[] getHomeFlags(DatabaseManager db) {
        Cursor c = null;
        try {
            StringBuilder sql = new StringBuilder();
            // The has_pub subquery looks for an advertising subject with a non-empty picture,
            // reached through the selected guide, its cities and their POIs, with
            // AdQueries.subjectFilter inserted between the joins. The count reads ztrip, not
            // ZVOYAGE, and skips accommodation period types and trips without positive dates.
            sql.append(" select ( SELECT ").append(DatabaseManager.pictureColumn()).append(" as ZA_ZPICTURE ");
            sql.append("FROM zsubject  left join zguide on zguide.zisselected=1  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  ");
            sql.append("left join zpoi on zpoi.zcity=city.zidmtrip ").append(AdQueries.subjectFilter("zsubject.zidmtrip"))
                    .append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  ");
            sql.append("left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  ");
            sql.append("left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf");
            sql.append(" AND zsubject.ztype ='advertising' AND ifnull(  ZA_ZPICTURE  , '') != '' ) AS has_pub, (SELECT count(zvisit.z_pk) FROM ");
            sql.append("zvisit LEFT JOIN zperiodtype ON ZPERIODTYPE.zidmtrip=zvisit.ZPERIODTYPE LEFT JOIN ztrip ON ztrip.z_pk=zvisit.ztrip WHERE  ");
            sql.append("ztrip.zismain=1 and zperiodtype.ZISACCOMMODATION !=1  AND ztrip.zstartdate>0 AND ztrip.zenddate>0) ");

            c = db.rawQuery(sql.toString(), null);
            // has_pub is an advertising picture or null; the second column counts the main trip's
            // visits.
            if (c != null && c.moveToFirst()) {
                return new Boolean[] { !c.isNull(0), c.getInt(1) > 0 };
            }
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        // Returns two false values when the query fails or yields no row.
        return new Boolean[] { false, false };
    }

    public static boolean updateShipStop(a location, DatabaseManager db) {
        boolean isJustUpdate = false;
        // Writes only when location is non-null and location.h() returns true. Otherwise it
        // returns false without touching the database.
        if (location != null && location.h()) {
            ContentValues values = new ContentValues();
            try {
                values.put("ZUSERSHIPSTOPLON", Double.valueOf(location.getLongitude()));
                values.put("ZUSERSHIPSTOPLAT", Double.valueOf(location.getLatitude()));
                // The expiration is DestinationQueries.getCurrentStartDate, and parseVoyage reads
                // it back as endTimeMillis.
                values.put("ZUSERSHIPSTOPEXPIRATION", Long.valueOf(DestinationQueries.getCurrentStartDate(db)));
                // Only the main row is updated, so the result is false when no voyage is flagged
                // main.
                isJustUpdate = db.update("ZVOYAGE", "ZVOYAGE.zismain=1", values) > 0;
            } catch (Throwable ex) {
                AppUtils.logError(ex, false);
            } finally {
                values.clear();
            }
        }
        return isJustUpdate;
    }

    public static boolean clearShipStop(DatabaseManager db) {
        ContentValues values = new ContentValues();
        try {
            // Writes -500.0 to both coordinates and -1 to the expiration on the main row.
            // parseVoyage reads these values back whenever the voyage has both dates.
            values.put("ZUSERSHIPSTOPLON", Double.valueOf(-500.0));
            values.put("ZUSERSHIPSTOPLAT", Double.valueOf(-500.0));
            values.put("ZUSERSHIPSTOPEXPIRATION", Integer.valueOf(-1));
            return db.update("ZVOYAGE", "ZVOYAGE.zismain=1", values) > 0;
        } catch (Throwable ex) {
            AppUtils.logError(ex, false);
            return false;
        } finally {
            values.clear();
        }
    }

    private static String string(String alias, String column) {
        // Joins the two parts with one space. In the ZGROUPINFO call, that space is what separates
        // "as" from the alias name.
        return alias + " " + column;
    }
}
