/*
 * Failure listener bound to one activity; it forwards every failure, together with that activity,
 * to LocationService.resolveLocationSettings.
 */
package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.view.BaseMtripActivity;

final class LocationFailureHandler implements OnFailureListener
{

    private final BaseMtripActivity activity;

    public LocationFailureHandler(BaseMtripActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception e)
    {
        LocationService.resolveLocationSettings(activity, e);
    }
}
