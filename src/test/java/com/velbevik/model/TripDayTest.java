/*
 * Checks DayCursors, the navigation cursor and Poi.addToTrip against a main trip whose current day
 * is 2 and whose current period is the morning. Setup resets the current trip, then inserts that
 * trip and two places. day() lists a day's places as "name@order" in the order that queryDays
 * returns. ZUSEDINTRIP on the place shows whether a visit uses it.
 */
package com.velbevik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The trip: a place put into a day's period of the current trip comes last in it, once, and the
 * day shown lists its places in visit order; taking one out closes the gap.
 */
@RunWith(RobolectricTestRunner.class)
public class TripDayTest {

    private static final int MORNING = DateUtils.MORNING.value;

    private DatabaseManager db;
    private int trip;
    private int citadel;
    private int bazaar;

    @Before
    public void tripOnDayTwo() {
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        Itinerary.resetCurrent(db);
        db.execSql("insert into ZTRIP (ZISMAIN, ZISTEMPLATE, ZCURRENTDAYNUMBER, ZCURRENTPERIOD, ZNAME) values (1, 0, 2, ?, 'Erbil')",
                new String[]{String.valueOf(MORNING)});
        trip = Itinerary.getCurrent(db).id;
        citadel = poi(8100, "Citadel");
        bazaar = poi(8101, "Qaysari Bazaar");
    }

    /**
     * insert or replace keeps setup working when the guide id is already present; the returned row
     * id is what every DayCursors call takes.
     */
    private int poi(int idMtrip, String name) {
        db.execSql("insert or replace into ZPOI (ZIDMTRIP, ZNAME, ZISACTIVE) values (?, ?, 1)", new String[]{String.valueOf(idMtrip), name});
        return db.findRowId(idMtrip, "ZPOI");
    }

    private List<String> day(int day) {
        List<String> names = new ArrayList<String>();
        Cursor c = DayCursors.queryDays(day, 0, trip, db);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("ZA_ZNAME")) + "@" + c.getInt(c.getColumnIndex("ZVISIT_ZORDERINPERIOD")));
            }
        } finally {
            c.close();
        }
        return names;
    }

    @Test
    public void placesAddedToADayAreListedInVisitOrder() {
        assertTrue(DayCursors.addPoi(citadel, 2, MORNING, trip, null, db));
        assertTrue(DayCursors.addPoi(bazaar, 2, MORNING, trip, null, db));
        // a second add keeps the place once
        assertTrue(DayCursors.addPoi(citadel, 2, MORNING, trip, null, db));

        // The orders are 1 and 2 in the order the places were added, and the repeated add of the
        // citadel neither adds a row nor moves it to the end.
        assertEquals("[Citadel@1, Qaysari Bazaar@2]", day(2).toString());
        assertTrue(day(1).isEmpty());
        // isInDay finds the bazaar in the morning of day 2, and isPoiInDay finds no evening visit
        // for it.
        assertTrue(DayCursors.isInDay(db, bazaar, 2, MORNING, null));
        assertFalse(DayCursors.isPoiInDay(db, bazaar, 2, DateUtils.EVENING.value, trip));
        // the day shown by the navigation is the trip's current day
        Cursor shown = NavigationRepository.getNavigationCursor(db);
        // The navigation shows the two places of day 2 because day 2 is the trip's current day.
        assertEquals(2, shown.getCount());
        shown.close();
        // Adding a place sets its ZUSEDINTRIP to 1.
        assertEquals(1, Poi.intQuery(db, "select ZUSEDINTRIP from ZPOI where Z_PK=?", String.valueOf(citadel)));
    }

    @Test
    public void aPlaceTakenOutClosesTheGap() {
        DayCursors.addPoi(citadel, 2, MORNING, trip, null, db);
        DayCursors.addPoi(bazaar, 2, MORNING, trip, null, db);

        // Removing the first of two visits renumbers the bazaar from 2 to 1, and the citadel's
        // flag goes back to 0.
        assertTrue(DayCursors.removeVisit(citadel, 2, MORNING, true, true, trip, true, null, db));
        assertEquals("[Qaysari Bazaar@1]", day(2).toString());
        assertEquals(0, Poi.intQuery(db, "select ZUSEDINTRIP from ZPOI where Z_PK=?", String.valueOf(citadel)));
        // nothing left to take out
        assertFalse(DayCursors.removeVisit(citadel, 2, MORNING, true, true, trip, true, null, db));
    }

    @Test
    public void addingToTheTripUsesItsCurrentDayAndPeriod() {
        // Only the place is given, so the day and period come from the trip row: day 2, morning,
        // order 1 in an empty period.
        assertTrue(Poi.addToTrip(bazaar, null, db));
        assertEquals("[Qaysari Bazaar@1]", day(2).toString());
    }
}
