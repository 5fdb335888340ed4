/*
 * Started service that rebuilds the set of monitored geofences from nearby points of interest.
 * onCreate first removes the geofences registered under this service's PendingIntent. The removal
 * callback, onComplete, then either resets the notified flags when geofencing is switched off, or
 * queries nearby POI rows and registers one enter-transition circle for each valid coordinate. A
 * failed removal or registration is shown to the user as a long toast. The geofences list is
 * shared state that is refilled on each completion.
 */
package com.velbevik.dao.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.IBinder;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Poi;
import com.velbevik.services.GeofenceReceiver;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppState;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;

import java.util.ArrayList;

import org.mapsforge.a.a.a;

@SuppressLint("Registered")
public class GeolocationService extends Service implements OnCompleteListener<Void> {

	protected ArrayList<Geofence> geofences = new ArrayList<>();
	private GeofencingClient geofencingClient;
	private PendingIntent pendingIntent;
	Location lastLocation = null;

	@Override
	public void onCreate() {
		super.onCreate();
		geofencingClient	= LocationServices.getGeofencingClient(getApplicationContext());
		try {
			// Removing first keeps regions from an earlier run from staying registered; adding
			// happens only in the completion callback.
			geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnCompleteListener(this);
		} catch (Exception exception) {
			AppUtils.logException(exception, false);
		}
	}

	/**
	 * Remove and add use an equal PendingIntent (request code 0, same target), which is how the
	 * geofencing API matches the registrations to remove.
	 */
	private PendingIntent getGeofencePendingIntent() {
		if (pendingIntent != null) {
			return pendingIntent;
		}
		return PendingIntent.getService(this, 0,
						new Intent(this, GeofenceReceiver.class),
						PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and runs only when started.
		return null;
	}

	@Override
	public void onComplete(Task<Void> task) {
		if (task.isSuccessful()) {
			Context applicationContext = getApplicationContext();
			Cursor cursor = null;
			try {
				AppPreferences prefs = AppPreferences.getInstance(applicationContext);
				DatabaseManager dbHelper = DatabaseManager.getInstance(applicationContext);
				if (!prefs.getBoolean("IS_GEOFENCE_ACTIVED", false)) {
					// With geofencing off, all notified flags are reset and nothing is registered,
					// so the geofences removed in onCreate stay removed.
					dbHelper.execSql("update ZPOI set ZGEOFENCE_NOTIFIED=0 where ZGEOFENCE_NOTIFIED=1");
					return;
				}
				// Passes null as the reference point when no location has been recorded.
				cursor = Poi.queryNearby(lastLocation != null ? new a(lastLocation) : null, dbHelper);
				// Cleared before refilling, because the field survives between completions and
				// would otherwise accumulate duplicates.
				geofences.clear();
				// The radius is never smaller than 10
				final float radius = Math.max(10.0F, AppPreferences.getInstance(applicationContext).getFloat("GEOFENCE_RADIUS_KEY", (float) AppState.getInstance(applicationContext).searchLimit));
				while (cursor != null && cursor.moveToNext()) {
					double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
					double lng = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
					// Rows that fail isValidCoordinate are skipped; each kept row's _id becomes
					// the request id, and the region expires after 21600000 ms, six hours.
					if (MapUtils.isValidCoordinate(lat,lng))
						geofences.add(new Geofence.Builder()
										.setRequestId("" + cursor.getInt(cursor.getColumnIndex("_id")))
										.setCircularRegion(lat, lng, radius)
										.setExpirationDuration(21600000L)
										.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
				}
			} catch (Exception exception) {
				AppUtils.logException(exception, false);
			} finally {
				AppUtils.closeCursor(cursor);
			}
			// Nothing is registered when no row qualified or when location is switched off.
			if (!geofences.isEmpty() && AppUtils.isLocationEnabled(this)) {
				geofencingClient.addGeofences(new GeofencingRequest.Builder() // Add the geofences to be monitored by geofencing service.
							.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER) // Trigger a notification event immediately if the user's already at a specific location
							.addGeofences(geofences).build(), getGeofencePendingIntent()
						)
						.addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public final void onComplete(Task<Void> task) {
								if (task.isSuccessful()) 
									AppUtils.logDebug();
								else {
									String errorMessage = ApiErrors.getMessage(applicationContext, task.getException());
									Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show();
									AppUtils.logDebug();
								}
							}
						}
					);
			}
		} else {
			String errorMessage = ApiErrors.getMessage(this, task.getException());
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}
}
