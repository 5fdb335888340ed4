/*
 * Runs a background service that gets device locations from the fused location provider and sends
 * them to the app as local broadcasts, each tagged with a request code and an fbMode extra.
 * Callers go through startLocationService or startLocationRequest. onStartCommand queues each
 * intent that has a positive request code and asks for the last known location. Continuous fixes
 * arrive in onLocationChanged, which empties the queue and broadcasts once per distinct request
 * code. After the first fix, or a move of more than 10 meters, it also updates the destination
 * flag and re-registers geofences around nearby POIs. Shared preferences such as GPS_MODE,
 * IS_GEOFENCE_ACTIVED and IS_GEOFENCE_AS_ISSUE decide whether tracking continues, drops to
 * balanced power or stops.
 */
package com.velbevik.dao.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.Poi;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.services.GeofenceReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.ConstructorOverloads;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.MapViewRoutingActivity;

import org.mapsforge.a.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"Registered", "StaticFieldLeak"})
public class LocationService extends Service implements ResultCallback {

    public static String tokenA = "TEHTHRT";
    public static String tokenB = "TEHTHrw131eRT";
    public static int requestId = 399;

    // fbMode of the screens that a geofence notification opens.
    public static final int FB_MODE_GEOFENCE = 125326;

    // Template for every status broadcast; broadcastStatus copies it, so the action is always
    // "com.velbevik.dl3", the same action startLocationService uses for its permission broadcast.
    private final static Intent broadcastIntent = new Intent("com.velbevik.dl3");

    // Intents that carry a positive request code, added by onStartCommand and drained by the next
    // onLocationChanged; stopTracking and onDestroy clear it, so queued callers then get no
    // per-request broadcast.
    private final List<Intent> pendingRequests = Collections.synchronizedList(new ArrayList<Intent>());

    FusedLocationProviderClient fusedLocationClient;

    // Rebuilt by configureLocationRequest; a new object only takes effect once updates are removed
    // and requested again.
    LocationRequest locationRequest;
    LocationCallback locationCallback;

    private AsyncTask<Location, Void, Void> locationTask;
    private Handler handler;
    private PendingIntent geofencePendingIntent;
    private AsyncTask<Void, Void, Boolean> geofenceTask;
    GeofencingClient geofencingClient;
    // Priority of the last configured request, or -1 after stopTracking; onLastLocation and
    // onLocationChanged compare it with PRIORITY_HIGH_ACCURACY.
    int currentPriority;

    // Starts the service with no extras, so onStartCommand reads fbMode -1, which is not one of
    // its accepted modes, and fetches no location.
    public static void startService(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        context.startService(intent);
    }

    /**
     * update gps data by manually call on demand
     *
     * @param activity    : activity for showing dialogs
     * @param activityGps : if need gps
     * @param requestCode : who need location
     * @return true if request for gps success
     */
    public static boolean startLocationService(BaseMtripActivity activity, boolean activityGps, int requestCode) {

        // With no activity there is nothing to show dialogs on or start the service from, so the
        // request fails at once.
        if (activity == null) {
            return false;
        }

        // A first permission check without GPS returning 1148 stops the request. If a second
        // check, with activityGps, returns 1149, a broadcast with fbMode 1253252 and the request
        // code is sent. The method returns false in both cases.
        if (activity.requestLocationPermission(false, 51) == 1148) {

            if (activity.requestLocationPermission(activityGps, 51) == 1149) {
                Intent intent = new Intent("com.velbevik.dl3");
                intent.putExtra("fbMode", 1253252);
                intent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }

            return false;
        }

        //check mode
        if (activityGps) {
            if (activity.requireGpsEnabled()) {
                return false;
            }
        }

        //if request from mapviewr
        if (((activity instanceof MapViewActivity) || (activity instanceof MapViewRoutingActivity)) && requestCode == 3992) {

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(2000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(activity);

            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(activity, new ActivityLocationHandler(activity, activityGps, requestCode));

            task.addOnFailureListener(activity, new LocationFailureHandler(activity));

            return true;
        }

        // Every other caller starts the service directly; both fbMode values set here are among
        // those onStartCommand accepts.
        Intent locationServiceRequest = new Intent(activity, LocationService.class);

        if (activityGps) {
            locationServiceRequest.putExtra("fbMode", 1253252343);
        } else {
            locationServiceRequest.putExtra("fbMode", 125325);
        }

        locationServiceRequest.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);

        activity.startService(locationServiceRequest);

        return true;
    }

