/*
 * Each test feeds MyFcmListenerService.onMessageReceived a RemoteMessage built from key/value
 * pairs. It then reads back the notifications recorded by Robolectric's NotificationManager shadow
 * and the intents saved in their content PendingIntents. The tap tests replay those intents
 * through Screens.start and Screens.next, so they check the whole route from a notification to the
 * screen it ends on, not just the intent's extras. start() builds a fresh service for each test
 * before any message is received.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.Kurdistan_tourism.guide.R;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.Screens;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.DirectionsDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.view.GuideContainerSplashScreenActivity;
import com.velbevik.view.travel.GuideVoyageActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

/**
 * A push message: one about a voyage is shown at once, and its tap opens that voyage; a flight check-in one needs its voyage and
 * transport; any other becomes a notification (when no open screen takes it) that opens the app
 * on its link, the place's link first.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private Context context;
    private MyFcmListenerService service;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate before the test calls onMessageReceived on it.
        service = Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    /**
     * Arguments are read in pairs: receive("voyage_id", "51") gives the data map {voyage_id=51}.
     * An odd count throws at keysAndValues[i + 1], and a repeated key keeps its last value.
     */
    private void receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        // Runs whatever the service posted to the main thread, so the notification exists before
        // the assertions look for it.
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> notifications() {
        // Every notification posted through the manager, in the order they were posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The tests after these reach no server, as before the stand-in started. */
    @AfterClass
    public static void leaveTheProxy() {
        StandIn.stop();
    }

    @Test
    public void aVoyageMessageIsShownUnderTheAppsName() {
        receive("voyage_id", "51", "twi_body", "The bus leaves at 8");

        // A voyage message with only an id and a body still gives exactly one notification.
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(context.getString(R.string.app_icone_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The bus leaves at 8", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GuideContainerSplashScreenActivity.class.getName(), open.getComponent().getClassName());
        // The voyage id reaches the splash screen as a String extra, not an int.
        assertEquals("51", open.getStringExtra("BRODCAST_INFO_VI_INTENT"));
    }

    @Test
    public void aTappedVoyageMessageOpensTheVoyageOnce() throws Exception {
        // With no voyages stored, the app has to keep the message until a screen takes it, which
        // the final count then checks.
        VoyageQueries.deleteAllVoyages(DatabaseManager.getInstance(context));
        receive("voyage_id", "51", "twi_body", "The bus leaves at 8");

        // the tap starts the app on the message, which it keeps until a screen takes it
        Intent next = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // Starts each saved intent and follows the next one it starts. A null intent means the
        // chain ended without reaching GuideVoyageActivity, which assertNotNull then reports.
        while (next != null && !GuideVoyageActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity screen = Screens.start(next);
            next = Screens.next(screen);
        }
        assertNotNull("the voyage opens", next);
        // After the voyage opens, the DirectionsDao on "notif" must return no rows.
        assertEquals(0, new DirectionsDao(context, "notif").queryAll().getCount());
    }

    @Test
    public void aVoyageAlertOfTheSecondVoyageOpensThatVoyage() throws Exception {
        Screens.freshInstall();
        Screens.logIn("ava@mail.example", "secret12");
        Activity loader = Screens.launch();
        // the first voyage is the current one; the screens that this opened are left
        Screens.tapRow(loader, "Kurdistan spring");
        // Drops the intents the loader has already started, so they are not mixed up with the ones
        // the alert's tap opens.
        shadowOf(loader).clearNextStartedActivities();
        receive("voyage_id", "42", "twi_body", "The walk starts at 9");

        // the tap starts the app on the alert: the screens it opens end on the second voyage, with its menu
        Activity screen = null;
        // Follows the chain until Screens.next returns null, so screen ends as the last screen
        // started. If no notification was posted, get(0) throws.
        for (Intent next = shadowOf(notifications().get(0).contentIntent).getSavedIntent(); next != null; next = Screens.next(screen)) {
            screen = Screens.start(next);
        }
        // Lets the started services finish before the list is searched for the menu row.
        Screens.runServices();
        assertNotNull(Screens.findInLists(screen.findViewById(R.id.recyclerViewList), "Airport lounges"));
    }

    @Test
    public void aCheckInMessageWithoutItsTransportIsDropped() {
        // A check-in action for a voyage that has no stored transport posts nothing at all.
        receive("twi_action", "flight_online_checking", "voyage_id", "51", "twi_body", "Check in now");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aLinkMessageOpensThePlacesLink() {
        receive("twi_title", "New in Erbil", "twi_body", "A new museum", "url", "https://travelguide.example/news",
                "poi_url", "https://travelguide.example/poi/7");

        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("New in Erbil", n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // getIntExtra defaults to 0 here, so a missing fbMode extra fails the test rather than
        // passing.
        assertEquals(123125, open.getIntExtra("fbMode", 0));
        // Both url and poi_url are sent, and the extra ends with "###" plus poi_url, so the
        // place's link wins over url.
        assertTrue(open.getStringExtra("BRODCAST_INFO_INTENT").endsWith("###https://travelguide.example/poi/7"));
    }
}
