/*
 * Shows points of interest from the database as Google Maps markers and positions the camera on a
 * selected POI, a saved view or the selected region. restoreCamera runs first and resolves
 * selectedPoi from the launch intent, then scheduleLoad starts a LoadTask one second later. In the
 * background, visible POI rows become MarkerOptions with icons cached by POI id, optionally joined
 * by picture markers. On the UI thread, the markers are added and the camera is placed again.
 * onLoadStart clears old markers before each load, and onDestroy releases the icon cache after the
 * base cleanup.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velbevik.types.MapAction;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.PoiDao;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.FileManager;
import com.velbevik.model.Poi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.map.MapFragment2;

import java.util.ArrayList;

public final class PoiMapFragment extends BaseGoogleMapFragment
{
    /**
     * Slot key passed to the AppPreferences getters for the saved OSM view read in applyLoaded.
     */
    private int savedPositionKey = 947381;
    /**
     * Set by loadPreferences from SHOW_YOUR_PICTURE, with a default of true; when it is set,
     * picture markers are added to each load.
     */
    protected boolean showYourPicture;
    /**
     * Set in restoreCamera before any load is scheduled; its category is passed to createMarker,
     * and it decides where applyLoaded moves the camera.
     */
    private Poi selectedPoi;
    /**
     * Icons keyed by POI id, plus the fixed key 900002 for the picture icon, so repeated loads
     * reuse the bitmaps already built; released in onDestroy.
     */
    private SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();

    @Override
    protected final Object[] loadInBackground()
    {
        // Returns null when the activity is closing, which LoadTask treats as nothing to apply.
        if (isActivityFinishing()) return null;
        try
        {
            Cursor cursor = null;
            Object[] data = null;
            ArrayList<MarkerOptions> result = new ArrayList<>();
            MarkerOptions selected = null;
            DatabaseManager dbHelper = getDbHelper();
            try
            {
                cursor = ActivityDateHelper.queryMapPois(dbHelper);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        int poiId = cursor.getInt(cursor.getColumnIndex("ZIDMTRIP"));
                        // Rows whose ZSHOW_ON_MAP is anything other than 1 get no marker and no
                        // cached icon.
                        if (cursor.getInt(cursor.getColumnIndex("ZSHOW_ON_MAP")) != 1) continue;
                        BitmapDescriptor icon;
                        // The first row seen for an id builds its icon from the main colour and
                        // symbol; later loads of the same id take the cached descriptor.
                        if (iconCache.indexOfKey(poiId) < 0)
                        {
                            String color = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));
                            String symbolCode = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                            icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MarkerViewFactory.createMarkerDrawable(AppUtils.parseColor(color), symbolCode, getActivity().getApplicationContext(), null)));
                            iconCache.put(poiId, icon);
                        }
                        else
                        {
                            icon = iconCache.get(poiId);
                        }

                        // createMarker receives the result list, the favourite flag, the icon and
                        // the selected POI's category, or -1 when none is selected; the first
                        // non-null MarkerOptions it returns is kept as the second element of the
                        // result.
                        MarkerOptions markerOptions = PoiDao.createMarker(poiId, result, preferences.getBoolean("SHOW_FAVORITE", false), icon, selectedPoi != null ? selectedPoi.categoryId : -1, dbHelper);
                        if (markerOptions != null && selected == null)
                        {
                            selected = markerOptions;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // A failure partway through the cursor keeps the markers gathered so far; the
                // cursor is still closed and picture markers are still added.
                AppUtils.logException(e, false);
            }
            finally
            {
                AppUtils.closeCursor(cursor);
            }

            if (showYourPicture)
            {
                // add pictures
                BitmapDescriptor icon;
                // The picture icon is built once from the browse settings stored under key 900002
                // and reused after that.
                if (iconCache.indexOfKey(900002) < 0)
                {
                    BrowseSettings settings = ActivityDateHelper.getBrowseSettings((DatabaseManager)dbHelper, 900002);
                    icon = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(MarkerViewFactory.createMarkerDrawable(settings.color, settings.symbol, getActivity().getApplicationContext(), null)));
                    iconCache.put(900002, icon);
                }
                else
                {
                    icon = iconCache.get(900002);
                }

                PoiDao.addPictureMarkers(result, icon, dbHelper);
            }

            // Element 0 is the marker list; element 1 is the first returned marker, or null.
            data = new Object[] {result, selected};

            return data;
        }
        catch(Exception e)
        {
            AppUtils.logException(e, false);
            // A null result leaves the map with no markers, because onLoadStart has already
            // cleared them.
            return null;
        }
    }

    @Override
    protected final void applyLoaded(Object[] data)
    {
        if (isActivityFinishing() || data == null) return;

        ArrayList<MarkerOptions> result = (ArrayList<MarkerOptions>) data[0];
        int size = result.size();
        for(int i = 0; i < size; i++)
        {
            MarkerOptions marker = result.get(i);
            // Anchors the info window at the bottom centre of the marker icon instead of the
            // default top centre.
            marker.infoWindowAnchor(0.5F, 1.0F);
            ((GoogleMtripMap)mapView).addMarker(marker);
        }
        Context appContext = getActivity().getApplicationContext();
        // After the markers are added, the camera is placed again, which can override where
        // restoreCamera moved it a second earlier; a valid selected POI wins, with zoom 17 and
        // IS_OPEN_BALOON set.
        if (selectedPoi != null && selectedPoi.isValid())
        {
            preferences.setBoolean("IS_OPEN_BALOON", true);
            ((GoogleMtripMap)mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedPoi.getLatitude(), selectedPoi.getLongitude()), 17.0F));
        }
        else
        {
            AppSettings.getInstance(appContext);
            if (!preferences.getBoolean(AppSettings.getInstallKey()) && !AppPreferences.isGmapReset(appContext))
            {
                float latitudeAux = AppPreferences.getOsmLatitude(savedPositionKey, appContext);
                float longitudeAux = AppPreferences.getOsmLongitude(savedPositionKey, appContext);
                int zoom = AppPreferences.getOsmZoom(savedPositionKey, appContext);

                // For the coordinates, only the pair -1,-1 counts as unset: lat -1 with lon -1
                // fails the first test, while lat -1 with lon 44 passes. The zoom must not be -1
                // and the point must lie inside the selected region; then the camera jumps there
                // and the method ends.
                if (((longitudeAux != latitudeAux) || (latitudeAux != -1)) && zoom != -1 && getOverlayData().containsCoordinate(latitudeAux, longitudeAux))
                {
                    ((GoogleMtripMap)mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudeAux, longitudeAux), zoom));
                    return;
                }
                // With neither a usable OSM view nor a saved per-city position, the camera goes to
                // the region centre at its minimum zoom.
                if (!hasSavedPosition())
                {
                    // if no previous position move to region
                    MapRegion mapRegion = MapRegion.getSelected(getDbHelper());
                    if (mapRegion != null)
                    {
                        org.mapsforge.a.a.a coord = mapRegion.getCenter();
                        if (coord != null)
                        {
                            ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(coord.g(),
                                    mapRegion.minZoom));
                        }
                    }
                }
            }
            else
            {
                // On first install or a requested reset, the camera centres on the region and both
                // flags are cleared so later loads use saved positions.
                MapRegion mapRegion = MapRegion.getSelected(getDbHelper());
                if (mapRegion != null)
                {
                    org.mapsforge.a.a.a coord = mapRegion.getCenter();
                    if (coord != null)
                    {
                        ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(coord.g(),
                                    mapRegion.minZoom));
                        AppSettings.getInstance(appContext);
                        preferences.setBooleanCached(AppSettings.getInstallKey(), false);
                        AppPreferences.setGmapReset(appContext, false);
                    }
                }
            }
        }
    }

    @Override
    protected final void scheduleLoad()
    {
        // The Handler binds to the calling thread's looper; this method is called from the
        // UI-thread region callback, so the runnable runs on the UI thread, where
        // AsyncTask.execute must be called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                // Any earlier load is cancelled before the new one starts, so that load skips
                // onPostExecute.
                if (loadTask != null)
                {
                    AppUtils.cancelTask(loadTask);
                }
                loadTask = new LoadTask();
                loadTask.execute();
            }
        }, 1000);
    }

    @Override
    protected final void onLoadStart()
    {
        // Clears the previous load's markers so that reloads do not stack duplicates.
        if (mapView != null)
        {
            ((GoogleMtripMap)mapView).clearMarkers();
        }
    }
    /**
     * Animates to the POI at zoom 17 and always reports success.
     */
    @Override
    public final boolean moveToPoi(int poiId)
    {
        ((GoogleMtripMap)mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(Poi.getCoordinates(poiId, getDbHelper()).g(), 17.0F));
        return true;
    }

    @Override
    public final void onZoomChanged(float newZoom)
    {

    }

    @Override
    protected final int getLayoutResId()
    {
        return R.layout.map_view_google;
    }

    @Override
    protected final String getTrackingName()
    {
        return "Map-G-Map";
    }

    @Override
    public final boolean usesNavigationDrawer()
    {
        return false;
    }

    @Override
    public final void onDestroy()
    {
        // The base cleanup cancels the load task and clears the map reference before the icon
        // cache is released.
        super.onDestroy();
        if (iconCache != null)
        {
            iconCache.clear();
            iconCache = null;
        }
    }

    @Override
    protected final MapFragment2.MapTask createMapTask(MapRegion region, boolean fitRegion) {
        return null;
    }

    @Override
    protected final boolean loadPreferences()
    {
        // Read in the base region task before restoreCamera and scheduleLoad run, so the flag is
        // ready for the first load.
        showYourPicture = preferences.getBoolean("SHOW_YOUR_PICTURE", true);

        return true;
    }

    @Override
    public final void onLocationChanged(Location location, String objectType, int distanceToDestination,
        int distanceToNextManeuver, String favoriteTag, boolean isEvent, int relationShip,
        boolean fromGps)
    {

    }

    @Override
    public final void onBearingChanged(float newBearing)
    {

    }

    @Override
    protected final void configureMap()
    {
        super.configureMap();
    }

    @Override
    protected final void setupView(View v)
    {

    }

    @Override
    protected final void restoreCamera()
    {
        if (mapView == null) return;
        if (((GoogleMtripMap) mapView).getGoogleMap() == null) return;

        Context appContext = getActivity().getApplicationContext();
        // The action stored in preferences, defaulting to EXPLORATION, decides how the intent's
        // POI id is resolved: as a picture for LOCATE_POI_PICTURE_EXPLORATION, otherwise as a POI
        // record. A missing extra gives id -10.
        MapAction action = MapAction.fromKey(AppPreferences.getString(appContext, MapAction.EXPLORATION.key));
        int poiId = getActivity().getIntent().getIntExtra("ID_POI_KEY", -10);
        if (action == MapAction.LOCATE_POI_PICTURE_EXPLORATION)
        {
            selectedPoi = new Poi(FileManager.getPicture(getDbHelper(), poiId), getDbHelper());
        }
        else
        {
            selectedPoi = Poi.findById(poiId, getDbHelper());
        }
        // A found POI sets IS_OPEN_BALOON and zooms to 17 on it; otherwise the same saved-view or
        // region fallback as the base class applies.
        if (selectedPoi != null)
        {
            preferences.setBoolean("IS_OPEN_BALOON", true);
            ((GoogleMtripMap)mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedPoi.getLatitude(), selectedPoi.getLongitude()), 17.0F));
        }
        else
        {
            AppSettings.getInstance(appContext);
            if (!preferences.getBoolean(AppSettings.getInstallKey()) && !AppPreferences.isGmapReset(appContext))
            {
                if (hasSavedPosition())
                {
                    String city = AppSettings.getInstance(getActivity().getApplicationContext()).getCity();
                    org.mapsforge.a.a.b position = ((GoogleMtripMap) mapView).getMapPosition();
                    if (position != null)
                    {
                        float lat = preferences.getFloat(latKey(city), (float) position.a.getLatitude());
                        float lng = preferences.getFloat(lonKey(city), (float) position.a.getLongitude());
                        int zoom = preferences.getInt(zoomKey(city), position.b);
                        ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
                    }
                }
            }
            else
            {
                MapRegion mapRegion = MapRegion.getSelected(getDbHelper());
                if (mapRegion != null)
                {
                    org.mapsforge.a.a.a coord = mapRegion.getCenter();
                    if (coord != null)
                    {
                        ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(coord.g(),
                                    mapRegion.minZoom));
                        AppSettings.getInstance(appContext);
                        preferences.setBooleanCached(AppSettings.getInstallKey(), false);
                        AppPreferences.setGmapReset(appContext, false);
                    }
                }
            }
        }
    }

    @Override
    public final void fitRegion(int regionCode)
    {
        // After the base handling, the camera is fitted to the region's bounding box with no
        // padding; LatLngBounds requires minLat to be no greater than maxLat, and newLatLngBounds
        // without a size needs the map to be laid out already.
        super.fitRegion(regionCode);
        MapRegion region = ((GoogleMtripMap)mapView).getRegion();
        if (region == null) return;
        ((GoogleMtripMap)mapView).moveCamera(CameraUpdateFactory.newLatLngBounds(
                                new LatLngBounds(new LatLng(region.minLat, region.minLon), new LatLng(region.maxLat, region.maxLon)), 0));
    }
}
