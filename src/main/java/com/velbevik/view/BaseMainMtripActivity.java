/*
 * Helpers that screens use before network or location work. Network checks show the no-connection
 * dialog and return false when offline, and GPS checks open the location-settings dialog.
 * Permission helpers return one of the status codes above. A request records in AppPreferences
 * that the permission was asked for; this separates a permanent refusal (1149) from a first
 * request, since shouldShowRequestPermissionRationale is false in both. The static timestamp of
 * the last state rebuild is shared by all screens.
 */
package com.velbevik.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ViewUtils;

/**
 * Network, GPS and runtime permission checks shared by the screens.
 *
 * The permission requests answer with the codes the callers test: 1147 the permission is held,
 * 1148 it is missing and was not asked for, 1140 the system dialog was opened (the answer comes
 * to onRequestPermissionsResult), 1149 the user refused for good (only the settings can grant it).
 */
public class BaseMainMtripActivity extends BaseParseActivity {

    /** When the screens' state (menu content, counters) was last rebuilt. */
    private static long lastStateUpdate;

    /** Request code of the "turn on the location services" dialog. */
    public static final int GPS_SETTINGS_REQUEST = 1444;

    /**
     * Static, so one stamp in wall-clock milliseconds serves every screen in the process; it reads
     * 0 until the first call.
     */
    public static void updateState() {
        lastStateUpdate = System.currentTimeMillis();
    }

    public static long getLastStateUpdate() {
        return lastStateUpdate;
    }

    /**
     * The app's preferences.
     */
    public final AppPreferences loadPreferences() {
        return AppPreferences.getInstance(getApplicationContext());
    }

    /**
     * True when the device is online; otherwise the user is told and false is returned.
     */
    public final boolean checkNetworkConnected() {
        // Unlike requireNetwork, the message is always the not-connected text.
        if (AppUtils.isOnline(getApplicationContext())) {
            return true;
        }

        showNoNetwork(R.string.You_are_not_connected_to_the_Internet);
        return false;
    }

    /**
     * True when the device is online; otherwise the message is shown with a Settings button and
     * false is returned.
     */
    public final boolean requireNetwork(int messageId) {
        if (AppUtils.isOnline(getApplicationContext())) {
            return true;
        }

        showNoNetwork(messageId);
        return false;
    }

    /**
     * This and the next two methods are other names for requireNetwork.
     */
    public final boolean checkConnection(int messageId) {
        return requireNetwork(messageId);
    }

    public final boolean checkInternetConnection(int messageId) {
        return requireNetwork(messageId);
    }

    public final boolean checkInternet(int messageId) {
        return requireNetwork(messageId);
    }

    private void showNoNetwork(int messageId) {
        // No dialog is added to the fragment manager of a finishing screen.
        if (isFinishing()) {
            return;
        }

        // 7 is the "no connection" dialog: Settings opens the wireless settings, Try again does
        // nothing more.
        ActivityLauncher.showMessageDialog(getSupportFragmentManager(),
                ViewUtils.getSettingsLabel(getApplicationContext()), getString(R.string.try_again),
                getString(messageId), 7, null);
    }

    /**
     * Asks for the location permission. Without request, a missing permission answers 1148 and
     * nothing is asked.
     */
    public final int requestLocationPermission(boolean request, int requestCode) {
        // Only fine location is checked or asked for.
        return requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, request, requestCode);
    }

    /** The location permission, as requestLocationPermission. */
    public final int checkPermission(boolean request, int requestCode) {
        return requestLocationPermission(request, requestCode);
    }

    public final int requestCameraPermission(int requestCode) {
        return requestPermission(this, Manifest.permission.CAMERA, true, requestCode);
    }

    /**
     * Static so any FragmentActivity can use it; it always asks when the permission is missing.
     */
    public static int requestStoragePermission(int requestCode, FragmentActivity activity) {
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true, requestCode);
    }

    private static int requestPermission(FragmentActivity activity, String permission, boolean request, int requestCode) {
        // Below API 23 permissions are granted at install time, so 1147 is returned without
        // checking.
        if (Build.VERSION.SDK_INT < 23
                || ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return 1147;
        }

        if (!request) {
            return 1148;
        }

        AppPreferences preferences = AppPreferences.getInstance(activity.getApplicationContext());
        // One key per permission, so location, camera and storage each keep their own asked flag.
        String askedKey = "PERMISSION_ASKED_" + permission;

        // Once the user has answered "don't ask again", the system no longer shows its dialog
        // and no rationale is wanted: only the app's settings can grant it now.
        if (preferences.getBoolean(askedKey, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return 1149;
        }

        // Marked before asking. E.g. the first call returns 1140; after a denial with
        // don't-ask-again, the flag is set and no rationale is due, so the next call returns 1149.
        preferences.setBoolean(askedKey, true);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return 1140;
    }

    /**
     * True when the location services are off: the user is then asked to turn them on and the
     * caller waits. False when they are on.
     */
    public final boolean requireGpsEnabled() {
        // The sense is inverted: false means the services are on and there is nothing to do.
        if (AppUtils.isLocationEnabled(getApplicationContext())) {
            return false;
        }

        showGpsSettingsDialog();
        return true;
    }

    /**
     * True when the location services are on; otherwise the user is asked to turn them on and
     * false is returned.
     */
    public final boolean ensureGpsEnabled() {
        // Same check with the opposite answer, for callers that go on only when location is on.
        return !requireGpsEnabled();
    }

    private void showGpsSettingsDialog() {
        if (isFinishing()) {
            return;
        }

        Context context = getApplicationContext();
        // Cancel is the first button and Settings the second, and the message carries the app's
        // name; the answer comes back under GPS_SETTINGS_REQUEST.
        ActivityLauncher.showMessageDialog(getSupportFragmentManager(),
                context.getString(R.string.Cancel), context.getString(R.string.Settings),
                context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__,
                        context.getString(R.string.app_icone_name)),
                GPS_SETTINGS_REQUEST, null);
    }
}
