/*
 * Checks the check-in alarms that the receiver sets for the main voyage's flights, and what its
 * notifications open. schedule() seeds an English app guide and imports one voyage with the given
 * flight items through the voyage importer. It then asks the receiver to schedule, and the tests
 * read the alarms from the shadow AlarmManager. Departures are built from the current time, so a
 * reminder due 24 hours before a flight falls a known number of hours from now.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.view.BaseMtripActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The online check-in reminder: each flight of the main voyage that has a check-in link in the
 * guide's language and leaves in 24 hours or more gets an alarm 24 hours before its departure,
 * carrying the link to open; its notification opens that flight's link.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInReminderTest {

    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Builds one transport item with the departure written as GMT clock time to the second. The
     * check-in link is keyed by "en" so that it matches the English language seeded in schedule;
     * without checkIn the item has no link at all.
     */
    private static String flight(int id, long departure, boolean checkIn) {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "{\"transport_id\":" + id + ",\"transports\":{\"id\":" + id + ",\"transport_type\":\"flight\",\"airline_company\":\"Air\","
                + "\"departure_city\":\"Paris\",\"arrival_city\":\"Erbil\",\"departure\":\"" + gmt.format(new Date(departure)) + "\""
                + (checkIn ? ",\"transport_airline_check_in_links\":{\"en\":\"https://checkin.example/" + id + "\"}" : "") + "}}";
    }

    /**
     * The application context, used to run the receiver and to read its notifications.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The alarms set for the main voyage's flights. */
    private List<ShadowAlarmManager.ScheduledAlarm> schedule(String flights) throws Exception {
        DatabaseManager db = DatabaseManager.getInstance(context);
        // the app's guide, in English
        db.execSql("insert or replace into ZLANGUAGE (ZIDMTRIP, ZCODE, ZNAME) values (78, 'en', 'English')");
        // Configuration item 77 makes language 78 the default of configuration 76, and guide 75,
        // of type app, uses configuration 76; together they give the app guide English.
        db.execSql("insert or replace into ZLANGUAGECONFITEM (ZIDMTRIP, ZLANGUAGECONF, ZLANGUAGE, ZDEFAULTLANGUAGE) values (77, 76, 78, 1)");
        db.execSql("insert or replace into ZGUIDE (ZIDMTRIP, ZSKU, ZGUIDETYPE, ZLANGUAGECONF) values (75, 'app', 'app', 76)");

        BaseMtripActivity activity = Robolectric.buildActivity(BaseMtripActivity.class).get();
        // The voyage must be listed before its details can be saved, and as the only voyage it
        // becomes the main one.
        VoyageImporter.importVoyages(new JSONObject("{\"voyages\":[{\"id\":51,\"name\":\"Spring\"}]}"), activity);
        String details = "{\"voyage\":{\"id\":51,\"voyage_type\":\"default\",\"voyage_items\":[" + flights + "]}}";
        assertEquals(-10, VoyageImporter.saveVoyageDetails(db, new JSONObject(details), 51, true, null));

        // Scheduling reads the flights just saved for the main voyage.
        CheckingFlightReceiver.scheduleCheckIns(db);

        // the alarm is set through the context that the database keeps (the app's, opened first)
        return shadowOf((AlarmManager) db.context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void aFlightWithACheckInLinkIsRemindedADayAhead() throws Exception {
        long now = System.currentTimeMillis();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = schedule(
                flight(9101, now + 30 * HOUR, true) + ","     // reminded in 6 hours
                + flight(9102, now + 10 * HOUR, true) + ","   // less than a day ahead
                + flight(9103, now + 48 * HOUR, false));      // nothing to open
        // Only flight 9101 qualifies: 9102 is 10 hours away, under the 24-hour lead, and 9103 has
        // no link.
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        // The alarm runs on elapsed realtime, so the expected time is elapsedRealtime plus 30
        // minus 24 hours; the one-minute tolerance covers the time spent importing and scheduling.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        long expected = SystemClock.elapsedRealtime() + 6 * HOUR;
        assertTrue(Math.abs(alarm.triggerAtTime - expected) < 60 * 1000L);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The extras carry the transport id, the link to open and the voyage id, under the keys
        // exactly as they are spelled.
        assertEquals(9101, intent.getIntExtra("TRANSPORT_ID_KET", 0));
        assertEquals("https://checkin.example/9101", intent.getStringExtra("ONLINE_CHECKING_URL"));
        assertEquals(51, intent.getIntExtra("VOYAGE_ID", 0));
    }

    @Test
    public void eachFlightsNotificationOpensItsOwnCheckIn() throws Exception {
        long now = System.currentTimeMillis();
        // Each alarm's saved intent is delivered straight to a new receiver, as the alarm would
        // deliver it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : schedule(flight(9101, now + 30 * HOUR, true) + "," + flight(9104, now + 40 * HOUR, true))) {
            new CheckingFlightReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        }
        // Runs any work the receiver posted to the main looper before the notifications are read.
        ShadowLooper.idleMainLooper();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : new int[] {9101, 9104}) {
            // Each notification is posted under its transport id, and its content intent holds
            // several intents; the last of them carries the link for the web view.
            Intent[] opened = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntents();
            assertEquals("https://checkin.example/" + id, opened[opened.length - 1].getStringExtra("url_web_view_key"));
        }
    }

    @Test
    public void aVoyageUpdatedDropsItsFlightsReminders() throws Exception {
        long now = System.currentTimeMillis();
        // Two flights that leave a day or more ahead give two alarms.
        assertEquals(2, schedule(flight(9105, now + 30 * HOUR, true) + "," + flight(9106, now + 40 * HOUR, true)).size());
        // what an update of the voyage does before it imports the voyage again
        Context app = DatabaseManager.getInstance(context).context;
        // Cancelling by voyage id 51 removes the alarms of both flights.
        CheckingFlightReceiver.cancelVoyageAlarm(app, 51);
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
