/*
 * Hosts a Skobbler map surface inside a fragment and feeds it map regions and POI annotations.
 * When the surface is created, it applies settings and builds the selected MapRegion on a
 * background task. It then fits or restores the camera on the main thread and notifies a
 * MapReadyListener, looking at the parent fragment first and then the activity. Map gestures and
 * region changes go through refreshRegion, and createLoadTask hands that work to
 * LoadAnnotationsTask. The marker fields below are shared with that task, which reads them to
 * decide which pins to draw as selected.
 */
package com.velbevik.view.map;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.map.BaseMapView;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.Poi;
import com.velbevik.model.Poi2;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapHelper;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.Stopwatch;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.map.MapFragment2;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import com.skobbler.ngx.versioning.SKVersioningManager;

@SuppressLint("StaticFieldLeak") public abstract class BaseMapFragment <T extends SKMapSurfaceViewIMap> extends MapFragment2<T> implements SKMapSurfaceListener, SKMapUpdateListener {
  /**
   * Start and end POIs of the current selection; in detailed mode the load task skips their
   * database rows and redraws them with the selected marker view.
   */
  protected Poi2 startMarker;
  protected Poi2 endMarker;
  /**
   * POI shown as a selected pin; the load task redraws it in detailed mode, and clearAnnotations
   * drops it.
   */
  protected Poi2 locationPin = null;
  /**
   * Normal-style marker for the POI last passed to showPoiLocation; it is kept off the map while
   * its selected twin is shown, so clearAnnotations can swap it back in.
   */
  protected SKAnnotation locationAnnotation = null;
  protected SKAnnotation tempAnnotation = null;
  protected SKCalloutView calloutView;
  /**
   * Tapped marker; the load task compares each POI id with this annotation's id to pick the
   * selected marker view.
   */
  protected SKAnnotation markerAnnotation;
  protected View infoView;
  protected View balloonView;
  private boolean ready = true;

  @Override public final BaseMapView findMapView(View view) {
    return findMapSurface(view);
  }

  /**
   * The maps SDK is initialised before super.onCreate so that later view and surface setup finds
   * it ready; the "KY_IS_O_M" argument overrides the stored POI-translation setting when arguments
   * exist.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    if (getArguments() != null) {
      MapHelper.initMapsSdk(getActivity().getApplicationContext(), getArguments().getBoolean("KY_IS_O_M", AppSettings.isPoiTranslated(getContext())));
    } else {
      MapHelper.initMaps(getActivity().getApplicationContext());
    }
    super.onCreate(savedInstanceState);
  }

  @Override public void onActionPan() {
    AppUtils.logTrace();
  }

  @Override public void onActionZoom() {
    AppUtils.logTrace();
  }

  /**
   * Heavy region loading runs off the UI thread; every later step rechecks isInvalid because the
   * fragment may be gone by the time the surface or the task callback arrives.
   */
  @Override public void onSurfaceCreated(SKMapViewHolder viewHolder) {
    new Stopwatch();
    if (isInvalid()) {
      return;
    }
    applyMapSettings();
    final View view = getView();
    if (view == null) {   return;   }
    ViewUtils.fadeOutView(view.findViewById(R.id.hack_fake_bkg));
    new AsyncTask()
    {
      // Any exception while reading the region is logged and turned into a null MapRegion rather
      // than crashing the background thread.
      private MapRegion computeMapDef() {
        try {
          return buildMapDef();
        } catch (Exception e) {
          AppUtils.logException(e, false);
        }
        return null;
      }

      @Override protected final Object doInBackground(Object[] params)
      {
        return computeMapDef();
      }

      // Runs on the main thread: it stores the region on the view, then applyMapDef positions the
      // camera and the subclass hook runs, in that order. Only after that is location tracking
      // enabled and the listener told the map is ready.
      @Override protected final void onPostExecute(Object o)
      {
        MapRegion mapRegion = (MapRegion)o;
        super.onPostExecute(mapRegion);
        if (isInvalid() || mapView == null) {
          return;
        }
        ((T)mapView).setMapDef(mapRegion);
        applyMapDef();
        onMapDefApplied();
        ((T)mapView).setEnableMyLocation(true);
        if (getParentFragment() instanceof MapReadyListener) {
          ((MapReadyListener)getParentFragment()).onMapReady();
        } else if (getActivity() instanceof MapReadyListener) {
          ((MapReadyListener)getActivity()).onMapReady();
        }
      }
    }.execute();
  }

