/*
 * Shows one point of interest on a map, reading where it comes from only out of the hosting
 * activity's intent. loadArguments sets mapMode and poi. loadPoiData then passes them to the
 * PoiMapView, adding a thumbnail only in the journal modes. bindViews hides the balloon and zoom
 * buttons, and attachMapView adds the map view to the layout and registers this fragment as its
 * balloon handler. Overlay taps open the balloon, releases hide it, and onPauseMap frees the map
 * view's resources and logs failures.
 */
package com.velbevik.view.fragment.map.mapview;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.types.MapAction;
import com.velbevik.dao.JournalDao;
import com.velbevik.map.BaseMapView;
import com.velbevik.model.FileManager;
import com.velbevik.model.Poi;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.osm.views.map.PoiMapView;
import com.velbevik.osm.views.overlay.MapOverlayItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.MapFragment2;

import org.mapsforge.android.maps.c.f;

public final class PositionMapFragment extends MapFragment2 implements MarkerUtils.BalloonEventHandler {

    /**
     * Built by loadArguments and shown by loadPoiData, so the first must run before the second.
     */
    private Poi poi;

    private MapAction mapMode;

    private View balloonLayout;

    @Override
    public void onNorthOrientationChanged(final float orientation) {
        ((PoiMapView) mapView).setNorthOrientation(Math.round(orientation));
    }

    @Override
    protected void bindViews(final View view) {
        balloonLayout = view.findViewById(R.id.balloon_main_layout);
        balloonLayout.setVisibility(View.GONE);
        view.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        view.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    protected boolean loadArguments() {
        // The extras come from the host activity's intent. Missing ones fall back to false,
        // LOCATE_POI and -10.
        final Intent intent = getActivity().getIntent();
        final boolean isPicture = intent.getBooleanExtra("is_picture", false);
        mapMode = MapAction.fromKey(intent.getIntExtra("com.velbevik.map.mode",
                MapAction.LOCATE_POI.key));
        final int id = intent.getIntExtra("ID_POI_KEY", -10);
        // Example: LOCATE_POI with is_picture true looks the id up as a poi here, while
        // TRIP_JOURNAL reads a journal entry whatever the picture flag says.
        if (mapMode == MapAction.TRIP_JOURNAL) {

            poi = new Poi(getJournalDao().getEntry(id), getDbHelper());
        } else if (mapMode == MapAction.LOCATE_POI && isPicture) {
            poi = Poi.findById(id, getDbHelper());
        } else if (mapMode == MapAction.LOCATE_POI_PICTURE && isPicture) {
            // In picture mode the id comes from ID_PICTURE, so ID_POI_KEY is not used in this
            // branch.
            poi = new Poi(FileManager.getPicture(getDbHelper(), intent.getIntExtra(
                    "ID_PICTURE", -10)), getDbHelper());
        } else {
            // Fallback for every other mode: the id names a picture when is_picture is set and a
            // poi otherwise.
            if (isPicture) {
                poi = new Poi(FileManager.getPicture(getDbHelper(), id), getDbHelper());
            } else {
                poi = Poi.findById(id, getDbHelper());
            }
        }
        return true;
    }

    @Override
    protected MapTask createLoadTask(final MapRegion region, final boolean augmented) {
        // The background step does nothing, and the poi is drawn by loadPoiData instead.
        return new MapTask(region, false, augmented) {

            @Override
            protected Object doInBackground(final Object... params) {
                return null;
            }
        };
    }

    @Override
    protected void logMapView() {
        // Map state is saved keyed by this fragment's class.
        ViewUtils.saveMapState((MarkerUtils) mapView, getClass(), isRestoreEnabled(),
                preferenceStore);
    }

    @Override
    public void onPoiSelected(final MapPoi selectedItem) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        poi = null;
        mapMode = null;
        balloonLayout = null;
    }

    @Override
    public void onMapOverlayTap(final f tapPoint, final MapPoi poi,
            final MapOverlayItem item) {
        // These guards make taps and releases do nothing after the map view is gone.
        if (mapView == null) {
            return;
        }
        ((PoiMapView) mapView).showOverlayItem(item);
    }

    @Override
    public void onMapOverlayRelease(final MapPoi poi) {
        if (mapView == null) {
            return;
        }
        ((PoiMapView) mapView).hideBalloon();
    }

    @Override
    public boolean isLocationUnavailable() {
        // Location is unavailable until the map view exists and has a last location.
        return mapView == null || ((PoiMapView) mapView).getLastLocation() == null;
    }

    @Override
    public void onMapRotated(final float orientation) {
        ((PoiMapView) mapView).setNorthOrientation(Math.round(orientation));
    }

    @Override
    public void onLocationReceived(final Location location, final String accuracyReadable,
            final int accuracyFormatId, final int accuracyColorId, final String distanceReadable,
            final boolean isFollowing, final int icon, final boolean displayTrackNumber) {
    }

    @Override
    protected void onPauseMap() {
        super.onPauseMap();
        if (mapView == null) {
            return;
        }
        // A failed release is logged rather than thrown, so the pause still completes.
        try {
            ((PoiMapView) mapView).releaseResources();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    protected void attachMapView() {
        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapView);
        ((PoiMapView) mapView).setZoomButtons(getView().findViewById(R.id.zoomPlusIB),
                getView().findViewById(R.id.zoomMinusIB));
        ((PoiMapView) mapView).setBaloonEvenHandler(this);
    }

    @Override
    protected void loadPoiData() {
        try {
            // Journal modes add a thumbnail from the poi's picture. A null poi or map view throws
            // inside the try and is only logged.
            if (mapMode != null && (mapMode == MapAction.TRIP_JOURNAL ||
                    mapMode == MapAction.LOCATE_POI_TRIP_JOURNAL)) {
                getJournalDao();
                ((PoiMapView) mapView).showPoi(poi,
                        JournalDao.loadThumbnail(poi.picture, getActivity()
                                .getApplicationContext()));
            } else {
                ((PoiMapView) mapView).showPoi(poi);
            }
            if (mapView != null) {
                ((PoiMapView) mapView).refreshView();
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override
    protected void onNoMapData() {
    }

    @Override
    public BaseMapView createMapView(final View view) {
        return new PoiMapView(getActivity().getApplicationContext(), getDbHelper());
    }

    @Override
    protected int getLayoutId() {

        // This layout must provide mapContentView, balloon_main_layout and both zoom button ids
        // for bindViews and attachMapView.
        return R.layout.map_view;
    }

    @Override
    protected String getTrackingName() {
        return "Map-Position";
    }
}