    // Builds the same service intent as the end of startLocationService, but without the
    // permission, GPS or settings checks.
    static void startLocationRequest(BaseMtripActivity activity, boolean activityGps, int requestCode) {
        Intent intent = new Intent(activity, LocationService.class);
        intent.putExtra("fbMode", activityGps ? 1253252343 : 125325);
        intent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
        activity.startService(intent);
    }

    // Status code 6 is the only case that shows the settings dialog; its result comes back to the
    // activity under request code 55, and if sending fails no dialog appears.
    static void resolveLocationSettings(BaseMtripActivity activity, Exception e) {
        // 6: the location settings can be fixed by showing a dialog to the user
        if (((ApiException) e).getStatusCode() == 6) {
            try {
                ((ResolvableApiException) e).startResolutionForResult(activity, 55);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }

    // Order matters: the client and callback must exist before any request is made, and
    // configureLocationRequest also sets currentPriority to high accuracy. The callback forwards
    // only the last location of each batch.
    @Override
    public void onCreate() {
        super.onCreate();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public final void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                onLocationChanged(locationResult.getLastLocation());

            }
        };

        configureLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The handler runs on its own background looper; onDestroy removes all its pending
        // callbacks and messages.
        HandlerThread handlerThread = new HandlerThread("LocationService");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        geofencingClient = LocationServices.getGeofencingClient(getApplicationContext());
    }

    // Every path returns START_NOT_STICKY, so Android does not recreate the service with a null
    // intent after killing it.
    @Override
    @SuppressLint("MissingPermission")
    public int onStartCommand(Intent intent, int flags, int startId) {

        ConstructorOverloads errTag = new ConstructorOverloads();

        try {

            // Without location permissions the command is dropped: nothing is queued and no
            // location is fetched.
            if (!AppUtils.hasPermissions(this)) {
                return START_NOT_STICKY;
            }

            int requestMode = -1;

            if (intent != null) {
                requestMode = intent.getIntExtra("fbMode", -1);
            }

            // Accepts three fbMode values: 1253252343 (GPS) and 125325 (no GPS) from the start
            // helpers, plus 233342343. A plain startService call gives -1 and falls through.
            if ((requestMode == 1253252343) || (requestMode == 125325) || (requestMode == 233342343)) {

                int requestCode = -1;

                if (intent != null) {
                    requestCode = intent.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
                }

                //add to pending
                if ((intent != null) && (requestCode > 0)) {
                    getPendingRequests().add(intent);
                }

                // The last-location lookup is asynchronous; its success handler gets this service
                // and the request code, and the outcome never changes the START_NOT_STICKY return.
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(new LocationSuccessHandler(this, errTag, requestCode))
                        .addOnFailureListener(new LocationErrorHandler(this));

            }


        } catch (Exception err) {
            AppUtils.logError(err, false);
        }

        return START_NOT_STICKY;
    }

