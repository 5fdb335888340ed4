/*
 * Runs with English resources, set by the "en" qualifier. It checks that AppUtils.formatMeters
 * switches from whole meters to kilometers with one decimal at 1000 m. It also checks that
 * formatDuration gives minutes alone below an hour, and hours with two-digit minutes from an hour
 * up, for both the minutes overload and the milliseconds overload.
 */
package com.velbevik.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Walking distances and durations as the trip map shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class DistanceFormatTest {

    @Test
    public void metersUnderAKilometer() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("350 m", AppUtils.formatMeters(350, context));
        // 999 is still shown in meters; 1000 is the first value shown in km.
        assertEquals("999 m", AppUtils.formatMeters(999, context));
    }

    @Test
    public void kilometersWithOneDecimal() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0 km", AppUtils.formatMeters(1000, context));
        // 12345 m is 12.345 km, shown as 12.3.
        assertEquals("12.3 km", AppUtils.formatMeters(12345, context));
    }

    @Test
    public void durationsInHoursAndMinutes() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("45 min", AppUtils.formatDuration(context, 45));
        // 125 minutes is 2 h 5 min; the minutes are padded to two digits.
        assertEquals("2h05", AppUtils.formatDuration(context, 125));
        // This overload takes milliseconds and no context: 3,600,000 ms = 60 min, shown as "1h00".
        assertEquals("1h00", AppUtils.formatDuration(3600000L));
    }
}
