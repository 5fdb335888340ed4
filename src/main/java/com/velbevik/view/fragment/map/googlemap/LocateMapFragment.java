/*
 * A map screen that only centres on one coordinate passed in the fragment arguments. It loads no
 * markers, shows no custom info window and leaves most map callbacks empty.
 */
package com.velbevik.view.fragment.map.googlemap;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.map.google.GoogleMtripMap;
import com.velbevik.osm.region.MapRegion;
import com.velbevik.view.fragment.map.MapFragment2;

public final class LocateMapFragment extends BaseGoogleMapFragment
{
    @Override
    protected final int getLayoutResId()
    {
        return R.layout.map_view_google;
    }

    @Override
    protected final String getTrackingName()
    {
        return "Map-G-Locate-Position";
    }

    @Override
    public final boolean usesNavigationDrawer()
    {
        return false;
    }

    /**
     * Empty, so the base setup starts no marker load for this fragment.
     */
    @Override
    protected final void scheduleLoad() {

    }

    @Override
    protected final void onLoadStart()
    {

    }

    @Override
    protected final Object[] loadInBackground()
    {
        // Returns an empty but non-null array, so a load would still reach applyLoaded, which does
        // nothing.
        return new Object[0];
    }

    @Override
    protected final void applyLoaded(Object[] data)
    {

    }

    @Override
    protected final MapFragment2.MapTask createMapTask(MapRegion region, boolean fitRegion)
    {
        return null;
    }

    @Override
    protected final boolean loadPreferences()
    {
        // Reports success without reading any preference.
        return true;
    }

    @Override
    public final void onZoomChanged(float newZoom)
    {
    }

    /**
     * -500 marks a missing argument; it lies outside both the latitude range of -90 to 90 and the
     * longitude range of -180 to 180, so no real coordinate can match it.
     */
    private double getSelectedLat()
    {
        Bundle arguments = getArguments();
        if (arguments == null) return -500;

        return arguments.getDouble("center_latitude_key", -500);
    }

    private double getSelectedLon()
    {
        Bundle arguments = getArguments();
        if (arguments == null) return -500;

        return arguments.getDouble("center_longitude_key", -500);
    }
    @Override
    protected final void configureMap()
    {
        super.configureMap();
    }

    @Override
    protected final void setupView(View v)
    {
    }

    @Override
    protected final boolean shouldShowInfoWindow()
    {
        // Keeps configureMap from installing the balloon adapter and its click handler.
        return false;
    }

    @Override
    protected final void restoreCamera()
    {
        double latitude = getSelectedLat();
        double longitude = getSelectedLon();
        // If either coordinate is missing, the camera stays where it is; otherwise it jumps
        // without animation to zoom 17.
        if (latitude == -500 || longitude == -500) return;
        ((GoogleMtripMap)mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17.0F));
    }


    @Override
    public final void onLocationChanged(Location location, String objectType,
            int distanceToDestination, int distanceToNextManeuver, String favoriteTag,
            boolean isEvent, int bearing, boolean fromGps)
    {
    }

    @Override
    public final void onBearingChanged(float bearing)
    {
    }

    /**
     * Ignores regionCode and recentres on the argument coordinate at zoom 14, which is wider than
     * the zoom 17 used by restoreCamera.
     */
    @Override
    public final void fitRegion(int regionCode)
    {
        Bundle arguments = getArguments();
        if (arguments == null) return;

        double latitude = getSelectedLat();
        double longitude = getSelectedLon();
        if (latitude == -500 || longitude == -500) return;
        ((GoogleMtripMap)mapView).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14.0F));
    }
}
