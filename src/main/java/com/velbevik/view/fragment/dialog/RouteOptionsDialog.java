/*
 * A dialog fragment that offers ways to start a route to the destination stored in its arguments
 * under "end_location_id": from the current device location, from a previous place, from the saved
 * accommodation, or by picking a point on the map. onViewCreated wires the rows and adds two child
 * fragments, and onActivityCreated fills the previous-place label and the accommodation row off
 * the main thread. onClick dispatches each choice, and location fixes arrive through
 * onLocationReceived, which can hand them to startRoute. The current-location, previous-place and
 * accommodation paths check their points against the MapRegion cached by router(). When a check
 * fails, a confirm dialog is shown, and onConfirm turns that dialog's id into a web maps link that
 * opens in the browser.
 */
package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.services.LocationService;
import com.velbevik.types.MapAction;
import com.velbevik.types.MapLocationType;
import com.velbevik.types.RouteOrigin;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.Poi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.ride.RideLauncher;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.OnClickWhenDisableButton;
import com.velbevik.view.fragment.SimpleWaitingGPSFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.transportmode.TransportModeSelectFragment;

import org.mapsforge.a.a.a;

/**
 * Acts as the click listener for every choice row, receives confirm callbacks from the dialogs it
 * shows, and hears transport mode picks from its child selector.
 */
