/*
 * Hosts one guide screen in a container. The launching intent's facebook-session extra picks
 * GuideActivityFragment for 1, TripFragment for 2 or MapFragment for 3 when
 * startBackgroundServices sets up the layout. Location results for the augmented reality and
 * nearby buttons, and permission results, follow the same rules as GuideActivity: the camera or
 * nearby opens on grant, and a settings dialog shows on denial. Unlike GuideActivity, it answers
 * false for the location receiver and does not override onActivityResult.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.crashlytics.android.Crashlytics;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.LocationService;
import com.velbevik.handler.NavigationHelper;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.map.MapFragment;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;
import com.velbevik.view.fragment.trip.TripFragment;

import java.util.Locale;

public class GuideD1Activity extends BaseMtripActivity implements ScrollViewParallaxAnim.OnScrollChangedListener {

    private View headerView;
    private View leftPanel, rightPanel;
    /**
     * Red, green and blue bytes of the guideCellBkg colour, set in loadGuideAttributes.
     */
    private int colorRed, colorGreen, colorBlue;

    @Override public final boolean shouldRegisterLocationReceiver() {
        return false;
    }

    @Override public final void onIgnoredEvent(int event) {

    }

    /**
     * The waiting dialog is dismissed first. Augmented reality opens when checkArrival passes and
     * otherwise isLocationAvailable runs. Nearby falls back to isLocationAvailable only when the
     * location is null.
     */
    @Override public final void onLocationResult(int requestId, int result, Location location) {
        if (result == R.id.augmentedRealityBtn) {
            WaitingDialog.dismiss(getSupportFragmentManager());

            if (checkArrival(location, DatabaseManager.getInstance(getApplicationContext()), true)) {
                ActivityLauncher.openAugmentedReality(this);
            } else {
                isLocationAvailable();
            }
        } else if (result == R.id.nearByBtn) {
            WaitingDialog.dismiss(getSupportFragmentManager());

            if (checkArrival(location, DatabaseManager.getInstance(getApplicationContext()), true)) {
                NearbyDialogFragment.showNearby(getSupportFragmentManager());
            } else if (location == null) {
                isLocationAvailable();
            }
        }
    }

    @Override public final void onLocationRequestReset() {
        WaitingDialog.dismiss(getSupportFragmentManager());
    }

    @Override public final void onBackRequested() {
        preferences.clearAll();
        this.finish();
    }

    /**
     * Releases the header and panel references after the base teardown.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (headerView != null) {

            headerView = null;
        }

        if (leftPanel != null) {

            leftPanel = null;
        }

        if (rightPanel != null) {

            rightPanel = null;
        }

    }

    @Override protected void onResume() {
        super.onResume();
        LocationService.doNothing();
    }

    @Override protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        AnalyticsEvents.logActivityView("Guide");
        loadGuideAttributes();
        // The layout is set before the transaction so fragment_container_main exists when a
        // fragment is committed into it.
        setContentView(R.layout.guide_activity_container_d1);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // the fragment to show is chosen by the launching intent
        switch (this.getIntent().getIntExtra("facebook-session", -1)) {
            case 1:
                transaction.replace(R.id.fragment_container_main, new GuideActivityFragment());
                break;
            case 2:
                transaction.replace(R.id.fragment_container_main, new TripFragment());
                break;
            case 3:
                transaction.replace(R.id.fragment_container_main, new MapFragment());
                break;
            default:
                break;
        }

        // The transaction is recorded on the back stack, so back first pops it. With an extra
        // other than 1, 2 or 3, the committed transaction places nothing in the container.
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * Reports the current city and language to Crashlytics and reads the guide
     * background colour components
     */
    private void loadGuideAttributes() {
        Context context = this.getApplicationContext();
        // Crash report tags are best effort; exceptions are swallowed so the colour extraction
        // still runs.
        try {
            AppSettings.getInstance(context);
            Crashlytics.setString("current", AppSettings.getCity());
            Locale l = AppPreferences.getLocale(context);
            Crashlytics.setString("language", l.getLanguage());

        } catch (Exception e) {
        }

        // Shift and mask per channel: 0x80102030 yields red 16, green 32 and blue 48, and alpha is
        // dropped.
        int color = AppUtils.getColor(context, R.color.guideCellBkg);
        colorRed = (color >> 16) & 0xFF;
        colorGreen = (color >> 8) & 0xFF;
        colorBlue = (color >> 0) & 0xFF;

    }

    /**
     * Only the first result counts, and a null or empty array counts as denied. On grant, 52 opens
     * nearby and 54 or 55 the camera. On denial, 52 and 54 show the location dialog and 55 the
     * camera dialog.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case 52:
                    NavigationHelper.openNearby(this);
                    break;
                case 54:
                case 55:
                    NavigationHelper.openCamera(this);
                    break;
                default:
                    break;
            }
        } else {

            switch (requestCode) {
                case 52:
                case 54:

                    showAlertDialog(getString(R.string.Cancel), getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                                    getString(R.string.app_icone_name)),
                            1445);
                    break;
                case 55:
                    showAlertDialog(getString(R.string.Cancel), getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Camera__under_permissions_for_STRING_app__,
                                    getString(R.string.app_icone_name)),
                            1446);
                    break;
                default:
                    break;
            }

        }

    }

}
