/*
 * Failure listener that, on any failure, asks its LocationService to restart location updates; the
 * exception itself is ignored.
 */
package com.velbevik.dao.services;

import com.google.android.gms.tasks.OnFailureListener;

final class LocationErrorHandler implements OnFailureListener
{

    private final LocationService service;

    public LocationErrorHandler(LocationService service)
    {
        this.service = service;
    }

    @Override
    public final void onFailure(Exception e)
    {
    	service.restartLocationUpdates();
    }
}
