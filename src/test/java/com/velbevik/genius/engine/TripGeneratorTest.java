/*
 * Checks the trip generator against a guide cut down to six places in two genius categories. Setup
 * turns off every stored place and adds this test's places and categories. It also puts two visits
 * on day one: a locked morning visit and an unlocked evening visit. Each test runs the generator,
 * whose constructor writes the visits straight into the database, then reads the plan back as
 * "day/period name" strings. The expected strings therefore depend both on the generator's choices
 * and on the order that Poi.queryByTripId returns.
 */
package com.velbevik.genius.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trip genius fills the main trip's days: locked visits stay, the others are replaced;
 * favourites first when asked, then the genius categories' places by popularity, each category
 * up to its maximum; a period takes places while their durations fit in its hours.
 */
@RunWith(RobolectricTestRunner.class)
public class TripGeneratorTest {

    private Context context;
    private DatabaseManager db;
    private int trip;

    @Before
    public void guideAndTrip() {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseManager.getInstance(context);
        Itinerary.resetCurrent(db);
        db.execSql("insert into ZTRIP (ZISMAIN, ZISTEMPLATE, ZNAME) values (1, 0, 'Genius')");
        // resetCurrent runs before the insert so that getCurrent finds the new main trip; its row
        // id is what every visit and query below uses.
        trip = Itinerary.getCurrent(db).id;

        // only this test's places are in the guide
        db.execSql("update ZPOI set ZISACTIVE=0");
        category(8201, 2);   // sights: two at most
        category(8202, 0);   // long tours: no maximum
        poi(8300, "Locked museum", 60, 0, 0, 9);
        poi(8301, "Favourite cafe", 60, 0, 1, 50);
        poi(8302, "Citadel", 120, 8201, 0, 1);
        poi(8303, "Bazaar", 120, 8201, 0, 2);
        poi(8304, "Minaret", 60, 8201, 0, 3);
        poi(8305, "Mountain tour", 400, 8202, 0, 4);
        visit(8300, DateUtils.MORNING.value, 1, 1);
        visit(8304, DateUtils.EVENING.value, 1, 0);
    }

    /**
     * Adds a category that is selected and in the genius, with its per-category maximum; insert or
     * replace lets setup run again on the same ids.
     */
    private void category(int id, int max) {
        db.execSql("insert or replace into ZCATEGORY (ZIDMTRIP, ZNAME, ZISSELECTED) values (?, 'c', 1)", new String[]{String.valueOf(id)});
        db.execSql("insert or replace into ZSUBJECTCONFCATEGORYITEM (ZIDMTRIP, ZCATEGORY, ZIS_IN_GENIUS, ZMAX_NUM_GENIUS, ZDURATION) values (?, ?, 1, ?, 0)",
                new String[]{String.valueOf(id), String.valueOf(id), String.valueOf(max)});
    }

    /**
     * Adds an active place with its visit length in minutes; a lower popularity rank is taken
     * first, so the citadel (1) comes before the bazaar (2) and the minaret (3).
     */
    private void poi(int id, String name, int minutes, int category, int favourite, int rank) {
        db.execSql("insert or replace into ZPOI (ZIDMTRIP, ZNAME, ZISACTIVE, ZDURATION, ZCATEGORY, ZFAVORITE, ZPOPULARITYRANK) values (?,?,1,?,?,?,?)",
                new String[]{String.valueOf(id), name, String.valueOf(minutes), String.valueOf(category), String.valueOf(favourite), String.valueOf(rank)});
    }

    /**
     * Puts a place on day one at the given period and order; locked 1 keeps the visit through
     * generation, and 0 lets it be replaced.
     */
    private void visit(int poi, int period, int order, int locked) {
        db.execSql("insert into ZVISIT (ZTRIP, ZPOI, ZDAYNUMBER, ZPERIODTYPE, ZORDERINPERIOD, ZLOCKED) values (?,?,1,?,?,?)",
                new String[]{String.valueOf(trip), String.valueOf(poi), String.valueOf(period), String.valueOf(order), String.valueOf(locked)});
    }

    /**
     * Renders the trip as a list string such as "[1/1 Locked museum]": day number, period value,
     * then place name; the cursor is closed even if a column lookup throws.
     */
    private String plan() {
        List<String> visits = new ArrayList<String>();
        Cursor c = Poi.queryByTripId(db, trip);
        try {
            while (c.moveToNext()) {
                visits.add(c.getInt(c.getColumnIndex("ZVISIT_ZDAYNUMBER")) + "/" + c.getInt(c.getColumnIndex("ZVISIT_ZPERIODTYPE"))
                        + " " + c.getString(c.getColumnIndex("ZA_ZNAME")));
            }
        } finally {
            c.close();
        }
        return visits.toString();
    }

    @Test
    public void oneDayIsFilledAroundTheLockedVisit() {
        long now = System.currentTimeMillis();
        // Start and end are the same instant, and only day one is planned; the generator is built
        // only for what its constructor writes to the database.
        new TripGenerator(context, db, now, now, 1);

        // morning (4 h): the locked hour, the favourite, the citadel; the bazaar waits for the
        // afternoon; the minaret is a third sight and the tour fits in no period
        assertEquals("[1/1 Locked museum, 1/1 Favourite cafe, 1/1 Citadel, 1/2 Bazaar]", plan());
    }

    @Test
    public void onlyFavouritesWhenAsked() {
        long now = System.currentTimeMillis();
        // With mode 2 the sights and the tour are left out although the morning still has two free
        // hours, so only the locked visit and the favourite remain; the unlocked evening minaret
        // visit is gone, as in the first test.
        new TripGenerator(context, db, now, now + 24 * 3600 * 1000L, 2);
        assertEquals("[1/1 Locked museum, 1/1 Favourite cafe]", plan());
    }
}
