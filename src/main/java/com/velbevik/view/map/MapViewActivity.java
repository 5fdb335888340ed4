/*
 * Exploration map screen whose back behaviour depends on the map mode read from preferences when
 * the screen starts. It turns a start location picked on a child screen into a route to the end
 * point stored in preferences. In offline mode it frees the map region resources on a background
 * thread when destroyed.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;

public class MapViewActivity extends BaseMtripActivity {

    private MapAction mode;

    @Override
    public final void onLocationResult(final int requestCode, final int resultCode, final Location location) {
    }

    @Override
    public final void onBackRequested() {
        // The fragment in map_ex_fragment gets the back press first; if it handles it, nothing
        // else happens.
        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.map_ex_fragment);
        if (f != null && BaseFragment3.Collapsible.class.cast(f).handleBack()) {
            return;
        }

        getApplicationContext();
        final MapAction currentMode = mode;
        if (currentMode != null) {
            switch (currentMode) {
                // Streets mode resets the stored map mode with 2 and -1 and then goes home; the
                // POI-detail locate mode returns to the guide screen instead of home.
                case STREETS:
                    AppPreferences.setMapMode(2, -1, getApplicationContext());
                    break;
                case LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME:
                    ActivityLauncher.openGuideActivity(this);
                    return;
                default:
                    break;
            }
        }

        final DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
        ActivityLauncher.openHome(this, db);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        if (resultCode == RESULT_OK) {
            // For either request code, the picked start coordinates become the start of a route to
            // the stored end point; LocateOnMapActivity returns these in its routing modes. A
            // missing extra leaves -500.0.
            if (requestCode == 645 || requestCode == 923) {
                final double startLatitude = data.getDoubleExtra("start_lat", -500.0);
                final double startLongitude = data.getDoubleExtra("start_lon", -500.0);
                final org.mapsforge.a.a.a startPoint = new org.mapsforge.a.a.a(startLatitude,
                        startLongitude);
                ActivityLauncher.openRouteMapFor(AppPreferences.getEndPoiId(getApplicationContext()), startPoint, MapAction.ROUTAGE, this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mode = null;

        if (AppState.getInstance(getApplicationContext()).isOfflineMode) {
            // Resources are released on a background thread so that onDestroy does not wait on the
            // database; failures are only logged.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(final Void... p) {
                    try {
                        MapRegion.releaseResources(DatabaseManager.getInstance(MapViewActivity.this.getApplicationContext()));
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    return null;
                }
            }.execute(new Void[0]);
        }
    }

    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.map_view_exploration_activity);

        // The mode defaults to the exploration key when no mode is stored.
        final String modeExtra = AppPreferences.getMapMode(getApplicationContext(),
                MapAction.EXPLORATION.key);
        mode = MapAction.fromKey(modeExtra);

    }
}
