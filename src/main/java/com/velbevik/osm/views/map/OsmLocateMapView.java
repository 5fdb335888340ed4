/*
 * Adds nothing to OsmBaseMapView: it only passes the context and database to that constructor.
 */
package com.velbevik.osm.views.map;

import android.content.Context;

import com.velbevik.dao.DatabaseManager;

/**
 * Offline map of the pick-a-location screen (MapLocateFragment).
 */
public class OsmLocateMapView extends OsmBaseMapView {

    public OsmLocateMapView(Context context, DatabaseManager db) {
        super(context, db);
    }
}
