/*
 * Shows a map positioned by a center point and zoom taken from the launching intent's extras, and
 * gives the zoom buttons to the map view. loadSettings stores sentinel values when an extra is
 * absent, and centerMapOnTarget applies only the values that were supplied. A tapped overlay item
 * becomes the map view's selection, and deselection clears it. A search result loads that street's
 * paths on a background task and draws them once the task finishes.
 */
package com.velbevik.view.fragment.map.mapview;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.map.BaseMapView;
import com.velbevik.model.StreetViewPaths;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.map.OsmBaseMapView;
import com.velbevik.osm.views.map.OsmLocateMapView;
import com.velbevik.osm.views.overlay.MapOverlayItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.skobbler.ngx.search.SKSearchResult;

import java.util.ArrayList;

/**
 * Map Locate fragment for the app map screen
 */
public final class MapLocateFragment extends BaseMapFragment implements OsmBaseMapView.BalloonEventHandler {

    /**
     * Center coordinates from the intent extras. Each one equals defaultCoordinate when its extra
     * is missing.
     */
    private double centerLatitude, centerLongitude;
    /**
     * Zoom from the extras, -100 when absent. Any negative value leaves the current zoom
     * unchanged.
     */
    private int zoomLevel;

    /**
     * Sentinel outside the valid latitude range (-90 to 90) and longitude range (-180 to 180), so
     * no real coordinate can match it.
     */
    final double defaultCoordinate = -500;

    /**
     * Makes the tapped overlay item the map view's selection. It is ignored until the map view
     * exists.
     */
    @Override
    public final void onItemTapped(final org.mapsforge.android.maps.c.f poiGeoPoint, final MapPoi poi,
                                   final MapOverlayItem overlayItem) {
        if (mapView == null) {
            return;
        }
        ((OsmLocateMapView) mapView).selectItem(overlayItem);
    }

    @Override
    public final void onPoiDeselected(final MapPoi poi) {
        if (mapView == null) {
            return;
        }
        ((OsmLocateMapView) mapView).clearSelection();
    }

    /**
     * Rounds the heading to whole degrees, so 44.5 becomes 45, and does nothing before the map
     * view exists.
     */
    @Override
    public final void updateNorthOrientation(final float direction) {
        if (mapView == null) {
            return;
        }
        ((OsmLocateMapView) mapView).setNorthOrientation(Math.round(direction));
    }

    @Override
    public final boolean isLastLocationMissing() {
        return mapView == null || ((OsmLocateMapView) mapView).getLastLocation() == null;
    }

    @Override
    public final void updateNorthOrientationFromSensor(final float direction) {
        if (mapView == null) {
            return;
        }
        ((OsmLocateMapView) mapView).setNorthOrientation(Math.round(direction));
    }

    @Override
    protected final void hideOverlayControls(final View view) {
        // Hides the balloon and both zoom buttons when the view is created. attachMapView hands
        // the zoom buttons to the map view.
        view.findViewById(R.id.balloon_main_layout).setVisibility(View.GONE);
        view.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        view.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    protected final boolean loadSettings() {
        // The extras bundle is read without a null check, so the launching intent must carry
        // extras.
        final Bundle bundle = getActivity().getIntent().getExtras();
        centerLatitude = bundle.getDouble("center_latitude_key", defaultCoordinate);
        centerLongitude = bundle.getDouble("center_longitude_key", defaultCoordinate);
        zoomLevel = bundle.getInt("com.velbevik.osm.views.zoom", -100);
        return true;
    }

    @Override
    protected final void refreshMap() {
        super.refreshMap();
        if (mapView == null) {
            return;
        }

        // Removes all overlays on each refresh; a failure is logged and not rethrown.
        try {
            ((OsmLocateMapView) mapView).clearOverlays();
        } catch (final Exception e) {
            AppUtils.logError(e, false);
        }
    }

    /**
     * Adds the map view, gives it the zoom buttons and registers this fragment for balloon events.
     * Unlike MapFragment2, it passes no balloon view.
     */
    @Override
    protected final void attachMapView() {

        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapView);
        ((OsmLocateMapView) mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB),
                getView().findViewById(R.id.zoomMinusIB));
        // allows the map to manage the displayed POIs ballon
        ((OsmLocateMapView) mapView).setBaloonEvenHandler(this);
    }

    @Override
    protected final void registerMapView() {
        ViewUtils.restoreMapPosition((OsmBaseMapView) mapView, getClass(), shouldRestorePosition(), preferenceStore);
    }

    @Override
    protected final void centerMapOnTarget() {

        try {

            // Applies the zoom first and then the center. A zoomLevel of 14 sets zoom 14, while
            // -100 skips the zoom. The cast to byte wraps values above 127.
            if (zoomLevel >= 0) {
                ((OsmLocateMapView) mapView).getMapViewPosition().a((byte) zoomLevel);
            }
            // The map is recentered only when both coordinates differ from -500.
            if (centerLatitude != defaultCoordinate && centerLongitude != defaultCoordinate) {
                ((OsmLocateMapView) mapView).getMapViewPosition()
                        .a(new org.mapsforge.a.a.a(centerLatitude, centerLongitude));
            }

        } catch (final Exception e) {
            // log the problem instead of crashing
            AppUtils.logError(e, false);
        }
    }

    @Override
    protected final BaseMapFragment.MapTask createTask(final MapRegion mapRegion, final boolean force) {
        // Returns a map task whose background step does nothing and yields null.
        return new MapTask(mapRegion, false, force) {
            @Override
            protected Object doInBackground(final Object[] params) {
                return null;
            }
        };
    }

    @Override
    public final void onSearchResult(final SKSearchResult result) {

        // Takes the search result id, narrowed to int, as its only parameter. It loads the paths
        // in the background and draws them in onPostExecute on the UI thread.
        new AsyncTask<Integer, Void, Object>() {

            @Override
            protected Object doInBackground(final Integer[] params) {
                return loadMapData(params);
            }

            @Override
            protected void onPostExecute(final Object result) {
                // When loading fails, the result is null, and drawPaths receives that null.
                @SuppressWarnings("unchecked") final ArrayList<ArrayList<org.mapsforge.a.a.a>> paths =
                        (ArrayList<ArrayList<org.mapsforge.a.a.a>>) result;
                super.onPostExecute(paths);
                ((OsmLocateMapView) mapView).drawPaths(paths, true);

            }

            private ArrayList<ArrayList<org.mapsforge.a.a.a>> loadMapData(
                    final Integer... params) {
                try {
                    // The single parameter is the street id that was passed to execute.
                    final int streetId = params[0];
                    getActivity().getApplicationContext();
                    return StreetViewPaths.getStreetViewPaths(streetId, getDbHelper());
                } catch (final Exception e) {
                    // nothing is drawn on failure
                    return null;
                }
            }
        }.execute((int) result.getId());

    }


    @Override
    public final BaseMapView createMapView(final View rootView) {

        // Builds the locate map view from the application context and the database helper.
        return new OsmLocateMapView(getActivity().getApplicationContext(), getDbHelper());
    }

    /**
     * Location results, POI selection and missing map data need no handling here, so these
     * overrides are empty.
     */
    @Override
    public final void onLocationReceived(final Location location, final String formattedAddress,
                                         final int searchQueryId, final int searchCursorIndex, final String poiIds,
                                         final boolean poiLocalSearch, final int zoomLevel, final boolean centerMap) {
    }

    @Override
    public final void onPoiSelected(final MapPoi mapPoi) {
    }

    @Override
    protected final void onNoMapData() {
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    protected final String getTitle() {
        return "Map-Locate";
    }
}
