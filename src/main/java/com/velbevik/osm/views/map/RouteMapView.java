/*
 * Keeps copies of a route's legs and its two ends for drawing, and asks MapUtils for the zoom and
 * center that frame the legs. computeRoutePoints replaces the legs, and clearRouteOverlay empties
 * the legs and both ends.
 */
package com.velbevik.osm.views.map;

import android.content.Context;

import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Poi;
import com.velbevik.navigation.route.DirectionItem;
import com.velbevik.tools.MapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline map of the routing screen (MapRoutingFragment): the route between two places, drawn as
 * lines through its waypoints, with a marker at each direction.
 */
public class RouteMapView extends MarkerUtils {

    private final ArrayList<ArrayList<org.mapsforge.a.a.a>> route = new ArrayList<ArrayList<org.mapsforge.a.a.a>>();
    private Poi routeStart;
    private Poi routeEnd;

    public RouteMapView(Context context, DatabaseManager db) {
        super(context, db);
    }

    /**
     * Keeps the route (its legs of waypoints) for drawing, and gives the zoom
     * and center that frame it: {zoom, latitude, longitude}.
     */
    public final List<Double> computeRoutePoints(List<DirectionItem> routeDirections,
            ArrayList<ArrayList<org.mapsforge.a.a.a>> waypoints) {
        route.clear();
        if (waypoints != null) {
            for (ArrayList<org.mapsforge.a.a.a> leg : waypoints) {
                // Null and empty legs are dropped and each kept leg is copied, so later changes to
                // the caller's lists do not alter the drawn route.
                if (leg != null && !leg.isEmpty()) {
                    route.add(new ArrayList<org.mapsforge.a.a.a>(leg));
                }
            }
        }
        // postInvalidate, unlike invalidate, may be called off the main thread.
        postInvalidate();
        final double[] centerAndZoom = MapUtils.getCenterAndZoomForGroups(route, this);
        // The doubles are boxed in the order MapUtils returns them.
        final List<Double> result = new ArrayList<Double>(centerAndZoom.length);
        for (double value : centerAndZoom) {
            result.add(value);
        }
        return result;
    }

    /**
     * The ends of the route: the destination and the origin.
     */
    public final void showRoute(Poi destination, Poi origin) {
        // The first argument is the end and the second is the start.
        routeEnd = destination;
        routeStart = origin;
        invalidate();
    }

    public final void clearRouteOverlay() {
        route.clear();
        routeStart = null;
        routeEnd = null;
        invalidate();
    }
}