    // stopTracking removes location updates and clears the queue before the geofence list is
    // emptied and both AsyncTasks are cancelled.
    @Override
    public void onDestroy() {
        super.onDestroy();

        AppUtils.logState();

        stopTracking();

        if (getPendingRequests() != null) {
            getPendingRequests().clear();
        }

        if (geofences != null) {
            geofences.clear();
        }

        if (locationTask != null) {
            locationTask.cancel(true);
        }

        if (geofenceTask != null) {
            geofenceTask.cancel(true);
        }

        locationTask = null;

        locationRequest = null;

        geofencePendingIntent = null;

        // Removes all posted callbacks and messages, using null as the token that matches
        // everything.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Each call replaces the request with a fresh one: 2000 ms interval, 1000 ms fastest interval
    // and the given priority.
    private void configureLocationRequest(int mode) {

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(2000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(mode);

        currentPriority = mode;
    }

    // Synchronized on the service and always returns the same list instance, which is itself a
    // synchronized wrapper.
    private synchronized List<Intent> getPendingRequests() {
        return pendingRequests;
    }

    // The location argument is a Parcelable, so onResult can send a geofencing Status through the
    // same path. The overridden sendBroadcast keeps it inside the process.
    private void broadcastStatus(int requestMode, int requestCode, Parcelable location) {

        // Each broadcast gets its own copy of the static Intent, so queued broadcasts keep
        // their own extras; the location extra is removed explicitly when null.
        Intent broadcastIntent = new Intent(LocationService.broadcastIntent);
        broadcastIntent.putExtra("LOCATION_SERVICE_REQUEST_CODE", requestCode);
        broadcastIntent.putExtra("fbMode", requestMode);

        if (location == null) {
            broadcastIntent.removeExtra("BRODCAST_INFO_INTENT");
        } else {
            broadcastIntent.putExtra("BRODCAST_INFO_INTENT", location);
        }

        sendBroadcast(broadcastIntent);
    }

    // Skips null fixes, disabled location and invalid coordinates, then checks the region on a
    // background AsyncTask.
    private void checkDestination(Location l) {

        if (l == null || !AppUtils.isLocationEnabled(getApplicationContext())) {
            return;
        }

        if ((!MapUtils.isValidCoordinate(l.getLatitude(), l.getLongitude()))) {
            return;
        }
        final Location location = l;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected final Boolean doInBackground(Void[] params) {
                return queryDestination();
            }

            @Override
            protected final void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }

            // The flag becomes 1 on entering the region and 2 on leaving after having been 1. For
            // example, -1 outside stays -1, 1 then outside becomes 2, and 2 then inside becomes 1.
            // Every successful check then starts a sync refresh. An exception makes the result
            // null, and onPostExecute ignores the result.
            private Boolean queryDestination() {

                boolean atDestination = false;

                try {
                    atDestination = MapRegion.isInside(DatabaseManager.getDatabase(getApplicationContext()), location);

                    Context context = getApplicationContext();

                    AppPreferences appPref = AppPreferences.getInstance(context);

                    if (atDestination) {

                        if (appPref.getInt("cur_sub_userAtDestination_trilio", -1) != 1) {
                            appPref.setInt("cur_sub_userAtDestination_trilio", 1);
                        }

                    } else {

                        if (appPref.getInt("cur_sub_userAtDestination_trilio", -1) == 1) {
                            appPref.setInt("cur_sub_userAtDestination_trilio", 2);
                        }
                    }

                    AutoSyncLauncher.startSyncRefresh(context);

                } catch (Exception err) {
                    AppUtils.logError(err, false);
                    return null;
                }

                return atDestination;
            }
        }.execute();
    }

