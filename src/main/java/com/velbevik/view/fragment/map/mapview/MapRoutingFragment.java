/*
 * Displays a computed route on a map, with its steps in a swipeable banner gallery. The route
 * endpoints, map mode and street entry come from stored preferences. In ROUTAGE mode,
 * centerMapOnTarget resolves both ends, shows the destination banners and calls
 * startRouteCalculation. Its RouteTask runs a RouteCalculator off the UI thread and, on success,
 * restarts loader 0 with the result's data key, so onLoadFinished can fill the gallery with a
 * DirectionsAdapter. Selecting a page stores its index as the current direction and recentres the
 * map, while clearRoute resets the overlay, gallery, stored map mode and current direction
 * together.
 */
package com.velbevik.view.fragment.map.mapview;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.types.MapAction;
import com.velbevik.dao.DirectionsDao;
import com.velbevik.dao.JournalDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.map.BaseMapView;
import com.velbevik.model.Poi;
import com.velbevik.model.StreetViewPaths;
import com.velbevik.navigation.route.DirectionItem;
import com.velbevik.navigation.route.RouteCalculator;
import com.velbevik.osm.region.MapPoi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.osm.views.map.MarkerUtils;
import com.velbevik.osm.views.map.RouteMapView;
import com.velbevik.osm.views.overlay.MapOverlayItem;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.BannerGallery;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.map.MapFragment2;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.transportmode.TransportModeFragment;
import com.velbevik.view.fragment.transportmode.TransportModeSelectFragment;

import java.util.ArrayList;
import java.util.List;

