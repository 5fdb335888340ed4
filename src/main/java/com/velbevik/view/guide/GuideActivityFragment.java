/*
 * Shows the guide's main list from a cursor loader with id 0, whose background query is
 * ActivityDateHelper.query. A new GuideAdapter wraps each cursor. reloadLoader reruns the query
 * after name edits, saved POIs, geofence changes and finished syncs. The outer NestedScrollView
 * scrolls the whole page. onPause stores its offset in preferences, and the next non-empty load
 * posts ScrollRestoreRunnable to scroll back and forget it. Header buttons dispatch to launchers.
 * The augmented reality button is gated by checkAugmentedRealityPermissions, and onActivityResult
 * turns scanned barcodes into a POI dialog or a web view.
 */
package com.velbevik.view.guide;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.LocationService;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.model.AboutContent;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.component.CityAreaSelectorFragment;
import com.velbevik.view.component.NestedScrollViewParallaxAnim;
import com.velbevik.view.component.OnClickWhenDisableLinearLayout;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.editor.NameEditController;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.dialog.AccommodationDialog;
import com.velbevik.view.fragment.dialog.AddPoiDialogFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogHelper;
import com.velbevik.view.fragment.dialog.GeofenceSettingsFragment;
import com.velbevik.view.fragment.dialog.result.ResultDialog;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;
import com.velbevik.view.fragment.poi.PoiDialogFragment;
import com.velbevik.view.fragment.dialogs.SyncProgressDialogFragment;
import com.velbevik.view.guide.task.GuideInfoTask;
import com.velbevik.view.guide.task.GuideUpdateTask;
import com.velbevik.view.loader.AsyncCursorLoader;

