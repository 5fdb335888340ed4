package com.velbevik.view.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.search.SearchFragment;

/**
 * Base of the content fragments of the screens: the guide's database and the journal store of
 * the host screen, the preferences, and the checks that background work makes before touching
 * a fragment that may be gone.
 */
public class BaseFragment3 extends Fragment {

    /** The app's preferences (also the screen metrics, e.g. screenHeight). */
    protected AppPreferences preferenceStore;
    protected AppPreferences settings;
    protected AppPreferences preferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        preferenceStore = AppPreferences.getInstance(context.getApplicationContext());
        settings = preferenceStore;
        preferences = preferenceStore;
    }

    // ─── Data ────────────────────────────────────────────────────────────

    public final DatabaseManager getDbHelper() {
        return DatabaseManager.getInstance(getActivity().getApplicationContext());
    }

    public final DatabaseManager getDatabase() {
        return getDbHelper();
    }

    /** The guide database, which holds the voyages too. */
    public final DatabaseManager getIndexVoyage() {
        return getDbHelper();
    }

    /** The journal store of the host screen. */
    public final JournalDao getJournalDao() {
        return ((BaseMtripActivity) getActivity()).getOrCreateDao();
    }

    /** The id of the current itinerary, or -1. */
    public final int getItineraryId() {
        try {
            Itinerary itinerary = Itinerary.getCurrent(getDbHelper());
            return itinerary == null ? -1 : itinerary.id;
        } catch (Exception e) {
            AppUtils.logException(e, false);
            return -1;
        }
    }

    // ─── State checks ────────────────────────────────────────────────────

    /**
     * True when the fragment is detached or its activity is finishing: background work then
     * stops before touching the views.
     */
    public boolean isActivityFinishing() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isFinishing() || !isAdded();
    }

    public boolean isFinishing() {
        return isActivityFinishing();
    }

    public final boolean isNotActive() {
        return isActivityFinishing();
    }

    public final boolean isUnavailable() {
        return isActivityFinishing();
    }

    public final boolean isFragmentClosed() {
        return isActivityFinishing();
    }

    public final boolean isFragmentInactive() {
        return isActivityFinishing();
    }

    public final boolean isActivityUnavailable() {
        return isActivityFinishing();
    }

    public final boolean isDetachedFromActivity() {
        return isActivityFinishing();
    }

    public final boolean isDetachedFromHost() {
        return isActivityFinishing();
    }

    public final boolean isDetachedState() {
        return isActivityFinishing();
    }

    public final boolean isStateInvalid() {
        return isActivityFinishing() || getView() == null;
    }

    /** Online work can go on: the fragment is there and the device online (else the user is told). */
    public final boolean canProceed() {
        return !isActivityFinishing()
                && ((BaseMainMtripActivity) getActivity()).requireNetwork(R.string.You_are_not_connected_to_the_Internet);
    }

    public final boolean canFetch() {
        return canProceed();
    }

    // ─── Progress ────────────────────────────────────────────────────────

    public final void showProgress(int what) {
        if (!isActivityFinishing()) {
            ((BaseParseActivity) getActivity()).postEmptyMessage(what);
        }
    }

    public final void hideLoading(int what) {
        if (!isActivityFinishing()) {
            ((BaseParseActivity) getActivity()).sendNotificationMessage(what);
        }
    }

    public final void hideLoading() {
        hideLoading(95);
    }

    public final void hideProgressDialog() {
        hideLoading(95);
    }

    /** Drops what the fragment shows as going on (the waiting dialog). */
    public final void resetState() {
        hideLoading(95);
    }

    public final void setCityName(String cityName) {
        if (!isActivityFinishing()) {
            getActivity().setTitle(cityName);
        }
    }

    // ─── Refresh ─────────────────────────────────────────────────────────

    /**
     * A refresh of what the fragment shows is asked for. Fragments that fetch their data
     * override it; the others show nothing that can go stale, so there is nothing to do.
     */
    protected void onRefreshRequested() {
    }

    // ─── Permissions, purchase ───────────────────────────────────────────

    /**
     * Asks for the storage permission: 1147 held, 1140 asked (the answer comes to
     * onRequestPermissionsResult), 1149 refused for good.
     */
    public final int requestStoragePermission(int requestCode) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (Build.VERSION.SDK_INT < 23
                || ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            return 1147;
        }

        String askedKey = "PERMISSION_ASKED_" + permission;
        if (preferenceStore.getBoolean(askedKey, false) && !shouldShowRequestPermissionRationale(permission)) {
            return 1149;
        }

        preferenceStore.setBoolean(askedKey, true);
        requestPermissions(new String[]{permission}, requestCode);
        return 1140;
    }

    public final void startPurchase(String productId) {
        if (!isActivityFinishing()) {
            ((BaseInAppActivity) getActivity()).startPurchase(productId);
        }
    }

    /** The upsell banner shows as long as the city's guide has not been bought. */
    public final boolean shouldShowBanner() {
        Context context = getActivity().getApplicationContext();
        String city = AppSettings.getInstance(context).getCity();
        return !preferenceStore.getBoolean("KY_PURCHASE_DONE_" + city, false);
    }

    // ─── Search ──────────────────────────────────────────────────────────

    /** The screen that runs the searches of the search fragments. */
    public final SearchFragment.SearchCallbacks getSearchCallbacks() {
        return (SearchFragment.SearchCallbacks) getActivity();
    }

    public final SearchFragment.SearchCallbacks getSearchHandler() {
        return getSearchCallbacks();
    }

    /**
     * Only places can be searched when the guide has no street names; otherwise places and
     * streets.
     */
    public final boolean isSingleMode() {
        Cursor c = null;
        try {
            c = getDbHelper().rawQuery("SELECT 1 FROM ZSTREETNAME LIMIT 1", null);
            return c == null || !c.moveToFirst();
        } catch (Exception e) {
            return true;
        } finally {
            AppUtils.closeCursor(c);
        }
    }

    // ─── Nested ──────────────────────────────────────────────────────────

    /**
     * A fragment with a panel that can be collapsed: back first collapses it.
     */
    public interface Collapsible extends BackHandler {
        boolean isReloadNeeded();

        boolean clearState();

        void setItemOffset(float itemOffset);
    }

    /**
     * A fragment that consumes back presses itself: true when handled.
     */
    public interface BackHandler {
        boolean handleBack();
    }
}
