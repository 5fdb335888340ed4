package com.velbevik.osm.views.map;

import android.content.Context;

import com.velbevik.dao.DatabaseManager;

/**
 * Offline map that takes the upper half of the screen, above a list (MapUtils sizes its zoom to
 * half the screen height before it is measured).
 */
public class SplitMapView extends MarkerUtils {

    public SplitMapView(Context context, DatabaseManager db) {
        super(context, db);
    }
}
