/*
 * Holds the map, the shared preferences and at most one running load task, and builds the map in
 * onActivityCreated through a fixed sequence of overridable hooks. Most hooks are empty here. Many
 * public methods are thin aliases that forward to one of them, so overriding the final target
 * changes every alias. Loads go through runLoad, which keeps or replaces currentTask, while each
 * MapTask clears currentTask itself when it ends and keeps loadingIds in step. onPause stores the
 * camera center and zoom in the preferences under keys built from the class name and city;
 * onDestroyView drops the map and onDestroy cancels the load.
 */
package com.velbevik.view.fragment.map;

import android.app.Activity;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKSearchResult;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.map.BaseMapView;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.osm.views.overlay.MapOverlayItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.map.MapViewActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of every map fragment. It holds the map (mapView) of type V, the preferences, and the one
 * load task (MapTask) that fills the map for a region. The offline map fragments build their map
 * in onActivityCreated through the hooks below (bindViews/setupViews, loadArguments/loadSettings,
 * createMapView, attachMapView, registerMapView, refreshMap, centerMapOnTarget/loadPoiData,
 * onMapReady); the Google and Skobbler fragments find their map in their own onCreateView. The
 * map position is kept per screen and city under latKey/lonKey/zoomKey when the screen pauses.
 */
public abstract class MapFragment2<V extends BaseMapView> extends Fragment implements BaseFragment3.Collapsible {

    /**
     * The map; null before it is created and after the fragment's view is destroyed.
     */
    public V mapView;
    /**
     * Set in onCreate through initSettings; null before that, which is why saveCameraPosition
     * checks it.
     */
    public AppPreferences preferences;
    /**
     * The same preferences, under the name that the offline map fragments use.
     */
    public AppPreferences preferenceStore;

