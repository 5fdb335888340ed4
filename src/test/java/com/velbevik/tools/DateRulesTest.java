/*
 * useParisTime switches the JVM's default time zone to Europe/Paris before each test, and
 * restoreTime puts the saved zone back afterwards. This way the StringUtils day and time
 * functions, and local(), all run in a zone with daylight saving. local() reads a wall-clock text
 * in that zone, so each test can pick times on either side of a clock change.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The day and stored-time rules the voyage import and the trip screens rest on, in a time zone
 * with daylight saving.
 */
public class DateRulesTest {

    private TimeZone saved;

    @Before
    public void useParisTime() {
        saved = TimeZone.getDefault();
        // The default zone is shared by the whole JVM, so without the @After restore, later tests
        // would also run in Paris time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    @After
    public void restoreTime() {
        TimeZone.setDefault(saved);
    }

    private static long local(String text) throws Exception {
        // SimpleDateFormat takes the default zone when it is built, which is Paris by this point.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return f.parse(text).getTime();
    }

    @Test
    public void tripDaysCountAcrossTheSpringChange() throws Exception {
        // 31 March 2024 has 23 hours in Paris
        long start = local("2024-03-30 18:00");
        long end = local("2024-04-01 08:00");
        // The two start-of-day values are 30 March 00:00 and 1 April 00:00. They are only 47 hours
        // apart because of the 23-hour day, yet daysBetween still gives 2, and 2 + 1 = 3 trip
        // days.
        int tripDayCount = (int) StringUtils.daysBetween(StringUtils.startOfDay(start), StringUtils.startOfDay(end)) + 1;
        assertEquals(3, tripDayCount);
        // With the arguments swapped, the count comes out negative instead of being clamped.
        assertEquals(-2, StringUtils.daysBetween(StringUtils.startOfDay(end), StringUtils.startOfDay(start)));
    }

    @Test
    public void elapsedDaysCountWholeDaysOnly() throws Exception {
        long shown = local("2024-06-01 12:00");
        // 4 days and 22 hours counts as 4, while exactly 5 × 24 hours counts as 5.
        assertEquals(4, StringUtils.daysBetween(shown, local("2024-06-06 10:00")));
        assertEquals(5, StringUtils.daysBetween(shown, local("2024-06-06 12:00")));
    }

    @Test
    public void storedTimeKeepsTheWallClock() throws Exception {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long stored = gmt.parse("2024-07-14T10:30:00").getTime();

        // The stored value holds the wall clock in its GMT fields. toLocalTime turns 10:30 GMT
        // into 10:30 Paris time, which in July is 08:30 GMT, and toStoredTime turns it back.
        long local = StringUtils.toLocalTime(stored);
        assertEquals(local("2024-07-14 10:30"), local);
        assertEquals(stored, StringUtils.toStoredTime(local));
        // winter time too
        long winter = gmt.parse("2024-01-10T08:00:00").getTime();
        // In January the Paris offset is +1 instead of +2, and the wall clock still survives.
        assertEquals(local("2024-01-10 08:00"), StringUtils.toLocalTime(winter));
    }

    @Test
    public void endOfDayBoundsTheDayRange() throws Exception {
        // 27 October 2024 has 25 hours in Paris, so endOfDay has to reach 23:30 while leaving out
        // the next midnight.
        Date day = new Date(local("2024-10-27 00:00"));
        Date end = StringUtils.endOfDay(day);
        assertEquals(true, StringUtils.isInRange(day, end, new Date(local("2024-10-27 23:30"))));
        assertEquals(false, StringUtils.isInRange(day, end, new Date(local("2024-10-28 00:00"))));
    }
}
