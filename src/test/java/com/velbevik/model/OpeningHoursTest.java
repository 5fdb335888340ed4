/*
 * Checks Poi.isOpen against rows written straight into ZOPERATIONHOURS. A weekly row gives the
 * weekdays and an hour range, and a dated "closed" row overrides one day. A place with no rows is
 * open at any time. Each day is probed at 10:00 local time.
 */
package com.velbevik.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A place's opening hours (ZOPERATIONHOURS): open on the weekdays and hours of its rows, closed on
 * a day that a "closed" row covers; a place without hours counts as open.
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningHoursTest {

    private DatabaseManager db;

    @Before
    public void open() {
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * clear drops the current seconds and milliseconds, so the same date always gives the same
     * millis; 10:00 falls inside the 9:00 to 13:00 range.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, dayOfMonth, 10, 0);
        return c.getTime();
    }

    /**
     * Deleting the place's hour rows lets each test start with none, even on an id used before;
     * findRowId turns the guide id into the row id that findById takes.
     */
    private Poi poi(int idMtrip) {
        db.execSql("insert or replace into ZPOI (ZIDMTRIP, ZNAME, ZISACTIVE) values (?, 'Museum', 1)", new String[]{String.valueOf(idMtrip)});
        db.execSql("delete from ZOPERATIONHOURS where ZPOI=?", new String[]{String.valueOf(idMtrip)});
        return Poi.findById(db.findRowId(idMtrip, "ZPOI"), db);
    }

    @Test
    public void openOnItsWeekdaysAndHoursOnly() {
        Poi museum = poi(8600);
        // Monday to Friday, 9:00 to 13:00
        db.execSql("insert into ZOPERATIONHOURS (ZPOI, ZSTARTTIMEHOUR, ZSTARTTIMEMIN, ZENDTIMEHOUR, ZENDTIMEMIN,"
                + " ZMONDAY, ZTUESDAY, ZWEDNESDAY, ZTHURSDAY, ZFRIDAY) values (8600, 9, 0, 13, 0, 1, 1, 1, 1, 1)");
        // a closed Wednesday, 6 March 2024
        long holiday = day(2024, Calendar.MARCH, 6).getTime();
        // ZONDATE holds the millis of 10:00 on the holiday, the same instant that the holiday
        // check below passes in.
        db.execSql("insert into ZOPERATIONHOURS (ZPOI, ZONDATE, ZSTATE) values (8600, ?, 'closed')", new String[]{String.valueOf(holiday)});

        assertTrue(museum.isOpen(day(2024, Calendar.MARCH, 4), db));                       // a Monday
        assertTrue(museum.isOpen(day(2024, Calendar.MARCH, 4), db, DateUtils.MORNING));
        // The evening comes after the 13:00 close, so the same Monday counts as closed then.
        assertFalse(museum.isOpen(day(2024, Calendar.MARCH, 4), db, DateUtils.EVENING));
        assertFalse(museum.isOpen(day(2024, Calendar.MARCH, 3), db));                      // a Sunday
        assertFalse(museum.isOpen(day(2024, Calendar.MARCH, 6), db));                      // the holiday
        // The closed row covers only its own date, so one week later the weekly row applies again.
        assertTrue(museum.isOpen(day(2024, Calendar.MARCH, 13), db));                      // the next Wednesday
    }

    @Test
    public void aPlaceWithoutHoursIsOpen() {
        assertTrue(poi(8601).isOpen(day(2024, Calendar.MARCH, 3), db, DateUtils.EVENING));
    }
}
