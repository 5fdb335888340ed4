/*
 * Sets itself up in initMap: initMode reads the trip, day, period and location into fields, and
 * then the list adapter and a loader are created. Each load runs getFilter's query on a background
 * thread and feeds the cursor to both the list and the map fragment. A check box tap goes through
 * handleItem and onPoiSelected to the database, then to refreshPoi, which restarts the loader so
 * that the list and the markers show the new membership. selectedDay, selectedPeriod and tripId
 * gate every change: while any of them is negative, nothing is written.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.LocationQuery;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.DayCursors;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

/**
 * Browse the guide's POIs on a map with the list of them below, and add them to a day of the trip
 * (all POIs, check-ins, near the accommodation, on my way). The list comes from the subclass's
 * query (getFilter); a tap on a row shows the POI (onItemClicked), a tap on its check box adds it
 * to or removes it from the selected day and period (handleItem / onPoiSelected). A POI that seems
 * closed then waits in pendingPoiId until the user confirms the dialog.
 */
public abstract class BaseGuideBrowserMapActivity extends BaseMapViewActivity<MapFragment>
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * A row of the list, as handleItem gets it.
     */
    public static final class PoiItem {
        public int poiId;
        public String poiName;
        public CheckBox checkBox;
        /**
         * Whether the POI is in the selected day already.
         */
        public boolean inTrip;
    }

    /**
     * A row of the list, as onPoiSelected gets it.
     */
    public static final class PoiEntry {
        public int poiId;
        public String source;
        public CheckBox checkBox;
        public boolean selected;
    }

    /**
     * Where the user is, for the queries by distance.
     */
    public static final class LocationTracker {
        public Location currentLocation;
    }

    private static final int LOADER_POIS = 0;
    /**
     * Passed to the query on every load as its page size.
     */
    private static final int PAGE_SIZE = 200;

    protected int cityId;
    protected Location currentLocation;
    protected Itinerary trip;
    protected int tripId = -1;
    /**
     * The day and period of the trip to which the POIs are added; negative when none is chosen.
     */
    protected int dayIndex = -1;
    protected int periodIndex = -1;
    /**
     * Copies of dayIndex and periodIndex taken in initMode; these, not the index fields, decide
     * where POIs go and which rows show as checked.
     */
    protected int selectedDay = -1;
    protected int selectedPeriod = -1;
    protected String poiType;
    protected String categoryKey;
    protected Location dataSource;
    protected final LocationTracker locationTracker = new LocationTracker();
    /**
     * onResultEvent reads this and pendingCheckBox when the closed-POI dialog is confirmed, then
     * puts them back to -1 and null.
     */
    protected int pendingPoiId = -1;
    protected CheckBox pendingCheckBox;
    private PoiListAdapter listAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.guide_browser_map_activity;
    }

    @Override
    protected MapFragment createMapFragment() {
        // A fragment already in the container, as after the activity is recreated, is reused so
        // that a second one is not added.
        MapFragment fragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment_container);
        if (fragment == null) {
            fragment = new MapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.map_fragment_container, fragment).commit();
        }
        return fragment;
    }

    @Override
    protected void initMap() {
        // A subclass's initMode returning false leaves the screen without a list or a loader.
        if (!initMode()) {
            return;
        }
        final ListView list = (ListView) findViewById(R.id.listView);
        listAdapter = new PoiListAdapter();
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter reports the row's _id column as id, so the POI id reaches
                // onItemClicked as an int.
                onItemClicked(position, (int) id);
            }
        });
        // initLoader reuses a loader that survived a configuration change instead of creating a
        // new one.
        getSupportLoaderManager().initLoader(LOADER_POIS, null, this);
    }

    /**
     * Reads the state of the screen: the city, the current trip with the day and period chosen
     * for it, and the user's last location. False stops the set-up.
     */
    protected boolean initMode() {
        final DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
        cityId = AppSettings.getCategoryId(getApplicationContext());
        trip = Itinerary.getCurrent(db);
        tripId = trip != null ? trip.id : -1;
        // The saved day wins; without one the trip's displayDay is used, and -1 when there is no
        // trip.
        dayIndex = preferences.getInt(getSelectionKey(), trip != null ? trip.displayDay : -1);
        // A subclass with no option key never has a period, which blocks every change in
        // onPoiSelected.
        periodIndex = getOptionKey() != null ? preferences.getInt(getOptionKey(), -1) : -1;
        selectedDay = dayIndex;
        selectedPeriod = periodIndex;
        currentLocation = LocationProvider.getInstance().getLastLocation();
        locationTracker.currentLocation = currentLocation;
        dataSource = currentLocation;
        categoryKey = getCategoryKey();
        return true;
    }

    /**
     * The key of the subject shown, per list screen and city.
     */
    @Override
    public String getDisplayName() {
        final String name = getBrowserClass().getName();
        AppSettings.getInstance(getApplicationContext());
        // AppSettings.getInstance is called for the context before the static getCity, whose value
        // ends the key; the browser class name keeps the keys of different screens apart.
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getCity();
    }

    @Override
    public String getDescriptionText() {
        return null;
    }

    /**
     * The query of the POIs of the list and the map.
     */
    public CursorQuery getFilter() {
        return createPoiAdapter();
    }

    public CursorQuery createPoiAdapter() {
        // The query is built from currentLocation at the time a loader is created; restartLoader
        // calls onCreateLoader again and so picks up a newer location.
        return new LocationQuery(currentLocation);
    }

    /**
     * The list screen of the same POIs, which the picker opens.
     */
    public Class getListActivityClass() {
        return getBrowserClass();
    }

    void openPicker() {
        startActivity(new Intent(this, getListActivityClass()));
        // finish ends this map screen, so back from the list does not return here.
        finish();
    }

    /**
     * Restores the map position that the screen had.
     */
    void loadMapState() {
        if (mapFragment != null) {
            mapFragment.refreshMarkers(false);
        }
    }

    protected void onItemClicked(int position, int poiId) {
        onMapCoordinate(position, poiId);
    }

    protected void onMapCoordinate(int index, int poiId) {
        // The row position goes on as the dialog's index, and categoryKey as its filter.
        showPoiFragment(poiId, index, categoryKey);
    }

    protected void showDetails(int poiId, int poiCategoryId, String poiType) {
        showPoiFragment(poiId, poiCategoryId, poiType);
    }

    /**
     * The POI dialog (request code 71000), in map mode with the category filter.
     */
    protected void showPoiFragment(int poiId, int index, String filter) {
        PoiDialogFragment.showPoiWithMapMode(getSupportFragmentManager(), 71000, poiId, tripId, index, true, filter);
    }

    /**
     * A tap on the check box of a row; by default it goes to onPoiSelected.
     */
    public void handleItem(PoiItem item) {
        final PoiEntry entry = new PoiEntry();
        entry.poiId = item.poiId;
        entry.source = item.poiName;
        entry.checkBox = item.checkBox;
        entry.selected = item.inTrip;
        // onPoiSelected works on the copy; its outcome is written back so that the item captured
        // by the row's click listener is right for the next tap.
        onPoiSelected(entry);
        item.inTrip = entry.selected;
    }

    /**
     * Adds the POI to the selected day and period, or removes it when it is there already.
     */
    public void onPoiSelected(PoiEntry entry) {
        // The check box has already toggled itself when the click arrives, so on this early return
        // it is set back to the state recorded before the tap.
        if (isFinishing() || selectedDay < 0 || selectedPeriod < 0 || tripId < 0) {
            if (entry.checkBox != null) {
                entry.checkBox.setChecked(entry.selected);
            }
            return;
        }
        final DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
        // Membership is read from the database, not from entry.selected, so a stale check box
        // cannot add a POI twice.
        if (DayCursors.isPoiInDay(db, entry.poiId, selectedDay, selectedPeriod, tripId)) {
            if (DayCursors.removeVisit(entry.poiId, selectedDay, selectedPeriod, true, true, tripId, true, this, db)) {
                entry.selected = false;
            }
        } else if (DayCursors.addPoi(entry.poiId, selectedDay, selectedPeriod, tripId, this, db)) {
            entry.selected = true;
        }
        // When the add or the remove fails, selected keeps its old value and the check box is put
        // back to it.
        if (entry.checkBox != null) {
            entry.checkBox.setChecked(entry.selected);
        }
        refreshPoi(entry.poiId);
    }

    /**
     * A date picked to add the POIs to a new trip.
     */
    public void onAddToTrip(int year, int month, int day) {
        // The date is not used; only the list and the markers are reloaded.
        refreshPoi(-1);
    }

    /**
     * Reloads the list and the markers after the POI changed.
     */
    protected final void refreshPoi(int poiId) {
        // No loader restart once the activity is finishing, since no host would take the result.
        if (isFinishing()) {
            return;
        }
        // restartLoader drops the running load and calls onCreateLoader again, so a fresh query is
        // built and every check box is recomputed on rebind.
        getSupportLoaderManager().restartLoader(LOADER_POIS, null, this);
        if (mapFragment != null) {
            mapFragment.refreshMarkers(false);
        }
    }

    /**
     * The answer of a dialog. The one about a POI that seems closed adds the pending POI anyway.
     */
    public void onResultEvent(int requestCode, String key, Object value) {
        // The request code is the id of the dialog's question string; a negative pendingPoiId
        // means no POI is waiting, and the answer is ignored.
        if (requestCode == R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__
                && pendingPoiId >= 0 && tripId >= 0) {
            final DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
            if (DayCursors.addPoi(pendingPoiId, selectedDay, selectedPeriod, tripId, this, db)
                    && pendingCheckBox != null) {
                pendingCheckBox.setChecked(true);
            }
            refreshPoi(pendingPoiId);
            // Cleared after use so that a repeated confirmation adds nothing more.
            pendingPoiId = -1;
            pendingCheckBox = null;
        }
    }

    @Override
    public void onConfirm(int requestCode, String data, Object customData) {
        super.onConfirm(requestCode, data, customData);
        onResultEvent(requestCode, data, customData);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // getFilter and the database are resolved on the UI thread when the loader is created;
        // only query runs in the background.
        final CursorQuery query = getFilter();
        final DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
        return new AsyncTaskLoader<Cursor>(this) {
            @Override
            protected void onStartLoading() {
                // Loads on every start, with no cached cursor, so returning to the screen always
                // queries again.
                forceLoad();
            }

            @Override
            public Cursor loadInBackground() {
                try {
                    // tripId fills two argument slots and PAGE_SIZE one; the remaining arguments
                    // are null, -1, 0 or false.
                    return query.query(null, -1, null, null, null, db, 0, null, tripId, null, PAGE_SIZE, null,
                            null, tripId, false);
                } catch (Exception e) {
                    // A failed query is logged and yields null, which empties the list and leaves
                    // the map's markers as they were.
                    AppUtils.logException(e, false);
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (listAdapter != null) {
            // changeCursor closes the cursor that the adapter held before.
            listAdapter.changeCursor(data);
        }
        // A null result from a failed query does not reach the map.
        if (mapFragment != null && data != null) {
            mapFragment.updateCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (listAdapter != null) {
            // Empties the list and closes its cursor when the loader is reset.
            listAdapter.changeCursor(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pendingCheckBox = null;
        listAdapter = null;
    }

    /**
     * The rows of the list: the POI's name and the check box that puts it in the day.
     */
    private final class PoiListAdapter extends CursorAdapter {

        PoiListAdapter() {
            // Starts without a cursor until the first load; flags 0 registers no content observer,
            // so rows change only through a reload.
            super(BaseGuideBrowserMapActivity.this, null, 0);
        }

        @Override
        public View newView(android.content.Context context, Cursor cursor, ViewGroup parent) {
            final LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            final TextView name = new TextView(context);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            final CheckBox checkBox = new CheckBox(context);
            // A focusable child would take the row's clicks, and the ListView's item click would
            // never fire.
            checkBox.setFocusable(false);
            row.addView(checkBox);
            row.setTag(new Object[] {name, checkBox});
            return row;
        }

        @Override
        public void bindView(View view, android.content.Context context, Cursor cursor) {
            final Object[] holder = (Object[]) view.getTag();
            final int nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            final PoiItem item = new PoiItem();
            item.poiId = cursor.getInt(cursor.getColumnIndex("_id"));
            // A result without the name column gives an empty title instead of failing.
            item.poiName = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
            item.checkBox = (CheckBox) holder[1];
            // Whether the row is checked is a database lookup for each bound row; while the day,
            // the period or the trip is negative, every box is unchecked.
            item.inTrip = selectedDay >= 0 && selectedPeriod >= 0 && tripId >= 0
                    && DayCursors.isPoiInDay(DatabaseManager.getInstance(context), item.poiId, selectedDay,
                            selectedPeriod, tripId);
            ((TextView) holder[0]).setText(item.poiName);
            // Any checked-change listener is removed first, so setting the state of a recycled row
            // triggers nothing.
            item.checkBox.setOnCheckedChangeListener(null);
            item.checkBox.setChecked(item.inTrip);
            // Replaced at each bind because rows are recycled: the listener must carry the item of
            // the row now shown.
            item.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItem(item);
                }
            });
        }
    }
}