    /**
     * The only load that counts as running; it is replaced or cleared by runLoad, cancelTask and
     * the task's own onPostExecute.
     */
    private MapTask currentTask;
    /**
     * Hash codes of tasks whose load has started and not yet ended or been cancelled; duplicates
     * are held once.
     */
    private final Set<Integer> loadingIds = new HashSet<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate because initSettings needs the activity, which is attached by then.
        initSettings();
    }

    protected void initSettings() {
        preferences = AppPreferences.getInstance(getActivity().getApplicationContext());
        preferenceStore = preferences;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hook order: before inflating, then with the inflated view, then once views are set up;
        // attachToRoot is false because the fragment manager adds the view.
        onBeforeCreateView();
        final View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        onViewsInitialized();
        return view;
    }

    /**
     * Builds the map of the offline map fragments once the activity exists: the views are bound,
     * the arguments and settings read, then the map is created, attached, positioned and filled.
     * A fragment that found its map in onCreateView skips the creation.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View root = getView();
        // Without a view, or with the fragment already leaving, nothing is built.
        if (root == null || isInvalid()) {
            return;
        }
        attachClickListeners(root);
        // A map set before this point skips creation entirely; only the optional auto-locate still
        // runs.
        if (mapView != null) {
            if (shouldAutoLocate()) {
                loadLocatedPois();
            }
            return;
        }
        bindViews(root);
        setupViews(root);
        hideOverlayControls(root);
        // Short-circuit: loadSettings is not called when loadArguments fails, and either failure
        // ends here through onNoMapData.
        if (!loadArguments() || !loadSettings()) {
            onNoMapData();
            return;
        }
        // An error during creation is logged and falls through to the null check, so it ends like
        // a missing map.
        try {
            mapView = (V) createMapView(root);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
        if (mapView == null) {
            // By default this calls onNoMapData, so both failures end the same way unless
            // overridden.
            onMapViewMissing();
            return;
        }
        // Each step uses the map as the step before left it: attach and register, draw overlays,
        // position, load POIs, then signal ready.
        attachMapView();
        registerMapView();
        refreshMap();
        centerMapOnTarget();
        loadPoiData();
        onMapReady();
        if (shouldAutoLocate()) {
            loadLocatedPois();
        }
    }

    /**
     * The map position is saved, then the overlays are reloaded for the next time the screen
     * shows.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Without a map there is no position to keep and nothing to reload.
        if (mapView == null) {
            return;
        }
        // The position is written before the subclass hooks run, so it is kept even if a hook
        // changes the map.
        saveCameraPosition();
        logMapView();
        saveMapState();
        onPauseMap();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so that later calls see no map; refreshPois, showPoi and onPause check for null,
        // and the camera getters fail their instanceof checks.
        mapView = null;
    }

    @Override
    public void onDestroy() {
        // Cancelled before the fragment goes; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, which only removes its loading id.
        cancelTask();
        super.onDestroy();
        // Ids of tasks still winding down are forgotten with the fragment.
        loadingIds.clear();
    }

    // ---- layout and views -------------------------------------------------------------------

    protected int getLayoutId() {
        // Forwards to getLayoutResId, whose default is map_view; subclasses override that one to
        // change the layout.
        return getLayoutResId();
    }

    protected int getLayoutResId() {
        return R.layout.map_view;
    }

    protected void onBeforeCreateView() {
    }

    protected void initViews(View view) {
    }

    protected void onViewsInitialized() {
    }

    protected void attachClickListeners(View root) {
    }

    protected void bindViews(View view) {
    }

    protected void setupViews(View view) {
    }

    protected void setupView(View view) {
    }

    protected void hideOverlayControls(View view) {
    }

    // ---- creation of the map ----------------------------------------------------------------

    protected boolean loadArguments() {
        return true;
    }

    protected boolean loadSettings() {
        return true;
    }

    protected boolean loadPreferences() {
        return loadSettings();
    }

    protected void prepareMapData() {
    }

    public BaseMapView createMapView(View view) {
        // Creation chain: createMapView, then getMapView, then findMapView, which returns null
        // here, so without an override onActivityCreated ends in onMapViewMissing.
        return getMapView(view);
    }

    public BaseMapView getMapView(View view) {
        return findMapView(view);
    }

    /**
     * The map that the layout holds (Skobbler fragments); the offline fragments create theirs.
     */
    public BaseMapView findMapView(View view) {
        return null;
    }

    public final V getMapView() {
        return mapView;
    }

    protected void setupMapView() {
    }

    protected void attachMapView() {
    }

    protected void registerMapView() {
    }

    protected void configureMap() {
    }

    protected void restoreCamera() {
    }

    protected void checkPlayServices() {
    }

    protected void clearMapCache() {
    }

    protected void onMapReady() {
    }

    protected void onMapViewMissing() {
        onNoMapData();
    }

    protected void onNoMapData() {
    }

    protected void onMapDefApplied() {
    }

    protected void applyMapDef() {
    }

    protected boolean shouldAutoLocate() {
        return false;
    }

    protected void loadLocatedPois() {
    }

    // ---- content of the map ------------------------------------------------------------------

    /**
     * Reloads the overlays (accommodations, street paths) of the map.
     */
    protected void refreshMap() {
        refreshMapContent();
    }

    protected void refreshMapContent() {
    }

    protected void resetOverlays() {
    }

    protected void onPauseMap() {
    }

    protected void centerMapOnTarget() {
    }

    protected void loadPoiData() {
    }

    public void resetState() {
        // Resetting only stops the current load; the map and loadingIds are left as they are.
        cancelTask();
    }

    public void onCursorLoaded(Cursor cursor) {
    }

    /**
     * A new cursor of the screen's POIs.
     */
    public final void updateCursor(Cursor cursor) {
        onCursorLoaded(cursor);
    }

    public void refreshPois(boolean force) {
        // No reload without a map or once the fragment is leaving.
        if (mapView == null || isInvalid()) {
            return;
        }
        // Reloads the region the map covers as a load that is not the first; force decides whether
        // a running load is replaced.
        runLoad(getMapTileDef(), false, null, force);
    }

    public final void refreshMarkers(boolean force) {
        refreshPois(force);
    }

    public void onSelectionChanged(int selection) {
        // A new selection always replaces any running load.
        refreshPois(true);
    }

    public void showStreet(int streetId) {
    }

    public void showSearchResult(SKSearchResult result) {
    }

    public void onSearchResult(SKSearchResult result) {
        showSearchResult(result);
    }

    public void showPoiLocation(Location location, String text, int poiSource, int category, String tile,
            boolean moveMap, int poiId, boolean updateMap) {
    }

    /**
     * Moves the center of the map to the location.
     */
    public void centerOn(Location location) {
        if (location == null) {
            return;
        }
        // MarkerUtils maps center on the location directly, Skobbler maps receive it wrapped in
        // org.mapsforge.a.a.a, and any other map type ignores the call.
        if (mapView instanceof MarkerUtils) {
            ((MarkerUtils) mapView).centerOn(location);
        } else if (mapView instanceof SKMapSurfaceViewIMap) {
            ((SKMapSurfaceViewIMap) mapView).centerMap(new org.mapsforge.a.a.a(location));
        }
    }

    /**
     * Shows the marker of a POI at the location, with its label, in its subject's colour and with
     * its symbol; select selects it, moveMap centers the map on it.
     */
    public void showPoi(Location location, String label, int subjectId, int color, String symbol, boolean select,
            int poiId, boolean moveMap) {
        // A null map would fail both instanceof checks anyway, but this return also skips the
        // centering below.
        if (location == null || mapView == null) {
            return;
        }
        if (mapView instanceof MarkerUtils) {
            final MapPoi poi = new MapPoi(location.getLatitude(), location.getLongitude());
            // id and poiId get the same value.
            poi.id = poiId;
            poi.poiId = poiId;
            poi.label = label;
            poi.subjectId = subjectId;
            poi.color = color;
            poi.symbol = symbol;
            // Markers shown this way are always selectable.
            poi.selectable = true;
            // select hands the POI to the map's own selection; otherwise a marker is built from it
            // and only added.
            if (select) {
                ((MarkerUtils) mapView).selectPoi(poi);
            } else {
                ((MarkerUtils) mapView).addOverlayItem(((MarkerUtils) mapView).createMarker(poi));
            }
        } else if (mapView instanceof SKMapSurfaceViewIMap) {
            // A plain View with the marker drawable in the POI's colour and symbol as background
            // becomes the Skobbler annotation.
            final View marker = new View(getActivity().getApplicationContext());
            marker.setBackgroundDrawable(MarkerViewFactory.createMarkerDrawable(color, symbol,
                    getActivity().getApplicationContext(), null));
            ((SKMapSurfaceViewIMap) mapView).addAnnotation(ViewUtils.createMarker(poiId, location.getLatitude(),
                    location.getLongitude(), select, marker));
        }
        // Centering comes after the marker is added and goes through centerOn, which ignores
        // unknown map types.
        if (moveMap) {
            centerOn(location);
        }
    }

    public void showRegion(MapRegion region, boolean animate) {
        // animate is passed on as fitRegion's centerDef argument.
        fitRegion(region, animate);
    }

    public void fitRegion(MapRegion region, boolean centerDef) {
    }

    /**
     * A fit to another region replaces whatever load was running.
     */
    public void fitRegion(int regionCode) {
        // Only the cancel happens here; subclasses that fit the map do the fitting.
        cancelTask();
    }

    public void fitToMapDef(int padding) {
        cancelTask();
    }

    public boolean moveToPoi(int poiId) {
        // By default no POI can be moved to, and zoomToPoi gives the same answer.
        return false;
    }

    public boolean zoomToPoi(int poiId) {
        return moveToPoi(poiId);
    }

    public void clearRoute() {
    }

    // ---- map events --------------------------------------------------------------------------

    public void onLocationReceived(Location location, String text, int firstCode, int secondCode, String info,
            boolean follow, int icon, boolean flag) {
        // Forwards all arguments unchanged, so subclasses override onLocationChanged for both
        // entry points.
        onLocationChanged(location, text, firstCode, secondCode, info, follow, icon, flag);
    }

    public void onLocationChanged(Location location, String text, int firstCode, int secondCode, String info,
            boolean follow, int icon, boolean flag) {
    }

    public void onNorthOrientationChanged(float orientation) {
    }

    /**
     * Rotations and compass headings both end in onNorthOrientationChanged unless overridden.
     */
    public void onMapRotated(float orientation) {
        onNorthOrientationChanged(orientation);
    }

    public void onCompassHeadingChanged(float heading) {
        onNorthOrientationChanged(heading);
    }

    public void onBearingChanged(float bearing) {
    }

    public void onPitchChanged(float pitch) {
    }

    public void onZoomChanged(float zoom) {
    }

    protected void onMapMoveStarted() {
        // Starting to move the map cancels the running load.
        cancelTask();
    }

    public void onVisibilityChanged(boolean isVisible) {
    }

    public void onAnnotationSelected(com.skobbler.ngx.map.SKAnnotation annotation) {
    }

    public void onPoiSelected(MapPoi poi) {
    }

    public void onMapOverlayTap(org.mapsforge.android.maps.c.f point, MapPoi poi, MapOverlayItem item) {
        // Tap and release events forward unchanged to the overlay and balloon hooks.
        onOverlayItemTapped(point, poi, item);
    }

    public void onMapOverlayRelease(MapPoi poi) {
        onPoiBalloonDismissed(poi);
    }

    public void onOverlayItemTapped(org.mapsforge.android.maps.c.f point, MapPoi poi, MapOverlayItem item) {
    }

    public void onPoiBalloonDismissed(MapPoi poi) {
    }

    protected void notifyParentTripEnd() {
    }

    /**
     * A tap on the balloon of the map; the fragments that show one handle it.
     */
    public void handleMapClick() {
    }

    // ---- back, as the map screens ask it (BaseFragment3.Collapsible) ---------------------------

    /**
     * The map has no panel of its own to collapse: back goes to the screen.
     */
    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public boolean isReloadNeeded() {
        return false;
    }

    @Override
    public boolean clearState() {
        return false;
    }

    @Override
    public void setItemOffset(float itemOffset) {
    }

    // ---- state -------------------------------------------------------------------------------

    /**
     * True once the fragment can no longer touch its views: detached, removed or its activity
     * finishing.
     */
    public final boolean isInvalid() {
        final Activity activity = getActivity();
        // Checked before views are touched or loads started; any one condition is enough to count
        // as invalid.
        return activity == null || activity.isFinishing() || isRemoving() || isDetached();
    }

    public final boolean isActivityFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    public boolean isMapUnavailable() {
        return mapView == null || isInvalid();
    }

    public boolean isLocationUnavailable() {
        return mapView == null;
    }

    public boolean hasNoLocation() {
        return isLocationUnavailable();
    }

    protected boolean isMapFullScreen() {
        return true;
    }

    public boolean usesNavigationDrawer() {
        return false;
    }

    public Class getActivityClass() {
        return MapViewActivity.class;
    }

    protected String getTrackingName() {
        return getScreenName();
    }

    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    /**
     * A screen opened to show one target (ID_POI_KEY_TO_CENTER in its intent) does not go back to
     * the position saved before.
     */
    protected boolean shouldRestorePosition() {
        final Activity activity = getActivity();
        // True without an activity or intent, or when ID_POI_KEY_TO_CENTER is missing (default -1)
        // or not positive; for example 42 gives false and 0 gives true.
        return activity == null || activity.getIntent() == null
                || activity.getIntent().getIntExtra("ID_POI_KEY_TO_CENTER", -1) <= 0;
    }

    protected final boolean isRestoreEnabled() {
        return shouldRestorePosition();
    }

    protected final boolean getMapState() {
        return shouldRestorePosition();
    }

    protected void logMapView() {
    }

    protected void saveMapState() {
    }

    // ---- position kept per screen and city ---------------------------------------------------

    protected final String latKey(String city) {
        // The key includes the concrete class name, so two screens in the same city keep separate
        // positions; for MapFragment in city X it is
        // latitude_com.velbevik.view.fragment.map.MapFragment_X.
        return "latitude_" + getClass().getName() + "_" + city;
    }

    protected final String lonKey(String city) {
        return "longitude_" + getClass().getName() + "_" + city;
    }

    protected final String zoomKey(String city) {
        return "zoom_" + getClass().getName() + "_" + city;
    }

    protected final String getLatitudeKey(String city) {
        return latKey(city);
    }

    protected final String getLongitudeKey(String city) {
        return lonKey(city);
    }

    protected final String getZoomKey(String city) {
        return zoomKey(city);
    }

    protected final boolean hasSavedPosition() {
        final String city = AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
        // -500 is both the default and the test value, and no latitude or longitude can be -500,
        // so a position counts only when both coordinates were stored. Needs an attached activity
        // and set preferences.
        return preferences.getFloat(latKey(city), -500.0F) != -500.0F
                && preferences.getFloat(lonKey(city), -500.0F) != -500.0F;
    }

    private void saveCameraPosition() {
        final org.mapsforge.a.a.a center;
        try {
            // A failure reading the camera is logged and nothing is saved.
            center = getCameraCenter();
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return;
        }
        // No center (no map of a known type) or a detached fragment means nothing is written.
        if (center == null || getActivity() == null || preferences == null) {
            return;
        }
        final String city = AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
        // The coordinates are narrowed from double to float before storage; the zoom is stored as
        // int.
        preferences.setFloat(latKey(city), (float) center.getLatitude());
        preferences.setFloat(lonKey(city), (float) center.getLongitude());
        preferences.setInt(zoomKey(city), getCameraZoom());
    }

    /**
     * The center of the map on screen, or null without a map.
     */
    public org.mapsforge.a.a.a getCameraCenter() {
        if (mapView instanceof SKMapSurfaceViewIMap) {
            final SKCoordinate center = ((SKMapSurfaceViewIMap) mapView).getMapSurfaceView().getCenter();
            // A null center from the Skobbler surface gives null rather than a point.
            return center == null ? null : new org.mapsforge.a.a.a(center.getLatitude(), center.getLongitude());
        }
        if (mapView instanceof MarkerUtils) {
            return ((MarkerUtils) mapView).getMapViewPosition().getCenter();
        }
        return null;
    }

    public int getCameraZoom() {
        if (mapView instanceof SKMapSurfaceViewIMap) {
            return ((SKMapSurfaceViewIMap) mapView).getZoomLevel();
        }
        if (mapView instanceof MarkerUtils) {
            return ((MarkerUtils) mapView).getMapViewPosition().getZoomLevel();
        }
        // Returned when the map is of neither type, including when there is no map.
        return 17;
    }

    public final org.mapsforge.a.a.a getCenter() {
        return getCameraCenter();
    }

    public int getCurrentZoomLevel() {
        return getCameraZoom();
    }

    public final int getZoomLevel() {
        return getCurrentZoomLevel();
    }

    /**
     * The region that the map covers: the offline map's own tiles, or the selected region.
     */
    protected final MapRegion getMapTileDef() {
        // Order: the offline map's own tiles, else the Skobbler map's region if it has one, else
        // the region selected in the database.
        if (mapView instanceof MarkerUtils) {
            return ((MarkerUtils) mapView).getMapTileDef();
        }
        if (mapView instanceof SKMapSurfaceViewIMap && ((SKMapSurfaceViewIMap) mapView).getMapDef() != null) {
            return ((SKMapSurfaceViewIMap) mapView).getMapDef();
        }
        return MapRegion.getSelected(getDbHelper());
    }

    // ---- data access -------------------------------------------------------------------------

    public final DatabaseManager getDbHelper() {
        // Needs an attached activity.
        return DatabaseManager.getInstance(getActivity().getApplicationContext());
    }

    public final DatabaseManager getDatabase() {
        return getDbHelper();
    }

    public final JournalDao getJournalDao() {
        // Works only inside a BaseMtripActivity; any other host makes the cast throw
        // ClassCastException.
        return ((BaseMtripActivity) getActivity()).getOrCreateDao();
    }

    // ---- loading -----------------------------------------------------------------------------

    protected MapTask createLoadTask(MapRegion region, boolean firstTime) {
        // The chain ends in createMapTask, which is null here, so runLoad does nothing unless a
        // subclass builds a task.
        return createTask(region, firstTime);
    }

    protected MapTask createTask(MapRegion region, boolean firstTime) {
        return createMapTask(region, firstTime);
    }

    protected MapTask createMapTask(MapRegion region, boolean firstTime) {
        return null;
    }

    public final boolean isTaskRunning() {
        // A task flagged for cancel or finished is not running, even while currentTask still
        // points to it.
        return currentTask != null && !currentTask.shouldCancel
                && currentTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    public boolean isLoading() {
        return isTaskRunning();
    }

    /**
     * Starts the load of the region with the given parameters. A load that is still running is
     * kept, unless replace asks to cancel it for this one.
     */
    protected final void runLoad(MapRegion region, boolean firstTime, Object[] params, boolean replace) {
        // For example, with a load running and replace false the call is dropped; with replace
        // true the old task is flagged and cancelled first.
        if (isTaskRunning()) {
            if (!replace) {
                return;
            }
            cancelTask();
        }
        final MapTask task = createLoadTask(region, firstTime);
        // With no task nothing runs, and after a replace currentTask is already null from
        // cancelTask.
        if (task == null) {
            return;
        }
        // Recorded before execute, so the task's onPostExecute can tell whether it is still the
        // current one.
        currentTask = task;
        // Without params the task runs with none; otherwise the array is handed to execute as
        // given.
        if (params == null) {
            task.execute();
        } else {
            ((AsyncTask) task).execute(params);
        }
    }

    protected final void refreshRegion(MapRegion region, boolean firstTime, Object[] params, boolean replace) {
        runLoad(region, firstTime, params, replace);
    }

    protected final void executeTask(MapRegion region, boolean firstTime, Object[] params, boolean replace) {
        runLoad(region, firstTime, params, replace);
    }

    protected void scheduleLoad() {
        // A scheduled load is a first-time load of the covered region and always replaces a
        // running one.
        runLoad(getMapTileDef(), true, null, true);
    }

    protected final void cancelTask() {
        if (currentTask != null) {
            // The flag is set first so the loading loops stop at their next check; cancel(false)
            // does not interrupt the worker thread.
            currentTask.shouldCancel = true;
            currentTask.cancel(false);
            // Cleared at once, so isTaskRunning is false and the next runLoad starts a new task.
            currentTask = null;
        }
    }

    public void showLoading(int id) {
        loadingIds.add(id);
    }

    public void hideLoading(int id) {
        loadingIds.remove(id);
    }

    /**
     * A screen that hosts a map fragment with a list of its POIs beside it.
     */
    public interface Listener {
        /**
         * The title over the list.
         */
        String getHeaderText();

        /**
         * Shows the POI with the id in the list; false when the screen cannot.
         */
        boolean isExtraEnabled(int id);

        /**
         * The preference key of the POI selected on the screen.
         */
        String getPoiKey();

        /**
         * Loads the list of POIs again.
         */
        void reloadPoiList();
    }

    /**
     * The host of a Google map fragment, told of a tap on a marker; true when it handled the tap.
     */
    public interface MapListener {
        boolean onAnnotationSelected(int id);
    }

    /**
     * The host of a trip map, told of the end of the trip and of the POI picked on the map.
     */
    public interface Callbacks {
        void onTripEnded();

        void onItemSelected(int poiId);
    }

    /**
     * Load of the map content for a region, run off the main thread. detailed asks for the full
     * detail of every POI; firstTime marks the first load of the screen. A cancelled task sets
     * shouldCancel, which the loading loops check.
     */
    public abstract class MapTask<T> extends AsyncTask<Void, Void, ArrayList<T>> {
        protected final MapRegion region;
        protected final boolean detailed;
        protected final boolean firstTime;
        /**
         * volatile because it is written on the main thread by cancelTask and read on the worker
         * thread inside the load.
         */
        protected volatile boolean shouldCancel;

        public MapTask(MapRegion region, boolean detailed, boolean firstTime) {
            this.region = region;
            this.detailed = detailed;
            this.firstTime = firstTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The task's hashCode serves as its loading id, matched by the hideLoading calls in
            // onPostExecute and onCancelled.
            showLoading(hashCode());
        }

        @Override
        protected void onPostExecute(ArrayList<T> result) {
            super.onPostExecute(result);
            hideLoading(hashCode());
            // currentTask is cleared only while it still points to this task, so a newer task that
            // replaced it stays.
            if (currentTask == this) {
                currentTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task never reaches onPostExecute, so its loading id is removed here;
            // currentTask was already cleared by cancelTask.
            hideLoading(hashCode());
        }
    }
}
