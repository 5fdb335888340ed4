/*
 * Runs the main OSM map screen within the BaseMapFragment lifecycle. loadSettings reads the map
 * mode and the saved street entry id from preferences. refreshMap clears the overlays and redraws
 * accommodations, and in STREETS mode it also draws the saved street paths. centerMapOnTarget
 * picks a target in this order: the device location, then a journal entry, then a POI id from the
 * launching intent. Tapping an overlay item fills the shared balloon view with the POI's details
 * and attaches listeners that call back onPoiSelected and openDirections. A search result saves
 * the chosen street id and draws its paths on a background task.
 */
package com.velbevik.view.fragment.map.mapview;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.types.RouteOrigin;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.PoiDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.map.BaseMapView;
import com.velbevik.model.Itinerary;
import com.velbevik.model.Poi;
import com.velbevik.model.Poi2;
import com.velbevik.model.StreetViewPaths;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.map.OsmBaseMapView;
import com.velbevik.osm.views.map.OsmMapView;
import com.velbevik.osm.views.overlay.MapOverlayItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.skobbler.ngx.search.SKSearchResult;

import org.mapsforge.android.maps.b_2;

/**
 * Map fragment for the app map screen
 */
public final class MapFragment2 extends BaseMapFragment implements OsmBaseMapView.BalloonEventHandler {

    /**
     * Balloon view found in hideOverlayControls and given to the map view in attachMapView.
     * onItemTapped refills it, and onDestroy sets it to null.
     */
    private View balloonLayout;

    /**
     * Street entry id from preferences or from the last search result. The value -1 means no
     * street is selected, so no path is drawn.
     */
    private int poiId;
    /**
     * Current map mode read in loadSettings and set to null in onDestroy. If it is null, the
     * switch in refreshMap throws, and the catch there logs the error.
     */
    private MapAction mode;

    /**
     * Math.round turns the float heading into a whole-degree int, so 89.6 becomes 90, before the
     * map rotates.
     */
    @Override
    public final void updateNorthOrientation(final float direction) {
        ((OsmMapView) mapView).setNorthOrientation(Math.round(direction));
    }

    @Override
    public final boolean isLastLocationMissing() {
        // True when the map view has not been created yet, or when it exists but has no last known
        // location.
        return mapView == null || ((OsmMapView) mapView).getLastLocation() == null;
    }

    /**
     * Same rounding as updateNorthOrientation, applied to headings that come from the sensor.
     */
    @Override
    public final void updateNorthOrientationFromSensor(final float direction) {
        ((OsmMapView) mapView).setNorthOrientation(Math.round(direction));
    }

    @Override
    protected final void hideOverlayControls(final View view) {
        // Keeps the balloon reference for attachMapView and onItemTapped. It starts as GONE, so
        // the first tap in onItemTapped slides it in.
        balloonLayout = view.findViewById(R.id.balloon_main_layout);
        balloonLayout.setVisibility(View.GONE);

        final View zoomPlusButton = view.findViewById(R.id.zoomPlusIB);
        final View zoomMinusButton = view.findViewById(R.id.zoomMinusIB);
        zoomPlusButton.setVisibility(View.GONE);
        zoomMinusButton.setVisibility(View.GONE);
    }

    @Override
    protected final boolean loadSettings() {
        final Context applicationContext = getActivity().getApplicationContext();
        // When no mode is stored, falls back to EXPLORATION's key; fromKey then turns the stored
        // key back into the enum value.
        mode = MapAction.fromKey(AppPreferences.getMapMode2(applicationContext, MapAction.EXPLORATION.key));
        // Reads -1 after resetState has cleared the entry, which leaves STREETS mode without a
        // path to draw.
        poiId = AppPreferences.getStreetUserEntry(applicationContext);
        return true;
    }

