/*
 * Hosts the guide screen: startBackgroundServices tags crash reports, reads the guide cell colour,
 * sets the guide_activity_alternative layout and hides its back button. Location fixes requested
 * by the augmented reality and nearby buttons arrive in onLocationResult and open those features
 * when checkArrival passes. The geofence activity result writes two complementary preference flags
 * and makes the guideFragment reload its list. Permission results open the camera or nearby on
 * grant and a settings dialog on denial. getDisplayName and getSubtitle build preference-style
 * keys from the GuideAdsActivity class name and the current city.
 */
package com.velbevik.view.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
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
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.component.ScrollViewParallaxAnim;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.nearby.NearbyDialogFragment;

import java.util.Locale;

public class GuideActivity extends BaseMtripActivity implements ScrollViewParallaxAnim.OnScrollChangedListener,
        LabelProvider {

    private View leftPanel, rightPanel, mapButtonView;
    /**
     * Red, green and blue bytes of the guideCellBkg colour, filled by loadGuideAttributes.
     */
    private int colorRed, colorGreen, colorBlue;
    /**
     * Rows of state sets: pressed, not enabled (a negated attribute matches its absence), and an
     * empty row that matches every state.
     */
    private final int[][] pressedStates = new int[][] {
            new int[] {
                android.R.attr.state_pressed
            }, new int[] {
                    -android.R.attr.state_enabled
            }, new int[] {}
    };

    /**
     * Answers true, while GuideD1Activity answers false for the same question.
     */
    @Override public final boolean shouldRegisterLocationReceiver() {
        return true;
    }

    @Override public final void onIgnoredEvent(int event) {

    }

    /**
     * result carries the id of the button that asked for the fix. Both branches dismiss the
     * waiting dialog first so it does not outlive the request. For augmented reality any failed
     * checkArrival calls isLocationAvailable. For nearby that fallback runs only when no location
     * came back, so a fix that fails checkArrival leads to no further call.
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

    /**
     * A reset ends the pending location wait, so the dialog shown for it is dismissed.
     */
    @Override public final void onLocationRequestReset() {
        WaitingDialog.dismiss(getSupportFragmentManager());
    }

    @Override public final void onBackRequested() {
        preferences.clearAll();
        this.finish();
    }

    /**
     * Drops the view references after the base teardown so the finished activity no longer points
     * at its views.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (leftPanel != null) {

            leftPanel = null;
        }

        if (rightPanel != null) {

            rightPanel = null;
        }

        mapButtonView = null;
    }

    @Override protected void onResume() {
        super.onResume();
        LocationService.doNothing();
    }

    /**
     * Request code 55 is handled here and every other code goes to the base class. The two flags
     * are written as opposites: RESULT_OK stores IS_GEOFENCE_ACTIVED true and IS_GEOFENCE_AS_ISSUE
     * false, and any other result stores the reverse. The guide fragment then reloads its list. If
     * the fragment at R.id.guideFragment is missing or of another type, the call throws, and the
     * exception is logged and not rethrown.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int GEOFENCE_ID = 55;
        if (requestCode == GEOFENCE_ID) {
            try {
                preferences.setBoolean("IS_GEOFENCE_AS_ISSUE", resultCode != Activity.RESULT_OK);
                preferences.setBoolean("IS_GEOFENCE_ACTIVED", resultCode == Activity.RESULT_OK);
                ((GuideActivityFragment) getSupportFragmentManager().findFragmentById(R.id.guideFragment)).reloadLoader();

            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the key from a fixed prefix, the GuideAdsActivity class name and the city, e.g.
     * KY_CURRENT_SUBJECT_com.velbevik.view.GuideAdsActivity_<city>. The getInstance result is
     * discarded and getCity is read statically afterwards.
     */
    @Override public final String getDisplayName() {
        String name = GuideAdsActivity.class.getName();
        AppSettings.getInstance(getApplicationContext());
        StringBuilder sb = new StringBuilder();
        sb.append("KY_CURRENT_SUBJECT_").append(name).append("_").append(AppSettings.getCity());
        return sb.toString();
    }

    public final String getTitleText() {
        return null;
    }

    /**
     * Same construction as getDisplayName with the CURRENT_POSITION_POI_ prefix, so the two keys
     * differ only in that prefix.
     */
    @Override public final String getSubtitle() {
        String name = GuideAdsActivity.class.getName();
        AppSettings.getInstance(getApplicationContext());
        StringBuilder sb = new StringBuilder();
        sb.append("CURRENT_POSITION_POI_").append(name).append("_").append(AppSettings.getCity());
        return sb.toString();
    }

    @Override public final String getDescriptionText() {
        return null;
    }

    /**
     * The back button lookup must follow setContentView, because findViewById searches the layout
     * just set. The button is hidden only when the layout contains it.
     */
    @Override protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        AnalyticsEvents.logActivityView("Guide");
        loadGuideAttributes();
        setContentView(R.layout.guide_activity_alternative);

        View backBtn = findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Reports the current city and language to Crashlytics and reads the guide
     * background colour components
     */
    private void loadGuideAttributes() {
        Context context = this.getApplicationContext();
        // Crash report tags are best effort: any exception is swallowed so the colour read below
        // still runs.
        try {
            AppSettings.getInstance(context);
            Crashlytics.setString("current", AppSettings.getCity());
            Locale l = AppPreferences.getLocale(context);
            Crashlytics.setString("language", l.getLanguage());

        } catch (Exception e) {
        }

        // Unpacks the ARGB int by shifting and masking. For 0xFF336699 the result is red 0x33,
        // green 0x66 and blue 0x99; alpha is dropped.
        int color = AppUtils.getColor(context, R.color.guideCellBkg);
        colorRed = (color >> 16) & 0xFF;
        colorGreen = (color >> 8) & 0xFF;
        colorBlue = (color >> 0) & 0xFF;
    }

    /**
     * Only the first grant result is checked, and a null or empty array counts as denied. On
     * grant, 52 opens nearby and 54 or 55 open the camera. On denial, 52 and 54 show the
     * location-settings dialog and 55 the camera one, each with its own dialog code. Any other
     * request code gets only the base class handling.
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
