/*
 * Shows the camera preview on the surface, turns accelerometer and magnetometer readings into a
 * compass heading, and on each location fix loads up to 50 nearby places off the main thread with
 * their bearing and distance. Every new heading or place list filters the places to those within
 * 30 degrees of the heading and writes them into one text view. The camera and sensors are taken
 * in onResume and surfaceCreated and given back in onPause and surfaceDestroyed. The place list
 * and the heading are only touched on the main thread.
 */
package com.velbevik.ar;

import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.Poi;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

import org.mapsforge.a.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Augmented-reality view of the guide: the camera picture, and over it the places that lie in the
 * direction the phone points to (compass), nearest first, with their distance. It needs the camera,
 * the location (the last fix, then the updates) and the compass; back returns to the guide home.
 */
public class AugmentedRealityActivity extends BaseMtripActivity implements SensorEventListener, SurfaceHolder.Callback {

    /** Half of the angle of view in which a place is shown, in degrees. */
    private static final float HALF_VIEW_ANGLE = 30f;
    /** The nearest places that are considered. */
    private static final int MAX_PLACES = 50;

    /**
     * Places from the latest location lookup. The list is replaced only in onPostExecute on the
     * main thread and is read there by showPlacesInView.
     */
    private final List<Place> places = new ArrayList<>();
    /**
     * Latest accelerometer and magnetometer readings. No heading is computed until the hasGravity
     * and hasGeomagnetic flags show that both have arrived.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;

    private SensorManager sensorManager;
    private Camera camera;
    private SurfaceView previewView;
    private TextView placesView;
    /**
     * Null until the first fix; it decides which message shows when no place is listed.
     */
    private Location currentLocation;
    /**
     * Compass heading in degrees, from 0 up to but not including 360; it stays 0 until both
     * sensors have reported.
     */
    private float azimuth;

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        // The layout is set here, so the view lookups below must come after it.
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.augmented_reality_activity);
        AnalyticsEvents.logActivityView("Augmented reality");

        previewView = (SurfaceView) findViewById(R.id.cameraPreviewSV);
        previewView.getHolder().addCallback(this);
        placesView = (TextView) findViewById(R.id.arPlacesTV);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackRequested();
            }
        });

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The last known fix is used at once with request id 0, so places can show before the
        // first update arrives.
        Location last = LocationProvider.getInstance().getLastLocation();
        if (last != null) {
            onLocationResult(0, RESULT_OK, last);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the surface can still be valid while the camera was released, and
        // surfaceCreated is not called again, so the camera is reopened here. The camera == null
        // check keeps it from being opened twice.
        if (camera == null && previewView != null && previewView.getHolder().getSurface() != null
                && previewView.getHolder().getSurface().isValid()) {
            surfaceCreated(previewView.getHolder());
        }
        if (sensorManager != null) {
            // Either sensor may be missing; without both, the heading stays 0 and places are
            // filtered against north.
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    protected void onPause() {
        if (sensorManager != null) {
            // The listener is removed from every sensor, and the camera is released too; onResume
            // takes both again.
            sensorManager.unregisterListener(this);
        }
        releaseCamera();
        super.onPause();
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Events arrive on the main thread because no handler is passed to registerListener,
            // so these arrays are not shared with another thread.
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        if (!hasGravity || !hasGeomagnetic) {
            return;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false for readings it cannot use, and then the last heading
        // stays.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation gives the azimuth in radians from -pi to pi; this converts and shifts
            // it into 0 to 360, so -90 degrees becomes 270.
            azimuth = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
            showPlacesInView();
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A new position: the nearest places are read again around it.
     */
    @Override
    public final void onLocationResult(int requestId, int resultCode, final Location location) {
        // A null fix or a closing screen starts no lookup.
        if (location == null || isFinishing()) {
            return;
        }
        currentLocation = location;
        new AsyncTask<Void, Void, List<Place>>() {
            @Override
            protected List<Place> doInBackground(Void... params) {
                List<Place> found = new ArrayList<>();
                Cursor c = null;
                try {
                    // Rows are taken in the order queryNearby returns them, and reading stops once
                    // MAX_PLACES (50) have been collected.
                    c = Poi.queryNearby(null, new a(location), DatabaseManager.getInstance(getApplicationContext()));
                    int nameIndex = c.getColumnIndex("ZA_ZNAME");
                    int latIndex = c.getColumnIndex("ZA_ZLATITUDE");
                    int lonIndex = c.getColumnIndex("ZA_ZLONGITUDE");
                    while (c.moveToNext() && found.size() < MAX_PLACES) {
                        Location target = new Location("poi");
                        target.setLatitude(c.getDouble(latIndex));
                        target.setLongitude(c.getDouble(lonIndex));
                        // bearingTo gives degrees east of north from -180 to 180, and distanceTo
                        // gives meters.
                        found.add(new Place(c.getString(nameIndex), location.bearingTo(target), location.distanceTo(target)));
                    }
                } catch (Exception e) {
                    // On any failure the places read so far are still returned, and the finally
                    // block closes the cursor in every case.
                    AppUtils.logException(e, false);
                } finally {
                    AppUtils.closeCursor(c);
                }
                return found;
            }

            @Override
            protected void onPostExecute(List<Place> found) {
                super.onPostExecute(found);
                // The activity may have finished while the lookup ran; its result is then dropped.
                if (isFinishing()) {
                    return;
                }
                // The list is replaced whole and then filtered against the current heading.
                places.clear();
                places.addAll(found);
                showPlacesInView();
            }
        }.execute();
    }

    /**
     * Lists the places whose bearing lies within the angle of view around the compass heading.
     */
    private void showPlacesInView() {
        if (placesView == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Place place : places) {
            // Bearings are shifted into 0 to 360 to match the azimuth, and the angle between them
            // is taken the shorter way round. Example: a bearing of -10 becomes 350; with an
            // azimuth of 10, delta is 340, and 360 - 340 = 20 is within 30, so the place shows.
            float bearing = (place.bearing + 360) % 360;
            float delta = Math.abs(bearing - azimuth);
            if (Math.min(delta, 360 - delta) <= HALF_VIEW_ANGLE) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(place.name).append("  ").append(formatDistance(place.distance));
            }
        }
        // With nothing in view, the text tells whether the location is still missing or whether
        // this direction has no place.
        placesView.setText(text.length() > 0 ? text.toString()
                : getString(currentLocation == null ? R.string.Waiting_for_your_location : R.string.No_place_in_this_direction));
    }

    private static String formatDistance(float meters) {
        // Under 1000 meters the value is rounded to whole meters, so 999.6 shows as 1000 m. From
        // 1000 up it shows one decimal in km, so 1500 gives 1.5 km, using the default locale's
        // number format.
        return meters < 1000 ? Math.round(meters) + " m" : String.format("%.1f km", meters / 1000f);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open takes the first back-facing camera and returns null when there is none.
            // The preview is rotated 90 degrees before it starts.
            camera = Camera.open();
            if (camera != null) {
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            // No camera (or it is busy): the places are still shown, over a plain background.
            AppUtils.logException(e, false);
            releaseCamera();
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                AppUtils.logException(e, false);
            }
            // The field is cleared even if release failed, so onResume tries to open the camera
            // again.
            camera = null;
        }
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return true;
    }

    @Override
    public final void onBackRequested() {
        ActivityLauncher.openGuideActivity(this);
    }

    /**
     * One place from the lookup: its name, its bearing in degrees from this location, and its
     * distance in meters.
     */
    private static final class Place {
        final String name;
        final float bearing;
        final float distance;

        Place(String name, float bearing, float distance) {
            this.name = name;
            this.bearing = bearing;
            this.distance = distance;
        }
    }
}
