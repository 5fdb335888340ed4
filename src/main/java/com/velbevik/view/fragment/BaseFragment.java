package com.velbevik.view.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.PhotoStorage;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Currency2;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;

/**
 * Base of the fragments that follow the user's position: while in front they receive
 * LocationService's results (onLocationResult, onLocationChanged, onLocationReceived) and the
 * compass heading (onHeadingChanged).
 */
public class BaseFragment extends BaseFragment3 implements SensorEventListener {

    private static final int LOCATION_MODE_GPS = 1253252343;
    private static final int LOCATION_MODE_NETWORK = 125325;
    private static final int LOCATION_MODE_REFUSED = 1253252;


    private boolean stopped = true;
    private boolean receiverRegistered;
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || isActivityFinishing()) {
                return;
            }

            int mode = intent.getIntExtra("fbMode", -1);
            int requestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);

            if (mode == LOCATION_MODE_REFUSED) {
                onLocationRequestReset();
            } else if (mode == LOCATION_MODE_GPS || mode == LOCATION_MODE_NETWORK) {
                Parcelable extra = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
                Location location = extra instanceof Location ? (Location) extra : null;
                onLocationResult(mode, requestCode, location);
                onLocationChanged(mode, requestCode, location);
                onLocationReceived(mode, requestCode, location);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        stopped = false;

        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter("com.velbevik.dl3");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver, filter);
            if (Build.VERSION.SDK_INT >= 33) {
                getActivity().registerReceiver(locationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(locationReceiver, filter);
            }
        }

        SensorManager sensors = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        stopped = true;

        if (receiverRegistered) {
            receiverRegistered = false;
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
            try {
                getActivity().unregisterReceiver(locationReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }

        SensorManager sensors = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensors != null) {
            sensors.unregisterListener(this);
        }

        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR || isActivityFinishing()) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        onHeadingChanged((float) Math.toDegrees(orientation[0]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // ─── Hooks ───────────────────────────────────────────────────────────

    /** A location result: LocationService's mode, the request code, the fix or null. */
    public void onLocationResult(int mode, int requestCode, Location location) {
    }

    public void onLocationChanged(int mode, int requestCode, Location location) {
    }

    public void onLocationReceived(int mode, int requestCode, Location location) {
    }

    /** The location permission was refused: no result will come for the pending requests. */
    public void onLocationRequestReset() {
    }

    /** The compass heading, in degrees from the north. */
    public void onHeadingChanged(float heading) {
    }

    // ─── Location ────────────────────────────────────────────────────────

    /** Starts the location updates when the permission is held; else only tells whether it is. */
    public final boolean checkLocationAccess(int requestCode) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return LocationService.startLocationService((BaseMtripActivity) activity, false, requestCode);
    }

    /** Starts the location updates, asking for the permission when it is missing. */
    public final void requestLocationAccess(int requestCode) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            return;
        }
        LocationService.startLocationService((BaseMtripActivity) activity, false, requestCode);
    }

    public final boolean isLocationAvailable() {
        return LocationProvider.getInstance().getLastLocation() != null;
    }

    /**
     * The angle to turn a compass needle so it points from the user's position to the place,
     * for a device heading (degrees from the north). 0 without a known position.
     */
    public final float computeNorthOrientation(double latitude, double longitude, float heading) {
        Location current = LocationProvider.getInstance().getLastLocation();
        if (current == null) {
            return 0f;
        }
        Location target = new Location(current);
        target.setLatitude(latitude);
        target.setLongitude(longitude);
        float angle = current.bearingTo(target) - heading;
        return (angle % 360f + 360f) % 360f;
    }

    // ─── Data ────────────────────────────────────────────────────────────

    /** The guide database, where the map regions are. */
    public final DatabaseManager getMapSource() {
        return getDatabase();
    }

    /** The currency the prices are shown in. */
    public final Currency2 getCurrency() {
        return Currency2.loadCached(getDatabase(), false);
    }

    public final ShareBuilder getShareBuilder() {
        return new ShareBuilder();
    }

    public final boolean isOnlineMode() {
        return !isActivityFinishing() && AppUtils.isOnline(getActivity().getApplicationContext());
    }

    // ─── State ───────────────────────────────────────────────────────────

    /** True while the fragment is not in front. */
    public final boolean isStopped() {
        return stopped || isActivityFinishing();
    }

    public boolean isViewInvalid() {
        return isActivityFinishing() || getView() == null;
    }

    public final void showWaitDialog(int what) {
        if (!isActivityFinishing()) {
            ((BaseParseActivity) getActivity()).postEmptyMessage(what);
        }
    }

    public final void hideWaitDialog(int what) {
        if (!isActivityFinishing()) {
            ((BaseParseActivity) getActivity()).sendNotificationMessage(what);
        }
    }

    /**
     * What a share of a place's picture posts: the stored picture file, or the picture's address
     * when it is not stored on the device.
     */
    public static final class ShareBuilder {
        public Bundle buildBundle(String picture, Context context) {
            Bundle params = new Bundle();
            if (picture != null && PhotoStorage.exists(picture, context)) {
                params.putString("picture_local", PhotoStorage.getPath(picture, context));
            } else if (picture != null) {
                params.putString("link", picture);
            }
            return params;
        }
    }
}