    @Override
    protected final void refreshMap() {
        // Runs the base refresh first. If the map view is still null after that, nothing is drawn.
        super.refreshMap();

        if (mapView == null) {
            return;
        }

        // Clears overlays and reloads accommodations on every refresh. Any exception, including
        // one from a null mode, is logged and not rethrown.
        try {
            ((OsmMapView) mapView).clearOverlays();
            ((OsmMapView) mapView).setAccomodation(Poi.loadAccommodations(getDbHelper()));

            // Only STREETS mode adds extra content, namely the saved street entry's paths. This
            // step is skipped when poiId is -1.
            switch (mode) {
                case STREETS: {
                    if (poiId != -1) {
                        getActivity().getApplicationContext();
                        ((OsmMapView) mapView)
                                .setStreeViewPath(StreetViewPaths.getStreetViewPaths(poiId, getDbHelper()));
                    }
                }
                break;
                default:
                    break;
            }
        } catch (final Exception e) {
            AppUtils.logError(e, false);
        }
    }


    /**
     * Adds the map view to the content container. It then registers this fragment as the balloon
     * event handler and gives the map view the balloon found in hideOverlayControls.
     */
    @Override
    protected final void attachMapView() {

        ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapView);
        // allows the map to manage the displayed POIs ballon
        ((OsmMapView) mapView).setBaloonEvenHandler(this);
        ((OsmMapView) mapView).setNewViewBalon(balloonLayout);

    }

    @Override
    protected final void registerMapView() {
        // Restores the saved map position, keyed by this fragment's class, when
        // shouldRestorePosition allows it.
        ViewUtils.restoreMapPosition((OsmBaseMapView) mapView, getClass(), shouldRestorePosition(), preferenceStore);
    }

    /**
     * Tries each target in turn and stops at the first one that succeeds. If none centers the map,
     * state is reset unless the mode is STREETS or ROUTAGE, and then the map is refreshed. Any
     * exception on the way also resets state.
     */
    @Override
    protected final void centerMapOnTarget() {
        try {
            if (mode == MapAction.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME) {
                final Location lastLocation = LocationProvider.getInstance().getLastLocation();
                if (lastLocation != null) {
                    // the map will not be centered if the last location could not be retrieved
                    final b_2 mapController = ((OsmMapView) mapView).getMapViewPosition();
                    // Zooms to two levels below the map's maximum, cast to byte; for example, a
                    // maximum of 18 gives zoom 16. The next line then centers the map on the fix.
                    mapController.a((byte) (((OsmMapView) mapView).getZoomLevelMax() - 2));
                    mapController.a(lastLocation.getLatitude(), lastLocation.getLongitude());
                    return;
                }
            }

            if (getActivity().getIntent() != null) {

                // try to center the map on a specified point
                final int jourId = getActivity().getIntent().getIntExtra("ID_POI_KEY_TO_CENTER", -1);
                // Ids of 0 or less skip this step, including the -1 default used when the extra is
                // absent.
                if (jourId > 0) {

                    // In journal mode, the id names a journal entry. It is wrapped as a Poi and
                    // focused together with its thumbnail, and a false result from focusPoi falls
                    // through to the reset below.
                    if (mode == MapAction.LOCATE_POI_TRIP_JOURNAL) {
                        // the POIs are contained in the journal
                        final Poi poi = new Poi(getJournalDao().getEntry(jourId), getDbHelper());
                        final JournalDao journalDao = getJournalDao();
                        if (((OsmMapView) mapView).focusPoi(poi,
                                journalDao.loadThumbnail(poi.picture, getActivity().getApplicationContext()))) {
                            return;
                        }

                    } else {
                        // try to center the map on a specified POI
                        if (((OsmMapView) mapView).focusPoi(Poi.findById(jourId, getDbHelper()))) {
                            return;
                        }
                    }
                }
            }

            // STREETS and ROUTAGE keep their saved mode and street entry. Every other mode goes
            // back to exploration through resetState.
            if (!(mode == MapAction.STREETS || mode == MapAction.ROUTAGE)) {
                resetState();
            }

            if (mapView != null) {
                ((OsmMapView) mapView).refresh();
            }
        } catch (final Exception e) {
            // a problem occurred so reset the state to prevent app crashing
            resetState();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the mode and the balloon reference when the fragment is destroyed.
        mode = null;
        balloonLayout = null;
    }

    @Override
    protected final BaseMapFragment.MapTask createTask(final MapRegion mapRegion, final boolean force) {

        // Returns a map task whose background step does no work and returns null. The region and
        // the force flag are passed to the base task unchanged.
        return new MapTask(mapRegion, false, force) {
            @Override
            protected Object doInBackground(final Object[] params) {
                return null;
            }
        };
    }

    /**
     * Looks up the POI by the balloon's id and focuses it. Only when focusPoi succeeds does it
     * zoom to two levels below the maximum and return true; otherwise it returns false and the
     * zoom stays as it was.
     */
    @Override
    public final boolean onBalloonClick(final int id) {
        // centers the map on the selected Poi when hitting a balloon
        final Poi focusedPoi = Poi.findById(id, getDbHelper());
        if (((OsmMapView) mapView).focusPoi(focusedPoi)) {
            ((OsmMapView) mapView).getMapViewPosition().a((byte) (((OsmMapView) mapView).getZoomLevelMax() - 2));
            return true;
        }
        return false;
    }

    @Override
    public final void onSearchResult(final SKSearchResult result) {
        // save the poi id
        AppPreferences.setStreetUserEntry((int) result.getId(), getActivity().getApplicationContext());
        poiId = (int) result.getId();

        // onPreExecute shows loading with code 95 on the UI thread, doInBackground draws the
        // paths, and onPostExecute calls hideLoading(95) only when isLoading reports false.
        new AsyncTask() {

            @Override
            protected Object doInBackground(final Object[] params) {
                return loadInBackground();
            }

            @Override
            protected void onPostExecute(final Object result) {
                super.onPostExecute((Void) result);
                if (!isLoading()) {
                    hideLoading(95);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading(95);
            }

            private Void loadInBackground() {
                try {
                    // Does nothing when no street is selected (-1). Any exception leaves the map
                    // without paths.
                    if (poiId != -1) {
                        getActivity().getApplicationContext();
                        ((OsmMapView) mapView).drawPaths(
                                StreetViewPaths.getStreetViewPaths(poiId, getDbHelper()), true);
                    }
                } catch (final Exception e) {
                    // the paths are simply not drawn
                }
                return null;
            }
        }.execute(new Void[0]);

    }

    @Override
    public final void resetState() {
        // After the base reset, stores EXPLORATION as the map mode and clears the street entry to
        // -1. The next loadSettings therefore starts in exploration with no street path.
        super.resetState();
        // save the map action
        AppPreferences.setMapMode(2, MapAction.EXPLORATION.key,
                getActivity().getApplicationContext());

        // reset data
        AppPreferences.setStreetUserEntry(-1, getActivity().getApplicationContext());
    }

    @Override
    public final void onPoiSelected(final MapPoi poi) {

        // A selectable POI is selected on the map. Any other POI opens a dialog: the share variant
        // for the coupon category, matched case-insensitively, and the position variant for
        // everything else.
        if (poi.selectable) {
            ((OsmMapView) mapView).selectPoi(poi);

        } else if ("coupon".equalsIgnoreCase(poi.category)) {
            PoiDialogFragment.showPoiWithShare(getChildFragmentManager(),
                    15200405, poi.id, poi.subjectId, 0,
                    -1, -1);
        } else {
            PoiDialogFragment.showPoiWithPosition(getChildFragmentManager(),
                    11000, poi.id, poi.subjectId, false, 0);
        }
    }

    /**
     * Fills the balloon from the POI's database record and shows it. It returns with nothing
     * changed when the map view is missing or no record is found.
     */
    @Override
    public final void onItemTapped(final org.mapsforge.android.maps.c.f poiGeoPoint, final MapPoi poi,
            final MapOverlayItem overlayItem) {

        if (mapView == null) {
            return;
        }

        // load Poi details
        final Poi2 poiDetails = PoiDao.getPoiById(poi.id, getDbHelper());
        if (poiDetails == null) {
            // something went wrong so do not do anything
            return;
        }

        Typeface tf = FontUtils.getTypeface(getActivity().getApplicationContext());

        final Poi2 mPoiDetails = poiDetails;
        final View mBalloonLayout = balloonLayout;

        if (mPoiDetails != null && mBalloonLayout != null) {
            PositionImageView photo = (PositionImageView) mBalloonLayout.findViewById(R.id.photoIV);
            photo.orientation = mPoiDetails.orientation;
            photo.setTypeface(tf);
            ((TextView) mBalloonLayout.findViewById(R.id.balloon_item_title)).setText(mPoiDetails.title);
            ((TextView) mBalloonLayout.findViewById(R.id.poiCategoryTV)).setText(mPoiDetails.categoryName);
            RatingTextView rb = (RatingTextView) mBalloonLayout.findViewById(R.id.poiRatingBarRB);
            // The rating is shown only for rated POIs. Otherwise the rating view becomes INVISIBLE
            // rather than GONE, so it keeps its space in the layout.
            if (mPoiDetails.rated && rb != null) {
                rb.setRating(mPoiDetails.rating);
                rb.setVisibility(View.VISIBLE);
            } else {
                if (rb != null) {
                    rb.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Loads the POI image into the balloon photo, with the POI's placeholder resource shown
        // meanwhile.
        ImageLoader.loadResource((ImageView) balloonLayout.findViewById(R.id.photoIV), poiDetails.imageUrl,
                poiDetails.placeholderResId);

        // handle the click on the balloon
        balloonLayout.setOnClickListener(new BalloonClickListener(this, poiGeoPoint, poi));

        // handle the click on the directions button
        final View directionsButton = balloonLayout.findViewById(R.id.directionTV);
        // Both listeners are created again on each tap, so they carry the POI that was just
        // tapped.
        directionsButton.setOnClickListener(new DirectionClickListener(this, poi));

        // Slides the balloon in only when it is hidden. If it is already visible, its contents
        // were just replaced in place.
        if (balloonLayout.getVisibility() == View.GONE) {
            ViewUtils.slideUpIn(balloonLayout);
        }
    }

    @Override
    public final void setOverlayEnabled(final boolean enabled) {
        // Ignored while there is no map view or while loading is in progress. Otherwise it sets
        // overlay visibility and asks the overlay controller to update.
        if (mapView == null || isLoading()) {
            return;
        }
        ((OsmMapView) mapView).setOverlayVisible(enabled, true);
        ((OsmMapView) mapView).getOverlayController().update();
    }

    @Override
    public final BaseMapView createMapView(final View rootView) {
        return new OsmMapView(getActivity().getApplicationContext(), getDbHelper());
    }

    // opens the detail screen of the given POI, used by the directions button
    void openDirections(final MapPoi poi) {
        ((BaseMtripActivity) getActivity()).getApplicationContext();
        // Opens the POI detail screen, passing whether at least one itinerary exists in the
        // database as one of its flags.
        ActivityLauncher
                .openPoiDetail(poi.id, -1, poi.subjectId, getActivity(),
                        Itinerary.countItineraries(getDbHelper()) > 0, false,
                        RouteOrigin.POI_DETAIL, getChildFragmentManager());
    }

    /**
     * Location results, POI deselection and missing map data need no handling on this screen, so
     * these overrides are empty.
     */
    @Override
    public final void onLocationReceived(final Location location, final String formattedAddress,
            final int searchQueryId, final int searchCursorIndex, final String poiIds, final boolean poiLocalSearch,
            final int zoomLevel, final boolean centerMap) {
    }

    @Override
    public final void onPoiDeselected(final MapPoi poi) {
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
        return "Map";
    }
}
