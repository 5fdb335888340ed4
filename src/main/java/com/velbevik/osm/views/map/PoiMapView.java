/*
 * Adds nothing to MarkerUtils, so the region, zoom range and start position come from its
 * constructor.
 */
package com.velbevik.osm.views.map;

import android.content.Context;

import com.velbevik.dao.DatabaseManager;

/**
 * Offline map that locates one POI, picture or journal entry (mapview.LocatePoiMapFragment,
 * PositionMapFragment).
 */
public class PoiMapView extends MarkerUtils {

    public PoiMapView(Context context, DatabaseManager db) {
        super(context, db);
    }
}