  /**
   * Uses the same "KY_IS_O_M" override as onCreate; without arguments the flag comes from settings
   * read through the map view's context.
   */
  protected void applyMapSettings() {
    Bundle arguments = getArguments();
    if (arguments != null) {
      MapHelper.applyMapSettings(((T)mapView), arguments.getBoolean("KY_IS_O_M", AppSettings.isPoiTranslated(getContext())));
    } else {
      MapHelper.applyMapSettings(((T)mapView), AppSettings.isPoiTranslated(((T)mapView).getContext()));
    }
  }

  /**
   * Runs on the background thread from onSurfaceCreated, so overrides must not touch views.
   */
  public MapRegion buildMapDef() {
    return MapRegion.getSelected(getDatabase());
  }

  @Override public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion)
  {
    AppUtils.logTrace();
  }

  @Override public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion)
  {
    onMapMoveStarted();
  }

  /**
   * Each finished pan or zoom turns the visible bounding box into a MapRegion and passes it to
   * refreshRegion; the null surface check covers callbacks arriving after teardown.
   */
  @Override public void onMapRegionChangeEnded(SKCoordinateRegion region)
  {
    if (mapView == null || isInvalid()) {
      return;
    }
    SKMapSurfaceView mapSurfaceView = ((T)this.mapView).getMapSurfaceView();
    if (mapSurfaceView == null) {   return;   }
    refreshRegion(new MapRegion(mapSurfaceView.getBoundingBoxForRegion(region)), false, null, false);
  }

  @Override public void onDoubleTap(SKScreenPoint skScreenPoint)
  {
    AppUtils.logTrace();
    SKMapSurfaceView mapSurfaceView = ((T)this.mapView).getMapSurfaceView();
    if (mapSurfaceView != null){
      mapSurfaceView.zoomInAt(skScreenPoint);
    }
  }

  /**
   * A tap on empty map dismisses the callout and the balloon and restores normal markers through
   * clearAnnotations.
   */
  @Override public void onSingleTap(SKScreenPoint skScreenPoint)
  {
    AppUtils.logTrace();
    if (calloutView != null) {
      calloutView.setVisibility(View.GONE);
    }
    if (balloonView != null) {
      ViewUtils.slideDownOut(balloonView);
    }
    clearAnnotations();
  }

  @Override public void onInternetConnectionNeeded()
  {

  }

  @Override public void onMapActionDown(SKScreenPoint skScreenPoint)
  {
    // Touching the map while GPS_MODE is 2 overwrites that stored mode with another value.
    if (preferences.getIntValue("GPS_MODE") == 2) {
      preferences.putInt("GPS_MODE", 43411);
    }
    AppUtils.logTrace();
  }

  @Override public void onMapActionUp(SKScreenPoint skScreenPoint)
  {
    AppUtils.logTrace();
  }

  @Override public void onPOIClusterSelected(SKPOICluster skpoiCluster)
  {

  }

  @Override public void onMapPOISelected(SKMapPOI skMapPOI)
  {

  }

  /**
   * Rotating the map or tapping the compass both hide the compass indicator.
   */
  @Override public void onRotateMap()
  {
    if (mapView == null) {   return;   }
    ((T)mapView).setCompassShown(false);
  }

  @Override public void onCurrentPositionSelected()
  {

  }

  @Override public void onCompassSelected()
  {
    if (mapView == null) {   return;   }
    ((T)mapView).setCompassShown(false);
  }

  @Override public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI)
  {

  }

  @Override public void onInternationalisationCalled(int i)
  {

  }

  @Override protected final void resetOverlays()
  {
  }

  @Override public void onBoundingBoxImageRendered(int i)
  {

  }

  @Override public void onGLInitializationError(String s)
  {

  }

  /**
   * Hides the callout and removes the tapped, pinned and temporary annotations. The kept
   * locationAnnotation is removed by id and added again, which replaces the selected marker
   * sharing its id with the normal-style one.
   */
  private void clearAnnotations() {
    if (mapView == null) {   return;   }
    if (calloutView != null) {
      calloutView.setVisibility(View.GONE);
    }
    if (markerAnnotation != null) {
      ((T)mapView).removeAnnotation(markerAnnotation.getUniqueID());
      locationPin = null;
    }
    if (locationPin != null) {
      ((T)mapView).removeAnnotation(locationPin.id);
      locationPin = null;
    }
    if (locationAnnotation != null) {
      ((T)mapView).removeAnnotation(locationAnnotation.getUniqueID());
      ((T)mapView).addAnnotation(locationAnnotation);
      locationPin = null;
    }
    if (tempAnnotation != null) {
      ((T)mapView).removeAnnotation(tempAnnotation.getUniqueID());
      ((T)mapView).addAnnotation(tempAnnotation);
      tempAnnotation = null;
    }
  }

  @Override public void onObjectSelected(int i)
  {

  }

  @Override public void onMapVersionSet(int i)
  {

  }

  @Override public void onVersionFileDownloadTimeout()
  {

  }

  @Override public void onNewVersionDetected(int i)
  {

  }

  @Override public void onNoNewVersionDetected()
  {

  }

  /**
   * True when there is no view, the view has no surface yet, or the fragment is no longer valid;
   * callers can treat all three the same.
   */
  @Override public final boolean isMapUnavailable()
  {
    return mapView == null || ((T)mapView).getMapSurfaceView() == null || isInvalid();
  }
  /**
   * Subclass hooks run in the order onBeforeCreateView, initViews, onViewsInitialized, and only
   * then is the surface looked up. A failed lookup is logged and leaves mapView null, which routes
   * to onMapViewMissing instead of setupMapView.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(getLayoutId(), container, false);
    new Stopwatch();
    onBeforeCreateView();
    initViews(view);
    onViewsInitialized();
    try {
      mapView = (T) findMapSurface(view);
    } catch (Exception e) {
      AppUtils.logException(e, false);
    }

    if (mapView != null && !isInvalid()) {
      setupMapView();
    } else if (mapView == null && !isInvalid()) {
      onMapViewMissing();
    }
    return view;
}

  /**
   * The balloon starts hidden and gets its click handler only when the layout contains it.
   */
  @Override protected void initViews(View view) {
    balloonView = view.findViewById(R.id.balloon_main_layout);
    if (balloonView != null) {
      balloonView.setVisibility(View.GONE);
    }
    if (balloonView != null) {
      balloonView.setOnClickListener(new MapViewClickListener(this));
    }
  }

  /**
   * The cast assumes R.id.glSurface is an SKMapSurfaceViewIMap; a mismatch throws, and
   * onCreateView catches it.
   */
  private static SKMapSurfaceViewIMap findMapSurface(View view)
  {
    return (SKMapSurfaceViewIMap)view.findViewById(R.id.glSurface);
  }

  /**
   * Registers this fragment for surface events and, through the versioning singleton, for map
   * update events; it also caches the callout that onSingleTap and clearAnnotations hide.
   */
  @Override protected final void setupMapView() {
    ((T)mapView).setMapSurfaceListener(this);
    calloutView = ((T)mapView).getCalloutView();
    SKVersioningManager.getInstance().setMapUpdateListener(this);
  }

  @Override public void onScreenshotReady(Bitmap bitmap)
  {

  }

  /**
   * If position restore is enabled, it tries the centre and zoom saved per city. It falls back to
   * fitting the whole region with 4-pixel padding when no saved point exists or the point lies
   * outside the region.
   */
  @Override
  protected void applyMapDef()
  {
    new Stopwatch();
    try {
      if (isInvalid() || mapView == null) {
        return;
      }
      MapRegion mapDef = ((T)mapView).getMapDef();
      if (mapDef == null) {
        return;
      }
      if (shouldRestorePosition()) {

        AppSettings.getInstance(getActivity().getApplicationContext());
        String city = AppSettings.getCity();
        // The -500 defaults lie outside any latitude or longitude, so a city with no saved
        // position fails the check below.
        float lat = preferences.getFloat(getLatitudeKey(city), -500.0F);
        float lon = preferences.getFloat(getLongitudeKey(city), -500.0F);
        byte zoom = (byte) preferences.getInt(getZoomKey(city), -1);
        if (MapUtils.isValidCoordinate((double) lat, (double) lon) && mapDef.containsCoordinate((double) lat, (double) lon)) {
          ((T)mapView).setCenterAndZoom(org.mapsforge.a.a.a.a((double) lat, (double) lon), zoom);
          return;
        }
      }
      if (isInvalid()) {
        return;
      }
      ((T)mapView).getMapSurfaceView().fitBoundingBox(mapDef.toBoundingBox(), 4, 4);
    } catch (Exception e) {
      AppUtils.logException(e, false);
    }
  }

  public interface MapReadyListener {
    void onMapReady();
  }

  /**
   * References to views and annotations are dropped after super.onDestroy so a late task callback
   * finds null instead of detached objects.
   */
  @Override public void onDestroy()
  {
    super.onDestroy();
    calloutView = null;
    balloonView = null;
    infoView = null;
    tempAnnotation = null;
    locationAnnotation = null;
    markerAnnotation = null;
    startMarker = null;
    endMarker = null;
    locationPin = null;
  }

  /**
   * Region refreshes from this fragment always load all POIs; the favorites-only and
   * downloaded-only flags are passed as false.
   */
  @Override protected MapTask createLoadTask(MapRegion region, boolean firstTime) {
    return new LoadAnnotationsTask(this, region, false, firstTime, false);
  }

  /**
   * With updateMap false, it replaces any annotation carrying poiId with a selected-style marker
   * and keeps the normal-style twin in locationAnnotation for later restore. In both cases the
   * view then shows the location and moves the map when moveMap is set.
   */
  @Override public final void showPoiLocation(Location location, String text, int poiSource, int category, String tile, boolean moveMap, int poiId, boolean updateMap)
  {
    if (mapView == null) {   return;   }
    if (!updateMap) {
      Poi2 yPoi = new Poi2();
      yPoi.id = poiId;
      yPoi.setLatitude(location.getLatitude());
      yPoi.setLongitude(location.getLongitude());
      yPoi.category = category;
      yPoi.tile = tile;
      yPoi.source = poiSource;
      if (mapView != null) {
        clearAnnotations();
        ((T)mapView).removeAnnotation(yPoi.id);
        getActivity().getApplicationContext();
        locationAnnotation = ViewUtils.createMarker(yPoi.id, yPoi.getLatitude(), yPoi.getLongitude(), false, ((T)mapView).createMarkerView(yPoi.source, yPoi.category, yPoi.tile));
        getActivity().getApplicationContext();
        ((T)mapView).addAnnotation(ViewUtils.createMarker(yPoi.id, yPoi.getLatitude(), yPoi.getLongitude(), false, ((T)mapView).createSelectedMarkerView(yPoi.source, yPoi.category, yPoi.tile)));

      }
    }
    ((T)mapView).showLocation(location, moveMap);
  }

  /**
   * Returns 17 as a fallback zoom when the map view has not been created.
   */
  @Override public final int getCurrentZoomLevel() {
    return mapView == null ? 17 : ((T)mapView).getZoomLevel();
  }

  @Override public final void onBearingChanged(float startLatitude) {
  }

  @Override public final void onPitchChanged(float startLatitude) {
  }


  @Override public final void onCursorLoaded(Cursor cursor) {
    refreshPois(false);
  }

  /**
   * The search marker always uses id -400, so removing that id first keeps at most one search
   * result pin on the map.
   */
  @Override public final void showSearchResult(SKSearchResult poiId) {
    if (mapView == null) {   return;   }
    ((T)mapView).removeAnnotation(-400);
    SKCoordinate location = poiId.getLocation();
    ((T)mapView).addAnnotation(ViewUtils.createAnnotation(location.getLatitude(), location.getLongitude(), getActivity().getApplicationContext()));

    ((T)mapView).centerMap(location);
  }

  /**
   * Fits the stored region with the given padding on both axes, then reloads annotations for that
   * whole region.
   */
  @Override public final void fitToMapDef(int size)
  {
    super.fitToMapDef(size);
    MapRegion def = ((T)this.mapView).getMapDef();
    if (def == null) {
      return;
    }
    SKBoundingBox mapDef = def.toBoundingBox();
    ((T)mapView).getMapSurfaceView().fitBoundingBox(mapDef, size, size);
    refreshRegion(new MapRegion(mapDef), false, null, false);
  }

  /**
   * Passes the region's north-west corner (maxLat, minLon) and then its south-east corner (minLat,
   * maxLon), with a fixed 4-pixel padding.
   */
  @Override public final void fitRegion(MapRegion mapDef, boolean centerDef) {
    if (mapView == null || mapDef == null) {
      return;
    }
    ((T)mapView).getMapSurfaceView().fitBoundingBox(new SKBoundingBox(mapDef.maxLat, mapDef.minLon, mapDef.minLat, mapDef.maxLon), 4, 4);
  }

}
