/*
 * Maps geofence status codes to short fixed English messages.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceErrorMessages {
    /**
     * The private constructor means the class holds only the static lookup and cannot be
     * instantiated.
     */
    private GeofenceErrorMessages(){
    }


    /**
     * Three known codes have their own text, and every other code, including success, returns
     * "Unknown Error".
     */
    public static String getErrorString( Context context, int errorCode ) {
        Resources mResources = context.getResources();
        switch ( errorCode ) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geo Fence Not Available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many Geo Fences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown Error";
        }
    }
}
