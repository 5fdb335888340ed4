/*
 * Restarts the location service when the device finishes booting, but only if the stored geofence
 * flag is true; a missing flag counts as false, and any other action is ignored.
 */
package com.velbevik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevik.dao.services.LocationService;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

public class LocationBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean geofenceActived;
            AppPreferences preferences = AppPreferences.getInstance(context);
            geofenceActived = preferences.getBoolean("IS_GEOFENCE_ACTIVED", false);
            if (geofenceActived && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                //start service
                LocationService.startService(context);
            }
        } catch (Exception e) {
            // Exceptions are logged here rather than thrown out of onReceive.
            AppUtils.logException(e, false);
        }
    }
}