public class GuideActivityFragment extends BaseFragment3 implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        NameEditController.NameEditListener, AccommodationDialog.AccommodationListener,
        ConfirmDialogHelper.ConfirmListener, AddPoiDialogFragment.PoiCallback,
        GeofenceSettingsFragment.GeofenceActivationListener, SubjectListDialog.OnSubjectSelectedListener,
        ResultDialog.ResultListener, SyncProgressDialogFragment.SyncListener {

    /**
     * Recycle view
     */
    private StickyListHeadersRecyclerGridView recyclerView;

    /**
     * Its enabled state comes from updateLocalInfo. Taps while it is enabled go through
     * GuideCameraPermissionCallback.
     */
    private OnClickWhenDisableLinearLayout augmentedRealityButton;

    /**
     * Package-private so the static restoreScrollPosition can read it. It is the outer scroller
     * around the non-scrolling list, so its Y offset is the one saved and restored.
     */
    NestedScrollView scrollView;

    /**
     * Passed to every GuideAdapter built in onLoadFinished and cleared in onDestroy.
     */
    private GuideAdapter.Callback geofenceCallback = new GuideAdapter.Callback() {

        @Override public final void onActionSelected(int uid, String keyword, String where, int atId) {
            GuideLinkHandler.dispatchAction(GuideActivityFragment.this, uid, keyword, where, atId);
        }

        // When IS_GEOFENCE_ACTIVED is set, the flag is cleared, LocationService is started and the
        // list reloads. Otherwise only the settings dialog is shown, without a reload here.
        @Override public final void onGeofenceClicked() {
            if (preferenceStore.getBoolean("IS_GEOFENCE_ACTIVED", false)) {
                preferenceStore.setBoolean("IS_GEOFENCE_ACTIVED", false);

                getActivity().startService(new Intent(getActivity(), LocationService.class));
                reloadLoader();
            } else {
                GeofenceSettingsFragment.newInstance(getChildFragmentManager());
            }
        }
    };

    /**
     * Results that arrive while the activity is finishing, or after onDestroy nulled recyclerView,
     * are ignored. The scroll restore runs only when a saved offset above zero exists and the
     * cursor has rows. It is posted to the scroll view so it runs after the new rows are laid out.
     */
    @Override public void onLoadFinished(Loader loader, Object cursor) {
        if (!isActivityFinishing() && recyclerView != null) {
            GuideAdapter adapter = new GuideAdapter((Cursor) cursor, geofenceCallback, getActivity()
                    .getApplicationContext());
            recyclerView.setAdapter(adapter);

            if (preferenceStore.getInt("KY_KEY_SCROLL_STATE") > 0) {
                if (cursor != null) {
                    Cursor tmpCursor = (Cursor) cursor;
                    if (tmpCursor.getCount() > 0) {
                        scrollView.post(new ScrollRestoreRunnable(this));

                    }
                }
            }
        }
    }

    /**
     * Detaches the adapter when the loader's data goes away, using the same guards as
     * onLoadFinished.
     */
    @Override public void onLoaderReset(Loader loader) {
        if (!isActivityFinishing() && recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Populate ui with local information: the name at index 0 and the
     * augmented reality button state at index 1
     * 
     * @param arrayList
     */
    public final void updateLocalInfo(Object[] arrayList) {
        // Index 0 is shown through toString. Index 1 is parsed with Boolean.valueOf on its text,
        // so only "true" in any letter case enables the button. A null entry leaves its view
        // unchanged, and the array needs at least two entries. Without a view nothing happens.
        final View view = getView();

        if (view == null) {
            return;
        }

        TextView localTV = (TextView) view.findViewById(R.id.localTV);
        if (localTV != null && arrayList[0] != null) {
            localTV.setText(arrayList[0].toString());
        }

        if (augmentedRealityButton != null && arrayList[1] != null) {
            augmentedRealityButton.setEnabled(Boolean.valueOf(arrayList[1].toString()));
        }
    }

    /**
     * Name edits, saved POIs, geofence activation and finished syncs all call reloadLoader so the
     * list reflects the change.
     */
    @Override public final void onNameChanged() {
        reloadLoader();
    }

    @Override public final boolean canEdit() {
        return true;
    }

    @Override public final boolean isModal() {
        return false;
    }

    /**
     * A chosen subject opens the accommodation dialog for that uid in the child fragment manager.
     */
    @Override public final void onSubjectSelected(int uid) {
        AccommodationDialog.show(getChildFragmentManager(), uid);
    }

    @Override public final void onPrivatePlaceRequested(int message, int title) {
        ActivityLauncher.showAdDialog(-1, message, title, -1, getChildFragmentManager());
    }

    /**
     * On POI deleted callback
     */
    @Override public final void onPoiDeleted() {

    }

    /**
     * On poi saved callback
     */
    @Override public final void onPoiSaved(int poiId) {
        reloadLoader();

    }

    @Override public final void onGeofenceActivated() {
        reloadLoader();
    }

    @Override public final void onSyncFinished() {
        reloadLoader();
    }

    /**
     * Updates and item actions run in background tasks that receive this fragment.
     */
    @Override public final void onItemUpdated(int id, int value) {
        new GuideUpdateTask(this, id, value).execute();
    }

    @Override public final void onItemAction(int id) {
        new GuideStatusTask(this, id).execute();
    }

    /**
     * reload the adapter
     */
    public final void reloadLoader() {
        // restartLoader drops the current cursor and builds a new loader through onCreateLoader.
        // By contrast, initLoader in onActivityCreated reuses an existing loader.
        getLoaderManager().restartLoader(0, null, this);

    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 844) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    String remoteURL = barcode.rawValue;

                    if (remoteURL.startsWith("mtrip://")) {
                        remoteURL = remoteURL.substring(12, remoteURL.length());
                        // handle local qr codes
                        int poiId = getDatabase().findIdByCode(remoteURL, "zpoi");
                        // The POI is loaded by id so its subjectId can be passed along with the
                        // id.
                        PoiDialogFragment.showPoiWithPosition(getChildFragmentManager(),
                                61000, poiId, Poi.getPoi(poiId, (DatabaseManager) getDatabase()).subjectId, false, 0);

                    } else {
                        ActivityLauncher.openInternalWebView((BaseMtripActivity) getActivity(), false, "", remoteURL,
                                true);

                    }
                }

            } else {

                GuideUtils.showShortToast(getActivity(), CommonStatusCodes.getStatusCodeString(resultCode));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Destroying loader 0 stops further loader callbacks. The guards in onLoadFinished and
     * onLoaderReset also cover recyclerView being null afterwards.
     */
    @Override public void onDestroy() {
        super.onDestroy();

        getLoaderManager().destroyLoader(0);

        if (recyclerView != null) {
            recyclerView.resetAdapter();
        }

        recyclerView = null;

        scrollView = null;

        augmentedRealityButton = null;
        geofenceCallback = null;

    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_activity_fragment, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View localLinearLayout = view.findViewById(R.id.localLL);
        if (localLinearLayout != null) {
            localLinearLayout.setVisibility(View.GONE);
        }

        augmentedRealityButton = (OnClickWhenDisableLinearLayout) view.findViewById(R.id.augmentedRealityBtn);

        View mainView = view.findViewById(R.id.mainListLayout);
        if (mainView != null) {

            Context context = getActivity().getApplicationContext();
            // The list background takes the guideCellBkg RGB at alpha 178 of 255, about 70 percent
            // opaque.
            int color = AppUtils.getColor(context, R.color.guideCellBkg);
            int Red = (color >> 16) & 0xFF, Green = (color >> 8) & 0xFF, Blue = (color >> 0) & 0xFF;
            mainView.setBackgroundColor(Color.argb(178, Red, Green, Blue));

        }
        // bannerInclude, cityAreaFragContainer, headerIV, recyclerViewList and the five buttons
        // are used without null checks, so the layout must contain all of them.
        view.findViewById(R.id.bannerInclude).setBackgroundColor(Color.TRANSPARENT);

        AppState state = AppState.getInstance(getActivity().getApplicationContext());
        // Offline mode adds a city area selector into its container; online the container is
        // hidden.
        if (state.isOfflineMode) {

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.cityAreaFragContainer, new CityAreaSelectorFragment());
            transaction.commit();

        } else {
            View cityAreaContainer = view.findViewById(R.id.cityAreaFragContainer);
            cityAreaContainer.setVisibility(View.GONE);

        }

        scrollView = (NestedScrollView) view.findViewById(R.id.parallaxId);

        // Scroll events reach the activity only when it implements the listener and the layout
        // supplies the parallax subclass; otherwise no listener is set.
        if (getActivity() instanceof ScrollViewParallaxAnim.OnScrollChangedListener
                && scrollView instanceof NestedScrollViewParallaxAnim) {
            ((NestedScrollViewParallaxAnim) scrollView)
                    .setOnScrollChangedListener((ScrollViewParallaxAnim.OnScrollChangedListener) getActivity());
        }

        ImageView headerIV = (ImageView) view.findViewById(R.id.headerIV);
        // The header takes a fraction of the screen height set by AppPreferences.getThree(); the
        // image and background are cleared so it stays transparent.
        headerIV.getLayoutParams().height = preferenceStore.screenHeight / AppPreferences.getThree();
        headerIV.setImageBitmap(null);
        headerIV.setImageDrawable(null);
        headerIV.setBackgroundResource(0);
        headerIV.setBackgroundColor(Color.TRANSPARENT);

        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        StickyListHeadersRecyclerGridView recyclerViewTmp = recyclerView;
        // Vertical scrolling is disabled in the list's own layout manager so the enclosing
        // NestedScrollView scrolls the whole page. That is why onPause reads the offset from
        // scrollView.
        recyclerViewTmp.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()) {

            @Override public final boolean canScrollVertically() {

                return false;
            }
        });

        GridLayoutDecorator.apply(recyclerView, getActivity().getApplicationContext(), false, 1);
        // The button gets both the ordinary click listener and a when-enabled listener whose
        // checkPermission calls checkAugmentedRealityPermissions.
        augmentedRealityButton.setOnClickListener(this);

        augmentedRealityButton.setOnClickWhenEnabledListener(new GuideCameraPermissionCallback(this));

        view.findViewById(R.id.favoriteBtn).setOnClickListener(this);
        view.findViewById(R.id.searchBtn).setOnClickListener(this);
        view.findViewById(R.id.nearByBtn).setOnClickListener(this);
        view.findViewById(R.id.otherGuidesBtn).setOnClickListener(this);
        view.findViewById(R.id.upgradeBtn).setOnClickListener(this);

    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Prepare the loader. Either re-connect with an existing one, or
        // start a new one.
        getLoaderManager().initLoader(0, null, this);

        // load local information
        new GuideInfoTask(this).execute();

    }

    /**
     * Only an offset below the top is saved. At Y 0 nothing is written, and any stored value stays
     * until restoreScrollPosition removes it.
     */
    @Override public void onPause() {
        super.onPause();
        if (scrollView != null && scrollView.getScrollY() > 0) {
            preferenceStore.setInt("KY_KEY_SCROLL_STATE", scrollView.getScrollY());
        }
    }

    /**
     * Each button maps to one launcher. The whole switch is wrapped so an exception from any
     * launch is logged instead of propagating.
     */
    @Override public void onClick(View v) {
        BaseMtripActivity activity = (BaseMtripActivity) getActivity();
        try {
            switch (v.getId()) {

                case R.id.otherGuidesBtn:

                    // AboutContent may be null; the url passed is then null and the title empty.
                    AboutContent ab = AboutContent.load(DatabaseManager.getInstance(activity.getApplicationContext()));
                    try {
                        ActivityLauncher.openOthersDestinations(
                                activity,
                                GuideUtils.markInstalledAppButtons(ab != null ? ab.url : null,
                                        activity.getApplicationContext()), ab != null ? ab.title : "");
                    } catch (Exception e) {
                        AppUtils.logException(e, false);
                    }

                    break;
                case R.id.searchBtn:
                    ActivityLauncher.openMoreSearchPoi(activity);
                    break;
                case R.id.favoriteBtn:
                    GuideLauncher.openFavorites(activity);
                    break;
                case R.id.augmentedRealityBtn:
                    NavigationHelper.openCamera(activity);

                    break;
                case R.id.nearByBtn:
                    NavigationHelper.openNearby(activity);
                    break;
                case R.id.upgradeBtn:

                    // The purchase is launched for the city name from AppSettings; the getInstance
                    // result is unused.
                    Context appContext = activity.getApplicationContext();
                    AppSettings.getInstance(appContext);
                    activity.launchPurchase(AppSettings.getCityName(appContext), true);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The query runs on the loader's background thread with an empty string. An exception is
        // logged and a null cursor returned, which onLoadFinished still wraps in an adapter while
        // skipping the scroll restore.
        AsyncCursorLoader loader = new AsyncCursorLoader(getActivity().getApplicationContext()) {

            @Override public final Object loadInBackground() {

                Cursor cursor = null;
                try {
                    cursor = ActivityDateHelper.query("", GuideActivityFragment.this.getDatabase());
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
                return cursor;
            }
        };
        return loader;
    }

    /**
     * Asks for a missing camera or location permission, or tells the user that
     * augmented reality is not available on this device
     */
    static boolean checkAugmentedRealityPermissions(GuideActivityFragment fragment) {

        // On M and above, status 1148 means camera and fine location are both granted. Otherwise
        // one permission is requested, camera before location, both with request code 54, and
        // status 1140 marks the pending request. Below M the status is 1147, since runtime
        // permissions start at M. Unless a request is pending, the missing GPS/compass message
        // shows when requireGpsEnabled returns false. The method returns false on every path.
        BaseMtripActivity activity = (BaseMtripActivity) fragment.getActivity();
        int status;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean cameraDenied = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;

            boolean locationDenied = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

            if (!cameraDenied && !locationDenied) {
                status = 1148;
            } else {
                if (cameraDenied) {

                    ActivityCompat.requestPermissions(activity, new String[] {
                            Manifest.permission.CAMERA
                    }, 54);

                } else {

                    ActivityCompat.requestPermissions(activity, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 54);

                }
                status = 1140;
            }
        } else {
            status = 1147;
        }

        if (status != 1140 && status != 1149 && !activity.requireGpsEnabled()) {
            activity.showMessage(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__);
        }

        return false;
    }

    /** Posted once the list is filled: restores the scroll position saved in onPause. */
    static final class ScrollRestoreRunnable implements Runnable {
        /**
         * Kept so the restore runs against this fragment when the posted runnable fires.
         */
        private final GuideActivityFragment fragment;

        ScrollRestoreRunnable(final GuideActivityFragment fragment) {
            this.fragment = fragment;
        }

        @Override public void run() {
            restoreScrollPosition(fragment);
        }
    }

    /**
     * Scrolls back to the position saved in onPause and forgets it
     */
    static void restoreScrollPosition(GuideActivityFragment fragment) {
        // Each reference is checked because the runnable can fire after the activity began
        // finishing or after onDestroy cleared scrollView. The key is removed after scrolling so a
        // later load does not scroll again unless onPause saves a new offset.
        if (!fragment.isActivityFinishing()) {
            NestedScrollView scrollView = fragment.scrollView;
            if (scrollView != null) {
                AppPreferences preferenceStore = fragment.preferenceStore;
                if (preferenceStore != null) {
                    scrollView.smoothScrollTo(0, preferenceStore.getInt("KY_KEY_SCROLL_STATE"));
                    fragment.preferenceStore.remove("KY_KEY_SCROLL_STATE");
                }
            }
        }
    }
}
