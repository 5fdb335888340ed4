/*
 * Success listener that casts the task result to Location and passes it to its LocationService's
 * onLastLocation, along with the request type fixed at construction; a result that is not a
 * Location throws ClassCastException.
 */
package com.velbevik.dao.services;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.tools.ConstructorOverloads;

final class LocationSuccessHandler implements OnSuccessListener
{

    private final LocationService service;
    private final ConstructorOverloads callback;
    private final int requestType;

    public LocationSuccessHandler(LocationService service, ConstructorOverloads callback, int requestType)
    {
        this.service = service;
        this.callback = callback;
        this.requestType = requestType;
    }

    @Override
    public final void onSuccess(Object result)
    {
        service.onLastLocation(requestType, (Location)result);
    }
}