    // Geofences are re-registered only when geofencing is enabled and no registration is in
    // progress; IS_GEOFENCE_AS_ISSUE marks one as in progress.
    private void updateGeofences(Location location) {

        ConstructorOverloads errTag = new ConstructorOverloads();

        final AppPreferences appPref;
        try {

            appPref = AppPreferences.getInstance(getApplicationContext());

            if (!appPref.getBoolean("IS_GEOFENCE_ACTIVED", false)) {
                return;
            }

            if (appPref.getBoolean("IS_GEOFENCE_AS_ISSUE", false)) {
                return;
            }

            // The radius is the stored value or the app's search limit, but never less than 10 m.
            // A stored 4 becomes 10.
            float radius = Math.max(10.0F, appPref.getFloat("GEOFENCE_RADIUS_KEY", (float) AppState.getInstance(getApplicationContext()).searchLimit));

            //strategy for re-register if ditance is more than half of circulie radius.
            if (appPref.getBoolean("IS_GEOFENCE_REGISTRED", false) && radius > 0) {
                // Once registered, a move shorter than half the radius keeps the current fences.
                // With a radius of 200, a move of 80 m returns here and a move of 120 m
                // re-registers.
                if (lastGeofenceLocation != null && lastGeofenceLocation.distanceTo(location) < radius / 2) {
                    return;
                }
            }

            // Set before the asynchronous removal so that fixes arriving meanwhile return early
            // instead of starting a second re-registration.
            appPref.setBoolean("IS_GEOFENCE_AS_ISSUE", true);

            geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnSuccessListener(new OnSuccessListener<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    // Clears the busy flag before startGeofenceTask, because queryGeofences
                    // returns false while the flag is set. It then marks the fences registered and
                    // records the location used for the half-radius check.
                    appPref.setBoolean("IS_GEOFENCE_AS_ISSUE", false);
                    startGeofenceTask();
                    appPref.setBoolean("IS_GEOFENCE_REGISTRED", true);
                    lastGeofenceLocation = location;
                }

            }).addOnFailureListener(new OnFailureListener() {

                @Override
                public void onFailure(Exception e) {
                    // Failure only shows a toast. The busy flag set above stays true, so later
                    // calls return at the IS_GEOFENCE_AS_ISSUE check.
                    String errorMessage = ApiErrors.getMessage(getApplicationContext(), e);
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception err) {
            AppUtils.logError(err, false);
        }
    }

    // Setting currentPriority to -1 makes a later onLastLocation with code 2 refresh the updates.
    // Clearing the queue drops callers still waiting for a fix.
    private void stopTracking() {

        AppUtils.logState();

        currentPriority = -1;

        fusedLocationClient.removeLocationUpdates(locationCallback);

        getPendingRequests().clear();

    }

    // Routes every broadcast this service sends through LocalBroadcastManager, so receivers must
    // register locally to get location results.
    @Override
    public void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Returns the stored field when it is set. Otherwise it asks the system for a service
    // PendingIntent to GeofenceReceiver with request code 0, which yields the same token for the
    // same intent, so removeGeofences and addGeofences refer to one registration.
    final PendingIntent getGeofencePendingIntent() {

        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }

        Intent intent = new Intent(this, GeofenceReceiver.class);

        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // When GPS_MODE has its default 121120, geofencing is off and no HAS_TRACKING_ACTIVED key
    // exists, tracking stops instead. Otherwise updates are re-subscribed with the current request
    // on the calling thread's looper.
    @SuppressLint("MissingPermission")
    final void refreshLocationUpdates() {

        AppPreferences appPref = AppPreferences.getInstance(getApplicationContext());

        int gpsMode = appPref.getInt("GPS_MODE", 121120);

        if (gpsMode == 121120) {
            if (!appPref.getBoolean("IS_GEOFENCE_ACTIVED", false)) {
                if (!appPref.hasKey("HAS_TRACKING_ACTIVED")) {
                    stopTracking();
                    return;
                }
            }
        }

        fusedLocationClient.removeLocationUpdates(locationCallback);

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    // Dispatches on the request code. Code 2 refreshes the updates when the priority is not high
    // accuracy, then still falls through to the generic path. Codes 121120, 399221 and 399441 each
    // return after their own handling.
    @SuppressLint("MissingPermission")
    void onLastLocation(int requestCode, Location location) {

        if (requestCode == 2 && currentPriority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
            refreshLocationUpdates();
        }

        // Refreshes the updates and broadcasts fbMode 1253252343 with code 121120 and no location
        // extra.
        if (requestCode == 121120) {
            refreshLocationUpdates();
            AppUtils.logState();
            broadcastStatus(1253252343, 121120, null);
            return;
        }

        // Forgetting the geofence location and clearing IS_GEOFENCE_REGISTRED disables the
        // half-radius shortcut, so the next fix re-registers geofences. Updates restart regardless
        // of GPS_MODE.
        if (requestCode == 399221) {
            lastGeofenceLocation = null;
            AppPreferences.getInstance(getApplicationContext()).setBoolean("IS_GEOFENCE_REGISTRED", false);
            fusedLocationClient.removeLocationUpdates(locationCallback);
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            return;
        }

        if (requestCode == 399441) {
            refreshLocationUpdates();
            return;
        }

        AppUtils.logState();

        try {
            // The provider is not updated while onLocationChanged is between its own update and
            // its finally block. The broadcast carries the provider's last location, which can
            // differ from the argument.
            if (!handlingLocation) {
                LocationProvider.getInstance().update(location);
            }
            broadcastStatus(1253252343, requestCode, LocationProvider.getInstance().getLastLocation());
        } catch (Exception err) {
            AppUtils.logError(err, false);
        }

        fusedLocationClient.removeLocationUpdates(locationCallback);
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    // Unlike refreshLocationUpdates, this always re-subscribes, ignoring GPS_MODE and the geofence
    // flags.
    @SuppressLint("MissingPermission")
    void restartLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    // Provider's last location after each onLocationChanged; the geofence query searches around
    // it, and a null value skips or empties the geofence list.
    Location lastLocation = null;

    // True only while onLocationChanged runs its try block; onLastLocation reads it.
    boolean handlingLocation = false;

    @SuppressLint("MissingPermission")
    private void onLocationChanged(Location location) {

        AppPreferences appPref = AppPreferences.getInstance(getApplicationContext());

        int gpsMode = appPref.getInt("GPS_MODE", 121120);

        // Captures the previous fix before lastLocation is overwritten, so the 10 m movement test
        // compares the new fix with the one before it.
        Location lastLocateInsideSession = lastLocation;

        ConstructorOverloads errTag = new ConstructorOverloads((byte) 0);

        handlingLocation = true;


        AppUtils.logState();

        try {

            LocationProvider.getInstance().update(location);
            lastLocation = LocationProvider.getInstance().getLastLocation();

            //first handle pending request
            List<Intent> pendingList = getPendingRequests();
            // Works on a snapshot and clears the shared list, so intents queued from now on wait
            // for the next fix.
            List<Intent> pendingHandle = new ArrayList<Intent>(pendingList);
            getPendingRequests().clear();

            // With GPS_MODE at 121120 no broadcast is sent, and the snapshot of queued requests is
            // dropped.
            if (gpsMode != 121120) {

                if (pendingHandle.size() > 0) {

                    List<Integer> codeHandled = new ArrayList<Integer>();
                    Intent pendingTask = null;
                    int requestCode;
                    int pendingMode;

                    for (int i = 0; i < pendingHandle.size(); i++) {

                        pendingTask = pendingHandle.get(i);

                        requestCode = pendingTask.getIntExtra("LOCATION_SERVICE_REQUEST_CODE", -1);
                        // One broadcast per request code, and the first queued intent's fbMode
                        // wins. Two intents with code 5 and modes 125325 and 1253252343 give a
                        // single broadcast with 125325.
                        if (codeHandled.contains(requestCode)) {
                            continue;
                        }
                        codeHandled.add(requestCode);

                        pendingMode = pendingTask.getIntExtra("fbMode", -1);

                        broadcastStatus(pendingMode, requestCode, lastLocation);
                    }

                } else {

                    // With nothing queued, a general broadcast with code -1 carries the raw fix
                    // rather than the provider's last location.
                    broadcastStatus(125325, -1, location);
                }
            }

        } catch (Exception err) {
            AppUtils.logError(err, false);
        } finally {

            handlingLocation = false;

            AppUtils.logState();

            // Destination and geofence work runs only on the first fix of the service or after a
            // move of more than 10 m; an 8 m move skips both.
            if ((lastLocateInsideSession == null) || (MapUtils.distanceMeters(lastLocateInsideSession.getLatitude(), lastLocateInsideSession.getLongitude(), location.getLatitude(), location.getLongitude()) > 10)) {

                checkDestination(location);

                updateGeofences(location);
            }

            // GPS_MODE is re-read so a mode change made during processing is respected.
            appPref = AppPreferences.getInstance(getApplicationContext());

            boolean stopGPS;

            if (appPref.getInt("GPS_MODE", 121120) == 121120) {
                stopGPS = true;
            } else {
                stopGPS = false;
            }

            // In mode 121120, tracking stops when neither geofencing nor the tracking key needs
            // it. Otherwise a high accuracy subscription drops to balanced power. Any other mode
            // leaves the subscription unchanged.
            if (stopGPS && !appPref.getBoolean("IS_GEOFENCE_ACTIVED", false) && !appPref.hasKey("HAS_TRACKING_ACTIVED")) {

                stopTracking();

            } else if (stopGPS && (currentPriority == LocationRequest.PRIORITY_HIGH_ACCURACY)) {

                configureLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                fusedLocationClient.removeLocationUpdates(locationCallback);

                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        }
    }

    public static void doNothing() {
    }

    // Filled by queryGeofences on a background thread and read by buildGeofencingRequest in
    // onPostExecute; cleared when geofencing is off, there is no location, or the service is
    // destroyed.
    protected ArrayList<Geofence> geofences = new ArrayList<Geofence>();
    // Location at the last successful geofence removal, used for the half-radius check; null
    // forces re-registration.
    Location lastGeofenceLocation;

    // Cancels any running geofence task, then empties the list and stops when geofencing is off or
    // no fix is known yet.
    private void startGeofenceTask() {

        ConstructorOverloads errTag = new ConstructorOverloads();

        try {

            if (geofenceTask != null) {
                geofenceTask.cancel(true);
            }

            if (!AppPreferences.getInstance(getApplicationContext()).getBoolean("IS_GEOFENCE_ACTIVED", false)) {
                if (geofences != null) {
                    geofences.clear();
                }
                return;
            }

            if (lastLocation == null) {
                if (geofences != null) {
                    geofences.clear();
                }
                return;
            }

            if (geofenceTask != null) {
                geofenceTask.cancel(true);
            }

            geofenceTask = new AsyncTask<Void, Void, Boolean>() {

                @SuppressLint("MissingPermission")
                @Override
                protected final void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    try {

                        // Registers only when the query found at least one fence and permissions
                        // are still granted; the completion listener does nothing.
                        if (result && AppUtils.hasPermissions(LocationService.this)) {

                            geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                }
                            });
                        }
                    } catch (Exception err) {
                        AppUtils.logError(err, false);
                    }
                }

                @Override
                protected Boolean doInBackground(Void[] params) {
                    return queryGeofences();
                }

                private Boolean queryGeofences() {

                    ConstructorOverloads errTag = new ConstructorOverloads();

                    Cursor cursor = null;
                    try {

                        AppPreferences appPref = AppPreferences.getInstance(getApplicationContext());

                        // While geofencing is off or a registration is in progress, rows in ZPOI
                        // with ZGEOFENCE_NOTIFIED 1 are reset to 0 and nothing is registered.
                        if (!appPref.getBoolean("IS_GEOFENCE_ACTIVED", false) || appPref.getBoolean("IS_GEOFENCE_AS_ISSUE", false)) {

                            DatabaseManager.getDatabase(getApplicationContext()).execSQL("update ZPOI set ZGEOFENCE_NOTIFIED=0 where ZGEOFENCE_NOTIFIED=1");
                            return false;
                        }

                        // When ActivityDateHelper finds no data available, geofencing is switched
                        // off in preferences, which also stops later updateGeofences calls.
                        if (!ActivityDateHelper.isDataAvailable(DatabaseManager.getDatabase(getApplicationContext()))) {
                            appPref.setBoolean("IS_GEOFENCE_ACTIVED", false);
                            return false;
                        }

                        if (lastLocation == null) {
                            return false;
                        }

                        cursor = Poi.queryNearby(new a(lastLocation), DatabaseManager.getDatabase(getApplicationContext()));

                        geofences.clear();

                        float radius = Math.max(10.0F, appPref.getFloat("GEOFENCE_RADIUS_KEY", (float) AppState.getInstance(getApplicationContext()).searchLimit));

                        // Each nearby POI with valid coordinates becomes an enter-only fence keyed
                        // by its row _id, using the shared radius and expiring after 6 × 60 × 60 ×
                        // 1000 = 21,600,000 ms, which is six hours.
                        while (cursor != null && cursor.moveToNext()) {

                            if (lastLocation == null || geofences == null) {
                                break;
                            }

                            double latitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                            double longitude = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));

                            if ((!MapUtils.isValidCoordinate(latitude, longitude))) {
                                continue;
                            }

                            final Geofence item = new Geofence.Builder()
                                    .setRequestId("" + cursor.getInt(cursor.getColumnIndex("_id")))
                                    .setCircularRegion(latitude, longitude, radius)
                                    .setExpirationDuration(6 * 60 * 60 * 1000)
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                    .build();

                            geofences.add(item);
                        }

                        // The flags are checked again after the loop, so a change made during the
                        // query discards the fences just built.
                        if (!appPref.getBoolean("IS_GEOFENCE_ACTIVED", false) || appPref.getBoolean("IS_GEOFENCE_AS_ISSUE", false)) {
                            geofences.clear();
                        }

                    } catch (Exception err) {
                        AppUtils.logError(err, false);
                    } finally {
                        AppUtils.closeQuietly(cursor);
                    }

                    // An empty list, including one left by an exception, returns false, and
                    // onPostExecute then skips addGeofences.
                    if (geofences.isEmpty()) {
                        return false;
                    }

                    return true;
                }

            };

