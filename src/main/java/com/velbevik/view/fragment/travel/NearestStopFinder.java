/*
 * Maps a position to the guide sku of the main voyage's destination whose guide bounding box holds
 * it. One SQL query does both the box test and the choice between overlapping boxes, and LIMIT 1
 * keeps the best match only. Every failure, whether there is no main voyage, no match, a null sku
 * or an exception, ends as "". The cursor is closed in all cases.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppUtils;

/**
 * Finds the stop of the main voyage where the traveller is: the destination whose guide's
 * bounding box holds the position. When several do, the one whose dates are nearest to now wins.
 */
public final class NearestStopFinder {

    private NearestStopFinder() {
    }

    /**
     * @return the guide code (sku) of that destination, or "" when the traveller is at none
     */
    public static String find(Context context, double latitude, double longitude) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        int voyageId = VoyageQueries.getMainVoyageId(db);
        // A negative id means there is no main voyage, so no query is run.
        if (voyageId < 0) {
            return "";
        }
        long now = System.currentTimeMillis();
        Cursor c = null;
        try {
            // The box test is exclusive at the minimum and inclusive at the maximum, so a point
            // lying exactly on ZMINLATITUDE is outside. A null ZISACTIVE counts as active. The
            // ORDER BY gives 0 to a destination whose start to end range holds now, and otherwise
            // the distance from now to its nearer end, so a current stop always beats past or
            // future ones.
            c = db.rawQuery("SELECT ZDESTINATIONS.ZGUIDESKU FROM ZDESTINATIONS"
                            + " JOIN ZGUIDE ON ZGUIDE.ZSKU=ZDESTINATIONS.ZGUIDESKU"
                            + " JOIN ZBOUNDINGBOX ON ZBOUNDINGBOX.ZMODELTYPE='guide' AND ZBOUNDINGBOX.ZMODELID=ZGUIDE.ZIDMTRIP"
                            + " WHERE ZDESTINATIONS.ZVOYAGEID=? AND ifnull(ZDESTINATIONS.ZISACTIVE,1)=1"
                            + " AND ?>ZBOUNDINGBOX.ZMINLATITUDE AND ?<=ZBOUNDINGBOX.ZMAXLATITUDE"
                            + " AND ?>ZBOUNDINGBOX.ZMINLONGITUDE AND ?<=ZBOUNDINGBOX.ZMAXLONGITUDE"
                            + " ORDER BY CASE WHEN ? BETWEEN ZDESTINATIONS.ZSTARTDATE AND ZDESTINATIONS.ZENDDATE THEN 0"
                            + " ELSE min(abs(ZDESTINATIONS.ZSTARTDATE-?), abs(ZDESTINATIONS.ZENDDATE-?)) END LIMIT 1",
                    new String[]{String.valueOf(voyageId), String.valueOf(latitude), String.valueOf(latitude),
                            String.valueOf(longitude), String.valueOf(longitude), String.valueOf(now), String.valueOf(now), String.valueOf(now)});
            // The query has no row when no box holds the position. That case and a null sku both
            // return "".
            return c != null && c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } catch (Exception e) {
            AppUtils.logError(e, false);
            return "";
        } finally {
            AppUtils.closeCursor(c);
        }
    }
}
