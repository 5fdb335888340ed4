/*
 * Keeps one JSON object of airports in a file named FILE_NAME, keyed by upper-cased airport
 * identifier. Each call reads and parses the whole file through getCachedAirports. updateAirport
 * writes the whole serialized map back through CursusData.writeToFile, and getAirport and
 * getAirportVersion read single entries from it.
 */
package com.welsanix.sky.grabsdk.util;

import android.content.Context;

import com.welsanix.sky.grabsdk.CursusData;
import com.welsanix.sky.grabsdk.StringHelpers;

import org.json.JSONException;
import org.json.JSONObject;

public class CursusAirportCache {
    public static final String FILE_NAME = "dictAllAirportsCache";
    // key of the cached airport's version
    private static final String AIRPORT_IDENT_KEY = "grabAirportVersion";
    private static final String TAG = "CursusAirportCache";

    private Context mContext = null;

    public CursusAirportCache(Context context) {
        mContext = context;
    }

    /**
     * Returns 0 when the file is empty, the airport is absent, or its entry lacks an integer under
     * AIRPORT_IDENT_KEY (getInt throws and version stays 0).
     */
    public int getAirportVersion(String airportIdent) {
        int version = 0;

        try {
            JSONObject airport = getAirport(airportIdent);
            if (airport == null) {
                return 0;
            }

            version = airport.getInt(AIRPORT_IDENT_KEY);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return version;
    }

    public void updateAirport(String airportIdent, JSONObject airport) {
        try {
            // A file that fails to parse throws JSONException here, so nothing is written for that
            // call.
            JSONObject cachedAirports = getCachedAirports();
            if (cachedAirports == null) {
                cachedAirports = new JSONObject();
            }

            // Upper-casing the key makes "abc" and "ABC" the same entry, and a second update for
            // one identifier replaces the earlier entry.
            cachedAirports.put(airportIdent.toUpperCase(), airport);

            // write cache
            String cacheString = cachedAirports.toString();
            CursusData.writeToFile(mContext,
                    cacheString,
                    FILE_NAME);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public JSONObject getAirport(String airportIdent) {
        JSONObject airport = null;

        try {
            JSONObject cachedAirports = getCachedAirports();
            if (cachedAirports == null) {
                return null;
            }

            // Lookups upper-case the identifier the same way updateAirport stores it.
            if (cachedAirports.has(airportIdent.toUpperCase())) {
                airport = cachedAirports.getJSONObject(airportIdent.toUpperCase());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            airport = null;
        }

        return airport;
    }

    /**
     * Returns null for a null or empty file and throws JSONException when the contents are not a
     * JSON object.
     */
    private JSONObject getCachedAirports() throws JSONException {
        String cachedAirportsStr = CursusData.readFromFile(mContext, FILE_NAME);
        if (StringHelpers.isNullOrEmpty(cachedAirportsStr)) {
            return null;
        }

        return new JSONObject(cachedAirportsStr);
    }
}
