/*
 * Maps an exception from a geofence call to display text, using the string resources of the given
 * context.
 */
package com.velbevik.dao.services;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * The text shown for a failed geofence call: the message of its status code, or the exception's
 * own message when it carries no status.
 */
final class ApiErrors
{

    private ApiErrors()
    {
    }

    static String getMessage(Context context, Exception e)
    {
        if (e instanceof ApiException)
        {
            // Only three geofence status codes have their own text. Any other status code gives
            // the unknown-error text, even when the exception has a message.
            switch (((ApiException) e).getStatusCode())
            {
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
        // A null exception, or one without a message, also falls back to the unknown-error text.
        return e != null && e.getMessage() != null ? e.getMessage() : context.getResources().getString(R.string.unknown_geofence_error);
    }
}
