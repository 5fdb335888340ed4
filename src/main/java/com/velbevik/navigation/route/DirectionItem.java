/*
 * Holds one step of a route and converts it to and from the JSON object form DirectionsDao keeps,
 * with the position written as lat and lon numbers. The text getters never return null; they give
 * an empty string when no instruction is set.
 */
package com.velbevik.navigation.route;

import android.content.Context;

import com.velbevik.dao.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One direction of a route: where it is (position), the distance to walk or ride to it in metres,
 * the time that takes in minutes, and its instruction.
 */
public final class DirectionItem {

    public org.mapsforge.a.a.a position;
    public double distance;
    public double time;
    public String instruction;

    public DirectionItem(org.mapsforge.a.a.a position, double distance, double time, String instruction) {
        this.position = position;
        this.distance = distance;
        this.time = time;
        this.instruction = instruction;
    }

    public String getDirectionText() {
        return instruction == null ? "" : instruction;
    }

    /**
     * The instruction as shown on the direction banner.
     */
    public String getDirectionText(Context context, DatabaseManager db) {
        return getDirectionText();
    }

    /**
     * The form in which DirectionsDao keeps a direction.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("lat", position.getLatitude());
        json.put("lon", position.getLongitude());
        json.put("distance", distance);
        json.put("time", time);
        // A null instruction is saved as an empty string, so a round trip gives "" rather than
        // null.
        json.put("instruction", instruction == null ? "" : instruction);
        return json;
    }

    public static DirectionItem fromJson(JSONObject json) throws JSONException {
        // A missing lat, lon, distance or time throws JSONException. Only the instruction is
        // optional, and it defaults to empty.
        return new DirectionItem(new org.mapsforge.a.a.a(json.getDouble("lat"), json.getDouble("lon")),
                json.getDouble("distance"), json.getDouble("time"), json.optString("instruction", ""));
    }
}
