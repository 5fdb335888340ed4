/*
 * Prepares the map SDK's resource folder and applies the settings every map screen shares.
 * initMaps uses the app's external files folder and falls back to internal files when
 * getExternalFilesDir gives null, for example when external storage is unavailable; initMapsSdk
 * only delegates to it. The settings methods return early on a null map. createPolyline turns an
 * ordered list of coordinates into an SKPolyline.
 */
package com.velbevik.tools;

import android.content.Context;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKPolyline;
import com.velbevik.map.SKMapSurfaceViewIMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Set-up of the map SDK and its folder of map resources.
 */
public final class MapHelper {

    private MapHelper() {
    }

    /**
     * Creates the SDK's folder (SKMaps under the app's external files) when missing.
     */
    public static void initMaps(Context context) {
        File base = context.getExternalFilesDir(null);
        // mkdirs returns false when the folder already exists, so its result is not checked, and
        // existing content is kept.
        new File(base != null ? base : context.getFilesDir(), "SKMaps").mkdirs();
    }

    /**
     * The same set-up; the flag (the "KY_IS_O_M" argument of the map screens) asks for offline
     * maps, which the SDK stand-in of this build serves from the same folder.
     */
    public static void initMapsSdk(Context context, boolean offline) {
        initMaps(context);
    }

    /**
     * The settings of every map screen: the compass and the user's location are shown.
     */
    public static void applyBasicMapSettings(SKMapSurfaceViewIMap map) {
        if (map == null) {
            return;
        }
        map.setCompassShown(true);
        map.setEnableMyLocation(true);
    }

    /**
     * The same, and the POI names in the language of the guide when translatedPois is set, else in
     * the local language.
     */
    public static void applyMapSettings(SKMapSurfaceViewIMap map, boolean translatedPois) {
        if (map == null) {
            return;
        }
        // The early return above keeps setTranslatedPoiNames from running on a null map.
        applyBasicMapSettings(map);
        map.setTranslatedPoiNames(translatedPois);
    }

    /**
     * A line through the points, in their order.
     */
    public static SKPolyline createPolyline(List<SKCoordinate> points) {
        SKPolyline polyline = new SKPolyline();
        // The points are copied into a new list, so later changes to the caller's list don't move
        // the line; a null list throws.
        polyline.setNodes(new ArrayList<SKCoordinate>(points));
        return polyline;
    }
}
