/*
 * Shows a single point of interest on a map, with no background tile loading. loadArguments reads
 * the mode, the picture flag and an id, taking them from the fragment arguments or, when there are
 * none, from the activity intent. It then builds the poi field from a journal entry, a stored
 * picture or a poi lookup. loadPoiData later hands that poi to the PoiMapView, so loadArguments
 * must have set poi and mapMode first. Overlay taps open the balloon on the map view and releases
 * close it, and onPauseMap frees the map view's resources and logs any failure instead of
 * throwing.
 */
package com.velbevik.view.fragment.map.mapview;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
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

public final class LocatePoiMapFragment extends MapFragment2 implements MarkerUtils.BalloonEventHandler {

    /**
     * Set by loadArguments, read by loadPoiData and cleared in onDestroy.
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
        // The balloon and both zoom buttons start hidden, but attachMapView still hands the same
        // zoom buttons to the map view.
        balloonLayout.setVisibility(View.GONE);
        view.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
        view.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    }

    @Override
    protected boolean loadArguments() {
        Intent intent;
        int id;
        boolean isPicture;
        final Bundle args = getArguments();

        // Fragment arguments take precedence over the activity intent
        if (args != null) {
            // A null intent marks that the values came from the arguments, and the picture branch
            // below reads ID_PICTURE from args because of it.
            intent = null;

            isPicture = args.getBoolean("is_picture", false);
            mapMode = MapAction.fromKey(args.getInt("com.velbevik.map.mode", MapAction
                    .LOCATE_POI.key));
            // A missing ID_POI_KEY yields -10, which is passed to the lookups unchanged.
            id = args.getInt("ID_POI_KEY", -10);
        } else {
            intent = getActivity().getIntent();
            isPicture = intent.getBooleanExtra("is_picture", false);
            mapMode = MapAction.fromKey(intent.getIntExtra("com.velbevik.map.mode",
                    MapAction.LOCATE_POI.key));
            id = intent.getIntExtra("ID_POI_KEY", -10);
        }

        // Example: LOCATE_POI with is_picture false fails the first three tests and reaches
        // Poi.findById(id), while the same mode with is_picture true reads a journal entry by id.
        if (mapMode == MapAction.TRIP_JOURNAL) {

            poi = new Poi(getJournalDao().getEntry(id), getDbHelper());
        } else if (mapMode == MapAction.LOCATE_POI && isPicture) {
            poi = new Poi(getJournalDao().getEntry(id), getDbHelper());
        } else if (mapMode == MapAction.LOCATE_POI_PICTURE && isPicture) {
            // The picture id comes from the separate ID_PICTURE key rather than ID_POI_KEY, and is
            // read from the same source as the other values.
            if (intent == null) {
                poi = new Poi(FileManager.getPicture(getDbHelper(), args.getInt("ID_PICTURE",
                        -10)), getDbHelper());
            } else {
                poi = new Poi(FileManager.getPicture(getDbHelper(), intent.getIntExtra(
                        "ID_PICTURE", -10)), getDbHelper());
            }
        } else {
            // This branch covers every other mode, including LOCATE_POI_PICTURE without the
            // picture flag: the id names a picture when is_picture is set and a poi otherwise.
            if (isPicture) {
                poi = new Poi(FileManager.getPicture(getDbHelper(), id), getDbHelper());
            } else {
                poi = Poi.findById(id, getDbHelper());
            }
        }
        // Always reports success, whatever the lookups returned.
        return true;
    }

    @Override
    protected MapTask createLoadTask(final MapRegion region, final boolean augmented) {
        // The load task returns null without doing any work, because the only poi shown comes from
        // loadPoiData.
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
        // References are dropped after the base teardown so the destroyed fragment no longer holds
        // the poi, mode or balloon view.
        poi = null;
        mapMode = null;
        balloonLayout = null;
    }

    @Override
    public void onMapOverlayTap(final f tapPoint, final MapPoi poi,
            final MapOverlayItem item) {
        // Taps and releases are ignored once the map view is gone.
        if (mapView != null) {
            ((PoiMapView) mapView).showOverlayItem(item);
        }
    }

    @Override
    public void onMapOverlayRelease(final MapPoi poi) {
        if (mapView != null) {
            ((PoiMapView) mapView).hideBalloon();
        }
    }

    @Override
    public boolean isLocationUnavailable() {
        // Location counts as unavailable both before the map view exists and before it has
        // recorded a last location.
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
        // Release errors are logged so a failed release does not break the pause.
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
            // Journal modes show the poi with a thumbnail loaded from its picture, and other modes
            // show it without one. A null poi or map view throws inside the try and is only
            // logged, so nothing is drawn.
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

        // This layout must contain mapContentView, balloon_main_layout and both zoom button ids,
        // because bindViews and attachMapView look them up.
        return R.layout.map_view;
    }

    @Override
    protected String getTrackingName() {
        return "Map-Locate-Poi";
    }
}
