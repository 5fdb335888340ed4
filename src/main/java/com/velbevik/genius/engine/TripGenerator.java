/*
 * Builds the plan synchronously inside the constructor. It reads the main trip, may delete its
 * unlocked visits, and sums the minutes of the remaining visits per day and period. It then
 * gathers the candidate places into one ordered list and walks the days and periods, taking
 * candidates from the list in order. The list index only moves forward, so each candidate is
 * placed at most once, and a place that does not fit the rest of a period is tried first in the
 * next one. The static cancelled flag is checked between steps.
 */
package com.velbevik.genius.engine;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.DayCursors;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The trip genius: building it fills the main trip with places for each day from the arrival to
 * the departure. The visits that the user locked stay; the others are replaced when the screen's
 * "overwrite" switch (U_DO_REGENERATE) is on, else kept and filled around. Each day has a
 * morning, an afternoon and an evening, filled in turn with the places' durations until the
 * hours of the period are used. The places come from the categories that the guide offers to the
 * genius (and that the user left selected), most popular first, at most the category's own
 * maximum each; includedFavorites 1 puts the user's favourites first, 2 takes only them, 0 none.
 */
public final class TripGenerator {

    /** Set by the screen to stop the generation; a new generation starts uncancelled. */
    public static volatile boolean cancelled;

    private static final DateUtils[] PERIODS = {DateUtils.MORNING, DateUtils.AFTERNOON, DateUtils.EVENING};

    private static final String SHOWN = " ZPOI.ZISACTIVE=1 AND ifnull(ZPOI.ZHIDDEN,0)=0 AND ZPOI.ZIDMTRIP>0 ";