public final class MapRoutingFragment extends MapFragment2 implements
        LoaderManager.LoaderCallbacks<ArrayList<DirectionItem>>, MarkerUtils.BalloonEventHandler,
        TransportModeSelectFragment.ModeSelectionListener {

  /**
   * Index of the direction page to restore; set to 0 when a transport mode starts a new
   * calculation, and set to -1 once onLoadFinished has used it.
   */
  private int bannerPosition;

  /**
   * Holder of the child TransportModeFragment; visible only while AppState reports isLoadingData,
   * and hidden again by clearRoute.
   */
  private View routeModeContainer;

  /**
   * Passed to RouteCalculator.calculate; true only after mode key 2 is chosen while isLoadingData
   * is set. It also picks the message shown when no calculator result exists.
   */
  private boolean publicTransport;

  /**
   * Created lazily by RouteTask, then released and nulled in its onPostExecute and in onDestroy,
   * so each calculation normally starts from a fresh instance.
   */
  private RouteCalculator routeCalculator;

  /**
   * RouteTask hands this DAO to calculate and reads the route back through it, and the loader
   * reads the directions by data key; it is closed in onDestroy.
   */
  private DirectionsDao directionsDao;

  private TextView destinationText;

  private TextView estimatedTimeText;

  private BannerGallery directionGallery;

  /**
   * POI ids captured by loadSettings; -1 means unset, and getSavedLatLong returns nothing unless
   * startPoiId is set.
   */
  private int startPoiId;

  private int destinationPoiId;

  /**
   * Saved coordinates captured by loadSettings; -500.0 in either one marks them as missing in
   * getSavedLatLong.
   */
  private double savedLatitude;

  private double savedLongitude;

  private LinearLayout bottomBannerLayout;

  private View destinationInfoLayout;

  /**
   * Decides what refreshMapContent and centerMapOnTarget draw; getRouteOrigin and getSavedLatLong
   * return null unless it is ROUTAGE.
   */
  private MapAction mapMode;

  /**
   * Stored street-view entry; -1 means none, so no street path is drawn in STREETS mode.
   */
  private int streetViewIndex;

  @Override
  protected String getScreenName() {
    return "Map-Routing";
  }

  @Override
  protected int getLayoutId() {
    return R.layout.map_navigation_view;
  }

  /**
   * The TransportModeFragment is added only when no fragment with that tag exists, so a recreated
   * view reuses the restored child instead of stacking a second one. The zoom buttons, bottom
   * banner and destination panel start hidden until a route is shown.
   */
  @Override
  protected void setupViews(View window) {
    final FragmentManager fm = getChildFragmentManager();
    Fragment existingFrag = fm.findFragmentByTag("route_mode_container");
    if (existingFrag == null) {
      existingFrag = new TransportModeFragment();
      fm.beginTransaction().add(R.id.routeModeContainer, existingFrag, "route_mode_container").commit();
    }
    window.findViewById(R.id.zoomPlusIB).setVisibility(View.GONE);
    window.findViewById(R.id.zoomMinusIB).setVisibility(View.GONE);
    bottomBannerLayout = (LinearLayout) window.findViewById(R.id.bottomBannerLL);
    bottomBannerLayout.setVisibility(View.GONE);
    destinationInfoLayout = window.findViewById(R.id.destinationInfoLL);
    // INVISIBLE rather than GONE keeps the panel's space in the layout; clearRoute returns it to
    // this same state.
    destinationInfoLayout.setVisibility(View.INVISIBLE);
    directionGallery = (BannerGallery) window.findViewById(R.id.directionBannerGallery1);
    estimatedTimeText = (TextView) window.findViewById(R.id.estimatedTime);
    destinationText = (TextView) window.findViewById(R.id.destinationFinalTV);
    directionGallery.setPageChangeListener(pageChangeListener);
    window.findViewById(R.id.cancelIV).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The cancel button clears the route, which also resets the stored map mode to
        // exploration.
        clearRoute();
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    final View fragmentContentView = getView();
    if (fragmentContentView == null) {
      return;
    }

    routeModeContainer = fragmentContentView.findViewById(R.id.routeModeContainer);
    if (routeModeContainer != null) {
      routeModeContainer.setVisibility(View.GONE);
    }
    final AppState appState = AppState.getInstance(getActivity().getApplicationContext());
    routeModeContainer.setVisibility(appState.isLoadingData ? View.VISIBLE : View.GONE);

  }

  @Override
  protected boolean loadSettings() {
    final Context appContext = getActivity().getApplicationContext();
    final AppState appState = AppState.getInstance(getActivity().getApplicationContext());

    startPoiId = AppPreferences.getEndPoiId(appContext);
    destinationPoiId = AppPreferences.getStartPoiId(appContext);
    savedLatitude = AppPreferences.getStartLat(appContext);
    savedLongitude = AppPreferences.getStartLon(appContext);
    // An unset stored mode falls back to EXPLORATION's key.
    mapMode = MapAction.fromKey(AppPreferences.getMapMode2(appContext, MapAction.EXPLORATION.key));
    // Public transport stays off unless AppState.isLoadingData is set, the same gate
    // onModeSelected uses.
    if (appState.isLoadingData) {
      publicTransport = AppPreferences.isSecondBtnChecked(appContext);
    } else {
      publicTransport = false;
    }
    streetViewIndex = AppPreferences.getStreetUserEntry(appContext);
    directionsDao = new DirectionsDao(getActivity().getApplicationContext());
    return true;
  }

  @Override
  protected void refreshMapContent() {
    super.refreshMapContent();

    // The base refresh can run before the map view exists.
    if (mapView == null) {
      return;
    }

    try {
      ((RouteMapView) mapView).clearOverlays();
      ((RouteMapView) mapView).setAccomodation(Poi.findAccommodation(getDbHelper()));

      switch (mapMode) {
      case STREETS:
        if (streetViewIndex != -1) {
          ((RouteMapView) mapView).setStreeViewPath(StreetViewPaths.getStreetViewPaths(streetViewIndex, getDbHelper()));
        }
        break;
      default:
        break;
      }

    } catch (Exception ex) {
      AppUtils.logException(ex, false);
    }
  }

  @Override
  protected void onMapReady() {
  }

  /**
   * Persists the selected page so onLoadFinished can restore it, recentres the map on that step,
   * and takes a zoom that fits the step together with the one before it.
   */
  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageSelected(int position) {
      AppPreferences.setCurrentDirection(position, getActivity().getApplicationContext());
      DirectionsAdapter adapter = (DirectionsAdapter) directionGallery.getAdapter();
      DirectionItem item = adapter.getDirection(position);
      if (item != null) {
        // A Location with an empty provider name only carries the step's coordinates to centerOn.
        Location loc = new Location("");
        loc.setLatitude(item.position.getLatitude());
        loc.setLongitude(item.position.getLongitude());
        ((RouteMapView) mapView).centerOn(loc);
        ArrayList<org.mapsforge.a.a.a> crc = new ArrayList<org.mapsforge.a.a.a>();
        // Page 0 has no previous step, so it is paired with the value from getSavedLatLong; page 3
        // is paired with step 2.
        if (position == 0) {
          // 1st direction : start + position
          crc.add(getSavedLatLong());
          crc.add(item.position);
        } else if (position > 0) {
          int prevPosi = position - 1;
          if (prevPosi >= 0) {
            crc.add(item.position);
            crc.add(adapter.getDirection(prevPosi).position);
          }
        }

        // Only element 0 of the result is used, truncated to an int and then a byte; centerOn has
        // already moved the map.
        final double[] centerAndZoom = MapUtils.getCenterAndZoom(crc, (MarkerUtils) mapView);

        final int zoom = (int) centerAndZoom[0];
        ((RouteMapView) mapView).getMapViewPosition().a((byte) zoom);
      }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }
  };

  /**
   * Pages over the loaded DirectionItems, one inflated directions_banner per step. The list is
   * held by reference and no views are cached, so each page is rebuilt whenever the pager
   * instantiates it.
   */
  public final class DirectionsAdapter extends PagerAdapter {
    final List<DirectionItem> directions;

    LayoutInflater inflater;

    public DirectionsAdapter(List<DirectionItem> directions) {
      this.directions = directions;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public DirectionItem getDirection(int position) {
      return directions.get(position);
    }

    @Override
    public int getCount() {
      return directions.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page object is the inflated view itself, so an identity comparison is enough.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
      // The inflater is fetched once from the first container and reused for later pages.
      if (inflater == null) {
        inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }
      View page = inflater.inflate(R.layout.directions_banner, container, false);

      final DirectionViewHolder holder = new DirectionViewHolder(page);
      final DirectionItem item = directions.get(position);
      // The instruction text, built from getDirectionText with the context and DB helper, is made
      // on a background thread. The distance and short direction text below are set at once.
      new AsyncTask<Void, Void, String>() {

        private final int expected = position;

        @Override
        protected String doInBackground(Void... arg0) {
          try {
            // Any failure is logged and yields null, which onPostExecute then sets as the
            // instruction text.
            String dirText = item.getDirectionText(getActivity().getApplicationContext(), getDbHelper());
            String directionText = dirText;
            String cleanDirection = StringUtils.cleanText(directionText.replaceAll("()", ""));
            return cleanDirection;

          } catch (Exception e) {
            AppUtils.logException(e, false);
            return null;
          }
        }

        @Override
        protected void onPostExecute(String result) {
          super.onPostExecute(result);
          // Skips the update once the activity is finishing, so no text is set on a closing
          // screen.
          if (!isActivityFinishing() && position == expected) {
            if (holder != null && holder.instructionsText != null) {
              holder.instructionsText.setText(result);
            }
          }
        }

      }.execute();
      final Context appContext = getActivity().getApplicationContext();
      // Distances below 0.1 get no label. For example, 0.05 gives "" and the view is hidden, while
      // 0.3 is formatted as metric or not according to the preference.
      String distanceText = item.distance < 0.1d ? "" : MapUtils.formatDistance(appContext, item.distance,
          AppPreferences.isMetricDistance(appContext));
      if (distanceText != null && distanceText.length() > 0) {
        holder.distanceText.setVisibility(View.VISIBLE);
        holder.distanceText.setText(distanceText);
      } else {
        holder.distanceText.setVisibility(View.GONE);
      }
      holder.directionText.setText(item.getDirectionText());
      // The page is added to the container before it is returned, as PagerAdapter.instantiateItem
      // requires.
      container.addView(page);
      return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The cast relies on the banner layout's root being a LinearLayout.
      container.removeView((LinearLayout) object);
    }

  }

  /**
   * Finds the three text views of one banner page once, so the adapter and its background task can
   * share them.
   */
  static final class DirectionViewHolder {
    final TextView directionText;
    final TextView instructionsText;
    final TextView distanceText;

    public DirectionViewHolder(View root) {
      directionText = (TextView) root.findViewById(R.id.directionTV);
      instructionsText = (TextView) root.findViewById(R.id.directionsInstructionsTV);
      distanceText = (TextView) root.findViewById(R.id.distanceTV);
    }
  }

  @Override
  public void onModeSelected(int key) {
    final AppState appState = AppState.getInstance(getActivity().getApplicationContext());

    if (!appState.isLoadingData) {
      publicTransport = false;
      return;
    }

    switch (key) {

    // first mode button
    case 1:
      publicTransport = false;
      bannerPosition = 0;
      // Storing -1 stops onLoadFinished from restoring a page from an earlier route.
      AppPreferences.setCurrentDirection(-1, getActivity().getApplicationContext());
      startRouteCalculation();
      break;
    // second mode button: public transport
    case 2:
      publicTransport = true;
      bannerPosition = 0;
      AppPreferences.setCurrentDirection(-1, getActivity().getApplicationContext());
      startRouteCalculation();
      break;
    // cancel
    case 3:
      publicTransport = false;
      break;
    }

  }

  /**
   * Each call starts a new RouteTask, and all of them share the routeCalculator field.
   */
  public void startRouteCalculation() {
    new RouteTask().execute();
  }

  /**
   * Shows a progress dialog, computes the route off the UI thread, then applies the camera,
   * estimated time and directions loader. The Double[] result holds a zoom at index 0 and two
   * coordinates at indexes 1 and 2, as onPostExecute reads them.
   */
  private final class RouteTask extends AsyncTask<Uri, Void, Double[]> {

    /**
     * calculates and show route
     */
    @Override
    protected Double[] doInBackground(Uri... params) {
      try {
        // clear memory
        System.gc();

        Poi originPoint = getRouteOrigin();
        final Context appContext = getActivity().getApplicationContext();

        org.mapsforge.a.a.a destinationPoint = null;
        // With geolocation on, the last known device location becomes the destination and is saved
        // as the stored start coordinates. Otherwise, or when there is no fix, getSavedLatLong
        // supplies it.
        if (AppPreferences.isGeoLoc(appContext)) {
          final Location loc = ((RouteMapView) mapView).getLastLocation();
          if (loc != null) {
            destinationPoint = new org.mapsforge.a.a.a(loc);
            AppPreferences.setStartLat((float) destinationPoint.getLatitude(), appContext);
            AppPreferences.setStartLon((float) destinationPoint.getLongitude(), appContext);
          }
        }
        if (destinationPoint == null) {
          destinationPoint = getSavedLatLong();
        }

        // Identical ends return null. If no calculator exists yet, onPostExecute then clears the
        // route and shows the no-route message.
        if (MapUtils.isSamePoiPosition(originPoint, destinationPoint)) {
          // when same position as destination not calculate route
          return null;
        }
        // The calculator is created only while the activity is still running.
        if (!isActivityFinishing() && routeCalculator == null) {
          routeCalculator = new RouteCalculator(appContext, getDbHelper());
        }
        routeCalculator.calculate(appContext, originPoint, destinationPoint, directionsDao, publicTransport);
        // Success needs the calculator unfinished with its success flag set. Then the route rows
        // saved under dataKey are read back and turned into the zoom and center triple.
        if (routeCalculator != null && !routeCalculator.isFinished() && routeCalculator.success) {

          final List<DirectionItem> routeDirections = directionsDao.loadRoute(routeCalculator.dataKey);
          return StringUtils.toDoubleArray(((RouteMapView) mapView).computeRoutePoints(routeDirections,
              routeCalculator.waypoints));

        }
      } catch (OutOfMemoryError error) {
        // After an OutOfMemoryError a collection is requested and null is returned, so the UI
        // takes its failure path.
        System.gc();

      } catch (Exception e) {
        AppUtils.logException(e, false);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Double[] routeCenterAndZoom) {
      if (!isActivityFinishing()) {
        try {
          BaseDialogFragment.dismissLoading(getActivity().getSupportFragmentManager());
          if (routeCalculator != null && !routeCalculator.isFinished() && routeCalculator.success) {
            // zoom in to route
            try {
              // A shorter array skips the camera move, but the time and directions are still
              // shown.
              if (routeCenterAndZoom != null && routeCenterAndZoom.length > 2) {
                ((RouteMapView) mapView).getMapViewPosition().a(
                    routeCenterAndZoom[0].byteValue());
                ((RouteMapView) mapView).getMapViewPosition().a(
                    new org.mapsforge.a.a.a(routeCenterAndZoom[1], routeCenterAndZoom[2]));

              }
            } catch (Exception ex) {
              AppUtils.logException(ex, false);
            }
            estimatedTimeText.setText("");
            // The time is shown only below 90. For example, 45 becomes " ~" plus the formatted
            // duration, while 120 leaves the label empty.
            if (routeCalculator.estimatedTime < 90d) {
              final String formattedDuration = AppUtils.formatDuration((int) routeCalculator.estimatedTime,
                  getActivity().getApplicationContext());
              if (!StringUtils.isBlank(formattedDuration)) {
                estimatedTimeText.setText(String.format(" ~%s", formattedDuration));
              }
            }
            final Bundle args = new Bundle();
            args.putString("KY_DATA", routeCalculator.dataKey);
            // restartLoader discards any earlier result, so onCreateLoader loads the directions
            // stored under this route's key.
            getLoaderManager().restartLoader(0, args, MapRoutingFragment.this);
            // Even after a successful calculation, these codes clear the route and show their
            // message.
            switch (routeCalculator.errorCode) {
            case R.string.No_public_transport_near_POI:
              clearRoute();
              ((BaseMtripActivity) getActivity()).showInfo(routeCalculator.errorCode);
              // cannot find transport routes
              break;
            case R.string.There_is_no_foot_path_between_specified_locations__:
              clearRoute();
              ((BaseMtripActivity) getActivity()).showInfo(routeCalculator.errorCode);
              break;
            }
            ((RouteMapView) mapView).redraw();
          } else {
            if (routeCalculator != null) {

              switch (routeCalculator.errorCode) {
              // Code 1 shows the origin POI and clears the route, with no message.
              case 1:

                ((RouteMapView) mapView).showPoi(getRouteOrigin());
                clearRoute();

                break;
              case R.string.We_cannot_calculate_the_routing_between_the_specified_locations:
                clearRoute();
                ((BaseMtripActivity) getActivity()).showInfo(routeCalculator.errorCode);
                break;
              case R.string.No_public_transport_near_POI:
                clearRoute();
                ((BaseMtripActivity) getActivity()).showInfo(routeCalculator.errorCode);
                // cannot find transport routes
                break;
              default:
                clearRoute();
              }
            } else {
              // With no calculator, the message depends on the chosen mode.
              clearRoute();
              if (publicTransport) {
                ((BaseMtripActivity) getActivity()).showInfo(R.string.No_public_transport_near_POI);
              } else {
                ((BaseMtripActivity) getActivity()).showInfo(
                    R.string.We_cannot_calculate_the_routing_between_the_specified_locations);
              }
            }
          }
        } catch (Exception e) {
        } finally {
          if (routeCalculator != null) {
            routeCalculator.release();
            routeCalculator = null;
          }
        }
      }
    }

    @Override
    protected void onPreExecute() {
      ActivityLauncher.showRatingDialog(getActivity().getSupportFragmentManager(), getString(R.string.Cancel),
          getString(R.string.We_are_computing_the_route_to_your_destination),
          645);
      if (!isActivityFinishing()) {
        super.onPreExecute();
      }
    }
  }

  /**
   * forceLoad in onStartLoading makes the loader read again each time loading starts, rather than
   * reuse a cached list. Null args or any failure deliver null, which onLoadFinished treats as no
   * directions.
   */
  @Override
  public Loader<ArrayList<DirectionItem>> onCreateLoader(int id, final Bundle args) {
    return new AsyncTaskLoader<ArrayList<DirectionItem>>(getActivity()) {

      @Override
      protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
      }

      @Override
      public ArrayList<DirectionItem> loadInBackground() {
        try {
          if (args != null) {
            return directionsDao.loadDirections(args.getString("KY_DATA"));
          }
        } catch (Exception e) {

        }
        return null;
      }

    };
  }

  @Override
  public void onLoadFinished(Loader<ArrayList<DirectionItem>> loader, ArrayList<DirectionItem> directions) {
    if (isActivityFinishing()) {
      return;
    }
    if (directions == null || directions.isEmpty()) {
      directionGallery.setAdapter(null);
    } else {
      directionGallery.setAdapter(new DirectionsAdapter(directions));
      // restore the last selected direction
      bannerPosition = AppPreferences.getCurrentDirection(getActivity().getApplicationContext());
      // With 5 directions, a saved value of 4 is restored, while 5 or -1 leaves the pager where it
      // is.
      if (bannerPosition >= 0 && directionGallery.getAdapter() != null
          && directionGallery.getAdapter().getCount() > bannerPosition) {
        directionGallery.setCurrentItem(bannerPosition);
        DirectionItem item = directions.get(bannerPosition);
        if (item != null) {
          org.mapsforge.a.a.a p = item.position;
          if (p != null) {
            ((RouteMapView) mapView).centerOn(p.f());
            ((RouteMapView) mapView).redraw();
          }
        }
      }
    }
    bannerPosition = -1;
  }

  @Override
  public void onLoaderReset(Loader<ArrayList<DirectionItem>> arg0) {
    if (isActivityFinishing()) {
      return;
    }
    directionGallery.setAdapter(null);
  }

  @Override
  protected MapTask createMapTask(MapRegion mapRegion, boolean invalidateOnly) {
    // The background work returns null, so no region data is loaded through this task.
    return new MapTask(mapRegion, false, invalidateOnly) {

      @Override
      protected Object doInBackground(Object... arg0) {
        return null;
      }
    };
  }

  @Override
  public BaseMapView createMapView(View mapHolderLayout) {
    // Always a RouteMapView, which the casts of mapView throughout this class assume.
    final RouteMapView rmv = new RouteMapView(getActivity().getApplicationContext(), getDbHelper());
    return rmv;
  }

  @Override
  public void onMapOverlayTap(org.mapsforge.android.maps.c.f itemView, final MapPoi poi,
      final MapOverlayItem overlayItem) {
    if (mapView == null) {
      return;
    }
    ((RouteMapView) mapView).selectOverlayItem(overlayItem);
  }

  @Override
  public void onMapOverlayRelease(MapPoi poi) {
    if (mapView == null) {
      return;
    }
    ((RouteMapView) mapView).hideBalloon();
  }

  @Override
  public void onPoiSelected(MapPoi poi) {
    // Opens the POI dialog in the child fragment manager with the POI's id and subject id.
    PoiDialogFragment.showPoiWithPosition(getChildFragmentManager(), 11000, poi.poiId,
        poi.subjectId, false, 0);
  }

  @Override
  protected void saveMapState() {
    ViewUtils.saveMapState((MarkerUtils) mapView, getClass(), getMapState(), preferenceStore);
  }

  @Override
  protected void attachMapView() {
    ((LinearLayout) getView().findViewById(R.id.mapContentView)).addView((View) mapView);
    ((RouteMapView) mapView).setBaloonEvenHandler(this);

    ((RouteMapView) mapView).bindZoomControls(getView().findViewById(R.id.zoomPlusIB),
        getView().findViewById(R.id.zoomMinusIB));
  }

  @Override
  protected void centerMapOnTarget() {

    if (mapMode == MapAction.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME) {
      final LocationProvider locationProvider = LocationProvider.getInstance();
      final Location lastLocation = locationProvider.getLastLocation();
      if (lastLocation != null) {
        ((RouteMapView) mapView).getMapViewPosition().a(
            lastLocation.getLatitude(), lastLocation.getLongitude());

      }
      return;
    }

    final int poiIdToCenter = getActivity().getIntent().getIntExtra("ID_POI_KEY_TO_CENTER", -1);
    if (poiIdToCenter > 0) {
      if (mapMode == MapAction.LOCATE_POI_TRIP_JOURNAL) {
        Poi poi = new Poi(getJournalDao().getEntry(poiIdToCenter), getDbHelper());
        if (((RouteMapView) mapView).showPoiWithImage(poi,
            JournalDao.loadThumbnail(poi.name, getActivity().getApplicationContext()))) {
          return;
        }
      } else {
        if (((RouteMapView) mapView).showPoi(Poi.findById(poiIdToCenter, getDbHelper()))) {
          return;
        }
      }
    }
    new AsyncTask<Integer, Integer, Object>() {

      @Override
      protected Object doInBackground(Integer... params) {
        return compute();
      }

      private Object compute() {
        try {
          ((RouteMapView) mapView).setAccomodation(Poi.findAccommodation(getDbHelper()));

          switch (mapMode) {
          case STREETS:
            if (streetViewIndex != -1) {
              ((RouteMapView) mapView).setStreeViewPath(StreetViewPaths.getStreetViewPaths(streetViewIndex,
                  getDbHelper()));
            }
            break;
          case ROUTAGE:
            final Poi poi = getRouteOrigin();
            final org.mapsforge.a.a.a destination = getSavedLatLong();
            final Poi destinationPoi = Poi.findById(destinationPoiId, getDbHelper());
            // Both ends must resolve; the origin's name is then returned and shown as the
            // destination label before the calculation starts.
            if (poi != null && destination != null) {
              ((RouteMapView) mapView).showRoute(destinationPoi, poi);
              return poi.name;
            }
            break;
          default:
            break;
          }
        } catch (Exception e) {

        }
        return null;
      }

      @Override
      protected void onPostExecute(Object result) {
        try {
          if (isActivityFinishing()) {
            return;
          }
          switch (mapMode) {
          case ROUTAGE:
            if (result != null) {
              destinationText.setText(result.toString());
              bottomBannerLayout.setVisibility(View.VISIBLE);
              destinationInfoLayout.setVisibility(View.VISIBLE);
              startRouteCalculation();
            }
            break;
          case STREETS:

            break;
          // Modes other than ROUTAGE and STREETS clear any earlier route.
          default:
            clearRoute();
            break;

          }
        } catch (Exception e) {

        }
        super.onPostExecute(result);
      }
    }.execute();
  }

  @Override
  public void clearRoute() {
    if (routeCalculator != null) {
      routeCalculator.stop();
    }
    bottomBannerLayout.setVisibility(View.GONE);
    destinationInfoLayout.setVisibility(View.INVISIBLE);
    if (routeModeContainer != null) {
      routeModeContainer.setVisibility(View.GONE);
    }
    ((RouteMapView) mapView).clearRouteOverlay();
    directionGallery.setAdapter(null);
    AppPreferences.setMapMode(2, MapAction.EXPLORATION.key, getActivity().getApplicationContext());
    AppPreferences.setCurrentDirection(-1, getActivity().getApplicationContext());

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    getLoaderManager().destroyLoader(0);
    mapMode = null;
    if (directionsDao != null) {
      directionsDao.close();
      directionsDao = null;
    }

    if (directionGallery != null) {
      directionGallery.setAdapter(null);
      directionGallery = null;
    }

    if (bottomBannerLayout != null) {
      bottomBannerLayout.removeAllViews();
      bottomBannerLayout = null;
    }
    destinationInfoLayout = null;
    routeModeContainer = null;
    estimatedTimeText = null;
    if (routeCalculator != null) {
      routeCalculator.release();
      routeCalculator = null;
    }
    pageChangeListener = null;
    mapMode = null;
  }

  /**
   * Reads the stored values afresh instead of using the loadSettings fields. In ROUTAGE mode, with
   * the stored end POI id set and either both coordinates or the stored start POI id present, it
   * returns the POI for the end id; otherwise it returns null.
   */
  public Poi getRouteOrigin() {
    final int destinationPoiId = AppPreferences.getStartPoiId(getActivity().getApplicationContext());
    final int startPoiId = AppPreferences.getEndPoiId(getActivity().getApplicationContext());
    final double savedLat = AppPreferences.getStartLat(getActivity().getApplicationContext());
    final double savedLon = AppPreferences.getStartLon(getActivity().getApplicationContext());
    final boolean hasCoords = mapMode == MapAction.ROUTAGE;
    Poi point = null;
    if (hasCoords && savedLat != -500.0 && savedLon != -500.0 && startPoiId != -1) {
      point = Poi.findById(startPoiId, getDbHelper());
    } else if (hasCoords && startPoiId != -1 && destinationPoiId != -1) {
      point = Poi.findById(startPoiId, getDbHelper());
    }
    return point;
  }

  /**
   * In ROUTAGE mode with startPoiId set, saved coordinates that are both not -500.0 give a value
   * built from them. Failing that, with both ids set, the POI for destinationPoiId is returned;
   * otherwise the result is null.
   */
  public org.mapsforge.a.a.a getSavedLatLong() {
    final boolean hasCoords = mapMode == MapAction.ROUTAGE;
    org.mapsforge.a.a.a point = null;
    if (hasCoords && savedLatitude != -500.0 && savedLongitude != -500.0 && startPoiId != -1) {
      point = new org.mapsforge.a.a.a(savedLatitude, savedLongitude);
    } else if (hasCoords && startPoiId != -1 && destinationPoiId != -1) {

      point = Poi.findById(destinationPoiId, getDbHelper());
    }
    return point;

  }

  @Override
  public boolean hasNoLocation() {
    // True before the map view exists or while it has no location yet.
    return mapView == null || ((RouteMapView) mapView).getLastLocation() == null;
  }

  @Override
  public void onLocationReceived(Location location, String subject, int subjectId, int indicationVisibility,
      String baloonText, boolean selectItem, int ctx, boolean checkCloser) {

  }

  @Override
  public boolean zoomToPoi(int poiId) {
    final Poi route = Poi.findById(poiId, getDbHelper());
    if (((RouteMapView) mapView).showPoi(route)) {
      final int zoomMax = ((RouteMapView) mapView).getZoomLevelMax();
      ((RouteMapView) mapView).getMapViewPosition().a((byte) (zoomMax - 2));
      return true;
    }
    return false;
  }

  @Override
  public void onNorthOrientationChanged(float degrees) {
    ((RouteMapView) mapView).setNorthOrientation(Math.round(degrees));
  }

  @Override
  public void onCompassHeadingChanged(float heading) {
    ((RouteMapView) mapView).setNorthOrientation(Math.round(heading));
  }

}
