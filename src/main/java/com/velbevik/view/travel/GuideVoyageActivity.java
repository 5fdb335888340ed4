/*
 * Shows the current trip as a scrolling list built from a background cursor load of the
 * destination list query, with a header that fades in as the list scrolls, pull-to-refresh that
 * starts a forced sync, and a row for remembering the ship's location. Every load runs the same
 * query whatever its id. onLoadFinished creates or updates the TravelActions adapter, restores a
 * saved scroll position, and uses the loader id to decide on dialogs, clearing importer state and
 * hiding the progress view. While resumed, modeReceiver restarts loads by fbMode code, and
 * infoReceiver passes download broadcasts through a 200 ms debounce to BroadcastMessageHandler,
 * which shows error dialogs and forwards the intent to visible download holders. The shared flags
 * firstLoad and syncPending stop that forwarding while a load is running or the list is being torn
 * down.
 */
package com.velbevik.view.travel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.handler.ContentDownloader;
import com.velbevik.handler.MapNavigator;
import com.velbevik.handler.VoyageImporter;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.PoiInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.model.travel.Voyage;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.waiting.DotProgressView;
import com.velbevik.view.fragment.accommodation.AccommodationFormFragment;
import com.velbevik.view.fragment.accommodation.AccommodationSearchFragment;
import com.velbevik.view.fragment.accommodation.ActionDialogFragment;
import com.velbevik.view.fragment.accommodation.TransportFormFragment;
import com.velbevik.view.fragment.dialog.AddTripItemDialog;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;
import com.velbevik.view.fragment.flight.FlightFormFragment;
import com.velbevik.view.fragment.journal.JournalOptionsDialog;
import com.velbevik.view.fragment.map.ShipMapFragment;
import com.velbevik.view.fragment.menu.MenuItemsDialog;
import com.velbevik.view.fragment.setting.AppSettingsDialog;
import com.velbevik.view.fragment.setting.SettingsOptionsFragment;
import com.velbevik.view.fragment.travel.TripDetailsFragment;
import com.velbevik.view.loader.CursorDataLoader;
import com.velbevik.view.editor.VoyageMenuActions;
import com.velbevik.view.travel.pager.TravelActions;
import com.velbevik.view.travel.holder.AbstractDownloadHolder;
import com.velbevik.view.travel.holder.SurveyViewHolder;
import com.velbevik.view.travel.startup.LocationPermissionTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class GuideVoyageActivity extends BaseMtripActivity implements LoaderManager.LoaderCallbacks, ScrollViewParallaxAnim.ScrollListener, AccommodationFormFragment.Listener, TransportFormFragment.Listener, AccommodationSearchFragment.AccommodationListener, AddTripItemDialog.Listener, SingleChoiceListDialog.ItemChoiceListener, FlightFormFragment.Listener, JournalOptionsDialog.OptionsListener, ShipMapFragment.Listener, SettingsOptionsFragment.SettingsListener, TripDetailsFragment.Listener, LocationPermissionTask.TripTrackingHost {

    /**
     * Red, green and blue channels of the top bar colour, split out in startBackgroundServices so
     * that onScrollChanged can rebuild the colour with an alpha that depends on the scroll.
     */
    private int headerRed;
    private int headerGreen;
    private int headerBlue;
    /**
     * Used for the pressed and disabled entries of the header text ColorStateList, in the order
     * set by colorStateSpec.
     */
    private int darkGreyColor;
    private int lightGreyColor;
    private TextView uploadButton;
    private TextView titleView;
    private TextView settingView;
    private View myTripView;
    private DotProgressView loadingView;
    private View headerView;
    private SwipeRefreshLayout swipeRefresh;
    private StickyListHeadersRecyclerGridView recyclerList;
    /**
     * Receives the intents that infoReceiver collects; onDestroy sets it to null, and after that
     * infoReceiver drops every broadcast.
     */
    private BroadcastMessageHandler broadcastHandler = new BroadcastMessageHandler(this);
    /**
     * Hidden when a load returns no data or the loader resets; every such call is guarded against
     * null.
     */
    private TravelActions.FooterCallback footerCallback;
    /**
     * While true, onPause leaves the stored scroll position alone. prepareTripSwitch,
     * markSkipPauseSave and onOpenTripList set it, and nothing in this class sets it back to
     * false, so the position stored before leaving survives every later pause of this instance.
     */
    private boolean skipPauseSave = false;
    private TravelActions travelAdapter;
    /**
     * flightFilter pairs with modeReceiver and downloadFilter with infoReceiver; both pairs are
     * registered in onResume and removed in onPause.
     */
    private IntentFilter flightFilter = new IntentFilter("com.velbevik.dl6");
    private IntentFilter downloadFilter = new IntentFilter("com.velbevik.dl");
    /**
     * Set to true at the start of each background load and to false in onLoadFinished; while it is
     * true, the handler does not pass broadcasts to row holders that may be about to be rebound.
     */
    private boolean firstLoad = true;

    /**
     * Ship location row and its controls. setShipLocationVisible shows or hides them after each
     * load.
     */
    private View rememberShipLayout;
    private View rememberShipButton;
    private View directionButton;
    private SwitchButton rememberShipSwitch;

    /**
     * Reacts to the "fbMode" extra by restarting loads. The default of -1 matches no branch, so an
     * intent without the extra does nothing. It runs only between onResume and onPause, because
     * those are the only places it is registered and unregistered.
     */
    private final BroadcastReceiver modeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context parent, Intent intent) {
            // A broadcast can arrive after finish() has been called, and restarting loaders or
            // showing dialogs then would act on a closing screen.
            if (isFinishing()) {
                return;
            }

            int mode = intent.getIntExtra("fbMode", -1);
            if (mode == 124) {
                // Only turns the spinner on; the branches below turn it off again through
                // resetLoadingState.
                setRefreshing(true);
            } else if (mode == 121121) {
                // Request code 7 goes with this alert. The list is then reloaded through loader 5,
                // which onLoadFinished allows to hide the progress view even when the cursor's
                // first column is 0.
                showAlertDialog(ViewUtils.getSettingsLabel(parent), getString(R.string.try_again), getString(R.string.You_are_not_connected_to_the_Internet), 7);
                resetLoadingState();

                restartLoaderWithData(5);

            } else if (mode == 121) {
                // The error toast appears only when requireNetwork returns true; in either case
                // the loading state is reset and loader 5 restarts.
                if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                    GuideUtils.showShortToastRes(GuideVoyageActivity.this, R.string.An_error_has_occured__please_try_later);
                }
                resetLoadingState();

                restartLoaderWithData(5);

            } else if (mode == 122) {

                // reloadWithLoader does the same reset and restart as the two branches above, in
                // one call.
                reloadWithLoader(5);

            } else if (mode == 502) {

                // The "voy_id1" extra chooses loader 2 or 3. onLoadFinished shows the pending
                // dialog for both ids, but clears importer state only for id 2.
                boolean isList = intent.getBooleanExtra("voy_id1", false);
                if (recyclerList != null) {
                    // A position is stored only when the stored value is 0 or less, so an earlier
                    // saved position wins. For example, nothing stored and row 7 fully visible
                    // stores 7; onLoadFinished then scrolls back to row 7 and removes the key.
                    int visiblePos = recyclerList.getLastCompletelyVisiblePosition();
                    if (visiblePos > 0 && preferences.getInt("KY_KEY_SCROLL_STATE_TRAVEL") <= 0) {
                        preferences.setInt("KY_KEY_SCROLL_STATE_TRAVEL", visiblePos);
                    }
                }
                resetLoadingState();

                restartLoaderWithData(isList ? 2 : 3);

            } else if (mode == 501) {

                // Unlike the other branches, this one passes no bundle and does not reset the
                // spinner, progress view or trip button.
                getSupportLoaderManager().restartLoader(4, null, GuideVoyageActivity.this);

            } else if (mode == 500) {

                // Resets the loading state, then restarts loader 1 with the KY_DATA flag.
                reloadWithLoader(1);

            }
        }
    };

    /**
     * Builds the same loader for every id; the id is read back only in onLoadFinished to choose
     * side effects. The lint warning is silenced because the anonymous loader class writes
     * firstLoad on this activity.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public Loader<CursorDataLoader.Result<Voyage>> onCreateLoader(final int i, Bundle bundle) {
        return new CursorDataLoader(getApplicationContext()) {

            @Override
            public final Object loadInBackground() {
                // Runs on the loader's background thread, so loadTravelData must not touch views.
                return loadTravelData();
            }

            private CursorDataLoader.Result<Voyage> loadTravelData() {
                // Written from the background thread. While it is true, BroadcastMessageHandler
                // stops forwarding intents to row holders.
                firstLoad = true;
                try {
                    // Fetch Data
                    DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
                    // Only the cursor's first row is used to build the Voyage. The cursor goes out
                    // with it so the adapter can bind the rows, and a null or empty cursor yields
                    // null, which onLoadFinished treats as an empty trip.
                    Cursor cursor = DestinationQueries.queryDestinationList(db);
                    if (cursor != null && cursor.moveToFirst()) {
                        Voyage voyage = VoyageQueries.parseVoyage(db, cursor, GroupInfo.loadCurrent(db));
                        return new CursorDataLoader.Result<>(cursor, voyage);
                    }
                    return null;
                } catch (Exception exception) {
                    // Any failure in the query or parse is logged and turned into a null result,
                    // so the UI shows an empty list instead of crashing.
                    AppUtils.logError(exception, false);
                    return null;
                }
            }

            @Override
            protected final void onStartLoading() {
                // Forcing a load on every start means a returning screen always re-reads the
                // database instead of getting a cached result.
                forceLoad();
                super.onStartLoading();
            }

        };
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Unchecked cast: the only loader created here returns CursorDataLoader.Result<Voyage> or
        // null.
        CursorDataLoader.Result<Voyage> result = (CursorDataLoader.Result<Voyage>) data;
        loader.getId();
        try {
            // onDestroy sets swipeRefresh to null, so that check catches a load that finishes
            // after teardown. The finally block below still runs after this return.
            if (isFinishing() || swipeRefresh == null) {
                return;
            }

            // From here on, download broadcasts may reach the row holders again.
            firstLoad = false;
            if (result == null) {
                // Release resources
                if (travelAdapter != null) {
                    travelAdapter.swapCursor(null);
                }
                if (footerCallback != null) {
                    footerCallback.hide();
                }
                return;
            } else {
                // The adapter is created once, on the first non-null result; later loads swap data
                // into it so the RecyclerView keeps the same adapter.
                if (travelAdapter == null) {
                    travelAdapter = new TravelActions(result.cursor, result.voyage, getApplicationContext(), adapterListener);
                    recyclerList.setAdapter(travelAdapter);
                } else {
                    travelAdapter.swapData(result);
                }

                // Restores the position saved by onPause or modeReceiver once, then removes the
                // key. For example, a stored 12 and a non-empty result scroll to 12, and the next
                // load does not scroll again.
                int scroll = preferences.getInt("KY_KEY_SCROLL_STATE_TRAVEL");
                if (scroll > 0 && result.getCount() > 0) {
                    recyclerList.smoothScrollToPosition(scroll);
                    preferences.removeKey("KY_KEY_SCROLL_STATE_TRAVEL");
                }

                // Ids 2 and 3 come from the fbMode 502 branch. The popup is shown only when a
                // voyage is present and has not ended.
                if (loader.getId() == 3 || loader.getId() == 2) {
                    TravelTaskLauncher.showPendingDialog(this);

                    if (!(result.voyage == null || result.voyage.hasEnded())) {
                        TravelTaskLauncher.maybeShowPopup(this);
                    }
                }
                // Only id 2 with a loaded voyage clears the importer's state. A failure there is
                // logged so it cannot stop the rest of the result handling.
                if (loader.getId() == 2 && result.voyage != null) {
                    // Reset session data
                    try {
                        VoyageImporter.clearState();
                    } catch (Exception exception) {
                        AppUtils.logError(exception, false);
                    }
                }
            }
        } finally {
            // The progress view is hidden only when a voyage is loaded and either the rows are
            // present with a first-column value above 0, or the load is loader 5. For example, a
            // loader 20 result whose first column reads 0 leaves the progress view showing.
            if (result != null && result.voyage != null && ((result.getCount() > 0 && result.cursor != null && result.cursor.getInt(0) > 0) || loader.getId() == 5) && loadingView != null) {
                loadingView.hide();
            }
            // Runs for every result, including null, so the ship row disappears when the trip has
            // no offline map or the load failed.
            setShipLocationVisible(result != null && result.voyage != null && result.voyage.hasOfflineMap);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (isFinishing()) {
            return;
        }
        if (travelAdapter != null) {
            travelAdapter.swapCursor(null);
        }
        if (footerCallback != null) {
            footerCallback.hide();
        }
    }

    /**
     * Runs when the adapter reports the trip as closed. It destroys loader 0, sets syncPending so
     * the handler stops touching rows, and detaches the adapter before releasing it so the list
     * never binds a released adapter.
     */
    public final void resetTravelView() {
        rememberShipLayout.setVisibility(View.GONE);
        getSupportLoaderManager().destroyLoader(0);
        syncPending = true;
        if (recyclerList != null) {
            recyclerList.setAdapter(null);
        }

        if (travelAdapter != null) {
            travelAdapter.release();
            travelAdapter = null;
        }

        // A ship map left on screen from the closed trip is removed by its fragment tag.
        Fragment mapFrag = getSupportFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP_CRUISE");
        if (mapFrag != null) {
            getSupportFragmentManager().beginTransaction().remove(mapFrag).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Views and listeners are set to null after super.onDestroy. Late loader results and
        // handler messages then meet the null checks in onLoadFinished, setRefreshing and the
        // handler and return early.
        getSupportLoaderManager().destroyLoader(0);
        syncPending = true;
        if (recyclerList != null) {
            recyclerList.setAdapter(null);
            recyclerList = null;
        }
        if (travelAdapter != null) {
            travelAdapter.release();
            travelAdapter = null;
        }

        swipeRefresh = null;
        flightFilter = downloadFilter = null;
        infoReceiver = null;
        myTripView = null;
        loadingView = null;

        // Clean references
        uploadButton = null;
        titleView = settingView = null;
        myTripView = null;
        // With the handler gone, infoReceiver ignores any broadcast still being delivered.
        broadcastHandler = null;
        footerCallback = null;
        headerView = null;
        adapterListener = null;

        rememberShipSwitch = null;
        directionButton = rememberShipLayout = rememberShipButton = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen allows row updates from download broadcasts again after a
        // teardown or pause set syncPending.
        syncPending = false;

        // Listen for download progress
        Context appContext = getApplicationContext();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        // Registered on every resume and unregistered on every pause, so broadcasts reach this
        // screen only while it is in the foreground.
        broadcastManager.registerReceiver(modeReceiver, flightFilter);
        broadcastManager.registerReceiver(infoReceiver, downloadFilter);

        // A forced sync starts on every resume, with both flags false; the pull-to-refresh path
        // passes true for both.
        AutoSyncLauncher.startForcedSync(appContext, false, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Unregistering here keeps the receivers from piling up across resume and pause cycles.
        broadcastManager.unregisterReceiver(infoReceiver);
        broadcastManager.unregisterReceiver(modeReceiver);

        // The last fully visible row is saved on each pause, unless a trip switch has already
        // stored the position to keep.
        if (!skipPauseSave && recyclerList != null) {
            preferences.setInt("KY_KEY_SCROLL_STATE_TRAVEL", recyclerList.getLastCompletelyVisiblePosition());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 115 starts the location service, 81 is a picked gallery image and 84 a photo from the
        // camera. The two image results mark a new journal before the trip is built from the
        // image.
        if (requestCode == 115) {
            LocationService.startLocationService(this, true, 3992);

        } else if (requestCode == 81) {
            if (resultCode == RESULT_OK && data != null) {
                // User has launched image gallery and selected an image
                AppPreferences.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
                TravelTaskLauncher.createTripFromUri(this, data.getData());
            }
        } else if (requestCode == 84) {
            if (resultCode == RESULT_OK) {
                // User has taken a picture
                AppPreferences.getInstance(getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
                // The camera result carries no data, so the image path is read from the
                // "C_IMAGE_FILE_NAME_" preference and turned into a Uri.
                TravelTaskLauncher.createTripFromUri(this, AppUtils.getFileUri(getApplicationContext(), new File(preferences.getString("C_IMAGE_FILE_NAME_"))));
            }
        }
    }

    /**
     * Before leaving for the trip list: the list's position is stored now, and the pause that
     * follows keeps it.
     */
    private void prepareTripSwitch() {
        // Overwrites any position already stored, unlike the modeReceiver path, which writes only
        // when none is stored.
        if (recyclerList != null) {
            preferences.setInt("KY_KEY_SCROLL_STATE_TRAVEL", recyclerList.getLastCompletelyVisiblePosition());
        }
        skipPauseSave = true;
    }

    /**
     * Lets other code keep the next pauses from overwriting the stored scroll position, without
     * storing a new one.
     */
    public final void markSkipPauseSave() {
        skipPauseSave = true;
    }

    @Override
    public final void onOpenTripList() {
        skipPauseSave = true;
        ActivityLauncher.openTripList(this, false);
    }

    @Override
    public final void onConfirm(int titleId, String title, Object value) {
        if (titleId == R.string.Do_you_want_to_proceed_now__) {
            AppPreferences.getInstance(getApplicationContext()).setLong("LAST_TIM_POPUP", System.currentTimeMillis());
        } else if (titleId == R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) {
            preferences.setInt("UTA", 2);
        } else {
            super.onConfirm(titleId, title, value);
        }
    }

    @Override
    public final void onCancel2(int titleId, String title, Object value) {
        if (titleId == R.string.Do_you_want_to_proceed_now__) {
            if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
                VoyageImporter.updateTrackingState(this, false);
                reloadVoyage();
            }
        } else if (titleId == R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) {
            preferences.setInt("UTA", 3);
            LocationService.startLocationService(GuideVoyageActivity.this, true, 3992);
        } else if (titleId == 2110) {
            try {
                // An empty title falls back to the city from AppSettings, which is initialised
                // first so getCity can be read. Download failures are only logged.
                if (StringUtils.isEmpty(title)) {
                    AppSettings.init(getApplicationContext());
                    title = AppSettings.getCity();
                }
                ContentDownloader.download(this, title, AppSettings.isPoiTranslated(this), AppSettings.getCategoryId(getApplicationContext()), false);
            } catch (Exception exception) {
                AppUtils.logError(exception, false);
            }
        } else {
            super.onCancel2(titleId, title, value);
        }
    }

    /**
     * Clears the list right away, then restarts loader 20 without a bundle. onLoadFinished gives
     * id 20 none of the special handling of ids 2, 3 and 5.
     */
    private void reloadVoyage() {
        if (travelAdapter != null) {
            travelAdapter.clear();
        }
        getSupportLoaderManager().restartLoader(20, null, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. 12 opens the camera, 51 starts the location
        // service and 553 checks the location. A refused camera permission shows a settings alert
        // with code 1446, and any other refusal is ignored.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 12) {
                ActivityLauncher.openCamera(this);
            } else if (requestCode == 51) {
                LocationService.startLocationService(GuideVoyageActivity.this, true, 3992);
            } else if (requestCode == 553) {
                VoyageMenuActions.checkLocation(this);
            }
        } else if (requestCode == 12) {
            showAlertDialog(getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1446);
        }
    }

    @Override
    public final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        AnalyticsEvents.logActivityView("Travel");

        setContentView(R.layout.guide_voyage_activity_d1_old);

        Context appContext = getApplicationContext();

        headerView = this.findViewById(R.id.headerLL);
        darkGreyColor = AppUtils.getColor(appContext, R.color.darkGreyColor);
        lightGreyColor = AppUtils.getColor(appContext, R.color.ultraLightGreyColor);
        int topBarColor = AppUtils.getColor(appContext, R.color.TGTopBarBkgColor);
        // Takes the RGB channels out of a packed ARGB int and drops the alpha. For example,
        // 0xFF3366CC gives red 0x33 (51), green 0x66 (102) and blue 0xCC (204).
        headerRed = (topBarColor >> 16) & 0xFF;
        headerGreen = (topBarColor >> 8) & 0xFF;
        headerBlue = topBarColor & 0xFF;
        loadingView = findViewById(R.id.loadingViewProgress);

        setLocale(AppPreferences.getLocale(appContext));

        // Settings button
        settingView = findViewById(R.id.settingTv);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppSettingsDialog.showSettings(getSupportFragmentManager());
            }
        });

        // Handle pull-to-refresh behaviour
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // The spinner sits 24 dp below the top, and a pull of 128 dp is needed to start a refresh.
        swipeRefresh.setProgressViewOffset(false, 0, AppUtils.dpToPx(24, getResources().getDisplayMetrics()));
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.light_light_gray);
        swipeRefresh.setColorSchemeResources(R.color.mainColor);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Only sync while no download is running
                if (DownloadManadgerCTIntentService.getActiveTaskIds().isEmpty()) {
                    refreshData();
                } else {
                    setRefreshing(false);
                }
            }
        });
        swipeRefresh.setDistanceToTriggerSync(AppUtils.dpToPx(128, getResources().getDisplayMetrics()));

        recyclerList = findViewById(R.id.recyclerViewList);
        recyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is possible only while the first item is fully visible at the
                // top, or while a refresh is already running, so a spinning indicator is not cut
                // off. The cast requires the list's layout manager to be a LinearLayoutManager or
                // a subclass of it.
                boolean topEdge = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0;
                swipeRefresh.setEnabled(topEdge || swipeRefresh.isRefreshing());
            }
        });
        // Registers this activity as the listener of the parallax helper built on the view pager.
        recyclerList.addOnScrollListener(new StickyListHeadersRecyclerGridView.ParallaxScrollListener(findViewById(R.id.poinOfInterestVP)).setListener(this));
        recyclerList.setNestedScrollingEnabled(false);
        GridLayoutDecorator.apply(recyclerList, appContext, false, 3);

        // Title and my trip button
        uploadButton = findViewById(R.id.uploadGuideBtn);
        titleView = findViewById(R.id.myTripTitleTv);
        myTripView = this.findViewById(R.id.myTripLL);
        myTripView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The scroll position is stored and further pause saves are blocked before the
                // download check starts, which may leave the screen.
                prepareTripSwitch();
                TravelTaskLauncher.checkInternetAndDownload(GuideVoyageActivity.this);
            }
        });
        myTripView.setEnabled(true);

        rememberShipLayout = this.findViewById(R.id.remenber_ship_location_ll);
        rememberShipButton = this.findViewById(R.id.remenberShipBtn);
        rememberShipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // With an offline-ready voyage, opens the ship map at the stored coordinates and
                // the time saved under "key.SAVE_TIME"; otherwise opens the fallback map.
                Voyage voyage = getVoyage();
                if (voyage != null && voyage.isOfflineAvailable()) {
                    org.mapsforge.a.a.a shipLocation = voyage.offlineMap;
                    ShipMapFragment.show(getSupportFragmentManager(), shipLocation.getLatitude(), shipLocation.getLongitude(), preferences.getLong("key.SAVE_TIME"));
                    return;
                }
                showMapFallback();
            }
        });
        rememberShipSwitch = this.findViewById(R.id.remenberShipLocationSB);
        rememberShipSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Tapping the switch clears the stored ship stop and cancels the cruise reminder,
                // then reloads through loader 5. setShipLocationVisible then sets the switch and
                // direction button from the reloaded voyage.
                Voyage voyage = getVoyage();
                if (voyage != null && voyage.isOfflineAvailable()) {
                    VoyageQueries.clearShipStop(DatabaseManager.getInstance(getApplicationContext()));
                    CruiseReceiver.cancelCruiseReminder(getApplicationContext());
                    restartLoaderWithData(5);
                    return;
                }
                showMapFallback();
            }
        });
        directionButton = this.findViewById(R.id.directionToShipBtn);
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Voyage voyage = getVoyage();
                // Only a null voyage is checked here; offlineMap is passed on as it is.
                if (voyage != null) {
                    MapNavigator.showDirections(GuideVoyageActivity.this, voyage.offlineMap);
                }
            }
        });
        // Hidden until the first load decides, from hasOfflineMap, whether the trip has a ship
        // location.
        setShipLocationVisible(false);

        // Run travel data loader
        getSupportLoaderManager().restartLoader(20, null, this);

        EventIntentService.enqueueAction(appContext, 11);
    }

    /**
     * Without a network the spinner is stopped at once. After a successful start it keeps turning
     * until resetLoadingState is reached, for example from the modeReceiver branches.
     */
    public final void refreshData() {
        if (requireNetwork(R.string.No_network_is_detected)) {
            AutoSyncLauncher.startForcedSync(getApplicationContext(), true, true);
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public final void setLoading(boolean loading) {
        setRefreshing(loading);
    }

    /**
     * Returns early once onDestroy has released the layout, so late callbacks can call this
     * safely.
     */
    void setRefreshing(boolean refresh) {
        if (swipeRefresh == null) {
            return;
        }
        swipeRefresh.setRefreshing(refresh);
    }

    @Override
    public final void onTripsReset() {
        if (titleView != null) {
            titleView.setText(R.string.My_Trips);
        }
        refreshData();
        reloadVoyage();
    }

    @Override
    public final void onDestinationSelected(int popupMessageResId, String btnText, boolean showDialog, int color, int gradRes, int textRes, int theme, String voyageText) {
        TravelTaskLauncher.handleDestinationClick(this, popupMessageResId, btnText, showDialog, color, gradRes, textRes, theme, voyageText);
    }

    @Override
    public final void setSyncPending(boolean pendingSync) {
        syncPending = pendingSync;
    }

    @Override
    public final void onTripItemTypeSelected(String actionCode) {
        if (!requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            return;
        }

        if ("plane".equalsIgnoreCase(actionCode)) {
            FlightFormFragment.show(getSupportFragmentManager());
        } else if ("accommodation".equalsIgnoreCase(actionCode)) {
            if (checkPlayServices()) {
                AccommodationFormFragment.show(getSupportFragmentManager());
            }
        } else if (!StringUtils.isEmpty(actionCode)) {
            if (checkPlayServices()) {
                ActionDialogFragment.show(getSupportFragmentManager(), -1, actionCode, null);
            }
        }
    }

    @Override
    public final void onFlightCreated() {
        GuideUtils.showShortToast(GuideVoyageActivity.this, getString(R.string.The_flight_has_been_created));

        reloadVoyage();
    }

    @Override
    public final void onFlightUpdated() {
        GuideUtils.showShortToast(GuideVoyageActivity.this, getString(R.string.The_flight_has_been_updated));

        reloadVoyage();
    }

    @Override
    public final void onAccommodationAdded() {
        GuideUtils.showShortToast(GuideVoyageActivity.this, getString(R.string.The_accommodation_has_been_created));
        reloadVoyage();
    }

    @Override
    public final void onAccommodationUpdated() {
        GuideUtils.showShortToast(GuideVoyageActivity.this, getString(R.string.The_accommodation_has_been_updated));
        reloadVoyage();
    }

    @Override
    public final void onTripDeleted() {
        reloadVoyage();
    }

    @Override
    public final void onTripSaved() {
        GuideUtils.showShortToast(GuideVoyageActivity.this, getString(R.string.Done));
        reloadVoyage();
    }

    @Override
    public final void onAccommodationDeleted() {
        GuideUtils.showShortToast(GuideVoyageActivity.this, getString(R.string.Done));
        reloadVoyage();
    }

    @Override
    public final void closeAccommodationForm() {
        AccommodationFormFragment.dismiss(getSupportFragmentManager(), AccommodationFormFragment.class.toString());
    }

    @Override
    public final Voyage getVoyage() {
        // Returns null before the first non-null load creates the adapter and after
        // resetTravelView or onDestroy releases it.
        return travelAdapter == null ? null : travelAdapter.getVoyage();
    }

    @Override
    public final void onItemChosen(int requestCode, int chosenItemCode) {
        // Only request code 1044 is handled. Its three item codes open the journal options, the
        // gallery picker or the camera, and any other code is ignored.
        if (requestCode != 104246 && requestCode == 1044) {
            switch (chosenItemCode) {
                case 12111112: {
                    JournalOptionsDialog.show(GuideVoyageActivity.this.getSupportFragmentManager());
                    break;
                }
                case 12111113: {
                    ActivityLauncher.pickImageActivity(GuideVoyageActivity.this);
                    break;
                }
                case 12111114: {
                    ActivityLauncher.openCamera(GuideVoyageActivity.this);
                    break;
                }
            }
        }
    }

    @Override
    public final void onJournalCreated(final int childPos, final long groupPos) {
        // Passes only childPos on; groupPos is not used.
        TravelTaskLauncher.refreshGuideData(this, childPos);
    }

    @Override
    public final void onScrollChanged(int scrollY) {
        if (headerView == null) {
            return;
        }

        headerView.setTranslationY(recyclerList.getScrollY());
        // A header not yet measured gives bottomScroll 0. The float divisions then produce NaN,
        // which casts to 0, so the background stays transparent and the title alpha ends at 255.
        int bottomScroll = headerView.getHeight() * 4;
        int cappedScroll = Math.max(scrollY, 0);
        cappedScroll = Math.min(cappedScroll, bottomScroll);

        headerView.setBackgroundColor(Color.argb((int) ((255f) * (((float) cappedScroll) / (float) (bottomScroll))), headerRed, headerGreen, headerBlue));
        if (travelAdapter != null && travelAdapter.isHeaderVisible()) {
            return;
        }

        cappedScroll = Math.min(scrollY, bottomScroll);
        // This fraction of the full range chooses the branch: below 127 (under about half) the
        // text stays dark grey, otherwise it turns white.
        int titleAlphaNeg = (int) ((255f) * (((float) cappedScroll) / (float) (bottomScroll)));
        titleAlphaNeg = Math.max(0, Math.min(255, titleAlphaNeg));

        // Dark branch example with bottomScroll 200 and scrollY 50: clamped to [60, 100] it gives
        // 60, 255*60/100 = 153, inverted to 102, and the floor of 35 leaves 102.
        cappedScroll = Math.max(scrollY, 60);
        cappedScroll = Math.min(cappedScroll, bottomScroll / 2);
        int titleAlpha = (int) ((255f) * (((float) cappedScroll) / (float) (bottomScroll / 2)));
        titleAlpha = Math.max(0, Math.min(255, titleAlpha));
        titleAlpha = 255 - titleAlpha;
        ColorStateList colorState;

        if (titleAlphaNeg < 127) {
            titleAlpha = Math.max(35, titleAlpha);
            // The colour array follows colorStateSpec: pressed dark grey, disabled light grey, and
            // the computed colour as the default.
            colorState = new ColorStateList(colorStateSpec, new int[]{darkGreyColor, lightGreyColor, Color.argb(titleAlpha, (darkGreyColor >> 16) & 0xFF, (darkGreyColor >> 8) & 0xFF, (darkGreyColor >> 0) & 0xFF)});
        } else {
            // White branch example with bottomScroll 200 and scrollY 180: 200-180 = 20 is raised
            // to 60, giving 153, inverted to 102, and the floor of 30 keeps 102. Scrolling past
            // the range makes the difference negative, which the floor of 60 catches.
            cappedScroll = Math.max(bottomScroll - scrollY, 60);
            cappedScroll = Math.min(cappedScroll, bottomScroll / 2);
            int inverseTitleAlpha = (int) ((255f) * (((float) cappedScroll) / (float) (bottomScroll / 2)));
            inverseTitleAlpha = Math.max(0, Math.min(255, inverseTitleAlpha));
            inverseTitleAlpha = 255 - inverseTitleAlpha;
            inverseTitleAlpha = Math.max(30, inverseTitleAlpha);
            colorState = new ColorStateList(colorStateSpec, new int[]{darkGreyColor, lightGreyColor, Color.argb(inverseTitleAlpha, 255, 255, 255)});
        }

        if (titleView != null) {
            titleView.setTextColor(colorState);
        }
        uploadButton.setTextColor(colorState);
        settingView.setTextColor(colorState);
    }

    /**
     * A static class with a weak reference, so a message still waiting in the queue does not keep
     * a destroyed activity alive. The no-argument Handler constructor binds it to the looper of
     * the thread that creates the activity.
     */
    private static final class BroadcastMessageHandler extends Handler {
        private final WeakReference<GuideVoyageActivity> activityRef;

        BroadcastMessageHandler(GuideVoyageActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            GuideVoyageActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                // The intent was attached as message.obj by infoReceiver.
                Intent intent = (Intent) message.obj;
                if (activity.isFinishing()) {
                    return;
                }
                switch (intent.getIntExtra("fbMode", -1)) {
                    case 121: {
                        if (activity.myTripView != null) {
                            activity.myTripView.setEnabled(true);
                        }
                        // The details line is appended under the main error text. The dialog's
                        // code 2110 is the one onCancel2 answers by starting the content download
                        // again.
                        String details = "";
                        try {
                            String brodcastenfo = intent.getStringExtra("BRODCAST_INFO_INTENT");
                            details = (brodcastenfo + "\n");
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                        ActivityLauncher.showMessageDialog(activity.getSupportFragmentManager(), activity.getString(R.string.Contact_us), activity.getString(R.string.try_again), activity.getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"), "support@contact.example") + "\n" + details, 2110, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
                        break;
                    }
                    case 121121:
                        activity.showAlertDialog(ViewUtils.getSettingsLabel(activity.getApplicationContext()), activity.getString(R.string.try_again), activity.getString(R.string.You_are_not_connected_to_the_Internet), 7);
                        break;
                    case 133: {
                        // Shown as an error dialog keyed by the string resource id, with the
                        // agency contact line added below the message.
                        ActivityLauncher.showErrorDialog(activity.getSupportFragmentManager(), activity.getString(R.string.OK), activity.getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads) + "\n" + activity.getString(R.string.Please_contact_your_agency), R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);
                        break;
                    }
                    case 126: {
                        if (activity.myTripView != null) {
                            activity.myTripView.setEnabled(true);
                        }
                        break;
                    }
                    case 127: {
                        Bundle bundle = intent.getBundleExtra("BRODCAST_INFO_INTENT");
                        if (bundle != null) {
                            bundle.getBoolean("GINGERBREAD", false);
                            bundle.getBoolean("ICS", false);
                            intent.getStringExtra("file_name_key");
                        }
                        break;
                    }
                    case 131: {
                        if (activity.myTripView != null) {
                            activity.myTripView.setEnabled(true);
                        }
                        // Modes 131 and 130 also enable the trip button again before showing their
                        // dialog.
                        activity.showDownloadError(intent);
                        break;
                    }
                    case 130: {
                        if (activity.myTripView != null) {
                            activity.myTripView.setEnabled(true);
                        }
                        activity.showSettingsDialog(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                        break;
                    }
                }
                // Dialogs above still appear during a sync or teardown, but row updates stop here.
                if (activity.isFinishing() || activity.syncPending || activity.recyclerList == null) {
                    return;
                }

                // The end is stretched by one row when end+1 is still below the child count. For
                // example, first 0, last 3 and 6 children give an end of 4.
                int start = activity.recyclerList.getFirstVisiblePosition();
                int end = activity.recyclerList.getLastVisiblePosition();
                end = end + 1 < activity.recyclerList.getChildCount() ? end + 1 : end;

                List<Integer> taskIds = DownloadManadgerCTIntentService.getActiveTaskIds();

                boolean enabled;
                int fbMode = intent.getIntExtra("fbMode", -1);
                // After the four error or finish modes the trip button is always enabled; for any
                // other mode it is disabled only while tasks are active and a download is in
                // progress.
                enabled = fbMode == 131 || fbMode == 130 || fbMode == 121 || fbMode == 126;
                if (activity.myTripView != null) {
                    if (enabled) {
                        activity.myTripView.setEnabled(true);
                    } else {
                        enabled = !(taskIds.size() > 0 && activity.isDownloadInProgress());
                        activity.myTripView.setEnabled(enabled);
                    }
                }

                // Forward the broadcast to the visible download holders
                boolean forceInvalidate = false;
                // viewPos maps each position to its child index. The walk stops when it runs past
                // the attached children, or when a load or sync starts during it.
                for (int adapterPos = start; !activity.isFinishing() && adapterPos <= end; adapterPos++) {
                    int viewPos = adapterPos - start;
                    if (viewPos >= activity.recyclerList.getChildCount() || activity.firstLoad || activity.syncPending) {
                        break;
                    }
                    View item = activity.recyclerList.getChildAt(viewPos);
                    if (item == null) {
                        continue;
                    }

                    Object viewHolder = item.getTag();
                    // Rows find their holder through the view tag; only download holders are
                    // refreshed with the intent.
                    if (viewHolder instanceof AbstractDownloadHolder) {
                        ((AbstractDownloadHolder) viewHolder).refresh(intent);

                        // Once any download holder has received a mode 122 intent, the whole list
                        // is redrawn after the loop; postInvalidate can be called from any thread.
                        if (!forceInvalidate) {
                            int fbMode2 = intent.getIntExtra("fbMode", -1);
                            forceInvalidate = fbMode2 == 122;
                        }
                    }
                }
                if (forceInvalidate) {
                    activity.recyclerList.postInvalidate();
                }
            } catch (Exception exception) {
                // A malformed intent or a row in the middle of a change is logged instead of
                // crashing the UI thread.
                AppUtils.logError(exception, false);
            }
        }
    }

    /**
     * Debounces broadcasts: each one clears the handler's queue and posts itself 200 ms later.
     * Intents at 0, 100 and 150 ms leave only the 150 ms one, handled at about 350 ms. The earlier
     * ones are never processed, dialogs included.
     */
    private BroadcastReceiver infoReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context parent, Intent intent) {

            if (broadcastHandler != null && !isFinishing()) {
                Message message = broadcastHandler.obtainMessage();
                message.obj = intent;
                broadcastHandler.removeCallbacksAndMessages(null);
                broadcastHandler.sendMessageDelayed(message, 200);
            }
        }
    };

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return true;
    }

    /**
     * Receives row events from the adapter. Most are forwarded to TravelTaskLauncher with this
     * activity as context.
     */
    private TravelActions.Listener adapterListener = new TravelActions.Listener() {
        @Override
        public final void onTripClosed() {
            // The view is torn down before navigation, so the closed trip's loader, adapter and
            // map fragment are released first.
            resetTravelView();
            ActivityLauncher.returnToStart(GuideVoyageActivity.this);
        }

        @Override
        public final void onItemClick(View v, TravelActions.ItemHolder item, HashMap<String, PoiInfo> knownNames) {
            TravelTaskLauncher.onFragmentItemClick(v, item, knownNames, GuideVoyageActivity.this);
        }

        @Override
        public final void onVoyageClick(View v, TravelActions.VoyageHolder voyage) {
            TravelTaskLauncher.onDestinationItemClick(v, voyage, GuideVoyageActivity.this);
        }

        @Override
        public final void onVoyageClickAt(int i, View v, TravelActions.VoyageHolder voyage) {
            TravelTaskLauncher.onVoyageClick(v, voyage, i, GuideVoyageActivity.this);
        }

        @Override
        public final void onSurveyClick(SurveyViewHolder surveyHolder) {
            TravelTaskLauncher.openRemotePage(GuideVoyageActivity.this, surveyHolder.title, surveyHolder.urlIsTemplate, surveyHolder.url, surveyHolder.affiliateId, surveyHolder.affiliateSubId);
        }

        @Override
        public final void onReservationClick(long adultCount, long childCount, String roomType, String amount, String checkinDate, String checkoutDate) {
            TravelTaskLauncher.openCheckmateReservation(adultCount, childCount, roomType, amount, checkinDate, checkoutDate, GuideVoyageActivity.this);
        }

        @Override
        public final void onGuideClick(int menuId, int itemId, int w, int h, int iconId, boolean isOffline, int voyageId, String comment) {
            TravelTaskLauncher.startGuideVoyage(menuId, itemId, w, h, iconId, isOffline, voyageId, comment, GuideVoyageActivity.this);
        }

        @Override
        public final void onGuideFragmentRequested(int fragmentId) {
            TravelTaskLauncher.showGuideFragment(GuideVoyageActivity.this, fragmentId);
        }

        @Override
        public final void onVoyageItemClick(View v, TravelActions.MenuItemHolder item) {
            TravelTaskLauncher.onVoyageItemClick(v, item, GuideVoyageActivity.this);
        }

        @Override
        public final void onInfoTextRequested(String locationName, PoiInfo poi) {
            TravelTaskLauncher.loadInfoText(GuideVoyageActivity.this, locationName, poi);
        }

        @Override
        public final int getHeaderHeight() {
            // Returns 1, not 0, once the header has been released, and the measured height
            // otherwise.
            if (headerView == null) {
                return 1;
            }
            return headerView.getMeasuredHeight();
        }

        @Override
        public final void onHeaderColorChanged(ColorStateList colorState) {
            // Any of these views may already be null after onDestroy, so all three are checked
            // before setting colours.
            if (isFinishing() || titleView == null || uploadButton == null || settingView == null) {
                return;
            }

            titleView.setTextColor(colorState);
            uploadButton.setTextColor(colorState);
            settingView.setTextColor(colorState);
        }

        @Override
        public final void onMenuItemClick(VoyageMenuItem menuItem) {
            // A message-agency item clears the importer's state before the common menu handling
            // runs.
            if (menuItem.isMessageAgency()) {
                TravelActions currentAdapter = travelAdapter;
                VoyageImporter.clearState();
            }
            VoyageMenuActions.handleMenuItem(GuideVoyageActivity.this, menuItem);
        }

        @Override
        public final void onAbortDownload() {
            ActivityLauncher.showAbortDownloadDialog(GuideVoyageActivity.this);
        }

        @Override
        public final void onDetailPageRequested(String langCode, String pageType, int excursionId) {
            TravelTaskLauncher.showDetailPage(GuideVoyageActivity.this, langCode, pageType, excursionId);
        }

        @Override
        public final void showMenuItems(int itemId) {
            // The dialog opens only when a voyage is loaded; the adapter supplies the menu items.
            if (!isFinishing() && travelAdapter != null && travelAdapter.getVoyage() != null) {
                MenuItemsDialog.show(getSupportFragmentManager(), itemId, travelAdapter.getVoyage().getMenuItems());
            }
        }

        @Override
        public final void onTransportDetailsRequested(String locationName, int destinationId) {
            TravelTaskLauncher.showTransportDetails(GuideVoyageActivity.this, getSupportFragmentManager(), locationName, destinationId);
        }
    };

    /**
     * Fades pages in place during a swipe. Between -1 and 1, translationX of -position*width
     * cancels the pager's own offset and alpha falls with the distance: position 0.25 at width 400
     * gives -100 and alpha 0.75.
     */
    public static final class ParallaxPageTransformer implements ViewPager.PageTransformer {
        @Override
        public final void transformPage(View page, float position) {

            // Pages a full width or more away are laid out normally but made invisible, so only
            // the page being swiped in or out shows.
            if (position <= -1 || position >= 1) {
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(0);

            } else if (position == 0) {
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(1);

            } else { // position is between -1 and 1, exclusive, and not 0

                page.setTranslationX(page.getWidth() * -position);
                page.setAlpha(1 - Math.abs(position));
            }
        }
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location bestRecentLocation) {
        if (resultCode == R.layout.voyage_menu_item_layout) {
            if (isFinishing()) {
                return;
            }
            if (handleMissingLocation(bestRecentLocation)) {
                return;
            }
            VoyageMenuActions.checkArrival(GuideVoyageActivity.this, DatabaseManager.getInstance(getApplicationContext()), bestRecentLocation.getLatitude(), bestRecentLocation.getLongitude());
        }
    }

    /**
     * Opens the guide, the map or the day (by the tapped button) of the guide cityCode of a trip row,
     * once its files are present; missing files are downloaded first. A trip type other than the
     * organised trip's ("organized_trip_2") is a transport leg's.
     */
    public final void openGuideVoyage(int btnId, String cityCode, boolean guided, int destId, int voyId, int dayIndex, int categoryId, String tripType) {
        // The arguments are reordered for openGuideFromKey. A null tripType counts as not
        // transport, so null and "organized_trip_2" both give false.
        TravelTaskLauncher.openGuideFromKey(cityCode, btnId, destId, voyId, dayIndex, guided,
                tripType != null && !"organized_trip_2".equals(tripType), categoryId, this);
    }

    final void showMapFallback() {
        // -500 lies outside the valid latitude and longitude ranges, and -1 is passed as the saved
        // time.
        ShipMapFragment.show(getSupportFragmentManager(), -500.0, -500.0, -1L);
    }

    /**
     * Restarting drops any load still running for this id and starts a new one, so repeated
     * broadcasts do not stack loads.
     */
    private void restartLoaderWithData(int loaderId) {
        Bundle data = new Bundle();
        data.putBoolean("KY_DATA", true);
        getSupportLoaderManager().restartLoader(loaderId, data, this);
    }

    /**
     * Reads the voyage through the adapter, so it must run after the adapter holds the new result;
     * in onLoadFinished it runs in the finally block, after swapData.
     */
    private void setShipLocationVisible(boolean visible) {
        if (visible) {
            rememberShipLayout.setVisibility(View.VISIBLE);
            if (getVoyage() != null && getVoyage().isOfflineAvailable()) {
                rememberShipSwitch.setChecked(true);
                directionButton.setVisibility(View.VISIBLE);
            } else {
                rememberShipSwitch.setChecked(false);
                directionButton.setVisibility(View.GONE);
            }
        } else {
            rememberShipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the progress view, enables the trip button again and stops the pull-to-refresh
     * spinner, each step null-safe.
     */
    public final void resetLoadingState() {
        if (loadingView != null) {
            loadingView.hide();
        }
        if (myTripView != null) {
            myTripView.setEnabled(true);
        }
        setRefreshing(false);
    }

    public final void reloadWithLoader(int loaderId) {
        resetLoadingState();
        restartLoaderWithData(loaderId);
    }

    /**
     * Order matters: a ColorStateList uses the first spec that matches, and the empty set matches
     * every state, so the default has to stay last. The colour arrays in onScrollChanged follow
     * this same order.
     */
    private final int[][] colorStateSpec = new int[][]{
        new int[]{android.R.attr.state_pressed},
        new int[]{-android.R.attr.state_enabled},  // disabled
        new int[]{} // default
    };

    @Override
    public final void onCruiseDataChanged() {
        restartLoaderWithData(5);
    }
}
