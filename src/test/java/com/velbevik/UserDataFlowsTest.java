package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velbevik.Screens.find;
import static com.velbevik.Screens.findInLists;
import static com.velbevik.Screens.freshInstall;
import static com.velbevik.Screens.logIn;
import static com.velbevik.Screens.next;
import static com.velbevik.Screens.runServices;
import static com.velbevik.Screens.settle;
import static com.velbevik.Screens.start;
import static com.velbevik.Screens.tapRow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.trip.LoadTripActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.dialog.ItineraryOptionsDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The traveller's own data through the servers' stand-in: favourites and own places, the trip
 * saved and loaded again, the city's suggested itineraries, the journal published, and the
 * suggestions of a place (its seed account: ava@mail.example, secret12).
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataFlowsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.getInstance(app);

    @Before
    public void aGuideOfTheCity() throws Exception {
        freshInstall();
        Screens.syncGuide(folder.newFolder());
        AppSettings.setCity("erbil", app);
    }

    /** The tests after these reach no server, as before the stand-in started. */
    @AfterClass
    public static void leaveTheProxy() {
        StandIn.stop();
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The row of the guide's place. */
    private int place(int id) {
        Cursor row = db.rawQuery("SELECT Z_PK FROM ZPOI WHERE ZIDMTRIP=?", new String[]{String.valueOf(id)});
        try {
            row.moveToFirst();
            return row.getInt(0);
        } finally {
            row.close();
        }
    }

    /** The trip options of the trip screen: save, then the name that the save asks for. */
    private static void nameTheTrip(TripActivity screen, String name) throws Exception {
        ItineraryOptionsDialog.show(screen.getSupportFragmentManager());
        settle();
        tapRow(dialog(), screen.getString(R.string.Save_your_itinerary));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.textET)).setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void theSuggestedItinerariesScreenShowsTheCitysItinerariesAndOneBecomesTheTrip() throws Exception {
        Itinerary.deleteForCity("erbil", db);
        Activity screen = start(new Intent(app, SuggestedItineraryActivity.class));
        screen.findViewById(R.id.refreshBtn).performClick();
        runServices();
        View list = screen.findViewById(R.id.recyclerViewList);
        assertNotNull(findInLists(list, "Old Erbil in a day"));
        assertNotNull(findInLists(list, "Parks and kebabs"));

        Screens.rowOf(findInLists(list, "Old Erbil in a day")).performClick();
        settle();
        Intent open = next(screen);
        assertEquals(TripActivity.class.getName(), open.getComponent().getClassName());
        Activity trip = start(open);
        assertNotNull(findInLists(trip.findViewById(R.id.tripVisitsLV), "Erbil Citadel"));
    }

    @Test
    public void aTripSavedFromTheTripOptionsIsListedByTheTripLoaderOnAnotherDevice() throws Exception {
        logIn("ava@mail.example", "secret12");
        Itinerary.initialize(app);
        int trip = Itinerary.getCurrent(db).id;
        DayCursors.addPoiToDay(place(100), 1, 1, trip, null, db);
        DayCursors.addPoiToDay(place(101), 1, 2, trip, null, db);
        Activity screen = start(new Intent(app, TripActivity.class));

        // an unnamed trip is named first, and an empty name is refused by the dialog's own check
        nameTheTrip((TripActivity) screen, "");
        assertNotNull(find(dialog(), screen.getString(R.string.Please_fill_every_fields)));
        nameTheTrip((TripActivity) screen, "Erbil in two halves");
        runServices();
        assertTrue(ShadowToast.showedCustomToast(screen.getString(R.string.Your_Itinerary_has_been_saved), R.id.messageTV));

        // another device: the trip loader lists it beside the account's other trip and opens it
        Screens.anotherDevice();
        Activity loader = start(next(logIn("ava@mail.example", "secret12")));
        assertNotNull(find(loader, "Erbil weekend"));
        tapRow(loader, "Erbil in two halves");
        Activity opened = start(next(loader));
        assertNotNull(findInLists(opened.findViewById(R.id.tripVisitsLV), "Erbil Bazaar"));
    }
}
