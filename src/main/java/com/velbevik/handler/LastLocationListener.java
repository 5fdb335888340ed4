/*
 * Callback for a last-location lookup that opens the cruise route map with the found location, the
 * stored map value and the activity.
 */
package com.velbevik.handler;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;
import com.velbevik.ActivityLauncher;
import com.velbevik.view.BaseMainMtripActivity;

import org.mapsforge.a.a.a;

final class LastLocationListener implements OnSuccessListener<Location>
{
    private final a map;
    private final BaseMainMtripActivity activity;

    @Override
    public void onSuccess(Location location)
    {
        // A null location is ignored, so nothing is opened.
        if (location != null)
        {
            ActivityLauncher.openCruiseRouteMap(new a(location), map, activity);
        }
    }

    public LastLocationListener(a _map, BaseMainMtripActivity mt)
    {
        map = _map;
        activity = mt;
    }
}