            geofenceTask.execute();

        } catch (Exception err) {
            AppUtils.logError(err, false);
        }
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // INITIAL_TRIGGER_ENTER makes the API fire at once for fences the device is already
        // inside.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        builder.addGeofences(geofences);

        return builder.build();
    }

    // A failed geofencing Status marks IS_GEOFENCE_AS_ISSUE, which blocks updateGeofences and
    // queryGeofences, and broadcasts the Status with fbMode and code 233542343.
    @Override
    public void onResult(Result result) {

        com.google.android.gms.common.api.Status status = (com.google.android.gms.common.api.Status) result;

        if (status.isSuccess()) {

            AppUtils.logState();

        } else {

            // Get a user-friendly message for the status code of the error.
            String errorMessage = getErrorString(getApplicationContext(), status.getStatusCode());

            StringBuilder sb = new StringBuilder();

            sb.append("sendStatus ").append(errorMessage);

            AppUtils.logState();

            if (status != null) {

                AppPreferences.getInstance(getApplicationContext()).setBoolean("IS_GEOFENCE_AS_ISSUE", true);

                broadcastStatus(233542343, 233542343, status);
            }
        }

    }

    // Maps the three GeofenceStatusCodes failures to their string resources; any other code gets
    // the unknown geofence error text.
    private static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return context.getResources().getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return context.getResources().getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return context.getResources().getString(R.string.geofence_too_many_pending_intents);
            default:
                return context.getResources().getString(R.string.unknown_geofence_error);
        }
    }
}
