/*
 * Passes the context and database to OsmBaseMapView and adds no state or behaviour of its own.
 */
package com.velbevik.osm.views.map;

import android.content.Context;

import com.velbevik.dao.DatabaseManager;

/**
 * Offline map of the exploration screen (mapview.MapFragment2).
 */
public class OsmMapView extends OsmBaseMapView {

    public OsmMapView(Context context, DatabaseManager db) {
        super(context, db);
    }
}
