/*
 * Screen where the user moves the map to pick a location, then either returns it to the caller or
 * saves a new place there. initMap reads the mode, search text, center, zoom and tile extras,
 * takes the pending point from PendingPoiHolder and picks an offline region when offline mode is
 * on. It then either geocodes the point's postal address in GeocodeTask or opens the search
 * results for the given text. The route button hands the map center to onRouteSelected, which
 * either finishes with the coordinates in the result intent or starts SavePlaceTask for a new
 * place. offlineMap holds the region last passed to showMap.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.app.PendingPoiHolder;
import com.velbevik.types.MapLocationType;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.MapPackage;
import com.velbevik.model.Poi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.editor.NameEditController.NameEditListener;
import com.velbevik.view.fragment.dialog.LocationDialogs;
import com.velbevik.view.fragment.map.MapFragment2;
import com.velbevik.view.fragment.map.mapview.MapLocateFragment;
import com.velbevik.view.fragment.search.SearchFragment;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.List;
import java.util.Locale;

public class LocateOnMapActivity extends BaseMapViewActivity<MapFragment2> implements NameEditListener, LocationDialogs.MapActionListener, SearchFragment.SearchCallbacks {

    private double centerLatitude;
    private double centerLongitude;
    TextView searchField;
    String searchQuery;
    CityAreaSelectorFragment cityAreaFragment;
    private int zoomLevel;
    /**
     * -500.0 marks a missing coordinate: it is the default when the center extras are absent, and
     * it lies outside the valid range of both latitude and longitude.
     */
    final double unsetCoordinate = -500.0d;
    /**
     * Read from the tile extra, with -1 when absent; any value above zero makes initMap use the
     * selected region.
     */
    private int tileIndex;
    private MapRegion offlineMap;
    Poi tripPoint;

    // Looks up the trip point's postal address and centers the map on the result
    static final class GeocodeTask extends AsyncTask<String, Void, org.mapsforge.a.a.a> {
        private final LocateOnMapActivity activity;
        private final ProgressBar progressBar;

        GeocodeTask(final LocateOnMapActivity activity, final ProgressBar progressBar) {
            this.activity = activity;
            this.progressBar = progressBar;
        }

        @Override
        protected org.mapsforge.a.a.a doInBackground(final String... params) {
            try {
                final List<Address> fromLocationName = new Geocoder(this.activity.getApplicationContext(), Locale.getDefault()).getFromLocationName(this.activity.tripPoint.address + " " + this.activity.tripPoint.zip + " " + this.activity.tripPoint.city + " " + this.activity.tripPoint.country, 2);
                if (fromLocationName != null) {
                    for (final Address address : fromLocationName) {
                        if (address != null && address.hasLatitude() && address.hasLongitude()) {
                            return new org.mapsforge.a.a.a(address.getLatitude(), address.getLongitude());
                        }
                    }
                }
            }
            catch (Exception ex) {
                AppUtils.logError(ex, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final org.mapsforge.a.a.a point) {
            // Nothing runs once the activity is finishing, so the fields cleared in onDestroy are
            // not read after that.
            if (!this.activity.isFinishing()) {
                try {
                    this.progressBar.setVisibility(View.GONE);
                    final DatabaseManager db = DatabaseManager.getInstance(this.activity.getApplicationContext());
                    // With the offline map package installed, the region containing the geocoded
                    // result is shown. With no result, or no region containing it, the selected
                    // region is shown instead, and the city selector is updated only when a region
                    // was found. Without the package, the search text, if any, is only put into
                    // the search field.
                    if (MapPackage.isInstalled(db)) {
                        MapRegion region = null;
                        if (point != null) {
                            region = MapRegion.findAt(point, db);
                        } else if (this.activity.tripPoint.city != null) {
                            region = MapRegion.getSelected(db);
                        }
                        if (region == null) {
                            this.activity.showMap(MapRegion.getSelected(DatabaseManager.getInstance(this.activity.getApplicationContext())), false);
                        } else {
                            this.activity.cityAreaFragment.setRegion(region);
                            this.activity.showMap(region, false);
                        }
                    } else if (this.activity.searchQuery != null && this.activity.searchQuery.length() > 0) {
                        this.activity.searchField.setText(this.activity.searchQuery);
                    }
                }
                catch (Exception ex) {
                    AppUtils.logError(ex, false);
                }
                super.onPostExecute(point);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the references after the base teardown; GeocodeTask checks isFinishing before
        // reading them.
        super.onDestroy();
        this.tripPoint = null;
        this.searchQuery = null;
        this.searchField = null;
        this.cityAreaFragment = null;
    }

    @Override
    protected final MapFragment2 createMapFragment() {
        FragmentManager fragmentManager;
        // Reuses a map fragment already registered under the tag, for example after the activity
        // is recreated, so that a second map is not added. An already added fragment is shown
        // again. executePendingTransactions makes the transaction run before the fragment is
        // returned.
        Fragment fragment = (fragmentManager = this.getSupportFragmentManager()).findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null) {
            this.getApplicationContext();
            fragment = new MapLocateFragment();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        } else {
            transaction.show(fragment);
        }

        transaction.commit();
        fragmentManager.executePendingTransactions();
        return (MapFragment2) fragment;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.locate_on_map_activity;
    }

    @Override
    protected final void initMap() {
        // The launching intent must carry MODE_KEY with the name of a MapLocationType constant.
        // The two routing modes label the button Route, and every other mode labels it Save.
        MapLocationType mode = MapLocationType.valueOf(this.getIntent().getExtras().getString("MODE_KEY"));
        this.getApplicationContext();
        this.findViewById(R.id.searchLL_ref).setOnClickListener(new SearchClickListener(this));
        this.searchField = (TextView) this.findViewById(R.id.searchEditText);
        this.searchField.setHint(R.string.Search_streets_by_name);
        Button routeButton = (Button) this.findViewById(R.id.routeBtn);
        switch (mode) {
            case FOR_ROUTAGE_TRIP:
            case FOR_ROUTAGE_POI_DETAIL:
                routeButton.setText(R.string.Route);
                break;
            default:
                routeButton.setText(R.string.Save);
        }

        routeButton.setOnClickListener(new RouteClickListener(this, mode));
        this.cityAreaFragment = (CityAreaSelectorFragment) this.getSupportFragmentManager().findFragmentById(R.id.cityAreaFragment);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.searchQuery = extras.getString("MESSAGE_KEY_OF_SEARCH");
            // The point being placed comes from the shared PendingPoiHolder, not from the extras;
            // offlineMap starts as the selected region.
            this.tripPoint = PendingPoiHolder.getInstance().poi;
            this.centerLatitude = extras.getDouble("center_latitude_key", -500.0D);
            this.centerLongitude = extras.getDouble("center_longitude_key", -500.0D);
            this.tileIndex = extras.getInt("com.velbevik.osm.views.tile", -1);
            this.offlineMap = MapRegion.getSelected(DatabaseManager.getInstance(this.getApplicationContext()));
            this.zoomLevel = extras.getInt("com.velbevik.osm.views.zoom", -100);
        }

        // In offline mode the region is chosen in this order: the selected region when a tile
        // index above zero was passed, else the region at the passed center, else the selected
        // region. For example, no tile extra and a center of 10.0, 20.0 gives MapRegion.findAt at
        // that center. Errors are logged and initMap goes on.
        if (AppState.getInstance(this.getApplicationContext()).isOfflineMode && this.cityAreaFragment != null) {
            try {
                MapRegion region = null;
                if (this.tileIndex > 0) {
                    region = MapRegion.getSelected(DatabaseManager.getInstance(this.getApplicationContext()));
                }

                if (region == null) {
                    if (this.centerLatitude != -500.0D && this.centerLongitude != -500.0D) {
                        region = MapRegion.findAt(new org.mapsforge.a.a.a(this.centerLatitude, this.centerLongitude), DatabaseManager.getInstance(this.getApplicationContext()));
                    } else {
                        region = MapRegion.getSelected(DatabaseManager.getInstance(this.getApplicationContext()));
                    }
                }

                this.cityAreaFragment.setRegion(region);
                this.showMap(region, false);
            } catch (Exception ex) {
                AppUtils.logError(ex, false);
            }
        }

        // Geocoding runs only with a network, a pending point, and either no center extras or a
        // center equal to the center of offlineMap, which showMap may already have replaced in
        // offline mode. Otherwise a non-empty search text fills the search field and opens the
        // search results.
        if (AppUtils.isNetworkAvailable(this.getApplicationContext()) && this.tripPoint != null && (this.centerLatitude == -500.0D && this.centerLongitude == -500.0D || (new org.mapsforge.a.a.a(this.centerLatitude, this.centerLongitude)).equals(this.offlineMap.computeCenter()))) {
            ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.waitingGeolocPB);
            progressBar.setVisibility(View.VISIBLE);
            new GeocodeTask(this, progressBar).execute(new String[0]);
        } else if (this.searchQuery != null && this.searchQuery.length() > 0) {
            this.searchField.setText(this.searchQuery);
            ActivityLauncher.showSearchResultFragment(this.searchQuery, this.getSupportFragmentManager());
        }

    }

    /**
     * Stores the region before showing it, so offlineMap holds the last region requested even when
     * there is no map fragment yet.
     */
    private void showMap(final MapRegion offlineMap, final boolean animate) {
        this.offlineMap = offlineMap;
        if (super.mapFragment != null) {
            super.mapFragment.showRegion(offlineMap, animate);
        }
    }

    @Override
    public final void startSearch(int streetId, int unusedFirst, int unusedSecond, String text) {
        if (super.mapFragment != null) {
            if (!this.isFinishing()) {
                super.mapFragment.showStreet(streetId);
                ActivityLauncher.popBackStackOrExit(this, this.getSupportFragmentManager());
            }
        }
    }

    @Override
    public final void onResultPicked(SKSearchResult result, String text) {
        if (super.mapFragment != null) {
            super.mapFragment.onSearchResult(result);
        }

        ActivityLauncher.popBackStackOrExit(this, this.getSupportFragmentManager());
    }

    @Override
    public final boolean hasName() {
        return true;
    }

    @Override
    public final String getDisplayName() {
        return null;
    }

    /**
     * Re-centers on the selected region, with animation, whenever the name changes.
     */
    @Override
    public final void onNameChanged() {
        this.showMap(MapRegion.getSelected(DatabaseManager.getInstance(this.getApplicationContext())), true);
    }

    @Override
    public final String getDescriptionText() {
        return null;
    }

    @Override
    public final String getMessageKey() {
        return "user_message_key";
    }

    /**
     * Reads the stored query from preferences under the same key that getMessageKey returns,
     * giving an empty string when nothing is stored.
     */
    @Override
    public final String getQuery() {
        return preferences.getString("user_message_key", "");
    }

    @Override
    public final String getStartDateKey() {
        return null;
    }

    @Override
    public final String getEndDateKey() {
        return null;
    }

    @Override
    public final String getOptionKey() {
        return null;
    }

    @Override
    public final String getSelectionKey() {
        return null;
    }

    public final String getExtraKey() {
        return null;
    }

    @Override
    public final boolean canEdit() {
        return false;
    }

    public final String getHeaderTitle() {
        return null;
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    @Override
    public final void onAddToTrip(int plan, int day, int period) {
        ViewUtils.addToTrip(this, plan, day, period);
        ActivityLauncher.openTripMode(this, true);
    }

    @Override
    public final void onBackRequested() {
        this.setResult(0);
        this.finish();
    }

    @Override
    public final void onDialogResult(int action, String title, Object messageKey) {
        super.onDialogResult(action, title, messageKey);
        // Action 45 reports the place as created, returns RESULT_OK (-1) and closes the screen.
        if (action == 45) {
            GuideUtils.showShortToastRes(this, R.string.New_place_has_been_created);
            this.setResult(-1);
            this.finish();
        }
    }

    static void openSearch(LocateOnMapActivity activity) {
        ActivityLauncher.showSearchResultFragment(activity.searchQuery, activity.getSupportFragmentManager());
    }

    /**
     * Does nothing when the map has no center. Routing modes return start_lat and start_lon
     * directly. ADD_A_PLACE saves the trip point at the center in the background. Modifying a
     * place or locating a picture returns a LOCATION_BUNDLE_KEY bundle with center, zoom and mode
     * under the same keys initMap reads. Other modes do nothing.
     */
    static void onRouteSelected(LocateOnMapActivity activity, MapLocationType mode) {
        org.mapsforge.a.a.a point = activity.mapFragment.getCenter();
        if (point != null) {
            switch (mode) {
                case FOR_ROUTAGE_TRIP:
                case FOR_ROUTAGE_POI_DETAIL: {
                    Intent intent = new Intent();
                    intent.putExtra("start_lat", point.getLatitude());
                    intent.putExtra("start_lon", point.getLongitude());
                    activity.setResult(-1, intent);
                    activity.finish();
                    return;
                }
                case ADD_A_PLACE: {
                    // The activity stays open here; SavePlaceTask finishes it on success.
                    new SavePlaceTask(activity, point).execute(new Void[0]);
                    return;
                }
                case MODIFY_A_PLACE:
                case LOCATION_ON_PICTURE: {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putDouble("center_latitude_key", point.getLatitude());
                    bundle.putDouble("center_longitude_key", point.getLongitude());
                    bundle.putInt("com.velbevik.osm.views.zoom", activity.mapFragment.getZoomLevel());
                    bundle.putString("MODE_KEY", mode.toString());
                    intent.putExtra("LOCATION_BUNDLE_KEY", bundle);
                    activity.setResult(-1, intent);
                    activity.finish();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
