package com.velbevik.map;

/**
 * A map shown by a map fragment (fragment.map.MapFragment2.mapView): the offline map views of
 * osm.views.map, the Skobbler surface (SKMapSurfaceViewIMap) and the Google map (GoogleMtripMap).
 */
public interface BaseMapView {
}