    public TripGenerator(Context context, DatabaseManager db, long arrivalDate, long departureDate, int includedFavorites) {
        // The flag is reset before generate, so a cancel left over from an earlier run does not
        // stop this one.
        cancelled = false;
        try {
            // overwrite is true when the preference was never set.
            generate(db, dayCount(arrivalDate, departureDate), includedFavorites,
                    AppPreferences.getInt(context, "U_DO_REGENERATE", 1) == 1);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /** Calendar days from the arrival to the departure, both counted; at least one. */
    static int dayCount(long arrivalDate, long departureDate) {
        Calendar start = startOfDay(arrivalDate);
        Calendar end = startOfDay(Math.max(arrivalDate, departureDate));
        int days = 1;
        // Days are counted by midnights in the default time zone. An arrival on Monday at 22:00
        // and a departure on Wednesday at 08:00 step from Monday 0:00 to Wednesday 0:00 twice,
        // giving 3 days. A departure before the arrival gives 1 day.
        while (start.before(end)) {
            start.add(Calendar.DAY_OF_MONTH, 1);
            days++;
        }
        return days;
    }

    private static Calendar startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static void generate(DatabaseManager db, int days, int includedFavorites, boolean overwrite) {
        int tripPk = -1;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT Z_PK FROM ZTRIP WHERE ZISMAIN=1 LIMIT 1", null);
            if (c != null && c.moveToFirst()) tripPk = c.getInt(0);
        } finally {
            AppUtils.closeCursor(c);
        }
        if (tripPk < 0) return;
        final String trip = String.valueOf(tripPk);
        if (overwrite) {
            // Only the locked visits survive this delete, so the reads below see just those.
            db.execSql("DELETE FROM ZVISIT WHERE ZTRIP=? AND ifnull(ZLOCKED,0)=0", new String[]{trip});
        }

        // minutes already taken by the locked visits, per day and period
        final HashMap<String, Integer> used = new HashMap<String, Integer>();
        // Holds the places already in the trip. addCandidates also uses it to keep a place from
        // being listed twice, so the first, favourite position wins.
        final HashSet<Integer> placed = new HashSet<Integer>();
        try {
            // With overwrite off, the unlocked visits remain too, so they also take minutes here.
            // A visit whose place is missing from ZPOI counts as 30 minutes.
            c = db.rawQuery("SELECT ZVISIT.ZDAYNUMBER, ZVISIT.ZPERIODTYPE, ZVISIT.ZPOI, ifnull(ZPOI.ZDURATION,30) FROM ZVISIT"
                    + " LEFT JOIN ZPOI ON ZPOI.ZIDMTRIP=ZVISIT.ZPOI WHERE ZVISIT.ZTRIP=?", new String[]{trip});
            while (c != null && c.moveToNext()) {
                String key = c.getInt(0) + "_" + c.getInt(1);
                // The key joins the day and the period type; for example, day 2 and type 1 give
                // 2_1, the same key the fill loop builds.
                used.put(key, (used.containsKey(key) ? used.get(key) : 0) + c.getInt(3));
                placed.add(c.getInt(2));
            }
        } finally {
            AppUtils.closeCursor(c);
        }

        final ArrayList<int[]> candidates = new ArrayList<int[]>();
        // Favourites carry category -1 and cap 0, so the per-category limit never applies to them.
        if (includedFavorites > 0) {
            // Ranks of 0 and above come first in ascending order, followed by the negative ranks
            // written for unranked places.
            addCandidates(db, "SELECT ZPOI.ZIDMTRIP, ifnull(ZPOI.ZDURATION,30), -1, 0 FROM ZPOI WHERE" + SHOWN
                    + " AND ZPOI.ZFAVORITE=1 ORDER BY (ZPOI.ZPOPULARITYRANK<0), ZPOI.ZPOPULARITYRANK", candidates, placed);
        }
        if (includedFavorites != 2) {
            // The duration is the category item's when it is non-zero, else the place's, else 30.
            // GROUP BY keeps one row per place when several items match.
            addCandidates(db, "SELECT ZPOI.ZIDMTRIP, ifnull(nullif(ITEM.ZDURATION,0), ifnull(ZPOI.ZDURATION,30)), ZPOI.ZCATEGORY,"
                    + " ifnull(ITEM.ZMAX_NUM_GENIUS,0) FROM ZPOI"
                    + " JOIN ZSUBJECTCONFCATEGORYITEM ITEM ON ITEM.ZCATEGORY=ZPOI.ZCATEGORY AND ITEM.ZIS_IN_GENIUS=1"
                    + " JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY AND ifnull(ZCATEGORY.ZISSELECTED,1)=1"
                    + " WHERE" + SHOWN + " GROUP BY ZPOI.ZIDMTRIP ORDER BY (ZPOI.ZPOPULARITYRANK<0), ZPOI.ZPOPULARITYRANK", candidates, placed);
        }

        final HashMap<Integer, Integer> perCategory = new HashMap<Integer, Integer>();
        int next = 0;
        for (int day = 1; day <= days && next < candidates.size() && !cancelled; day++) {
            for (DateUtils period : PERIODS) {
                final String key = day + "_" + period.value;
                // For a period that spans 4 hours with 90 locked minutes, 240 - 90 = 150 minutes
                // are free. Locked visits longer than the span make this negative, so nothing more
                // fits.
                int minutes = (period.endHour - period.startHour) * 60 - (used.containsKey(key) ? used.get(key) : 0);
                // New visits are ordered after those already in the period; an empty period starts
                // at order 1.
                int order = 1 + lastOrder(db, trip, day, period.value);
                while (next < candidates.size() && !cancelled) {
                    final int[] place = candidates.get(next);
                    // A cap of 0 means no limit. Only the visits added in this run count toward a
                    // cap. Once a category reaches its cap, its later places are skipped for good.
                    if (place[2] > 0 && place[3] > 0) {
                        final int count = perCategory.containsKey(place[2]) ? perCategory.get(place[2]) : 0;
                        if (count >= place[3]) {
                            next++;
                            continue;
                        }
                    }
                    // A duration of zero or less is taken as one minute, so every placed visit
                    // uses up time.
                    final int duration = Math.max(1, place[1]);
                    // a place longer than a whole period fits nowhere
                    if (duration > (period.endHour - period.startHour) * 60) {
                        next++;
                        continue;
                    }
                    // When the time left is too short, this candidate waits for the next period
                    // instead of being skipped.
                    if (duration > minutes) break;
                    // The minutes and category counts change only when the visit was added; a
                    // failed add still uses up the candidate.
                    if (DayCursors.addVisit(place[0], 0, day, period.value, order, tripPk, db)) {
                        order++;
                        minutes -= duration;
                        if (place[2] > 0) perCategory.put(place[2], (perCategory.containsKey(place[2]) ? perCategory.get(place[2]) : 0) + 1);
                    }
                    next++;
                }
            }
        }
    }

    private static int lastOrder(DatabaseManager db, String trip, int day, int period) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT ifnull(max(ZORDERINPERIOD),0) FROM ZVISIT WHERE ZTRIP=? AND ZDAYNUMBER=? AND ZPERIODTYPE=?",
                    new String[]{trip, String.valueOf(day), String.valueOf(period)});
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    private static void addCandidates(DatabaseManager db, String sql, ArrayList<int[]> candidates, HashSet<Integer> placed) {
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            while (c != null && c.moveToNext()) {
                final int poiId = c.getInt(0);
                if (placed.add(poiId)) {
                    candidates.add(new int[]{poiId, c.getInt(1), c.getInt(2), c.getInt(3)});
                }
            }
        } finally {
            AppUtils.closeCursor(c);
        }
    }
}
