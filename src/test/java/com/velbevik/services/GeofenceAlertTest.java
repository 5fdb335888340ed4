/*
 * Checks what entering geofences does: the rank stored in ZGEOFENCE_POSITION, the notification
 * posted and the screen it opens. The Screens helper drives entering places, guide sync and
 * starting activities. Two tests use places inserted here, and two use guide places 100 and 102
 * after syncGuide. Setup clears every place's rank so that ranks start from 1 in each test.
 */
package com.velbevik.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.Screens;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.component.adapter.ListAdapterBase;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Entering the geofence of guide places: one place gives a notification of its own that opens
 * the place; several give one shared notification, titled with the first, that opens the list.
 * The places are ranked in the order they were reported, and the list shows them so.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceAlertTest {

    private Context context;
    private DatabaseManager db;

    @Before
    public void places() {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseManager.getInstance(context);
        // Ranks already stored would otherwise shift the expected 1, 2, 3.
        db.execSql("update ZPOI set ZGEOFENCE_POSITION=null");
    }

    /**
     * Every inserted place gets the same coordinates, and only the name and guide id differ; it
     * returns the row id, which enter takes and under which a notification is posted.
     */
    private int poi(int idMtrip, String name) {
        db.execSql("insert or replace into ZPOI (ZIDMTRIP, ZNAME, ZISACTIVE, ZLATITUDE, ZLONGITUDE) values (?, ?, 1, 36.19, 44.01)",
                new String[]{String.valueOf(idMtrip), name});
        return db.findRowId(idMtrip, "ZPOI");
    }

    /**
     * Reads one place's stored rank by its row id.
     */
    private int position(int rowId) {
        Cursor c = db.rawQuery("select ZGEOFENCE_POSITION from ZPOI where Z_PK=" + rowId, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void onePlaceHasItsOwnNotificationOpeningIt() throws Exception {
        int citadel = poi(8400, "Citadel");
        // A single entered place gets rank 1 and a notification of its own.
        Screens.enter(citadel);

        assertEquals(1, position(citadel));
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(context.getString(R.string.New_Location_Found), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Citadel", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The content intent opens the place screen, with the row id in the "_id" extra.
        assertEquals(BrowseResultPoiGeofenceActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(citadel, open.getIntExtra("_id", 0));
        // posted under the place's id
        assertEquals(n, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(citadel));
    }

    @Test
    public void eachNotificationOfOnePlaceOpensItsOwnDetailForATravellerWithNoVoyage() throws Exception {
        // syncGuide provides the guide places whose ids are looked up below.
        Screens.syncGuide();
        Screens.anotherDevice();
        String[][] alerts = {{"102", "Covered lanes of spice, cloth and tea sellers."},
                {"100", "The walled town on its mound, above the bazaar."}, {"102", "Covered lanes of spice, cloth and tea sellers."}};
        // Each alert enters one place, fetches the notification under that place's row id, starts
        // the activity it opens and looks for the place's description there; place 102 comes
        // twice, so a repeated alert for the same place must still open its own detail.
        for (String[] alert : alerts) {
            int place = db.findRowId(Integer.parseInt(alert[0]), "ZPOI");
            Screens.enter(place);
            Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(place);
            Activity detail = Screens.start(shadowOf(n.contentIntent).getSavedIntent());
            assertNotNull(Screens.find(detail, alert[1]));
        }
    }

    @Test
    public void severalPlacesShareOneNotificationOpeningTheList() throws Exception {
        int a = poi(8401, "Bazaar");
        int b = poi(8402, "Minaret");
        int c = poi(8403, "Park");
        // Three places entered together are ranked 1, 2, 3 in argument order and share one
        // notification.
        Screens.enter(a, b, c);

        assertEquals(1, position(a));
        assertEquals(2, position(b));
        assertEquals(3, position(c));
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Bazaar", n.extras.getString(Notification.EXTRA_TEXT));
        // The short text names only the first place, while the expanded text lists all three, one
        // per line, in rank order.
        assertEquals("Bazaar\nMinaret\nPark", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(GuideBrowserGeofenceListActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theListThatTheNotificationOpensShowsThePlacesEnteredInTheirOrder() throws Exception {
        Screens.syncGuide();
        // Place 102 is entered before 100, so the list must show 102's name first.
        Screens.enter(db.findRowId(102, "ZPOI"), db.findRowId(100, "ZPOI"));
        Activity list = Screens.start(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        Cursor rows = ((ListAdapterBase) ((RecyclerView) list.findViewById(R.id.recyclerViewList)).getAdapter()).getCursor();
        List<String> names = new ArrayList<String>();
        // Walks the adapter's cursor by position until moveToPosition returns false past the last
        // row.
        for (int i = 0; rows.moveToPosition(i); i++) {
            names.add(rows.getString(rows.getColumnIndex("ZA_ZNAME")));
        }
        assertEquals(Arrays.asList("Qaysari Bazaar", "Erbil Citadel"), names);
    }
}
