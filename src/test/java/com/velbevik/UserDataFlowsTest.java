package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Journal;
import com.velbevik.model.Poi;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.types.AddMode;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.account.LoginModeSelectionActivity;
import com.velbevik.view.component.RatingBarWithView;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.map.MapFragment2;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.journal.GuideTripJournalShareJournalLinkDialogActivity;
import com.velbevik.view.progress.ShareJournalProgressActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.trip.dialog.ItineraryOptionsDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import standin.Suggestions;

/**
 * The traveller's own data through the servers' stand-in: favourites and own places, the trip
 * saved and loaded again, the city's suggested itineraries, the journal published, and the
 * suggestions of a place (its seed account: ava@mail.example, secret12).
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataFlowsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.getInstance(app);

    @Before
    public void aGuideOfTheCity() throws Exception {
        Screens.syncGuide();
        freshInstall();
        AppSettings.setCity("kurdistan", app);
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
        return count("SELECT Z_PK FROM ZPOI WHERE ZIDMTRIP=" + id);
    }

    /** The first number that the query answers. */
    private int count(String sql) {
        try (Cursor row = db.rawQuery(sql, null)) {
            return row.moveToFirst() ? row.getInt(0) : -1;
        }
    }

    /** A place of the traveller's own in the city, shared with the other travellers, stored as the place form stores it. */
    private Poi ownPlace() {
        Poi tea = new Poi();
        tea.name = "Ava's tea corner";
        tea.cityId = 11;
        tea.setLatitude(36.19);
        tea.setLongitude(44.01);
        Poi.savePoi(tea, true, null, false, db);
        return tea;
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
        Itinerary.deleteForCity("kurdistan", db);
        // none is stored, so the screen fetches them
        Activity screen = start(new Intent(app, SuggestedItineraryActivity.class));
        runServices();
        View list = screen.findViewById(R.id.recyclerViewList);
        assertNotNull(findInLists(list, "Parks and kebabs"));
        // offline, the refresh says so and fetches nothing
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        Shadows.shadowOf(network).setActiveNetworkInfo(null);
        screen.findViewById(R.id.refreshBtn).performClick();
        settle();
        assertNotNull(find(dialog(), screen.getString(R.string.You_are_not_connected_to_the_Internet)));
        Shadows.shadowOf(network).setActiveNetworkInfo(online);
        Screens.rowOf(findInLists(list, "Old Erbil in a day")).performClick();
        settle();

        Intent open = next(screen);
        assertEquals(TripActivity.class.getName(), open.getComponent().getClassName());
        Activity trip = start(open);
        assertNotNull(findInLists(trip.findViewById(R.id.tripVisitsLV), "Kurdish Textile Museum"));
    }

    @Test
    public void aTripSavedFromTheTripOptionsIsListedByTheTripLoaderOnAnotherDevice() throws Exception {
        logIn("ava@mail.example", "secret12");
        Itinerary.initialize(app);
        int trip = Itinerary.getCurrent(db).id;
        DayCursors.addPoiToDay(place(100), 1, 1, trip, null, db);
        DayCursors.addPoiToDay(place(101), 1, 2, trip, null, db);
        TripActivity screen = (TripActivity) start(new Intent(app, TripActivity.class));

        // an unnamed trip is named first, and an empty name is refused by the dialog's own check
        nameTheTrip(screen, "");
        assertNotNull(find(dialog(), screen.getString(R.string.Please_fill_every_fields)));
        nameTheTrip(screen, "Erbil in two halves");
        runServices();
        assertTrue(ShadowToast.showedCustomToast(screen.getString(R.string.Your_Itinerary_has_been_saved), R.id.messageTV));

        // another device: the trip loader lists it beside the account's other trip and opens it
        Itinerary.clearTrip(Itinerary.getCurrent(db).idShare, db);
        Screens.anotherDevice();
        Activity loader = start(next(logIn("ava@mail.example", "secret12")));
        assertNotNull(find(loader, "Erbil weekend"));
        tapRow(loader, "Erbil in two halves");
        Activity opened = start(next(loader));
        assertNotNull(findInLists(opened.findViewById(R.id.tripVisitsLV), "Kurdish Textile Museum"));
    }

    /** The favourites list of the guide home; its load button offers the favourites' sync. */
    private Activity favourites(String choice) throws Exception {
        Activity home = start(new Intent(app, GuideActivity.class));
        home.findViewById(R.id.favoriteBtn).performClick();
        Activity list = start(next(home));
        list.findViewById(R.id.loadFavoriteBtn).performClick();
        settle();
        tapRow(dialog(), choice);
        return list;
    }

    @Test
    public void favouritesAndAnOwnPlaceAreKeptWithTheAccountAndReachItsOtherDevice() throws Exception {
        db.execSql("UPDATE ZPOI SET ZFAVORITE=0");
        Poi.toggleFavorite(db, 100);
        Poi.toggleFavorite(db, 101);
        Poi tea = ownPlace();
        String sync = app.getString(R.string.Synchronize_my_favorites);

        // nobody is logged in: the sync asks for a login first
        Activity list = favourites(sync);
        assertEquals(LoginModeSelectionActivity.class.getName(), next(list).getComponent().getClassName());

        logIn("ava@mail.example", "secret12");
        favourites(sync);
        runServices();
        int teaId = count("SELECT ZIDSHARE FROM ZPOI WHERE ZIDLOCAL='" + tea.idLocal + "'");
        assertTrue(teaId > 0);
        // the favourite dropped here is dropped on the other devices at their next load
        Poi.toggleFavorite(db, 101);
        favourites(sync);
        runServices();

        // the other device has the other favourite still, and not the own place
        db.execSql("DELETE FROM ZPOI WHERE ZIDSHARE=" + teaId);
        Poi.toggleFavorite(db, 101);
        Screens.anotherDevice();
        logIn("ava@mail.example", "secret12");
        favourites(app.getString(R.string.Load_my_favorites));
        runServices();
        assertEquals(1, count("SELECT count(*) FROM ZPOI WHERE ZNAME='Ava''s tea corner' AND ZIDSHARE=" + teaId));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(count("SELECT ZFAVORITE FROM ZPOI WHERE ZIDMTRIP=100"),
                count("SELECT ZFAVORITE FROM ZPOI WHERE ZIDMTRIP=101")));
    }

    /** The screen of that class that the app started last (the login's trip loader may come before it). */
    private static Intent nextScreen(Activity activity, Class<?> screen) {
        Intent started = Screens.next(activity);
        while (started != null && !started.getComponent().getClassName().equals(screen.getName())) {
            started = Screens.next(activity);
        }
        return started;
    }

    @Test
    public void aJournalIsPublishedWithItsPictureAndItsLinkNamesIt() throws Exception {
        // nobody is logged in: publishing asks for a login first
        Activity screen = start(new Intent(app, GuideTripJournalActivity.class));
        screen.findViewById(R.id.publishTripBtn).performClick();
        settle();
        assertEquals(LoginModeSelectionActivity.class.getName(), next(screen).getComponent().getClassName());

        logIn("ava@mail.example", "secret12");
        JournalDao journal = new JournalDao(app, db);
        Journal note = new Journal(2);
        note.text = "Tea at the citadel";
        journal.saveEntry(note, null, db);
        Journal picture = new Journal(1);
        picture.imageFileName = "local_tea.jpg";
        journal.saveEntry(picture, null, db);
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Files.write(new File(AppPaths.getInstance(app).getJournalPicPath("local_tea.jpg")).toPath(), image);

        screen = start(new Intent(app, GuideTripJournalActivity.class));
        assertTrue(screen.findViewById(R.id.publishTripBtn).isShown());
        screen.findViewById(R.id.publishTripBtn).performClick();
        settle();
        ((EditText) dialog().findViewById(R.id.yourTripNameET)).setText("Spring in Erbil");
        dialog().findViewById(R.id.publishJournalBtn).performClick();
        Intent publish = nextScreen(screen, ShareJournalProgressActivity.class);
        Activity progress = start(publish);
        runServices();
        Shadows.shadowOf(screen).receiveResult(publish, Shadows.shadowOf(progress).getResultCode(), null);
        settle();

        // the link screen shares the journal's address, with the id that the server gave it
        Activity link = start(nextScreen(screen, GuideTripJournalShareJournalLinkDialogActivity.class));
        link.findViewById(R.id.shareByMailBtn).performClick();
        Intent mail = next(link).getParcelableExtra(Intent.EXTRA_INTENT);
        int shared = new JournalDao(app, db).getMainJournalShareId();
        assertTrue(shared > 0);
        assertEquals("travelguide.example/users/ava-rostami/journal/" + shared, mail.getStringExtra(Intent.EXTRA_TEXT));
        // its picture is public on the app's bucket, under the account's id
        try (InputStream in = new URL("https://s3.amazonaws.com/cdn.travelapp.example/user_pictures/5/journal/local_tea.jpg").openStream()) {
            assertTrue(Arrays.equals(image, in.readAllBytes()));
        }
    }

    @Test
    public void aPlaceAddedAndARatingWithItsReviewGoToTheSuggestionBox() throws Exception {
        Activity home = start(new Intent(app, GuideActivity.class));
        ActivityLauncher.openGuideList(home, true, AddMode.values()[0], 9, 0);
        Activity list = start(next(home));
        // "Add a place": the form, shared with the other travellers, then its position on the map
        list.findViewById(R.id.searchAddPoiBtn).performClick();
        settle();
        ((EditText) dialog().findViewById(R.id.nameETAC)).setText("Ava's rooftop tea");
        ((EditText) dialog().findViewById(R.id.addressETM)).setText("12 Bata Street, Erbil");
        ((SwitchButton) dialog().findViewById(R.id.shareWithOtherTravellersSBtn)).setChecked(true);
        dialog().findViewById(R.id.addAPoiBtn).performClick();
        settle();
        Intent locate = next(list);
        FragmentActivity map = (FragmentActivity) start(locate);
        // the user moves the map to the place
        ((MarkerUtils) ((MapFragment2) map.getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP")).mapView)
                .getMapViewPosition().a(36.19, 44.01);
        map.findViewById(R.id.routeBtn).performClick();
        // the place is saved after the screen's own background work
        for (int i = 0; i < 20 && !map.isFinishing(); i++) {
            settle();
        }
        Shadows.shadowOf(list).receiveResult(locate, Shadows.shadowOf(map).getResultCode(), null);
        settle();

        tapRow(list, "Erbil Citadel");
        ShadowDialog.getLatestDialog().findViewById(R.id.rateItPoiDetailBtn).performClick();
        settle();
        ((RatingBarWithView) dialog().findViewById(R.id.ratingBarWV)).setRating(3);
        ((EditText) dialog().findViewById(R.id.nameET)).setText("Ava");

        // a review without text is refused by the screen's own check
        View review = dialog();
        review.findViewById(R.id.saveBtn).performClick();
        settle();
        assertNotNull(find(dialog(), app.getString(R.string.The_description_must_have_at_least_decimalValue__characters, 1)));
        ((EditText) review.findViewById(R.id.reviewET)).setText("The view from the walls at dusk");
        review.findViewById(R.id.saveBtn).performClick();
        settle();
        runServices();
        // the place of the form, with its address (an earlier test's own place may come first)
        JSONArray kept = ((Suggestions) StandIn.start().site("suggest.tourguide.example")).kept("kurdistan");
        String sent = "";
        for (int i = 0; i < kept.length(); i++) {
            JSONObject data = kept.getJSONObject(i).getJSONObject("data");
            sent += data.optString("name").equals("Ava's rooftop tea") ? kept.getJSONObject(i).getString("kind") + " " + data.optString("street") : "";
        }
        assertEquals("poi_suggestion 12 Bata Street, Erbil", sent);
        assertEquals(1, count("SELECT ZALREADYSUGGESTED FROM ZUSERRATING ORDER BY Z_PK DESC"));
        assertEquals(1, count("SELECT ZALREADYSUGGESTED FROM ZREVIEW WHERE ZTEXT='The view from the walls at dusk'"));
    }
}
