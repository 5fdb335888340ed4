/*
 * Robolectric tests of the guide's list screens, each of which gets the guide synced again and a
 * new GuideActivity home from openTheGuide. A screen is reached by clicking a home button and
 * starting the intent it fired. The list's Cursor is then read through its adapter and turned into
 * names in cursor order, so the assertions compare the exact rows and their order. Changes a test
 * makes to shared state, namely the LocationProvider singleton and a category's status, are undone
 * in finally blocks.
 */
package com.velbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.velbevik.Screens.find;
import static com.velbevik.Screens.next;
import static com.velbevik.Screens.settle;
import static com.velbevik.Screens.start;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.CategoryQuery;
import com.velbevik.model.Poi;
import com.velbevik.types.AddMode;
import com.velbevik.view.component.adapter.ListAdapterBase;
import com.velbevik.view.guide.GuideActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The guide's lists, from the home of the stand-in's guide stored through the app's own sync:
 * search, nearby, a subject's list with its sort and display choices, favourites and a place's
 * votes.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideListsTest {

    /**
     * Replaced before every test by openTheGuide.
     */
    private Activity home;

    @Before
    public void openTheGuide() throws Exception {
        Screens.syncGuide();
        home = start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
    }

    @Test
    public void searchFindsBothPlacesOfAQueryAndNoneForAnEmptyOne() throws Exception {
        home.findViewById(R.id.searchBtn).performClick();
        Activity search = start(next(home));
        EditText field = (EditText) search.findViewById(R.id.searchEditText);
        ListView places = (ListView) search.findViewById(R.id.poinOfInterestLV);
        // a place of each subject has it in its name
        type(field, "kha");
        // Matching is case-insensitive and works anywhere in a name: "kha" finds "Khayat" and
        // "Chaikhana".
        assertEquals(Arrays.asList("Jalil Khayat Mosque", "Machko Chaikhana"), names(rows(places)));
        type(field, "");
        // An empty query leaves a null cursor, not an empty one, which is why names() is not
        // called here, since it would throw on null.
        assertNull(rows(places));
    }

    @Test
    public void nearbyListsThePlacesNearAFix() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.1905);
        fix.setLongitude(44.01);
        // The fix goes straight to LocationProvider rather than through the shadowed
        // LocationManager.
        LocationProvider.getInstance().update(fix);
        try {
            home.findViewById(R.id.nearByBtn).performClick();
            settle();
            settle();
            Dialog nearby = ShadowDialog.getLatestDialog();
            assertNotNull(find(nearby.getWindow().getDecorView(), "Erbil Citadel"));
            assertNotNull(find(nearby.getWindow().getDecorView(), "Qaysari Bazaar"));
        } finally {
            // The device's fix is the app's singleton: the tests after this one start without it.
            Field instance = LocationProvider.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The sort chosen in the sort dialog orders the list in that key's direction (name, downwards). */
    @Test
    public void theChosenSortOrdersTheList() throws Exception {
        Activity list = subjectList(9);
        list.findViewById(R.id.sortBtn).performClick();
        settle();
        tapItem(ShadowDialog.getLatestDialog(), "Name");
        // All five places of the subject come back; the sort drops none.
        assertEquals(Arrays.asList("Sami Abdulrahman Park", "Qaysari Bazaar", "Kurdish Textile Museum", "Jalil Khayat Mosque", "Erbil Citadel"),
                names(rows(list)));
    }

    /** A category left out in the display dialog leaves its places out of the list. */
    @Test
    public void aCategoryLeftOutHidesItsPlaces() throws Exception {
        Activity list = subjectList(10);
        list.findViewById(R.id.displayBtnLL).performClick();
        settle();
        try {
            // Tapping the category turns it off for the list. The finally block writes the stored
            // status back even when the assertion fails, so later tests don't inherit the change.
            tapItem(ShadowDialog.getLatestDialog(), "Tea houses");
            assertEquals(Arrays.asList("Abu Shahab"), names(rows(list)));
        } finally {
            CategoryQuery.setCategoryStatus(5, 1, db());
        }
    }

    @Test
    public void deleteOnAFavouriteRemovesThatPlaceFromTheFavourites() throws Exception {
        // The test relies on this being the only favourite: after its delete, hasFavorites must be
        // false.
        Poi.toggleFavorite(db(), 100);
        home.findViewById(R.id.favoriteBtn).performClick();
        Activity favourites = start(next(home));
        RecyclerView rows = (RecyclerView) favourites.findViewById(R.id.recyclerViewList);
        // The delete button is found inside the RecyclerView's first laid-out row.
        rows.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        settle();
        assertFalse(Poi.hasFavorites(db()));
    }

    @Test
    public void votesOfAPlaceShowItsVotes() throws Exception {
        Activity list = subjectList(10);
        Screens.tapRow(list, "Abu Shahab");
        // The votes view opens a second dialog, so the latest dialog is read again after the
        // click.
        ShadowDialog.getLatestDialog().findViewById(R.id.numberOfVotesTV).performClick();
        settle();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "from 3 votes"));
    }

    private Activity subjectList(int subject) throws Exception {
        // The subject number goes to openGuideList unchanged, and the list activity is started
        // from the intent it fired on home.
        ActivityLauncher.openGuideList(home, true, AddMode.GUIDE, subject, 0);
        return start(next(home));
    }

    /** Types the text and waits out the search's pause. */
    private static void type(EditText field, String text) throws Exception {
        field.setText(text);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
    }

    private static void tapItem(Dialog dialog, String text) throws Exception {
        ListView items = (ListView) dialog.findViewById(R.id.listView);
        // Only the items laid out as children are searched. Every match is clicked, and a text
        // with no match clicks nothing, so the test fails only at a later assert.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (find(items.getChildAt(i), text) != null) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
            }
        }
        settle();
    }

    private static Cursor rows(ListView places) {
        // The search list wraps its CursorAdapter in a HeaderViewListAdapter, so the cursor is
        // reached through getWrappedAdapter; a list without that wrapper would throw
        // ClassCastException.
        return ((CursorAdapter) ((HeaderViewListAdapter) places.getAdapter()).getWrappedAdapter()).getCursor();
    }

    private static Cursor rows(Activity list) {
        // Subject lists use a RecyclerView whose adapter is a ListAdapterBase holding the cursor.
        return ((ListAdapterBase) ((RecyclerView) list.findViewById(R.id.recyclerViewList)).getAdapter()).getCursor();
    }

    /** The names of the places that a list holds, in its order. */
    private static List<String> names(Cursor rows) {
        List<String> names = new ArrayList<>();
        // moveToPosition returns false past the last row, which ends the loop; an empty cursor
        // gives an empty list, and a null one throws.
        for (int i = 0; rows.moveToPosition(i); i++) {
            names.add(rows.getString(rows.getColumnIndex("ZA_ZNAME")));
        }
        return names;
    }

    private static DatabaseManager db() {
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }
}
