/*
 * Success listener for a location settings check. It keeps the activity, GPS flag and request code
 * given at construction. When the check succeeds, it passes them unchanged to
 * LocationService.startLocationRequest without reading the response.
 */
package com.velbevik.dao.services;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.view.BaseMtripActivity;

/**
 * Once the location settings that the activity asked for are satisfied, starts the location
 * request of that activity.
 */
final class ActivityLocationHandler implements OnSuccessListener<LocationSettingsResponse>
{

    private final BaseMtripActivity activity;
    private final boolean activityGps;
    private final int requestCode;

    ActivityLocationHandler(BaseMtripActivity activity, boolean activityGps, int requestCode)
    {
        this.activity = activity;
        this.activityGps = activityGps;
        this.requestCode = requestCode;
    }

    @Override
    public final void onSuccess(LocationSettingsResponse response)
    {
        LocationService.startLocationRequest(activity, activityGps, requestCode);
    }
}
