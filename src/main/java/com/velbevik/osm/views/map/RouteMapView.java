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
    private final List<DirectionItem> directions = new ArrayList<DirectionItem>();
    private Poi routeStart;
    private Poi routeEnd;

    public RouteMapView(Context context, DatabaseManager db) {
        super(context, db);
    }

    /**
     * Keeps the route (its legs of waypoints and its directions) for drawing, and gives the zoom
     * and center that frame it: {zoom, latitude, longitude}.
     */
    public final List<Double> computeRoutePoints(List<DirectionItem> routeDirections,
            ArrayList<ArrayList<org.mapsforge.a.a.a>> waypoints) {
        route.clear();
        directions.clear();
        if (waypoints != null) {
            for (ArrayList<org.mapsforge.a.a.a> leg : waypoints) {
                if (leg != null && !leg.isEmpty()) {
                    route.add(new ArrayList<org.mapsforge.a.a.a>(leg));
                }
            }
        }
        if (routeDirections != null) {
            directions.addAll(routeDirections);
        }
        postInvalidate();
        final double[] centerAndZoom = MapUtils.getCenterAndZoomForGroups(route, this);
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
        routeEnd = destination;
        routeStart = origin;
        invalidate();
    }

    public final void clearRouteOverlay() {
        route.clear();
        directions.clear();
        routeStart = null;
        routeEnd = null;
        invalidate();
    }

    public final List<ArrayList<org.mapsforge.a.a.a>> getRoute() {
        return route;
    }

    public final List<DirectionItem> getDirections() {
        return directions;
    }

    public final Poi getRouteStart() {
        return routeStart;
    }

    public final Poi getRouteEnd() {
        return routeEnd;
    }
}