public class RouteOptionsDialog extends PermissionAwareFragment implements View.OnClickListener,
        ResultDialogFragment.ResultListener, TransportModeSelectFragment.ModeSelectionListener {

    /**
     * Starts disabled until a fix is held and location is available; its enabled-click listener
     * runs before onClick and can stop the click.
     */
    private OnClickWhenDisableButton currentLocationButton;

    /**
     * Latest fix stored by onLocationReceived; it is null until one arrives and is cleared in
     * onDestroy.
     */
    protected Location lastLocation;

    /**
     * Set to true by markDirty each time onLocationReceived stores a new fix.
     */
    boolean dirty = false;

    protected View previousPoiButton;

    /**
     * Keeps a second route check from starting while one is running: startRoute sets it just
     * before its background check, and that check's result clears it.
     */
    private boolean routeRequested = false;

    /**
     * Region cached by router(); built on first use and reset to null in onDestroy, so a later
     * call rebuilds it.
     */
    protected MapRegion router;

    /**
     * Child fragment that waits for a GPS fix; the field keeps it across view recreation, and the
     * "gps_container" tag lookup recovers it when the field is null.
     */
    WaitingGPSFragment gpsFragment;

    /**
     * Removes any dialog already shown under this class name, so only one copy is on screen. Later
     * steps read "end_location_id", "MODE_KEY", "previous_location_id" and the show flags from
     * these arguments.
     */
    public static RouteOptionsDialog newInstance(final FragmentManager fm, final Bundle args) {
        ResultDialogFragment.removeFragmentByTag(fm, RouteOptionsDialog.class.getName());
        final RouteOptionsDialog returnedFragment = new RouteOptionsDialog();
        returnedFragment.setArguments(args);
        returnedFragment.show(fm, RouteOptionsDialog.class.getName());
        return returnedFragment;
    }

    @Override
    public View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container,
            final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_route_user_activity, container, false);

        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentManager fm = getChildFragmentManager();

        // The tag check stops a second mode selector from being added when the child manager has
        // already restored the first one.
        if (fm.findFragmentByTag("route_mode_container") == null) {
            final TransportModeSelectFragment routeModeFragment = new TransportModeSelectFragment();
            fm.beginTransaction().add(R.id.routeModeContainer, routeModeFragment, "route_mode_container")
                    .commit();
        }

        // we may retrieve old fragment so no need to create a new one in that case
        if (gpsFragment == null) {
            gpsFragment = (WaitingGPSFragment) fm.findFragmentByTag("gps_container");
            if (gpsFragment == null) {
                gpsFragment = new SimpleWaitingGPSFragment();
                fm.beginTransaction().add(R.id.gpsContainer, gpsFragment, "gps_container")
                        .commit();
            }
        }

        currentLocationButton = (OnClickWhenDisableButton) view.findViewById(R.id.currentLocationBtn);

        setLocationServiceEnabled(3992, false);

        final Bundle args = getArguments();

        final AppState appState = AppState.getInstance(getActivity().getApplicationContext());

        // The previous-place row is shown whenever show_previous_btn is set, but its button is
        // enabled only if a positive previous_location_id was also passed; -1 is the default when
        // the key is missing.
        final int prevPlcId = args.getInt("previous_location_id", -1);
        final boolean showPrevious = args.getBoolean("show_previous_btn", false);
        boolean prevEnabled = showPrevious && prevPlcId > 0;

        if (!appState.isLoadingData) {
            view.findViewById(R.id.transPortInfoRow).setVisibility(View.GONE);
        }

        currentLocationButton.setOnClickListener(this);

        // lastLocation stays null until onLocationReceived runs, so on first display the button
        // starts disabled and is enabled there once a fix arrives.
        if (!AppUtils.isLocationAvailable(getActivity().getApplicationContext())
                || lastLocation == null) {
            currentLocationButton.setEnabled(false);
        } else {
            currentLocationButton.setEnabled(true);
        }

        // The button is disabled first and re-enabled only on the path that returns false, which
        // is reached when the permission check passes and a fix that is not rejected is held.
        // Every path that returns true leaves the button disabled.
        currentLocationButton.setOnClickWhenEnabledListener(new OnClickWhenDisableButton.OnClickWhenEnabledListener() {
            @Override
            public boolean onClickWhenEnabled() {
                currentLocationButton.setEnabled(false);

                // Either of the two result codes checked here ends the handling with true; the
                // second also shows a dialog with Cancel and Settings buttons asking the user to
                // turn on location permission.
                final int res = ((BaseMtripActivity) getActivity()).checkPermission(true, 51);
                if (res == 1140) {
                    return true;
                } else if (res == 1149) {
                    ActivityLauncher.showMessageDialog(getActivity().getSupportFragmentManager(),
                            getString(R.string.Cancel), getString(R.string.Settings), getString(
                                    R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                                    getString(R.string.app_icone_name)), 1445, null);
                    return true;
                }

                // With no fix yet, the GPS child fragment starts waiting and gets this button's
                // id, the same id that onLocationReceived tests before it calls startRoute.
                if (lastLocation == null) {
                    if (gpsFragment != null) {
                        gpsFragment.startWaiting(false, R.id.currentLocationBtn);
                    }
                    return true;
                }
                if (((BaseMtripActivity) getActivity()).isLocationRejected(lastLocation)) {
                    return true;
                }

                currentLocationButton.setEnabled(true);
                return false;
            }
        });

        view.findViewById(R.id.locateOnMapTR).setOnClickListener(this);

        previousPoiButton = view.findViewById(R.id.previousPoiBtn);
        previousPoiButton.setEnabled(prevEnabled);

        view.findViewById(R.id.previousTR).setVisibility(showPrevious ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tableRow5Sep).setVisibility(showPrevious ? View.VISIBLE : View.GONE);

        previousPoiButton.setOnClickListener(this);

        view.findViewById(R.id.yourAccoBtn).setOnClickListener(this);
        // The accommodation row starts hidden, and the background task in onActivityCreated shows
        // it only when a suitable accommodation exists.
        view.findViewById(R.id.yourAccommodationTR).setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // DatabaseManager lookups run off the main thread; the result array is {accommodation shown,
        // previous-place label}.
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(final Void... params) {
                // subtitle stays empty unless a previous place is shown, and it is returned on
                // every path, including after an exception.
                String subtitle = "";
                try {
                    final Bundle args = getArguments();
                    final int prevPlcId = args.getInt("previous_location_id", -1);
                    final boolean showPrevious = args.getBoolean("show_previous_btn", false);

                    if (showPrevious && prevPlcId > 0) {
                        // The label comes from the entry found for KY_CURRENT_SUBJECT;
                        // previous_location_id only decides whether this lookup runs.
                        int subjId = args.getInt("KY_CURRENT_SUBJECT", -1);

                        ActivityDateHelper p = ActivityDateHelper.find(getDbHelper(),
                                subjId);
                        subtitle = p.label;
                    }

                    // Accommodation is considered only once the map is ready; otherwise the
                    // fallback result at the end hides the row.
                    if (!isActivityFinishing()
                            && AppState.getInstance(getActivity().getApplicationContext()).isMapReady) {
                        boolean accoShown = false;
                        if (args.getBoolean("show_acco_btn", false)) {
                            final Poi accommodation = Poi.findAccommodation(getDbHelper());
                            final int dest = args.getInt("end_location_id", -1);
                            // The row is offered only if the accommodation exists, is displayed
                            // and is not the destination itself. For example, an accommodation id
                            // of 12 with end_location_id 12 gives false.
                            accoShown = accommodation != null && accommodation.isDisplayed() && accommodation.id != dest;
                        }
                        return new Object[] { accoShown, subtitle };
                    }
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return new Object[] { false, subtitle };
            }

            @Override
            protected void onPostExecute(final Object[] array) {
                super.onPostExecute(array);

                // Guards against the activity closing while the lookup ran; the length check
                // matches the two-slot array that doInBackground builds.
                if (isActivityFinishing() || array == null || array.length != 2) {
                    return;
                }

                final View view = getView();
                if (view != null) {
                    // array[0] holds a Boolean, so the round trip through toString and valueOf
                    // gives back the same value.
                    final Boolean ownAccommodation = Boolean.valueOf(array[0].toString());

                    view.findViewById(R.id.yourAccoBtn).setEnabled(ownAccommodation);
                    view.findViewById(R.id.yourAccommodationTR).setVisibility(
                            !ownAccommodation ? View.GONE : View.VISIBLE);
                    final IconTextView prevText = (IconTextView) view.findViewById(R.id.previousITV);
                    prevText.setText(array[1].toString());
                    prevText.setTypeface(FontUtils.getTypeface(getActivity()
                            .getApplicationContext()));
                }
            }

        }.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        router = null;
        currentLocationButton = null;
        lastLocation = null;
        previousPoiButton = null;
        gpsFragment = null;
    }

    /**
     * Receives location updates; clickedViewId tells which view asked for the location.
     */
    @Override
    public final void onLocationReceived(final int code, final int clickedViewId, final Location loc) {
        if (isActivityFinishing()) {
            return;
        }

        // A fix equal to the one already held changes nothing, so repeated updates neither repeat
        // the map-area check nor start a route again.
        if (MapUtils.isSameLocation(lastLocation, loc)) {
            return;
        }

        lastLocation = loc;
        markDirty();

        currentLocationButton.setEnabled(lastLocation != null);

        // For fixes not requested by the current-location button, only the button's text color
        // changes: dark grey if the point lies in the map area, light grey if not. A failed check
        // yields null and leaves the color as it is.
        if (clickedViewId != R.id.currentLocationBtn) {
            new AsyncTask() {
                @Override
                protected Boolean doInBackground(final Object... params) {
                    Boolean checkResult = null;
                    try {
                        checkResult = ((BaseMtripActivity) getActivity()).isLocationInMapArea(
                                lastLocation, getDbHelper(), false);
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }

                    return checkResult;
                }

                @Override
                protected void onPostExecute(final Object object) {
                    final Boolean checkResult = (Boolean) object;
                    super.onPostExecute(checkResult);

                    if (checkResult == null || isActivityFinishing() || currentLocationButton == null) {
                        return;
                    }

                    currentLocationButton.setTextColor(checkResult ? AppUtils.getColor(getActivity()
                            .getApplicationContext(), R.color.darkGreyColor) : AppUtils.getColor(
                            getActivity().getApplicationContext(), R.color.lightGreyColor));
                }
            }.execute();
        }

        // A fix requested by the current-location button goes straight on to routing.
        if (clickedViewId == R.id.currentLocationBtn) {
            startRoute(lastLocation);
        }
    }

    /**
     * A rejected location, or one outside the map area, stores a GPS_MODE value in preferences and
     * stops without routing. Otherwise the destination is checked against router() off the main
     * thread. Success dismisses the dialog and applies route settings from the location to
     * end_location_id. Failure shows the outside-bounds dialog, whose id onConfirm turns into a
     * web maps link starting from the provider's last location.
     */
    private void startRoute(final Location loc) {
        // Returns early while a check is pending, so repeated fixes or taps cannot queue a second
        // route.
        if (routeRequested) {
            return;
        }

        final int endLocId = getArguments().getInt("end_location_id", -1);

        if (((BaseMtripActivity) getActivity()).isLocationRejected(loc)) {
            AppPreferences.getInstance(getActivity().getApplicationContext()).setInt("GPS_MODE", 121120);
            return;
        }

        if (!((BaseMtripActivity) getActivity()).isLocationInMapArea(loc, getDbHelper(), true)) {
            AppPreferences.getInstance(getActivity().getApplicationContext()).setInt("GPS_MODE", 121120);
            return;
        }

        routeRequested = true;

        new AsyncTask() {
            @Override
            protected Boolean doInBackground(final Object... params) {

                Boolean checkResult = null;

                try {
                    final Poi dest = Poi.findById(endLocId, getDbHelper());
                    // Any exception is turned into false, so the user sees the outside-bounds
                    // dialog instead of nothing.
                    checkResult = router().contains(dest);
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    checkResult = false;
                }

                return checkResult;
            }

            @Override
            protected void onPostExecute(final Object object) {
                final Boolean checkResult = (Boolean) object;
                super.onPostExecute(checkResult);

                if (isActivityFinishing() || checkResult == null) {
                    return;
                }

                // The flag is cleared only once a non-null result arrives, so the guard in
                // startRoute stays closed for the whole check.
                routeRequested = false;

                if (checkResult) {
                    dismiss();
                    ActivityLauncher.applyRouteSettings(
                            endLocId,
                            new a(loc),
                            MapAction.ROUTAGE, getActivity(), true);
                } else {
                    BaseDialogFragment.showMessageWithButtons(getChildFragmentManager(),
                            getString(R.string.Cancel), getString(R.string.OK),
                            getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                            getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                            R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries);
                }
            }
        }.execute();
    }

    /**
     * Lazily builds the region used for the containment checks and caches it in the router field.
     * It is synchronized because it is called both from background tasks and from the main thread.
     * It starts from the selected area; in offline mode from a POI detail, the area found at the
     * destination replaces it when the destination lies outside. An exception is logged, and the
     * current field value, possibly null, is returned.
     */
    public final synchronized MapRegion router() {
        try {
            if (router == null) {
                // MODE_KEY must hold the name of a RouteOrigin constant; a missing or unknown name
                // throws before router is assigned, so it stays null.
                final RouteOrigin mode = RouteOrigin.valueOf(getArguments().getString("MODE_KEY"));
                final int endLocId = getArguments().getInt("end_location_id", -1);
                final AppState appState = AppState.getInstance(getActivity().getApplicationContext());

                // in offline mode, use the area holding the destination when the selected one does not
                router = MapRegion.loadSelectedArea(getDbHelper());
                if (appState.isOfflineMode && mode == RouteOrigin.POI_DETAIL) {
                    if (endLocId > 0) {
                        final Poi destination = Poi.findById(endLocId, getDbHelper());
                        if (!router.containsCoordinate(destination.getLatitude(),
                                destination.getLongitude())) {
                            router = MapRegion.findAt(destination, getDbHelper());
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }

        return router;
    }

    private synchronized void markDirty() {
        dirty = true;
    }

    /**
     * Handles OK on the three outside-bounds dialogs by id: the string id comes from startRoute
     * and the TRIP locate path, 1001 from the previous-place path, and 100 from the accommodation
     * path. Each builds a web maps link from a start point to the destination. Without an internet
     * connection it stops at checkInternet.
     */
    @Override
    public final void onConfirm(final int dialogId, final String dialogTag, final Object argument) {
        if (dialogId == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries
                || dialogId == 1001 || dialogId == 100) {
            if (!((BaseMtripActivity) getActivity()).checkInternet(R.string.You_are_not_connected_to_the_Internet)) {
                return;
            }
            new AsyncTask() {
                @Override
                protected String doInBackground(final Object... params) {
                    try {
                        if (dialogId == R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries) {
                            // The start point is the provider's last location, not the fix that
                            // startRoute checked; with no location, no link is built.
                            final Location loc = LocationProvider.getInstance().getLastLocation();
                            if (loc == null) {
                                return null;
                            }
                            final int dest = getArguments().getInt("end_location_id", -1);

                            final Poi destPoi = Poi.findById(dest, getDbHelper());
                            if (destPoi != null) {
                                return String
                                        .format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String
                                                .valueOf(loc.getLatitude()).replace(',', '.'), String.valueOf(
                                                loc.getLongitude())
                                                .replace(',', '.'), String.valueOf(destPoi.getLatitude())
                                                .replace(',', '.'), String.valueOf(destPoi.getLongitude())
                                                .replace(',', '.'));
                            }
                        } else if (dialogId == 1001) {
                            // From the previous location to the destination

                            final int startLocid = getArguments().getInt("previous_location_id", -1);
                            final int dest = getArguments().getInt("end_location_id", -1);

                            final Poi startPoi = Poi.findById(startLocid, getDbHelper());
                            final Poi destPoi = Poi.findById(dest, getDbHelper());

                            if (destPoi != null && startPoi != null) {
                                return String
                                        .format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String
                                                .valueOf(startPoi.getLatitude()).replace(',', '.'), String
                                                .valueOf(startPoi.getLongitude()).replace(',', '.'), String
                                                .valueOf(destPoi.getLatitude()).replace(',', '.'), String
                                                .valueOf(destPoi.getLongitude()).replace(',', '.'));
                            }

                        } else if (dialogId == 100) {

                            // From the accommodation to the destination
                            final int dest = getArguments().getInt("end_location_id", -1);

                            final Poi destPoi = Poi.findById(dest, getDbHelper());
                            final a yourAcco = Poi.findAccommodation(getDbHelper());

                            if (destPoi != null && yourAcco != null) {
                                return String
                                        .format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", String
                                                .valueOf(yourAcco.getLatitude()).replace(',', '.'), String
                                                .valueOf(yourAcco.getLongitude()).replace(',', '.'), String
                                                .valueOf(destPoi.getLatitude()).replace(',', '.'), String
                                                .valueOf(destPoi.getLongitude()).replace(',', '.'));
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }
                    // A null result, whether from an exception or a missing place, makes
                    // onPostExecute return without dismissing the dialog.
                    return null;
                }

                @Override
                protected void onPostExecute(final Object object) {
                    final String uri = (String) object;
                    super.onPostExecute(uri);

                    if (isActivityFinishing() || StringUtils.isEmpty(uri)) {
                        return;
                    }

                    dismiss();
                    ActivityLauncher.openUrlInBrowser(uri, (BaseMtripActivity) getActivity());
                }
            }.execute();
        }
    }

    @Override
    public final void onDismissed(final int dialogId) {

    }

    @Override
    public final void onCancel2(final int dialogId, final String dialogTag, final Object argument) {
    }

    @Override
    public final boolean isLocationEnabled() {
        return true;
    }

    /**
     * Dispatches the four route choices by view id; an exception from any branch is logged, not
     * thrown.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
            case R.id.previousPoiBtn:
                final int destLocId = getArguments().getInt("end_location_id", -1);
                final int startLocid = getArguments().getInt("previous_location_id", -1);
                // onViewCreated already disables this button when the id is not positive.
                if (startLocid <= 0) {
                    return;
                }
                new AsyncTask() {

                    @Override
                    protected void onPreExecute() {
                        if (previousPoiButton != null) {
                            previousPoiButton.setEnabled(false);
                        }
                        ((BaseMtripActivity) getActivity()).showProgress(95);
                    }

                    @Override
                    protected Boolean doInBackground(final Object... params) {
                        Boolean checkResult = null;

                        try {
                            final Poi start = Poi.findById(startLocid, getDbHelper());
                            final Poi dest = Poi.findById(destLocId, getDbHelper());
                            if (start == null || dest == null) {
                                return null;
                            }

                            final AppState appState = AppState.getInstance(getActivity().getApplicationContext());
                            // Offline, both points must map to the same region; online, both must
                            // lie inside router(). For example, a start in one region and a
                            // destination in another fails offline.
                            if (appState.isOfflineMode) {
                                final MapRegion destRegion = MapRegion.findAt(dest, getDbHelper());
                                final MapRegion startRegion = MapRegion.findAt(start, getDbHelper());
                                checkResult = startRegion.equals(destRegion);
                            } else {
                                // router() fills the field, so the second check can read router
                                // directly.
                                checkResult = (router().contains(new a(start.getLatitude(),
                                        start.getLongitude())) &&
                                        router.contains(new a(dest.getLatitude(),
                                                dest.getLongitude())));
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e, false);
                        }
                        return checkResult;
                    }

                    @Override
                    protected void onPostExecute(final Object object) {
                        final Boolean checkResult = (Boolean) object;
                        if (!isActivityFinishing()) {

                            if (previousPoiButton != null) {
                                previousPoiButton.setEnabled(true);
                            }

                            ((BaseMtripActivity) getActivity()).hideProgress(95);

                            // A null result, from a missing place or an exception, only hides the
                            // progress and shows nothing else.
                            if (checkResult != null) {
                                if (checkResult) {
                                    // The destination id comes first, then the start id.
                                    ActivityLauncher.applyMapSettings(destLocId, startLocid,
                                            MapAction.ROUTAGE, getActivity());
                                    dismiss();
                                } else {
                                    BaseDialogFragment.showMessageWithButtons(
                                            getChildFragmentManager(),
                                            getString(R.string.Cancel),
                                            getString(R.string.OK),
                                            getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                                            getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                            1001);
                                }
                            }
                        }
                    }
                }.execute();

                break;
            case R.id.yourAccoBtn:
                // This branch runs on the main thread. A missing accommodation or destination
                // throws on getLatitude, and the outer catch logs it. onActivityCreated shows this
                // row only when a displayed accommodation other than the destination was found.
                final Poi accommodation = Poi.findAccommodation(getDbHelper());
                final int dest = getArguments().getInt("end_location_id", -1);
                final Poi destPoi = Poi.findById(dest, getDbHelper());
                if (router().contains(new a(accommodation.getLatitude(), accommodation.getLongitude()))
                        && router.contains(new a(destPoi.getLatitude(), destPoi
                                .getLongitude()))) {
                    dismiss();
                    ActivityLauncher.applyMapSettings(dest, accommodation.id, MapAction.ROUTAGE,
                            getActivity());
                } else {
                    BaseDialogFragment.showMessageWithButtons(getChildFragmentManager(), getString(R.string.Cancel),
                            getString(R.string.OK),
                            getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                            getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                            100);
                }
                break;

            case R.id.currentLocationBtn:
                // Taps are ignored while the check in startRoute is pending.
                if (routeRequested) {
                    return;
                }

                ((BaseMtripActivity) getActivity()).getLocationHelper().setActive(LocationService.requestId, true);

                // Without a fix, the location service starts tagged with this button's id, which
                // onLocationReceived checks before it calls startRoute. With a fix, a GPS_MODE
                // value is stored and routing starts at once.
                if (lastLocation == null) {
                    LocationService.startLocationService(((BaseMtripActivity) getActivity()), true,
                            R.id.currentLocationBtn);
                } else {
                    AppPreferences.getInstance(getActivity().getApplicationContext()).setInt("GPS_MODE", 2);

                    startRoute(lastLocation);
                }

                break;

            case R.id.locateOnMapTR:
                // POI_DETAIL opens the map picker at the destination at once. TRIP first loads the
                // destination and the region in the background and opens the picker only if the
                // region holds the destination; otherwise it shows the outside-bounds dialog.
                final RouteOrigin mode = RouteOrigin.valueOf(getArguments().getString("MODE_KEY"));
                switch (mode) {
                case POI_DETAIL:
                    final int endLocId = getArguments().getInt("end_location_id", -1);
                    final Poi poi = Poi.findById(endLocId, getDbHelper());
                    final MapRegion fromStore = router();
                    // Zoom is one past the region's maxZoom, so 16 gives 17; with no region, -1 is
                    // passed for both zoom and city.
                    ActivityLauncher.openLocateOnMap(getParentFragment(), getActivity(),
                            poi.getLatitude(), poi.getLongitude(),
                            fromStore != null ? (fromStore.maxZoom + 1) : -1, endLocId,
                            fromStore != null ? fromStore.cityId : -1, MapLocationType.FOR_ROUTAGE_POI_DETAIL);
                    dismiss();
                    break;
                case TRIP:
                    new AsyncTask<Void, Void, Object[]>() {
                        @Override
                        protected Object[] doInBackground(final Void... params) {
                            try {
                                final int destId = getArguments().getInt("end_location_id", -1);

                                final Poi dest = Poi.findById(destId, getDbHelper());
                                final MapRegion router = router();

                                return new Object[] { dest, router };
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Object[] array) {
                            super.onPostExecute(array);

                            if (isActivityFinishing()) {
                                return;
                            }

                            // A null array from an exception, or a missing destination or region,
                            // falls through to the outside-bounds dialog.
                            if (array != null && array[0] != null && array[1] != null) {
                                final Poi poi = (Poi) array[0];
                                final MapRegion router = (MapRegion) array[1];

                                if (router.containsCoordinate(poi.getLatitude(), poi.getLongitude())) {
                                    ActivityLauncher.openLocateOnMap(
                                            getParentFragment(),
                                            getActivity(),
                                            poi.getLatitude(),
                                            poi.getLongitude(),
                                            router.maxZoom + 1,
                                            poi.id,
                                            router.cityId,
                                            MapLocationType.FOR_ROUTAGE_TRIP
                                            );

                                    dismiss();
                                    return;
                                }
                            }

                            BaseDialogFragment.showMessageWithButtons(getChildFragmentManager(),
                                    getString(R.string.Cancel), getString(R.string.OK),
                                    getString(R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries),
                                    getString(R.string.Do_you_want_to_show_this_location_in_the_Maps_application__),
                                    R.string.At_least_one_of_the_locations_is_outside_the_map_boundaries);
                        }
                    }.execute();
                    break;
                default:
                    break;
                }
                break;

            default:
                break;
            }
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Modes 1 to 3 need no action here. Mode 4 requests a ride to the destination, but only when a
     * non-empty ride API key is set and the destination exists. Any other value is ignored.
     */
    @Override
    public void onModeSelected(final int mode) {
        String uberKey;
        switch (mode) {
        case 1:
            return;
        case 2:
            return;
        case 3:
            return;
        case 4:
            uberKey = getString(R.string.uber_api_key);
            if (!StringUtils.isEmpty(uberKey)) {
                final Poi dest = Poi.findById(getArguments().getInt("end_location_id", -1), getDbHelper());
                if (dest != null) {
                    RideLauncher.requestRide(dest.getLocation(), "", uberKey, StringUtils.normalize(dest.address), getActivity().getApplicationContext());
                }
            }
            break;
        default:
            break;
        }
    }
}
