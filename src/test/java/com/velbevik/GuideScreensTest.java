/*
 * Drives the guide's screens under Robolectric through the Screens helpers: most tests first store
 * the guide with Screens.syncGuide, then start a screen from an Intent, tap its views, let settle
 * run the looper, and check the shown text, the latest toast or dialog, or the Intent the screen
 * started next. The trip tests share the current Itinerary held in the app's DatabaseManager
 * singleton, so they reset it before use and, in the genius tests, after reading the plan. The two
 * private helpers read the message of the latest toast and walk a view tree for the first view of
 * a class.
 */
package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.velbevik.Screens.find;
import static com.velbevik.Screens.next;
import static com.velbevik.Screens.settle;
import static com.velbevik.Screens.start;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.common.DateUtils;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.handler.AppPaths;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Journal;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppPreferences;
import com.velbevik.types.AddMode;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideOthersDestinationsActivity;
import com.velbevik.view.SuggestedItineraryActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.adapter.ListAdapterBase;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.map.mapview.MapFragment2;
import com.velbevik.view.fragment.map.mapview.MapRoutingFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.guide.GuideD1Activity;
import com.velbevik.view.journal.GuideTripJournalActivity;
import com.velbevik.view.list.ListItem;
import com.velbevik.view.map.GuideBrowserMapActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;
import com.velbevik.view.more.MorePanelListActivity;
import com.velbevik.view.web.AboutTheAppActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The guide's screens from where the app offers them, on a guide stored through its own sync:
 * the home's buttons, an article, the About page, the maps, the trip and its genius, and a picture
 * added to the journal.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    /**
     * A new folder for each test, removed by JUnit afterwards; the journal test writes its picture
     * here so the file does not outlive the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The same database singleton the started screens use, so rows they write are read here and
     * resets made here reach them.
     */
    private final DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void theHomeOpensOtherGuidesAndShowsItsSubjectsTranslated() throws Exception {
        // The guide is stored before the home starts, because the home builds its subject buttons
        // from the stored guide.
        Screens.syncGuide();
        // the guide's default language names the subject; no language was chosen by the user
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        // find matches only a shown TextView whose text contains the string, so this proves the
        // subject is visible and not merely present in the layout.
        assertNotNull(find(home, "Sights to see"));

        // The upgrade answer arrives as a toast; toast() reads only the latest one, so no other
        // toast may come between this click and the check.
        home.findViewById(R.id.upgradeBtn).performClick();
        settle();
        // the billing stand-in answers unpaid
        assertEquals(home.getString(R.string.An_error_has_occured__please_try_later), toast());
        home.findViewById(R.id.otherGuidesBtn).performClick();
        settle();
        // Only the class of the Intent the home started is checked; the other-guides screen itself
        // is never built.
        assertEquals(GuideOthersDestinationsActivity.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void anArticleOfPracticalInfoShowsItsTitleAndBody() throws Exception {
        Screens.syncGuide();
        // back on the More panel opens the general info, which lists the guide's top articles
        Activity more = start(new Intent(RuntimeEnvironment.getApplication(), MorePanelListActivity.class));
        // Back on the More panel starts the general info screen instead of only finishing, which
        // is why next(more) has an Intent to start.
        more.onBackPressed();
        Activity info = start(next(more));
        // tapRow finds the row's text, climbs to the list row, clicks it and settles, so the
        // article's Intent is ready for next(info).
        Screens.tapRow(info, "About Erbil");
        Activity article = start(next(info));
        assertEquals("About Erbil", ((TextView) article.findViewById(R.id.titleTV)).getText().toString());
        // The body is held by a WebView somewhere under the decor view; findView returns the first
        // one in depth-first order.
        WebView page = (WebView) findView(article.getWindow().getDecorView(), WebView.class);
        // Robolectric's shadow records the last loadDataWithBaseURL call, so the check reads the
        // HTML handed to the view, not rendered text.
        assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Erbil grew around its citadel"));
    }

    @Test
    public void theMapsStandInTheirFramesAndBackLeavesThem() throws Exception {
        // No guide is stored here; the test only needs the map fragments to build their views and
        // handle back.
        FragmentActivity map = (FragmentActivity) start(new Intent(RuntimeEnvironment.getApplication(), MapViewActivity.class));
        // A non-null mapView shows the fragment in map_ex_fragment created its map view during
        // setup.
        assertNotNull(((MapFragment2) map.getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment)).mapView);
        map.onBackPressed();
        settle();
        // Back on the map starts another screen, so a null next Intent would mean the screen only
        // finished.
        assertNotNull(next(map));

        FragmentActivity routing = (FragmentActivity) start(new Intent(RuntimeEnvironment.getApplication(), MapViewRoutingActivity.class));
        assertNotNull(((MapRoutingFragment) routing.getSupportFragmentManager().findFragmentById(R.id.map_ex_routing_fragment)).mapView);
        routing.onBackPressed();
        settle();
        assertNotNull(next(routing));
    }

    @Test
    public void theExploreMapShowsThePlacesOfAGuideWithoutABoxOfItsOwn() throws Exception {
        Screens.syncGuide();
        FragmentActivity map = (FragmentActivity) start(new Intent(RuntimeEnvironment.getApplication(), GuideBrowserMapActivity.class));
        // The explore map's fragment sits in map_fragment_container and exposes its map view
        // directly.
        SKMapSurfaceViewIMap view = ((MapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment_container)).mapView;
        // the guide's places, five sights and two places to eat
        assertEquals(7, view.getMapSurfaceView().getAllAnnotations().size());
    }

    @Test
    public void addingAPlaceToTheTripOnAFreshInstallListsItOnDayOne() throws Exception {
        Screens.syncGuide();
        // Clearing the current trip first makes the place added below the trip's only visit.
        Itinerary.resetCurrent(db);
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        // Opens the guide list through the home with the first AddMode value; the two numbers are
        // passed as they are.
        ActivityLauncher.openGuideList(home, true, AddMode.values()[0], 9, 0);
        Activity list = start(next(home));
        RecyclerView places = (RecyclerView) list.findViewById(R.id.recyclerViewList);
        // The expected name is read from the adapter's own cursor, first row, so the check holds
        // whatever order the list sorts by; the first RecyclerView child is taken to show that
        // row.
        Cursor rows = ((ListAdapterBase) places.getAdapter()).getCursor();
        rows.moveToFirst();
        String first = rows.getString(rows.getColumnIndex("ZA_ZNAME"));
        // Tapping the row opens a dialog, reached below through ShadowDialog's latest dialog,
        // whose addToTripBtn adds the place.
        places.getChildAt(0).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.addToTripBtn).performClick();
        settle();
        assertEquals(list.getString(R.string.Added_to_your_itinerary), toast());

        // The trip screen is started on its own with the extra "facebook-session" set to 2.
        Activity trip = start(new Intent(RuntimeEnvironment.getApplication(), GuideD1Activity.class).putExtra("facebook-session", 2));
        // the list's first place, in whichever sort the list has
        assertNotNull(find(trip, first));
        // trip_day_number formatted with 1 gives the label of the first day, where the added place
        // must appear.
        assertNotNull(find(trip, trip.getString(R.string.trip_day_number, 1)));
    }

    @Test
    public void theGeniusLaunchedFromAnAccommodationOfTheGuidePlansTheDayWithItsPlaces() throws Exception {
        // Stores the guide, starts a new current trip and returns the genius screen opened from
        // the first accommodation.
        Activity genius = geniusOfAnAccommodation();
        genius.findViewById(R.id.launchBtn).performClick();
        // The launch fills the current trip; settle waits for that work before the plan is read.
        settle();

        // the places of the guide's genius categories, each up to its maximum, then the trip
        assertEquals("Erbil Citadel, Kurdish Textile Museum, Qaysari Bazaar, Jalil Khayat Mosque, Machko Chaikhana, Abu Shahab, ", plan());
        // After planning, the genius moves on to another screen.
        assertNotNull(next(genius));
        // The filled trip is cleared so later tests find no current trip.
        Itinerary.resetCurrent(db);
    }

    @Test
    public void theGeniusWithItsOverwriteSwitchOffKeepsATravellersOwnPlace() throws Exception {
        Activity genius = geniusOfAnAccommodation();
        // A visit with id 104 is put in the morning slot of the current trip before launching; the
        // other numbers are passed as they are.
        DayCursors.addVisit(104, 0, 1, DateUtils.MORNING.value, 1, Itinerary.getCurrent(db).id, db);
        SwitchButton overwrite = genius.findViewById(R.id.overwriteVisitSB);
        // With the switch off the genius must keep visits already in the trip instead of replacing
        // them.
        overwrite.setChecked(false);
        genius.findViewById(R.id.launchBtn).performClick();
        settle();
        // The switch is set back on once the plan is made.
        overwrite.setChecked(true);

        // the genius plans around the traveller's own place
        String plan = plan();
        Itinerary.resetCurrent(db);
        // The traveller's own visit, Sami Abdulrahman Park, stands second here; every other place
        // matches the plan made without it.
        assertEquals("Erbil Citadel, Sami Abdulrahman Park, Kurdish Textile Museum, Qaysari Bazaar, Jalil Khayat Mosque, Machko Chaikhana, Abu Shahab, ", plan);
    }

    /** The genius, opened from the first accommodation of the guide's list, with a new trip. */
    private Activity geniusOfAnAccommodation() throws Exception {
        Screens.syncGuide();
        // The reset and initialize pair leaves a new, empty current trip for the genius to fill.
        Itinerary.resetCurrent(db);
        Itinerary.initialize(RuntimeEnvironment.getApplication());
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        // In ACCOMODATION_GENIUS mode a tapped accommodation opens the genius instead of the place
        // dialog.
        ActivityLauncher.openGuideList(home, true, AddMode.ACCOMODATION_GENIUS, 9, 0);
        Activity list = start(next(home));
        ((RecyclerView) list.findViewById(R.id.recyclerViewList)).getChildAt(0).performClick();
        settle();
        // The genius is the screen the list started after the tap.
        return start(next(list));
    }

    /** The places of the trip's visits, in their order. */
    private String plan() {
        // The trip's visits as rows, in their order; each ZA_ZNAME is followed by ", ", so the
        // result keeps a trailing separator, and an empty trip gives an empty string.
        Cursor visits = Poi.queryByTripId(db, Itinerary.getCurrent(db).id);
        StringBuilder plan = new StringBuilder();
        while (visits.moveToNext()) {
            plan.append(visits.getString(visits.getColumnIndex("ZA_ZNAME"))).append(", ");
        }
        // Closes the cursor so the database keeps no open query between tests.
        visits.close();
        return plan.toString();
    }

    @Test
    public void theMorePanelsAboutOpensTheGuidesAboutPage() throws Exception {
        Screens.syncGuide();
        Activity more = start(new Intent(RuntimeEnvironment.getApplication(), MorePanelListActivity.class));
        Screens.tapRow(more, more.getString(R.string.About));
        // The About page is checked through its Intent only, without starting it.
        Intent about = next(more);
        assertEquals(AboutTheAppActivity.class.getName(), about.getComponent().getClassName());
        // The page's HTML travels in the "data_web_view_key" extra, so the text is checked in the
        // Intent itself.
        assertTrue(about.getStringExtra("data_web_view_key").contains("maps that work offline"));
    }

    @Test
    public void addAPlaceManuallyOpensTheTripInEditMode() throws Exception {
        // No guide is stored; the suggested itinerary screen offers its manual add without one.
        Activity suggested = start(new Intent(RuntimeEnvironment.getApplication(), SuggestedItineraryActivity.class));
        find(suggested, suggested.getString(R.string.label_add_a_place_manually)).performClick();
        settle();
        assertNotNull(next(suggested));
        // The tap must store the "trip_is_edit_mode" preference as true; the false default makes a
        // missing key fail.
        assertTrue(AppPreferences.getInstance(suggested).getBoolean("trip_is_edit_mode", false));
    }

    @Test
    public void aPictureImportedFromANewEntryIsAddedToTheJournalWithItsFile() throws Exception {
        // newFile creates an empty file in the test's folder, which the next lines fill.
        File picture = folder.newFile("citadel.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8 by 8 ARGB bitmap compressed as PNG at quality 100, so the file decodes as a
            // real image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a journal that has a note already
        Journal note = new Journal(2);
        note.text = "Tea at the citadel";
        // The saved note gives the journal an entry before the picture is imported.
        new JournalDao(RuntimeEnvironment.getApplication(), db).saveEntry(note, null, db);
        Activity journal = start(new Intent(RuntimeEnvironment.getApplication(), GuideTripJournalActivity.class));
        journal.findViewById(R.id.addNewEntryBtn).performClick();
        settle();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Import a picture is expected as the last option; the next check confirms the title
        // before clicking it.
        int position = options.getCount() - 1;
        assertEquals(journal.getString(R.string.Import_a_picture), ((ListItem) options.getItemAtPosition(position)).title);
        // The click goes through the ListView with a null row view, which reaches its item click
        // listener with the position and id.
        options.performItemClick(null, position, options.getItemIdAtPosition(position));
        settle();
        // The journal started this Intent for a result; it is kept so the picker's result can be
        // delivered back against it.
        Intent dialog = next(journal);
        Activity picker = start(dialog);
        // the user lets the app read the album
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picker.findViewById(R.id.fromYourAlbumBtn).performClick();
        // The album request the picker started is answered with RESULT_OK and the file's Uri, as a
        // gallery app would answer.
        Shadows.shadowOf(picker).receiveResult(next(picker), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Robolectric does not pass results between activities built separately, so the picker's
        // code and data are handed to the journal by hand.
        Shadows.shadowOf(journal).receiveResult(dialog, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        settle();

        JournalDao entries = ((BaseMtripActivity) journal).getOrCreateDao();
        // The main journal's entries, with the note saved above and the imported picture.
        Cursor added = entries.queryJournalEntries(entries.getMainJournal(false).id);
        String name = null;
        while (added.moveToNext()) {
            // The image file name is taken from the last row whose ZTYPE is 1.
            if (added.getInt(added.getColumnIndex("ZTRIPJOURNALENTRY_ZTYPE")) == 1) {
                name = added.getString(added.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
            }
        }
        added.close();
        // The stored name starts with "local_"; it is also the failure message.
        assertTrue(name, name.startsWith("local_"));
        // The picture must have been copied to the journal's picture path under that name.
        assertTrue(new File(AppPaths.getInstance(journal).getJournalPicPath(name)).exists());
    }

    /** The message of the app's last toast. */
    private static String toast() {
        // The app's toasts use a custom view, so the message is read from its messageTV rather
        // than from the toast's text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageTV)).getText().toString();
    }

    /**
     * Depth-first, the view itself before its children; the loop's ViewGroup test ends it at once
     * for leaves, and null comes back when no view of the class exists.
     */
    private static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
