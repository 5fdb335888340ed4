/*
 * voyageToday imports one voyage running from yesterday to two days from now. It then writes trip,
 * place and visit rows straight into the database, so that one reviewable place is planned on day
 * 1 of the voyage's main trip. fire() calls UserReviewReceiver.onReceive with the package's
 * ".action.URR" intent and returns notification 13241, or null if none was posted.
 * assertNextAlarmAtSeven expects exactly one RTC_WAKEUP alarm at the next 19:00, whatever the
 * receiver did before.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.trip.userreview.UserReviewListActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The evening review reminder: during a voyage whose agency reviews activities, the alarm asks
 * the traveller to rate the day's places while one is still unreviewed; either way it sets
 * itself again for the next 19:00, as a reboot does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewReminderTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();

    private void voyageToday(boolean reviews) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long now = System.currentTimeMillis();
        // Dates are formatted in the default zone, so today always falls inside the voyage. The
        // reviews flag is written as a bare JSON true or false.
        String voyage = "{\"id\":61,\"name\":\"Now\",\"start_date\":\"" + day.format(new Date(now - DAY)) + "\",\"end_date\":\""
                + day.format(new Date(now + 2 * DAY)) + "\",\"group_infos\":[{\"id\":3,\"name\":\"Agency\",\"can_review_activities\":" + reviews + "}]}";
        // The activity is only built, not created, and is passed where the importer expects an
        // activity.
        VoyageImporter.importVoyages(new JSONObject("{\"voyages\":[" + voyage + "]}"), Robolectric.buildActivity(BaseMtripActivity.class).get());
        DatabaseManager db = DatabaseManager.getInstance(context);
        // The trip with ZIDSHARE 6100 becomes the main trip of voyage 61 through the update that
        // follows.
        db.execSql("insert into ZTRIP (ZIDSHARE, ZISMAIN, ZNAME) values (6100, 0, 'Agency trip')");
        db.execSql("update ZVOYAGE set ZMAINTRIP=6100 where ZIDMTRIP=61");
        // "insert or replace" keeps a single place row with id 8800 even if an earlier test
        // already wrote one.
        db.execSql("insert or replace into ZPOI (ZIDMTRIP, ZNAME, ZISACTIVE, ZREVIEWABLE) values (8800, 'Citadel', 1, 1)");
        // max(Z_PK) picks the newest trip with share id 6100, so the visit always points at the
        // trip inserted just above.
        db.execSql("insert into ZVISIT (ZTRIP, ZPOI, ZDAYNUMBER, ZPERIODTYPE) values ((select max(Z_PK) from ZTRIP where ZIDSHARE=6100), 8800, 1, 1)");
    }

    private Notification fire() {
        new UserReviewReceiver().onReceive(context, new Intent(context.getPackageName() + ".action.URR"));
        ShadowLooper.idleMainLooper();
        // getNotification returns null when nothing was posted under that id, which the no-review
        // test relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13241);
    }

    private void assertNextAlarmAtSeven() {
        Calendar seven = Calendar.getInstance();
        seven.set(Calendar.HOUR_OF_DAY, 19);
        seven.set(Calendar.MINUTE, 0);
        seven.set(Calendar.SECOND, 0);
        seven.set(Calendar.MILLISECOND, 0);
        // At 20:15 the next alarm is tomorrow at 19:00, and at 10:00 it is today at 19:00. Exactly
        // 19:00:00.000 is not earlier than now, so it stays today.
        if (seven.getTimeInMillis() < System.currentTimeMillis()) {
            seven.add(Calendar.DAY_OF_MONTH, 1);
        }
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Only one alarm may be scheduled, so setting the reminder again must replace the alarm,
        // not add a second one.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(seven.getTimeInMillis(), alarms.get(0).triggerAtTime);
    }

    @Test
    public void theTravellerIsAskedToRateTheDay() throws Exception {
        voyageToday(true);
        Notification n = fire();

        // the review list, above the app's start screen
        Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
        // The last saved intent is the screen on top of the stack, so the review list sits above
        // the screens started before it.
        assertEquals(UserReviewListActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
        assertNextAlarmAtSeven();
    }

    @Test
    public void aRebootSetsTheReminderAgain() {
        // A boot intent with no voyage stored still sets the alarm.
        new UserReviewReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNextAlarmAtSeven();
    }

    @Test
    public void noReminderWhenTheAgencyDoesNotReview() throws Exception {
        voyageToday(false);
        assertNull(fire());
        assertNextAlarmAtSeven();
    }
}
