/*
 * Shows the current trip's itinerary on a map and follows the device location. loadArguments reads
 * the map mode and a street-view entry id from preferences. When a cursor arrives, onCursorLoaded
 * starts the load task, whose background step passes that cursor, the current itinerary's trip id
 * and its display day to the TripMapView. Overlay taps show a balloon and report the poi id
 * through Callbacks to the activity or, failing that, the parent fragment, and the trip-end notice
 * takes the same route. onPauseMap frees resources and reloads the accommodation and, in STREETS
 * mode, the street-view paths.
 */
package com.velbevik.view.fragment.map.mapview;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.types.MapAction;
import com.velbevik.map.BaseMapView;
import com.velbevik.model.Poi;
import com.velbevik.model.StreetViewPaths;
import com.velbevik.model.Itinerary;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.osm.views.map.TripMapView;
import com.velbevik.osm.views.overlay.MapOverlayItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.MapFragment2;

import org.mapsforge.android.maps.c.f;

public final class TripMapFragment extends MapFragment2 implements MarkerUtils.BalloonEventHandler {

    /**
     * Read from preferences with EXPLORATION as the default, and switched on in onPauseMap.
     */
    private MapAction mapMode;

    /**
     * Street-view paths are loaded only when this stored entry id is not -1.
     */
    private int streetViewId;

    @Override
    public void onNorthOrientationChanged(final float orientation) {
        // Orientation changes that arrive before the map view exists are dropped.
        if (mapView == null) {
            return;
        }
        ((TripMapView) mapView).setNorthOrientation(Math.round(orientation));
    }

    @Override
    protected void bindViews(final View view) {
        // The zoom buttons start hidden, though attachMapView still gives them to the map view.
        view.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        view.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    protected boolean loadArguments() {
        final Context context = getActivity().getApplicationContext();
        mapMode = MapAction.fromKey(AppPreferences.getMapMode2(context,
                MapAction.EXPLORATION.key));
        streetViewId = AppPreferences.getStreetUserEntry(context);
        return true;
    }

    @Override
    protected MapTask createLoadTask(final MapRegion region, final boolean augmented) {
        return new MapTask(region, false, augmented) {

            @Override
            protected Object doInBackground(final Object... params) {
                try {
                    // The current itinerary is read in the task's background step, and then the
                    // cursor from params[0] goes to the map view. Any failure, including a missing
                    // trip or cursor, is logged, and the task still returns null.
                    final Itinerary trip = Itinerary.getCurrent(getDbHelper());
                    ((TripMapView) mapView).loadTripCursor((Cursor) params[0],
                            trip.tripId, getDbHelper(), true, trip.displayDay);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                } finally {
                    AppUtils.closeQuietly((Cursor) null);
                }
                return null;
            }
        };
    }

    @Override
    protected void logMapView() {
        ViewUtils.saveMapState((MarkerUtils) mapView, getClass(), isRestoreEnabled(),
                preferenceStore);
    }

    @Override
    public void onPoiSelected(final MapPoi selectedItem) {
    }

    @Override
    protected void notifyParentTripEnd() {
        // The activity takes precedence. The parent fragment is told only when the activity does
        // not implement Callbacks, and no one is told when neither does.
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).onTripEnded();
        } else if (getParentFragment() instanceof Callbacks) {
            ((Callbacks) getParentFragment()).onTripEnded();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapMode = null;
    }

    @Override
    public void onMapOverlayTap(final f tapPoint, final MapPoi poi,
            final MapOverlayItem item) {
        // A tap without a poi is ignored, so the balloon and the callbacks below can read its
        // fields.
        if (mapView == null || poi == null) {
            return;
        }
        ((TripMapView) mapView).showPoiBalloon(poi.getLocation(), poi.label + "",
                poi.category, poi.subtype, poi.address, false);
        // Selection goes to the activity first and otherwise to the parent fragment, in the same
        // order as notifyParentTripEnd.
        if (getActivity() instanceof Callbacks) {
            ((Callbacks) getActivity()).onItemSelected(poi.poiId);
        } else {
            if (getParentFragment() instanceof Callbacks) {
                ((Callbacks) getParentFragment()).onItemSelected(poi.poiId);
            }

        }
    }

    @Override
    public void onMapOverlayRelease(final MapPoi poi) {
        if (mapView == null) {
            return;
        }
        ((TripMapView) mapView).hideBalloon();
    }

    @Override
    public boolean isLocationUnavailable() {
        return mapView == null || ((TripMapView) mapView).getLastLocation() == null;
    }

    @Override
    public void onMapRotated(final float orientation) {
        if (mapView == null) {
            return;
        }
        ((TripMapView) mapView).setNorthOrientation(Math.round(orientation));
    }

    @Override
    public void onLocationReceived(final Location location, final String accuracyReadable,
            final int accuracyFormatId, final int accuracyColorId, final String distanceReadable,
            final boolean isFollowing, final int icon, final boolean displayTrackNumber) {
        // Location updates are forwarded only while the map view exists, and icon and
        // displayTrackNumber are not passed on.
        if (mapView == null) {
            return;
        }
        ((TripMapView) mapView).showLocation(location, accuracyReadable, accuracyFormatId,
                accuracyColorId, distanceReadable, isFollowing);
    }

    @Override
    protected void onPauseMap() {
        super.onPauseMap();
        if (mapView == null) {
            return;
        }
        // Accommodation is refreshed on every pause. A failure here or in the street-view lookup
        // is logged, not thrown.
        try {
            ((TripMapView) mapView).releaseResources();
            ((TripMapView) mapView).setAccomodation(Poi.findAccommodation(getDbHelper()));
            // Only STREETS mode loads street-view paths, and only for a stored entry id other than
            // -1. A null mapMode makes the switch throw into the catch.
            switch (mapMode) {
                case STREETS :
                    if (streetViewId != -1) {
                        getActivity().getApplicationContext();
                        ((TripMapView) mapView).setStreeViewPath(StreetViewPaths
                                .getStreetViewPaths(streetViewId, getDbHelper()));
                    }
                    break;
                default :
                    break;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    protected void attachMapView() {
        // Without a map view, nothing is attached and no handler is registered.
        if (mapView == null) {
            return;
        }
        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapView);
        ((TripMapView) mapView).setBaloonEvenHandler(this);
        ((TripMapView) mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB),
                getView().findViewById(R.id.zoomMinusIB));
    }

    @Override
    public void onCursorLoaded(final Cursor cursor) {
        if (mapView == null) {
            return;
        }
        // The cursor is the only parameter because doInBackground reads it as params[0]. The map
        // view supplies the tile definition.
        executeTask(((TripMapView) mapView).getMapTileDef(), false, new Object[] {cursor},
                true);
    }

    @Override
    protected void onNoMapData() {
    }

    @Override
    public BaseMapView createMapView(final View view) {
        return new TripMapView(getActivity().getApplicationContext(), getDbHelper());
    }

    @Override
    protected int getLayoutId() {
        // This layout must contain mapContentView and both zoom button ids used by bindViews and
        // attachMapView.
        return R.layout.trip_activity_map_view;
    }

    @Override
    protected String getTrackingName() {
        return "Map-Trip";
    }
}
