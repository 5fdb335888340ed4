/*
 * Hosts a Google Maps child fragment and drives a two-stage startup shared by its subclasses. When
 * the map reports ready, a background task loads preferences, prepares map data and reads the
 * selected region. Back on the UI thread, the map is configured, given the region and its camera
 * is restored, and then a marker load is scheduled. The marker load runs through LoadTask, which
 * calls the subclass hooks onLoadStart, loadInBackground and applyLoaded in that order. Marker
 * snippets are comma-separated records whose fields are parsed here and by the info window
 * adapter. onDestroy cancels the load task and clears the map reference that the callbacks check.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velbevik.map.BaseMapView;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.model.MapAnnotation;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.map.MapFragment2;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.map.MapViewActivity;
import com.skobbler.ngx.map.SKAnnotation;

public abstract class BaseGoogleMapFragment extends MapFragment2 implements GoogleMap.OnMarkerClickListener
{
    /**
     * The marker load in flight; subclasses replace it in scheduleLoad and onDestroy cancels it.
     */
    LoadTask loadTask;
    /**
     * Filled lazily by getOverlayData with the selected region and cleared in onDestroy.
     */
    protected MapRegion overlayData;

    /**
     * Runs on the LoadTask worker thread; a null return or a thrown exception means applyLoaded is
     * skipped.
     */
    protected abstract Object[] loadInBackground();
    /**
     * Runs on the UI thread and only ever receives a non-null result of loadInBackground.
     */
    protected abstract void applyLoaded(Object[] data);
    /**
     * Runs on the UI thread before loadInBackground starts, so a subclass can clear the map here.
     */
    protected abstract void onLoadStart();

    /**
     * Subclasses return false to keep configureMap from installing the custom info window adapter
     * and its click handler.
     */
    protected boolean shouldShowInfoWindow()
    {
        return true;
    }

    @Override
    public final BaseMapView getMapView(View container)
    {
        // Ignores the container and looks the map up among the child fragments on every call.
        return findMapFragment();
    }

    /**
     * Returns a BitmapDrawable's own bitmap directly; any other drawable is drawn once into a new
     * ARGB_8888 bitmap at its intrinsic size, so it needs a positive intrinsic width and height,
     * because createBitmap rejects sizes of zero or less.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into its default empty bounds and
        // the bitmap stays blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(getLayoutResId(), container, false);

        // Preferences must exist before setupView and before every later step that reads them.
        initSettings();
        setupView(v);

        // The layout must hold a GoogleMtripMap child fragment with id mapViewId, or this cast
        // fails.
        mapView = findMapFragment();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((GoogleMtripMap)mapView).whenMapReady(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap map)
            {
                // Setup waits for the map to be ready and then moves the database work off the UI
                // thread; the region it yields is null when loading fails.
                AsyncTask<Void, Void, MapRegion> task = new AsyncTask<Void, Void, MapRegion>()
                {
                    @Override
                    protected void onPreExecute()
                    {

                    }

                    @Override
                    protected MapRegion doInBackground(Void... params)
                    {
                        return loadRegion();
                    }

                    @Override
                    protected void onPostExecute(MapRegion region)
                    {
                        // The activity may be closing, or the fragment may have been destroyed, by
                        // the time the region arrives; onDestroy sets mapView to null, and that
                        // case falls through to the Play services check.
                        if (!isActivityFinishing())
                        {
                            if (mapView != null)
                            {
                                // Order matters: listeners go on first, then the region (possibly
                                // null) is set, then the camera is placed using preferences read
                                // in loadRegion, and only then is the marker load scheduled, so
                                // the load can rely on state that restoreCamera sets.
                                configureMap();
                                ((GoogleMtripMap)mapView).setRegion(region, false, false);
                                restoreCamera();
                                scheduleLoad();
                                ((GoogleMtripMap)mapView).setEnableMyLocation(true);
                                ((GoogleMtripMap)mapView).refreshMap();
                            }
                            else
                            {
                                if (mapView == null)
                                {
                                    checkPlayServices();
                                }

                            }
                        }
                    }

                    private MapRegion loadRegion()
                    {
                        try
                        {
                            // loadPreferences runs before the region read, so subclass flags are
                            // set before restoreCamera and scheduleLoad run.
                            loadPreferences();
                            prepareMapData();

                            return MapRegion.getSelected(getDbHelper());
                        }
                        catch(Exception e)
                        {
                            // Any failure is logged and the region comes back null instead of
                            // aborting the map setup.
                            AppUtils.logException(e, false);
                        }

                        return null;
                    }
                };
                task.execute();
            }
        });
    }

    @Override
    protected final void initSettings()
    {
        preferences = AppPreferences.getInstance(getActivity().getApplicationContext());
    }

    private GoogleMtripMap findMapFragment()
    {
        return (GoogleMtripMap) getChildFragmentManager().findFragmentById(R.id.mapViewId);
    }

    @Override
    protected void configureMap()
    {
        // Either the map reference or the GoogleMap can be absent; in both cases configuration is
        // skipped silently.
        if (mapView == null) return;
        GoogleMap map = ((GoogleMtripMap)mapView).getGoogleMap();
        if (map == null) return;

        // Every marker click is routed to onMarkerClick below.
        map.setOnMarkerClickListener(this);
        // The my-location layer is enabled only when the activity's permission check returns this
        // exact code.
        if (((BaseMtripActivity) getActivity()).checkPermission(false, 51) == 1147)
        {
            map.setMyLocationEnabled(true);
        }

        if (shouldShowInfoWindow())
        {
            map.setInfoWindowAdapter(new InfoWindowAdapter(this));
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
            {
                @Override
                public void onInfoWindowClick(Marker marker)
                {
                    try
                    {
                        // The snippet fields 0 and 2 are parsed as integers, so a snippet
                        // "12,4.5,3,..." opens the POI dialog with 12 and 3; a missing snippet, a
                        // short record or a non-numeric field throws and is only logged.
                        String[] dat = marker.getSnippet().split(",");
                        PoiDialogFragment.showPoiWithPosition(getChildFragmentManager(), 11000, Integer.valueOf(dat[0]), Integer.valueOf(dat[2]), false, 0);
                    }
                    catch(Exception e)
                    {
                        AppUtils.logException(e, false);
                    }
                }
            });
        }
    }

    @Override
    protected final void checkPlayServices()
    {
        // The base check runs first; if Play services are not reported as SUCCESS, a toast is
        // shown and the activity is asked to go back.
        super.checkPlayServices();
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (status != ConnectionResult.SUCCESS)
        {
            GuideUtils.showShortToastRes((BaseMtripActivity)getActivity(), R.string.can_t_find_google_api);
            ((BaseMtripActivity)getActivity()).onBackPressed();
        }
    }

    /**
     * Not static, so it reaches the fragment's hooks and state; onDestroy cancels it, and a
     * cancelled AsyncTask calls onCancelled instead of onPostExecute.
     */
    public final class LoadTask extends AsyncTask<Integer, Integer, Object[]>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Called on the UI thread before doInBackground, which lets subclasses clear old
            // markers first.
            onLoadStart();
        }

        @Override
        protected Object[] doInBackground(Integer... params)
        {
            // Does no work when the activity is closing; the null result then does nothing in
            // onPostExecute.
            if (isActivityFinishing()) return null;
            Object[] result = null;
            try
            {
                result = loadInBackground();
            }
            catch(Exception e)
            {
                // Exceptions from the subclass are logged and turn into a null result instead of
                // failing the worker thread.
                AppUtils.logException(e, false);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object[] result)
        {
            if (!isActivityFinishing())
            {
                // A null result returns early, so applyLoaded only ever receives data.
                if (result != null)
                {
                    applyLoaded(result);
                }
                else
                {
                    return;
                }
                super.onPostExecute(result);
            }
        }
    };

    @Override
    protected void restoreCamera()
    {
        // Returns early when there is no map or when the activity is finishing.
        if (mapView == null) return;
        if (isActivityFinishing()) return;

        Context applicationContext = getActivity().getApplicationContext();
        AppSettings.getInstance(applicationContext);
        // When neither the install flag nor the reset flag is set, the camera goes back to the
        // per-city view saved under latKey, lonKey and zoomKey, and any missing value falls back
        // to the map's current position.
        if (!preferences.getBoolean(AppSettings.getInstallKey()) && !AppPreferences.isGmapReset(
                applicationContext))
        {
            if (!hasSavedPosition()) return;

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
        else
        {
            // On first install or a requested reset, the camera centres on the selected region at
            // its minimum zoom, then both flags are cleared so later starts use the saved view
            // instead.
            MapRegion mapRegion = MapRegion.getSelected(getDbHelper());
            if (mapRegion != null)
            {
                org.mapsforge.a.a.a coord = mapRegion.getCenter();
                if (coord != null)
                {
                    ((GoogleMtripMap) mapView).animateCamera(CameraUpdateFactory.newLatLngZoom(coord.g(),
                                mapRegion.minZoom));
                    AppSettings.getInstance(applicationContext);
                    preferences.setBooleanCached(AppSettings.getInstallKey(), false);
                    AppPreferences.setGmapReset(applicationContext, false);
                }
            }
        }
    }

    @Override
    protected final void clearMapCache()
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling here keeps a pending load from applying markers after destruction; mapView
        // and overlayData are dropped afterwards.
        AppUtils.cancelTask(loadTask);
        loadTask = null;

        mapView = null;
        overlayData = null;
    }

    @Override
    public boolean onMarkerClick(final Marker m)
    {
        // Snippet field 0 is the id used for the annotation; a null or non-numeric snippet throws
        // here.
        String[] dat = m.getSnippet().split(",");
        SKAnnotation annotation = new MapAnnotation(m, Integer.valueOf(dat[0]));
        // The activity is asked first, then the parent fragment; returning false lets GoogleMap
        // apply its default click behaviour, which moves the camera to the marker and opens its
        // info window.
        if (getActivity() instanceof MapListener)
        {
            return ((MapListener)getActivity()).onAnnotationSelected(annotation.getUniqueID());
        }
        else if (getParentFragment() instanceof MapListener)
        {
            return ((MapListener)getParentFragment()).onAnnotationSelected(annotation.getUniqueID());
        }

        return false;
    }

    @Override
    protected final boolean isMapFullScreen()
    {
        return false;
    }

    @Override
    public final Class getActivityClass()
    {
        return MapViewActivity.class;
    }

    @Override
    public final org.mapsforge.a.a.a getCameraCenter()
    {
        // Needs a ready GoogleMap and reads its live camera target.
        return new org.mapsforge.a.a.a(((GoogleMtripMap)mapView).getGoogleMap().getCameraPosition().target);
    }

    @Override
    public final int getCameraZoom()
    {
        // The float zoom is truncated, so a zoom of 14.9 is reported as 14.
        return (int)((GoogleMtripMap)mapView).getGoogleMap().getCameraPosition().zoom;
    }

    protected final MapRegion getOverlayData()
    {
        // The region is cached after the first non-null lookup; a null result is looked up again
        // on the next call.
        if (overlayData == null)
        {
            overlayData = MapRegion.getSelected(getDbHelper());
        }
        return overlayData;
    }
}
