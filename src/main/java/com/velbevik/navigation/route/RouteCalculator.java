/*
 * Builds a walking route as one leg of two points, from origin to destination, and adds up the
 * length and walking time of each pair of neighbouring points into distance and estimatedTime.
 * calculate resets every result field before it checks anything. After a failure the caller reads
 * success as false together with errorCode, and after a success it reads dataKey to get the
 * directions back from DirectionsDao. stop can come from another thread, since stopped is
 * volatile, and it ends the loop at the next pair.
 */
package com.velbevik.navigation.route;

import android.content.Context;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.DirectionsDao;
import com.velbevik.model.Poi;

import java.util.ArrayList;
import java.util.List;

/**
 * Route between two places for the routing screen. Without the street graph of the city, the
 * route on foot is the straight line from the origin to the destination: one leg, whose distance
 * and time give the totals of the route. Public transport needs the metro data of the city, so it
 * reports that no public transport is near. The directions are kept in DirectionsDao under
 * dataKey, and the legs in waypoints.
 */
public final class RouteCalculator {

    /**
     * Walking speed, in metres a minute (5 km/h).
     */
    private static final double WALKING_METRES_PER_MINUTE = 5000d / 60d;

    private final Context context;
    private final DatabaseManager db;

    public boolean success;
    /**
     * The message of a failure (a string resource), 0 when none.
     */
    public int errorCode;
    /**
     * Total time of the route, in minutes.
     */
    public double estimatedTime;
    /**
     * Total length of the route, in metres.
     */
    public double distance;
    public String dataKey;
    public final ArrayList<ArrayList<org.mapsforge.a.a.a>> waypoints = new ArrayList<ArrayList<org.mapsforge.a.a.a>>();
    /**
     * stop sets this and nothing in the shown code clears it, so once it is stopped every later
     * calculate call returns at its first pair with success still false.
     */
    private volatile boolean stopped;

    public RouteCalculator(Context context, DatabaseManager db) {
        // Only the application context is kept, so a screen's context is not held; it supplies the
        // text of each direction.
        this.context = context.getApplicationContext();
        this.db = db;
    }

    public void calculate(Context context, Poi origin, org.mapsforge.a.a.a destination, DirectionsDao directionsDao,
            boolean publicTransport) {
        // Everything is reset before any check, so a failed or stopped run never shows the totals
        // of an earlier route.
        success = false;
        errorCode = 0;
        estimatedTime = 0;
        distance = 0;
        waypoints.clear();
        if (origin == null || destination == null) {
            errorCode = R.string.We_cannot_calculate_the_routing_between_the_specified_locations;
            return;
        }
        if (publicTransport) {
            errorCode = R.string.No_public_transport_near_POI;
            return;
        }
        final List<DirectionItem> directions = new ArrayList<DirectionItem>();
        final ArrayList<org.mapsforge.a.a.a> leg = new ArrayList<org.mapsforge.a.a.a>();
        leg.add(new org.mapsforge.a.a.a(origin.getLatitude(), origin.getLongitude()));
        leg.add(new org.mapsforge.a.a.a(destination.getLatitude(), destination.getLongitude()));
        waypoints.add(leg);
        // Each pair of neighbouring points becomes one direction that ends at the second point;
        // the single two-point leg gives exactly one direction, ending at the destination.
        for (ArrayList<org.mapsforge.a.a.a> part : waypoints) {
            for (int i = 1; i < part.size(); i++) {
                if (stopped) {
                    return;
                }
                final org.mapsforge.a.a.a from = part.get(i - 1);
                final org.mapsforge.a.a.a to = part.get(i);
                final double metres = from.b(to.getLatitude(), to.getLongitude());
                // For example, 500 for metres gives 500 / 83.33 = 6 minutes.
                final double minutes = metres / WALKING_METRES_PER_MINUTE;
                distance += metres;
                estimatedTime += minutes;
                directions.add(new DirectionItem(to, metres, minutes,
                        this.context.getString(R.string.Walk_to_your_destination)));
            }
        }
        // The key joins the i() values of the two ends, so the same origin and destination always
        // give the same key.
        dataKey = "route_" + leg.get(0).i() + "_" + leg.get(1).i();
        directionsDao.saveRoute(dataKey, directions);
        // success is set only after the directions are saved; a stop inside the loop returns
        // before this point, and dataKey keeps the value of the previous run.
        success = true;
    }

    /**
     * True once the calculation was stopped; its results are then not used.
     */
    public boolean isFinished() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        waypoints.clear();
    }
}
