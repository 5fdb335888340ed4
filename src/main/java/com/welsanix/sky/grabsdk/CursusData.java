/*
 * Static helpers that read and write settings for a grab service client and turn an airport JSON
 * document into lists for display. Settings such as base and image URLs, timeouts, the currency
 * symbol, the current airport, the last location and a POI map all live in the common
 * SharedPreferences from SharedPreferencesKeys, so a store call is seen by later retrieve calls,
 * even after a restart. The airport queries walk airport.currentAirport.terminals[].waypoints[]
 * and pick gates, stores or other points by waypointTypeDescription, then filter or sort them.
 * getStoresByDistance measures from a location kept in the internal file geo, which must be
 * written (for instance with writeToFile) before it is called. getStoresByPath builds on both
 * getStoresByAlphabetic and getStoresByDistance.
 */
package com.welsanix.sky.grabsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no instance state. The only mutable field is the
 * private mirror flag, so every other value a caller sees comes from SharedPreferences, the app's
 * private files or the arguments.
 */
public class CursusData {

    //region constants
    public static final int REQUEST_CODE_GET_AIRPORT = 1;
    public static final int REQUEST_CODE_START_NOCONNECTION_ACTIVITY = 3;

    /**
     * The request codes here take the values 1 to 7 and no two are equal. A new code should take
     * an unused value so that a returned result can still be matched to its request.
     */
    public static final int REQUEST_NAVIGATE_TO_FAVORITE = 2;
    public static final int REQUEST_FILTER = 4;
    public static final int REQUEST_CODE_ADD_UPSELL = 5;
    public static final int REQUEST_MAP = 6;
    public static final int REQUEST_RATING_COMMENT_RESULT = 7;
    /**
     * Extra keys are plain strings that sender and receiver must share. A mismatched key does not
     * raise an error; the receiver just finds no extra.
     */
    public static final String BUNDLE_EXTRA_KEY_AIRPORT_IDENT = "bundle_extra_key_airport_ident";
    public static final String BUNDLE_EXTRA_KEY_AIRPORT_VERSION = "bundle_extra_key_airport_version";

    public static final String BUNDLE_EXTRA_STORE_INVENTORY = "bundle_extra_store_inventory";
    public static final String BUNDLE_EXTRA_UPSELL_ITEM = "bundle_extra_upsell_item";
    public static final String BUNDLE_EXTRA_STORE_WAY_POINT_ID = "bundle_extra_store_way_point_id";


    /**
     * Fallback timeouts in milliseconds, 40 s and 3 min. retrieveClientTimeout and
     * retrieveClientLONGTimeout return them whenever the stored value is zero or negative.
     */
    private static final int GRAB_CLIENT_DEFAULT_TIMEOUT = 40000; // milliseconds
    private static final int GRAB_CLIENT_DEFAULT_LONG_TIMEOUT = 180000; // milliseconds

    /**
     * Private, so only this class changes it. setPRODBaseURLToMirror sets it to TRUE and nothing
     * here sets it back, so it stays TRUE for the rest of the process. A static field is not saved
     * to SharedPreferences, so it starts FALSE again after a restart.
     */
    private static Boolean shouldRetryUsingMirror = Boolean.FALSE;

    //endregion

    //region service settings

    protected static void setPRODBaseURLToMirror() {
        // The flag lives only in memory, but the mirror base URL below is persisted. After a
        // restart the flag is FALSE again, yet retrievePRODBaseURL keeps returning the mirror URL
        // until storePRODBaseURL replaces it.
        shouldRetryUsingMirror = Boolean.TRUE;
        storePRODBaseURL("https://fallback.example/CURSUS/");
    }

    protected static void storePRODBaseURL(String baseURL) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // An immediate retrievePRODBaseURL therefore already sees the new value.
        SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
        editor.putString(SharedPreferencesKeys.grabPRODBaseURL, baseURL);
        editor.apply();
    }

    protected static String retrievePRODBaseURL() {
        // A missing key gives the empty-string default. That case, and a stored empty or null
        // value, all fall to the built-in production URL.
        String baseURL = SharedPreferencesKeys.getSharedPreferencesCommon().getString(SharedPreferencesKeys.grabPRODBaseURL, "");
        if (baseURL == null || StringHelpers.isNullOrEmpty(baseURL)) {
            baseURL = "https://api.example/CURSUS/";
            // The default is written back so that later reads find a stored value. The stage
            // getter below returns its default without storing it.
            storePRODBaseURL("https://api.example/CURSUS/");
        }
        return baseURL;
    }

    protected static void storeSTAGEBaseURL(String baseURL) {
        SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
        editor.putString(SharedPreferencesKeys.grabSTAGEBaseURL, baseURL);
        editor.apply();
    }

    protected static String retrieveSTAGEBaseURL() {
        // Unlike the production getter, the stage default is never written back, so
        // storeSTAGEBaseURL is the only writer of this key.
        String baseURL = SharedPreferencesKeys.getSharedPreferencesCommon().getString(SharedPreferencesKeys.grabSTAGEBaseURL, "");
        if (baseURL == null || StringHelpers.isNullOrEmpty(baseURL)) {
            return "https://test.example/CURSUS/";
        }
        return baseURL;
    }

    protected static void storePRODImageURL(String imageURL) {
        SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
        editor.putString(SharedPreferencesKeys.grabPRODImageURL, imageURL);
        editor.apply();
    }

    protected static String retrievePRODImageURL() {
        // The image URL default depends on the current airport identifier that UpdateGeoPrefs
        // stores. A case-insensitive match on LHR picks one host; any other or missing identifier
        // picks the other. The default is not written back, so it follows later airport changes.
        SharedPreferences settings = SharedPreferencesKeys.getSharedPreferencesCommon();
        String imageURL = settings.getString(SharedPreferencesKeys.grabPRODImageURL, "");
        if (imageURL == null || StringHelpers.isNullOrEmpty(imageURL)) {
            if (settings.getString(SharedPreferencesKeys.currentAirportIdentifierKey, "").equalsIgnoreCase("LHR")) {
                imageURL = "https://api2.example/";
            } else {
                imageURL = "https://api.example/";
            }
        }
        return imageURL;
    }

    protected static void storeSTAGEImageURL(String imageURL) {
        SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
        editor.putString(SharedPreferencesKeys.grabSTAGEImageURL, imageURL);
        editor.apply();
    }

    protected static String retrieveSTAGEImageURL() {
        String imageURL = SharedPreferencesKeys.getSharedPreferencesCommon().getString(SharedPreferencesKeys.grabSTAGEImageURL, "");
        if (imageURL == null || StringHelpers.isNullOrEmpty(imageURL)) {
            return "https://test.example/";
        }
        return imageURL;
    }

    // timeouts are passed in seconds and stored in milliseconds
    protected static void storeClientTimeout(int seconds) {
        SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
        // Stored as milliseconds, so 30 seconds becomes 30000. seconds * 1000 uses int arithmetic,
        // and inputs from 2147484 to 4294967 seconds wrap to a negative number, which
        // retrieveClientTimeout then replaces with the default.
        editor.putInt(SharedPreferencesKeys.grabClientTimeout, seconds * 1000);
        editor.apply();
    }

    protected static int retrieveClientTimeout() {
        int timeout = SharedPreferencesKeys.getSharedPreferencesCommon().getInt(SharedPreferencesKeys.grabClientTimeout, 0);
        // Zero means the key was never stored (the getInt default) or was stored as 0. Both, and
        // any negative value, give 40000 ms; a stored 15000 comes back as is.
        return timeout <= 0 ? GRAB_CLIENT_DEFAULT_TIMEOUT : timeout;
    }

    protected static void storeClientLONGTimeout(int seconds) {
        SharedPreferences.Editor editor = SharedPreferencesKeys.getSharedPreferencesCommon().edit();
        // Same seconds-to-milliseconds rule and the same int wrap-around as storeClientTimeout.
        editor.putInt(SharedPreferencesKeys.grabClientLONGTimeout, seconds * 1000);
        editor.apply();
    }

    protected static int retrieveClientLONGTimeout() {
        int timeout = SharedPreferencesKeys.getSharedPreferencesCommon().getInt(SharedPreferencesKeys.grabClientLONGTimeout, 0);
        // Same rule as retrieveClientTimeout, but the fallback is 180000 ms.
        return timeout <= 0 ? GRAB_CLIENT_DEFAULT_LONG_TIMEOUT : timeout;
    }

    //endregion

    // region public helpers

        public static void storeCurrencySymbolForCurrentAirport(String symbol) {
            SharedPreferences.Editor editor;
            SharedPreferences settings;
            settings = SharedPreferencesKeys.getSharedPreferencesCommon();
            editor = settings.edit();

            editor.putString(SharedPreferencesKeys.currentAirportCurrencySymbolKey, symbol);
            editor.apply();
        }
        public static String retrieveCurrencySymbolForCurrentAirport() {
            SharedPreferences userDetails = SharedPreferencesKeys.getSharedPreferencesCommon();
            // Returns $ when no symbol has been stored yet. A stored empty string comes back empty
            // and is not replaced.
            String currentCurrencySymbol = userDetails.getString(SharedPreferencesKeys.currentAirportCurrencySymbolKey, "$");
            return currentCurrencySymbol;
        }

        public static boolean isValidEmail(CharSequence target) {
            // A null input returns false here instead of reaching the matcher, which would throw
            // on null.
            if (target == null) {
                return false;
            } else {
                // matches() requires the whole text to fit the platform email pattern, so leading
                // or trailing spaces make it fail.
                return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
            }
        }

        public static boolean isValidPhone(CharSequence target) {
            if (target == null) {
                return false;
            } else {
                // The platform PHONE pattern must cover the whole text. It accepts digits mixed
                // with separators such as spaces, dashes, dots and parentheses, and an optional
                // leading plus.
                return android.util.Patterns.PHONE.matcher(target).matches();
            }
        }

        public static boolean isPasswordStrongEnough(String password) {
            try {
                Pattern pattern;
                Matcher matcher;
                // The lookaheads require at least one digit, one uppercase letter, one lowercase
                // letter and one character from the listed punctuation set; .{8,} requires eight
                // or more characters in all. Example: Abcdef1! passes, abcdef1! fails for lack of
                // an uppercase letter, and Ab1! fails on length.
                final String PASSWORD_PATTERN =
                        "^(?=.*[0-9])(?=.*[A-Z])(?=.*[a-z])(?=.*[-`~!@#$%^&*()_+={}\\[|:;\"'<>,.?/]).{8,}$";
                // The pattern is compiled again on every call. A null password makes matcher()
                // throw, and the catch turns that into false.
                pattern = Pattern.compile(PASSWORD_PATTERN);
                matcher = pattern.matcher(password);
                return matcher.matches();
            }
            catch (Exception e)
            {
                return false;
            }
        }

        public static boolean isSqlInjectionThreat(String testString) {
            // Flags the text when any listed substring appears anywhere in it, with no regard to
            // context. O'Brien is flagged for its apostrophe and 1/2 for its slash. A null
            // argument throws NullPointerException, because nothing here catches it.
            boolean result = false;
            if (testString.contains("--")) {
                result = true;
            }
            if (testString.contains("\\")){
                result = true;
            }
            if (testString.contains("/")){
                result = true;
            }
            if (testString.contains(";")){
                result = true;
            }
            if (testString.contains("/*")){
                result = true;
            }
            if (testString.contains("xp_")){
                result = true;
            }
            if (testString.contains("\'")){
                result = true;
            }
            if (testString.contains("\"")) {
                result = true;
            }

            return result;
        }

    public static void alertMessage(String message, Context context)
    {
        // The context must be able to show a dialog window, such as an Activity, and the call must
        // run on the UI thread. The Ok button has no listener, so pressing it only dismisses the
        // dialog.
        new AlertDialog.Builder(context)
                .setTitle("grab")
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }

        public static Date addMinutesToDate(int minutes, Date beforeTime){
            // minutes * ONE_MINUTE_IN_MILLIS is promoted to long, so large minute counts do not
            // overflow int; 90 minutes adds 5400000 ms. Negative minutes move the time back, and a
            // null beforeTime throws.
            final long ONE_MINUTE_IN_MILLIS=60000;//millisecs

            long curTimeInMs = beforeTime.getTime();
            Date afterAddingMins=new Date (curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
            return afterAddingMins;
        }

    protected static String getActiveAirportTerminalName(JSONObject airport) {
        // This default is returned when no gate description decides otherwise, and also when a
        // JSON error occurs before any match.
        String terminoalName = "TERMINAL";

        try {
            JSONArray terminals = airport.getJSONObject("currentAirport").getJSONArray("terminals");
            for (int i = 0; i < terminals.length(); ++i) {
                JSONArray terminalWaypoints = terminals.getJSONObject(i).getJSONArray("waypoints");

                for (int p = 0; p < terminalWaypoints.length(); ++p) {
                    // Only GATE waypoints can change the result. STORE shares the case body but
                    // fails the GATE test below, and other types go to default. toUpperCase makes
                    // the type match case-insensitive.
                    switch(terminalWaypoints.getJSONObject(p).getString("waypointTypeDescription").toUpperCase()) {
                        case "GATE":
                        case "STORE":
                            String gatePoiDescription = terminalWaypoints.getJSONObject(p).getString("waypointTypeDescription");
                            if (gatePoiDescription.compareToIgnoreCase("GATE") == 0) {
                                gatePoiDescription = terminalWaypoints.getJSONObject(p).getString("waypointDescription");
                                // TERMINAL is tested before CONCOURSE, so a description that
                                // contains both yields TERMINAL.
                                if (gatePoiDescription.toUpperCase().contains("TERMINAL")) {
                                    terminoalName = "TERMINAL";
                                    // Setting p to the length ends this terminal's waypoint loop
                                    // once the break leaves the switch. The outer loop still
                                    // visits later terminals, so a matching gate in a later
                                    // terminal overrides this one.
                                    p = terminalWaypoints.length();
                                    break;
                                }
                                if (gatePoiDescription.toUpperCase().contains("CONCOURSE")) {
                                    terminoalName = "CONCOURSE";
                                    p = terminalWaypoints.length();
                                    break;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        catch (JSONException ex) {

        }
        // A missing key or a wrong type in any terminal stops the scan, and the value found up to
        // that point is returned.
        return terminoalName;
    }

    protected static JSONObject getWaypointByDescription(JSONObject airport, String desc){
        // When no waypoint matches, the result is this empty object rather than null, so callers
        // have to test for a missing key instead of null.
        JSONObject waypoint = new JSONObject();

        try {
            JSONArray terminals = airport.getJSONObject("currentAirport").getJSONArray("terminals");
            for (int i = 0; i < terminals.length(); ++i) {
                JSONArray terminalWaypoints = terminals.getJSONObject(i).getJSONArray("waypoints");

                for (int p = 0; p < terminalWaypoints.length(); ++p) {
                    String gatePoiDescription = terminalWaypoints.getJSONObject(p).getString("waypointDescription");
                    // An exact match on waypointDescription, ignoring case. Within a terminal the
                    // first match wins, but the outer loop keeps going, so a match in a later
                    // terminal replaces it.
                    if(gatePoiDescription.compareToIgnoreCase(desc)==0)
                    {
                        waypoint = terminalWaypoints.getJSONObject(p);
                        p = terminalWaypoints.length();
                        break;
                    }
                }
            }
        }
        catch (JSONException ex) {

        }
        return waypoint;
    }

    protected static JSONObject getAirportByIdentifier(JSONArray airports, String airport_identifier){

        try {
            // Returns the first airport whose airportIdent equals the identifier, ignoring case.
            // The result is null when nothing matches, when the array is empty or when a JSON
            // error occurs mid-scan; a null array is not guarded and throws.
            for(int i=0; i<airports.length(); i++)
                if(airports.getJSONObject(i).getString("airportIdent").equalsIgnoreCase(airport_identifier)) {
                    return airports.getJSONObject(i);
                }
        }
        catch (JSONException e) {

        }

        return null;

    }


    protected static JSONObject getNearestCursusAirportToLatLon(JSONArray airportArray, double myLat, double myLon)
    {
        // With -1 as the maximum, no distance in metres is ever smaller. withinGeofenceRadius
        // therefore always comes back false, and only the nearest airport is chosen.
        return getNearestCursusAirportToLatLon( airportArray,  myLat,  myLon, -1);
    }

    protected static JSONObject getNearestCursusAirportToLatLon(JSONArray airportArray, double myLat, double myLon, float _maxDistance){

        // An empty object is returned when the array is empty, because getJSONObject(0) then
        // throws, or when an entry lacks a coordinate key. Coordinate text that is not a number
        // throws NumberFormatException, which this catch does not handle.
        JSONObject airport = new JSONObject();
        try {


            LatLng myLocation = new LatLng(myLat, myLon);

            int closeAirportIndex=0;

            // This start value is larger than any distance in metres between two points on Earth,
            // so the first airport always becomes the first candidate.
            double smallestDistance = 1215752192;
            boolean withinRadius=false;

            for (int i = 0; i < airportArray.length(); ++i) {

                LatLng airportLocation = new LatLng(Double.parseDouble(airportArray.getJSONObject(i).getString("airportLatitude")), Double.parseDouble(airportArray.getJSONObject(i).getString("airportLongitude")));

                float[] results = new float[1];
                // Location.distanceBetween writes the great-circle distance in metres into
                // results[0], so _maxDistance is in metres too.
                Location.distanceBetween(myLocation.latitude, myLocation.longitude,
                        airportLocation.latitude, airportLocation.longitude,
                        results);
                double distance = results[0];

                // Both branches move to the closer airport; the inner test also sets withinRadius.
                // Each new candidate is closer than the last, so once one lies inside _maxDistance
                // every later one does too. withinRadius therefore ends true exactly when the
                // nearest airport is in range. Example with a maximum of 5000: distances 8000 then
                // 3000 pick the second and give true; 8000 then 6000 pick the second and give
                // false.
                if(distance<smallestDistance)
                {
                    if(distance < _maxDistance) {
                        smallestDistance = distance;
                        closeAirportIndex = i;
                        withinRadius = true;
                    }
                    else
                    {
                        smallestDistance = distance;
                        closeAirportIndex = i;
                    }
                }
            }

            airport = airportArray.getJSONObject(closeAirportIndex);
            // put adds the flag to the JSONObject held in airportArray, so that array entry gains
            // the key as well.
            airport.put("withinGeofenceRadius", withinRadius);
        }
        catch (JSONException ex) {

        }
        return airport;
    }

    protected static double getDistanceFromLatLngInKm(LatLng a, LatLng b) {

        double lat1 = a.latitude;
        double lat2 = b.latitude;
        double lon1 = a.longitude;
        double lon2 = b.longitude;

        // Haversine formula on a sphere of radius 6371 km. Example: two points one degree of
        // latitude apart on one meridian give dLat of about 0.017453 rad, h_a of about 0.00007615,
        // c of about 0.017453 and d of about 111.2 km.
        int R = 6371; // Radius of the earth in km
        double dLat = deg2rad(lat2 - lat1);
        double dLon = deg2rad(lon2 - lon1);

        double h_a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);

        // atan2 of sqrt(h_a) and sqrt(1 - h_a) gives the central angle and stays stable for very
        // small separations and for points nearly opposite each other.
        double c = 2 * Math.atan2(Math.sqrt(h_a), Math.sqrt(1 - h_a));
        double d = R * c; // Distance in km
        return d;
    }

    protected static String getNearestGateToStore(JSONObject airport, float lat, float lng){
        // Returns an empty string when the airport has no GATE waypoint, or when a JSON error
        // happens before the first gate is found.
        String poiDescription = "";

        Location storeLocation = new Location("");
        storeLocation.setLatitude(lat);
        storeLocation.setLongitude(lng);

        // One Location object is reused for every gate, and only its coordinates change between
        // iterations.
        Location gateLocation = new Location("");

        // This start value is far above any real distance in metres, so the first gate is always
        // taken.
        float shortestDis = 1000000000;
        try {
            JSONArray terminals = airport.getJSONObject("currentAirport").getJSONArray("terminals");

            for(int i=0;i<terminals.length();++i) {
                JSONArray terminalWaypoints = terminals.getJSONObject(i).getJSONArray("waypoints");
                for(int p=0;p<terminalWaypoints.length();++p) {
                    String _poiDescription = terminalWaypoints.getJSONObject(p).getString("waypointTypeDescription");
                    // A case-sensitive exact GATE test, unlike the ignore-case comparisons
                    // elsewhere in this class, so a type spelled Gate is skipped here.
                    if(_poiDescription.equals("GATE")) {

                        // Coordinate text that is not a number throws NumberFormatException, which
                        // the JSONException catch does not cover.
                        gateLocation.setLatitude(Float.parseFloat(terminalWaypoints.getJSONObject(p).getString("waypointLatitude")));
                        gateLocation.setLongitude(Float.parseFloat(terminalWaypoints.getJSONObject(p).getString("waypointLongitude")));

                        float distance = gateLocation.distanceTo(storeLocation);

                        // A strict less-than keeps the earlier gate when two are at the same
                        // distance.
                        if (distance < shortestDis) {
                            shortestDis = distance;
                            poiDescription =  terminalWaypoints.getJSONObject(p).getString("waypointDescription");
                        }
                    }
                }
            }
        } catch (JSONException ex){

        }
        return poiDescription;
    }

    protected static JSONArray getStoresByAlphabetic(JSONObject airport, String category){
        // Passing Show All as both subcategory and terminal turns those two filters off and leaves
        // only the category filter.
        return getStoresByAlphabetic(airport,  category, "Show All", "Show All");
    }

    protected static JSONArray getStoresByAlphabetic(JSONObject airport, String category, String subcategory, String terminalID){
        // A raw list, so the anonymous Comparator<JSONObject> can sort it. Every element added is
        // a JSONObject, so the unchecked sort stays type-correct.
        ArrayList list = new ArrayList();
        try
        {
            JSONArray terminals = airport.getJSONObject("currentAirport").getJSONArray("terminals");
            // An exception anywhere in this loop skips the sort below, and the items gathered so
            // far are returned in airport order.
            for (int i = 0; i < terminals.length(); i++) {
                // The terminal filter is a substring test on the argument: terminalID must contain
                // this terminal's terminalDescription. One argument that lists several
                // descriptions therefore selects several terminals.
                if (terminalID.equals("Show All") || terminalID.contains( ((JSONObject) terminals.get(i)).getString("terminalDescription"))) {
                    JSONArray waypoints = terminals.getJSONObject(i).getJSONArray("waypoints");
                    for (int p = 0; p < waypoints.length(); p++) {
                        JSONObject waypoint = waypoints.getJSONObject(p);
                        if (waypoint.getString("waypointTypeDescription").equalsIgnoreCase("store")) {
                            JSONArray categories = waypoint.getJSONObject("store").getJSONArray("categories");

                            // Only the first entry of the store's categories array is checked, and
                            // its categoryType must equal category ignoring case. An empty
                            // categories array throws, which ends the whole listing.
                            if (category.compareToIgnoreCase(categories.getJSONObject(0).getString("categoryType")) == 0) {
                                // Subcategory is also a substring test, lower-cased on both sides:
                                // subcategory must contain the store's categoryDescription.
                                if (subcategory.toLowerCase().contains(categories.getJSONObject(0).getString("categoryDescription").toLowerCase()) || subcategory.equalsIgnoreCase("Show All")) {

                                    String waypointLatitude = waypoint.getString("waypointLatitude");
                                    String waypointLongitude = waypoint.getString("waypointLongitude");

                                    // Each listed store triggers a full scan of every gate, so
                                    // this loop costs stores times gates distance computations.
                                    String nearestGate = getNearestGateToStore(airport, Float.parseFloat(waypointLatitude), Float.parseFloat(waypointLongitude));


                                    String nearGate = waypoint.getJSONObject("store").getString("nearGate");
                                    String split = "TERMINAL ";
                                    // Keeps the text after the first TERMINAL marker. A gate
                                    // described as TERMINAL B12 yields B12, while A5 has no marker
                                    // and stays A5. split takes a regular expression, but this
                                    // pattern has no special characters.
                                    if(nearestGate.split(split).length>1)
                                        nearestGate = nearestGate.split(split)[1];

                                    String _terminalDescription = waypoint.getString("terminalDescription");

                                    // Each menu item wraps the raw waypoint under object and adds
                                    // display fields; hidden is always the string NO here.
                                    JSONObject menuItem = new JSONObject();

                                    menuItem.put("terminalDescription", _terminalDescription);
                                    menuItem.put("terminalID", waypoint.getString("terminalID"));

                                    menuItem.put("hidden", "NO");
                                    menuItem.put("objectType", "store");
                                    menuItem.put("object", waypoint);
                                    menuItem.put("nearestGate", nearestGate);
                                    menuItem.put("nearGate", nearGate);

                                    list.add(menuItem);
                                }
                            }
                        }
                    }
                }
            }

            // stores with a menu come first, then by store name
            Collections.sort(list, new Comparator<JSONObject>() {
                @Override
                public int compare(final JSONObject object1, final JSONObject object2) {
                    try {
                        JSONObject store1 = object1.getJSONObject("object").getJSONObject("store");
                        JSONObject store2 = object2.getJSONObject("object").getJSONObject("store");
                        // Stores whose storeMenuItemsCount is above zero sort before those
                        // without, and storeName decides within each group, ignoring case.
                        // Example: Zed with a menu, Alpha without and Beta with a menu sort as
                        // Beta, Zed, Alpha.
                        boolean store1HasMenu = store1.getInt("storeMenuItemsCount") > 0 ?true:false;
                        boolean store2HasMenu = store2.getInt("storeMenuItemsCount") > 0 ?true:false;

                        if((store1HasMenu&&store2HasMenu) || (!store1HasMenu&&!store2HasMenu)) {
                            return store1.getString("storeName").compareToIgnoreCase(store2.getString("storeName"));
                        }
                        else{
                            if(store1HasMenu) return -1;
                            return 1;
                        }
                    }
                    catch(Exception e){

                    }
                    // Reached only when a store object or one of its fields is missing or has the
                    // wrong type.
                    return -1;
                }
            });
        }
        catch(Exception e)
        {

        }
        // The array holds the list's elements in their sorted order.
        JSONArray response = new JSONArray(list);
        return response;
    }

    public static boolean storeHasMultipleLocationsAtCurrentAirport(JSONObject airport, String storeID_current, String waypointdID_current){
        try
        {
            JSONArray terminals = airport.getJSONObject("currentAirport").getJSONArray("terminals");

            for (int i = 0; i < terminals.length(); i++) {

                JSONArray waypoints = terminals.getJSONObject(i).getJSONArray("waypoints");

                for(int p =0;p<waypoints.length();p++)
                {
                    // Every waypoint must carry a store object. One without it throws
                    // JSONException, which ends the scan and returns false.
                    String _storeID = waypoints.getJSONObject(p).getJSONObject("store").getString("storeID");

                    // Returns true as soon as a waypoint carries the same storeID under a
                    // different waypointID, both compared ignoring case. The store's own waypoint
                    // matches the given ID and is skipped.
                    if(_storeID.equalsIgnoreCase(storeID_current))
                        if(!waypoints.getJSONObject(p).getString("waypointID").equalsIgnoreCase(waypointdID_current)) {
                            return true;
                        }
                }
            }
        }
        catch(JSONException e)
        {

        }
        return false;
    }

    /**
     * Stores along the journey come first. The rest follow in distance order, with the first of
     * them preceded by an "Off Of Your Path" header object and later ones by blank-header objects.
     */
    protected static JSONArray getStoresByPath(JSONObject airport, String category, Context context){
        JSONArray response = new JSONArray();

        try
        {
            // Candidates come from the alphabetic listing for the category. copyWaypoints is built
            // by re-parsing the text, so its entries are separate objects from those in
            // geoWaypoints.
            JSONArray geoWaypoints = getStoresByAlphabetic(airport, category);
            JSONArray copyWaypoints = new JSONArray(geoWaypoints.toString());
            // journeyLocations is the ordered list of points along the path. Each point can add at
            // most one store, the candidate closest to it.
            JSONArray dictJourney = airport.getJSONObject("mapCoordinates").getJSONObject("dictJourney").getJSONArray("journeyLocations");


            JSONObject geoWaypoint = new JSONObject();
            Location waypointLocation =new Location("");
            Location finalWaypointLocation =new Location("");

            float smallestDistance = 1000000000;
            int currentWaypointIndex = 0;

            for (int q = 0; q < dictJourney.length(); q++) {

                // Reset for each journey point so the search runs per point. currentWaypointIndex
                // is not reset and carries the previous choice into the next point.
                smallestDistance = 1000000000;
                finalWaypointLocation.setLatitude(Double.parseDouble(dictJourney.getJSONObject(q).getString("waypointLatitude")));
                finalWaypointLocation.setLongitude(Double.parseDouble(dictJourney.getJSONObject(q).getString("waypointLongitude")));

                for (int i = 0; i < geoWaypoints.length(); i++) {
                    //get lat lng of waypoint with alphabetic order

                    waypointLocation.setLatitude(Double.parseDouble(geoWaypoints.getJSONObject(i).getString("waypointLatitude")));
                    waypointLocation.setLongitude(Double.parseDouble(geoWaypoints.getJSONObject(i).getString("waypointLongitude")));

                    float distance = waypointLocation.distanceTo(finalWaypointLocation);

                    // A strict less-than keeps the earlier alphabetical candidate when two are at
                    // the same distance.
                    if (distance < smallestDistance) {
                        currentWaypointIndex = i;
                        smallestDistance = distance;
                    }
                }

                boolean found = false;

                // Skips a store already added for an earlier journey point, compared by
                // waypointDescription ignoring case, so several journey points near one store add
                // it only once.
                for(int i=0; i<response.length();i++)
                    if(geoWaypoints.getJSONObject(currentWaypointIndex).getString("waypointDescription").equalsIgnoreCase(response.getJSONObject(i).getString("waypointDescription"))) {
                        found = true;
                        break;
                    }

                if(!found) {

                    JSONObject targetGeoPoint = geoWaypoints.getJSONObject(currentWaypointIndex);

                    String categoryType = targetGeoPoint.getJSONObject("category").getJSONObject("categoryType").toString();

                    if (category.equalsIgnoreCase(categoryType)) {

                        //getting highest proximity of item, add to array and remove:
                        String waypointLatitude = targetGeoPoint.getString("waypointLatitude");
                        String waypointLongitude = targetGeoPoint.getString("waypointLongitude");

                        //get nearest gate:

                        String nearestGate = getNearestGateToStore(airport, Float.parseFloat(waypointLatitude), Float.parseFloat(waypointLongitude));

                        String split = "TERMINAL ";
                        // Same TERMINAL-prefix stripping as in getStoresByAlphabetic.
                        if (nearestGate.split(split).length > 1) {
                            nearestGate = nearestGate.split(split)[1];
                        }

                        String _terminalDescription = copyWaypoints.getJSONObject(currentWaypointIndex).getString("terminalDescription");
                        String _terminalID = copyWaypoints.getJSONObject(currentWaypointIndex).getString("terminalID");

                        JSONObject poiItem = new JSONObject();

                        poiItem.put("terminalDescription", _terminalDescription);
                        poiItem.put("hidden", "NO");
                        poiItem.put("objectType", "store");
                        poiItem.put("object", copyWaypoints.getJSONObject(currentWaypointIndex));
                        poiItem.put("nearestGate", nearestGate);

                        response.put(poiItem);
                    }
                }
            }

            Boolean offOfYourPath = true;
            // The off-path part reuses getStoresByDistance, so it also needs the geo file. A store
            // already placed on the path is matched by its object's waypointDescription and left
            // out.
            JSONArray offPathGeoWaypoints = getStoresByDistance(airport,  category, context);
            for(int d=0;d<offPathGeoWaypoints.length();d++) {

                boolean found = false;

                for (int i = 0; i < response.length(); i++) {

                    if (offPathGeoWaypoints.getJSONObject(d).getString("waypointDescription").equalsIgnoreCase(response.getJSONObject(i).getJSONObject("object").getString("waypointDescription"))) {
                        found = true;
                        break;
                    }
                }

                if(!found)
                {
                    if(offOfYourPath)
                    {
                        JSONObject headerItem = new JSONObject();
                        headerItem.put("headerTitle", "Off Of Your Path");

                        offOfYourPath=false;
                        response.put(headerItem);
                    }
                    else{
                        JSONObject headerItem = new JSONObject();
                        headerItem.put("headerTitle", "");
                        response.put(headerItem);
                    }
                    response.put(offPathGeoWaypoints.get(d));
                }
            }
        }
        catch(JSONException e)
        {

        }

        // A JSON error anywhere returns whatever was built up to that point, which can be empty.
        return response;
    }



    protected static JSONArray getStoresByDistance(JSONObject airport, String category, Context context){

        JSONArray response = new JSONArray();
        JSONArray geoWaypoints;
        try
        {
             // A missing storeWaypointsByGeo array returns an empty result at once.
             geoWaypoints = airport.getJSONArray("storeWaypointsByGeo");
        }
        catch(JSONException e)
        {
            return response;
        }
        try {

            response = new JSONArray();
            // A working copy made by re-parsing, so remove() below shrinks only the copy while the
            // outer loop still counts the original length.
            JSONArray copyWaypoints = new JSONArray(geoWaypoints.toString());

            JSONObject geoWaypoint = new JSONObject();
            String fileData = "";

            // The reference point is the JSON in the internal file geo, with string fields
            // latitude and longitude. A missing file reads as an empty string, which makes the
            // JSONObject constructor throw and sends control to the catch below.
            fileData = readFromFile(context, "geo");

            JSONObject geo = new JSONObject(fileData);

            Location waypointLocation = new Location("");
            Location finalWaypointLocation = new Location("");

            finalWaypointLocation.setLatitude(Double.parseDouble(geo.getString("latitude")));
            finalWaypointLocation.setLongitude(Double.parseDouble(geo.getString("longitude")));

            JSONObject targetGeoPoint = geoWaypoint;

            int currentWaypointIndex = 0;

            // Each pass finds the nearest store left in the copy, emits it if its category matches
            // and then removes it, so output runs nearest first. Example: stores 50 m, 10 m and 30
            // m away come out as 10, 30, 50. The cost grows with the square of the number of
            // stores.
            for (int i = 0; i < geoWaypoints.length(); i++) {

                float smallestDistance = 1000000000;

                for (int q = 0; q < copyWaypoints.length(); q++) {
                    //get lat lng of waypoint

                    waypointLocation.setLatitude(Double.parseDouble(copyWaypoints.getJSONObject(q).getString("waypointLatitude")));
                    waypointLocation.setLongitude(Double.parseDouble(copyWaypoints.getJSONObject(q).getString("waypointLongitude")));

                    float distance = finalWaypointLocation.distanceTo(waypointLocation);
                    if (distance < smallestDistance) {
                        currentWaypointIndex = q;
                        smallestDistance = distance;
                    }
                }
                targetGeoPoint = copyWaypoints.getJSONObject(currentWaypointIndex);

                // Here the category is read from the single store.category object, not from the
                // categories array that getStoresByAlphabetic uses.
                String categoryType = targetGeoPoint.getJSONObject("store").getJSONObject("category").getString("categoryType");

                if(category.equalsIgnoreCase(categoryType)) {

                    //getting highest proximity of item, add to array and remove:

                    String waypointLatitude = targetGeoPoint.getString("waypointLatitude");
                    String waypointLongitude = targetGeoPoint.getString("waypointLongitude");

                    //get nearest gate:

                    String nearestGate = getNearestGateToStore(airport, Float.parseFloat(waypointLatitude), Float.parseFloat(waypointLongitude));

                    String split = "TERMINAL ";
                    if(nearestGate.split(split).length>1) {
                        nearestGate = nearestGate.split(split)[1];
                    }

                    String _terminalDescription = copyWaypoints.getJSONObject(currentWaypointIndex).getString("terminalDescription");
                    String _terminalID = copyWaypoints.getJSONObject(currentWaypointIndex).getString("terminalID");

                    JSONObject poiItem = new JSONObject();

                    poiItem.put("terminalDescription", _terminalDescription);
                    poiItem.put("hidden", "NO");
                    poiItem.put("objectType", "store");
                    poiItem.put("object", copyWaypoints.getJSONObject(currentWaypointIndex));
                    poiItem.put("nearestGate", nearestGate);

                    response.put(poiItem);
                }
                // Removed even when the category does not match, so every pass shrinks the copy by
                // one and no later pass can pick the same store.
                copyWaypoints.remove(currentWaypointIndex);
            }
        }
        catch(JSONException e)
        {
            // On any JSON error the raw storeWaypointsByGeo array is returned instead of wrapped
            // items, so callers may receive either shape.
            response = geoWaypoints;
        }
        return response;
    }

    protected static JSONArray getStoresByAlphabeticPreferredStoreOnTop(String preferredStoreName, JSONObject airport, String category){
        JSONArray response = new JSONArray();

        // Starts from the default alphabetic listing, with all subcategories and terminals, and
        // reorders it in two passes.
        JSONArray p = getStoresByAlphabetic(airport, category);

        try
        {

            // The first pass copies every item whose storeName equals the preferred name ignoring
            // case, so all its locations lead; the second pass appends the rest. Both keep the
            // order getStoresByAlphabetic gave. Example: with preferred beta, Alpha, Beta, Gamma
            // becomes Beta, Alpha, Gamma.
            for(int i=0;i<p.length();i++) {
                String storeName =
                        p.getJSONObject(i).getJSONObject("object").getJSONObject("store").getString("storeName");

                if ( storeName.compareToIgnoreCase(preferredStoreName) == 0)
                    response.put(p.getJSONObject(i));

            }
            for(int i=0;i<p.length();i++) {
                String storeName =
                        p.getJSONObject(i).getJSONObject("object").getJSONObject("store").getString("storeName");

                if ( storeName.compareToIgnoreCase(preferredStoreName) != 0)
                response.put(p.getJSONObject(i));

            }
        }
        catch (JSONException e)
        {
            // On a JSON error the original listing is returned unchanged, and any partial reorder
            // is dropped.
            response = p;
        }
        return response;
    }

    /**
     * Returns store names as plain strings, not wrapped items, in ascending case-insensitive order
     * with duplicates removed.
     */
    protected static JSONArray getStoresByAlphabeticUnique(JSONObject airport, String category){
        JSONArray response = new JSONArray();
        JSONArray geoWaypoints;
        try
        {
            geoWaypoints = airport.getJSONArray("storeWaypointsByGeo");
        }
        catch(JSONException e)
        {
            return response;
        }

        try {

            response = new JSONArray();
            JSONArray copyWaypoints = new JSONArray(geoWaypoints.toString());
            String _storeName;
            JSONObject targetGeoPoint = new JSONObject();
            int currentWaypointIndex = 0;

            for (int i = 0; i < geoWaypoints.length(); i++) {

                // zzzzz is the starting bound: a name must compare lower than it, ignoring case,
                // to become the pick.
                _storeName = "zzzzz";

                for (int q = 0; q < copyWaypoints.length(); q++) {
                    //find the alphabetically first remaining store

                    if ((copyWaypoints.getJSONObject(q).getJSONObject("store").getString("storeName").compareToIgnoreCase(_storeName) < 0)) {
                        _storeName = copyWaypoints.getJSONObject(q).getJSONObject("store").getString("storeName");
                        currentWaypointIndex = q;
                    }
                }
                targetGeoPoint = copyWaypoints.getJSONObject(currentWaypointIndex);

                _storeName = targetGeoPoint.getJSONObject("store").getString("storeName");

                String categoryType = targetGeoPoint.getJSONObject("store").getJSONObject("category").getString("categoryType");

                if(category.compareToIgnoreCase(categoryType)==0) {

                    // found starts true and turns false when the name is already in the response,
                    // so each name is added once. Example: Bravo, alpha, bravo give alpha, Bravo.
                    boolean found = true;
                    for (int k = 0; k < response.length(); k++) {
                        String storeName = response.getString(k);
                        if (_storeName.compareToIgnoreCase(storeName) == 0) {
                            found = false;
                            break;
                        }
                    }

                    if (found) {
                        response.put(_storeName);
                    }
                }
                // The entry is removed whether or not its category matched. The early return once
                // the copy is empty is the normal way out, because the loop runs once per original
                // entry.
                copyWaypoints.remove(currentWaypointIndex);
                if(copyWaypoints.length() == 0)
                {
                    return response;
                }
            }
        }
        catch(JSONException e)
        {
            // On a JSON error the raw waypoint array is returned, not a list of names.
            response = geoWaypoints;
        }
        return response;
    }

    protected static JSONArray getGatesByAlphabetic(JSONObject airport){
        JSONArray response = new JSONArray();
        JSONArray allGates = new JSONArray();
        try {
            JSONArray gates = airport.getJSONObject("currentAirport").getJSONArray("terminals");

            for(int i=0; i < gates.length(); i++){
                JSONArray terminalWaypoints = gates.getJSONObject(i).getJSONArray("waypoints");

                for(int q = 0; q < terminalWaypoints.length(); q++){
                    String waypointType = terminalWaypoints.getJSONObject(q).getString("waypointTypeDescription");

                    // The type match ignores case here, unlike the one in getNearestGateToStore.
                    if(waypointType.compareToIgnoreCase("GATE")==0) {
                        allGates.put(terminalWaypoints.getJSONObject(q));
                    }
                }
            }

            // With no gates the loop below never runs, and this empty array is returned.
            response = new JSONArray();
            JSONArray copyGates = new JSONArray(allGates.toString());

            String _storeName;
            JSONObject targetGate = new JSONObject();
            int currentIndex = 0;

            // A selection sort by waypointDescription, ignoring case. The comparison goes
            // character by character, so A2, A10, B1 come out as A10, A2, B1.
            for (int i = 0; i < allGates.length(); i++) {

                _storeName = "zzzzz";

                for (int q = 0; q < copyGates.length(); q++) {
                    //find the alphabetically first remaining gate

                    if ((copyGates.getJSONObject(q).getString("waypointDescription").compareToIgnoreCase(_storeName) < 0)) {
                        _storeName = copyGates.getJSONObject(q).getString("waypointDescription");
                        currentIndex = q;
                    }
                }
                targetGate = copyGates.getJSONObject(currentIndex);
                response.put(targetGate);
                copyGates.remove(currentIndex);
                if(copyGates.length() == 0)
                {
                    return response;
                }
            }
        } catch(JSONException e) {
            // A JSON error returns the gates gathered so far, in airport order and unsorted.
            response = allGates;
        }
        return response;
    }

    protected static JSONArray getAirportLocationsByAlphabetic(JSONObject airport){
        JSONArray response = new JSONArray();
        JSONArray allPoiLocations = new JSONArray();
        try {
            JSONArray airportLocations = airport.getJSONObject("currentAirport").getJSONArray("terminals");

            for(int i=0; i < airportLocations.length(); i++){
                JSONArray terminalWaypoints = airportLocations.getJSONObject(i).getJSONArray("waypoints");

                for(int q = 0; q < terminalWaypoints.length(); q++){
                    String waypointType = terminalWaypoints.getJSONObject(q).getString("waypointTypeDescription");

                    // Collects LOBBY, SECURITY and BAGGAGE waypoints, ignoring case, from every
                    // terminal. The ordering below is the same selection by waypointDescription as
                    // in getGatesByAlphabetic.
                    if(waypointType.compareToIgnoreCase("LOBBY")==0||
                            waypointType.compareToIgnoreCase("SECURITY")==0||
                            waypointType.compareToIgnoreCase("BAGGAGE")==0) {
                        allPoiLocations.put(terminalWaypoints.getJSONObject(q));
                    }
                }
            }

            response = new JSONArray();
            JSONArray copyWaypoints = new JSONArray(allPoiLocations.toString());

            String _locationDescription;
            JSONObject targetGate = new JSONObject();
            int currentIndex = 0;

            for (int i = 0; i < allPoiLocations.length(); i++) {
                _locationDescription = "zzzzz";

                for (int q = 0; q < copyWaypoints.length(); q++) {
                    //find the alphabetically first remaining location
                    if ((copyWaypoints.getJSONObject(q).getString("waypointDescription").compareToIgnoreCase(_locationDescription) < 0)) {
                        _locationDescription = copyWaypoints.getJSONObject(q).getString("waypointDescription");
                        currentIndex = q;
                    }
                }
                targetGate = copyWaypoints.getJSONObject(currentIndex);
                response.put(targetGate);
                copyWaypoints.remove(currentIndex);
                if(copyWaypoints.length() == 0)
                {
                    return response;
                }
            }
        } catch(JSONException e) {
            // A JSON error returns the locations gathered so far, unsorted.
            response = allPoiLocations;
        }
        return response;
    }

    //endregion

    //region file access

    public static void writeToFile(Context context, String data, String fileName) {
        try {
            // MODE_PRIVATE replaces any existing file of that name in the app's private files
            // directory, so the file afterwards holds exactly data.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            // write failures are ignored
        }
    }

    public static boolean fileExists(final Context context, String path) {
        // getFileStreamPath resolves the name in the same private directory that writeToFile and
        // readFromFile use, so all three agree on where a name lives.
        final File file = context.getFileStreamPath(path);
        return file != null && file.exists();
    }

    public static String readFromFile(Context context, String fileName) {

        String ret = "";

        try {
            // A missing file throws FileNotFoundException, which is an IOException, so the result
            // is the empty string.
            InputStream inputStream = context.openFileInput(fileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine drops line breaks and the lines are joined without them, so a file
                // holding a and b on two lines reads back as ab. JSON needs no line breaks between
                // tokens, so JSON text keeps its meaning.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (IOException e) {
        }

        return ret;
    }

    //endregion

    //region private helpers
    private static float convertMilesToMeters(float miles)
    {
         // Uses 1609 metres per mile, so 2 miles gives 3218.
         return 1609 * miles;
    }
    //endregion

    //region image handling
    protected static String getAirlineImageURL() {
        // A fixed value that ignores any stored setting, unlike the retrieve image URL getters
        // above.
        return "http://203.0.113.20/CursusAirlineImages/";
    }

    protected static String getAppImageURL() {
        return "http://203.0.113.20/CursusMenuImages/Images/";
    }

    protected static String getBaseURL() {
        return "http://203.0.113.20/CURSUS/";
    }

    protected static String getMenuImageURL() {
        return "http://203.0.113.20/CursusMenuImages/";
    }



    protected static String getImageURL() {
        String airportId = "";

        if(!StringHelpers.isNullOrEmpty(airportId)) {
            if("".length() > 0)
            {
                Boolean eu = Boolean.valueOf("");
                if(eu)
                    return "https://api.example/";
                return "http://203.0.113.10/";
            }
        }
        return "http://203.0.113.10/";
    }

    protected static String getMenuImagePath(String imageURI) {
        try {
                // The host part comes from WebserviceHandler.getImageUrl and must end with a
                // slash, since the format inserts none before CursusMenuImages. Any exception
                // gives null instead of a path.
                return String.format("%sCursusMenuImages/%s", WebserviceHandler.getImageUrl(), imageURI);
        }
        catch (Exception e) {
            return null;
        }
    }

    protected static Drawable getMenuImageSynchronous(String imageURI) {
        try {
            // Unlike getMenuImagePath, this takes its host from getImageURL in this class.
            String URL = String.format("%sCursusMenuImages/%s", getImageURL(), imageURI);
            URL myURL = new URL(URL);
            // Opens a connection and reads the whole image on the calling thread. On the main
            // thread Android throws NetworkOnMainThreadException, which the catch turns into null,
            // as it does for malformed URLs and I/O errors.
            return Drawable.createFromStream((InputStream) myURL.getContent(), imageURI);
        }
        catch (Exception e) {
            return null;
        }
    }

    //endregion

    //region POIs

    public static HashMap<String, GrabPOI> GetAirportPOIs() {
        HashMap<String, GrabPOI> airportPOIs = null;
        SharedPreferences userDetails = SharedPreferencesKeys.getSharedPreferencesCommon();
        // Reads the JSON that SaveAirportPOIs stored. When nothing has been stored the result is
        // null, not an empty map.
        String json = SharedPreferencesKeys.getString(userDetails, SharedPreferencesKeys.poiDB);
        if (!StringHelpers.isNullOrEmpty(json)) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic map type at runtime, so Gson
            // builds GrabPOI values rather than generic maps.
            Type type = new TypeToken<HashMap<String, GrabPOI>>() {}.getType();
            airportPOIs = gson.fromJson(json, type);
        }

        return airportPOIs;
    }



    protected static HashMap<String, GrabPOI> SaveAirportPOIs(JSONObject airport) {
        HashMap<String, GrabPOI> airportPOIs = new HashMap<>();

        try {
            JSONArray terminals = airport.getJSONObject("currentAirport").getJSONArray("terminals");
            for (int i = 0; i < terminals.length(); ++i) {
                JSONArray terminalWaypoints = terminals.getJSONObject(i).getJSONArray("waypoints");
                for (int p = 0; p < terminalWaypoints.length(); ++p) {

                    JSONObject waypoint = terminalWaypoints.getJSONObject(p);
                    // Only waypoints whose store has at least one menu item become POIs. Each
                    // waypoint needs a store object with an integer count, or the whole method
                    // returns null.
                    if(waypoint.getJSONObject("store").getInt("storeMenuItemsCount") > 0 ){
                        GrabPOI poi = new GrabPOI();
                        poi.setButtonLabel("ORDER");
                        poi.setImageName("shop_icon");
                        poi.setName(waypoint.getJSONObject("store").getString("storeName"));
                        poi.setWaypointId(waypoint.getString("waypointID"));
                        // Keyed by poiID, so when two waypoints share a poiID only the later one
                        // is kept.
                        airportPOIs.put(waypoint.getString("poiID"), poi);
                    }
                }
            }

            // Saved only when at least one POI was found. An airport with none leaves the earlier
            // saved map in place for GetAirportPOIs.
            if(airportPOIs.size() > 0) {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, GrabPOI>>() {}.getType();
                String json = gson.toJson(airportPOIs, type);
                SharedPreferences.Editor editor;
                SharedPreferences settings;
                settings = SharedPreferencesKeys.getSharedPreferencesCommon();
                editor = settings.edit();
                editor.putString(SharedPreferencesKeys.poiDB, json);
                editor.apply();
            }
        }
        catch (Exception ex) {
            // Any failure discards the partial map and returns null. Saving comes after the loop,
            // so a failure in the loop writes nothing.
            airportPOIs = null;
        }
        return airportPOIs;
    }

    //endregion

    protected static void UpdateGeoPrefs(String airportIdentifier, String latitude, String longitude)
    {
        // Double.parseDouble throws NumberFormatException on text that is not a number and
        // NullPointerException on null, before anything is stored.
        UpdateGeoPrefs( airportIdentifier,  Double.parseDouble(latitude),  Double.parseDouble(longitude));
    }

    protected static void UpdateGeoPrefs(String airportIdentifier, Double latitude, Double longitude)
    {
        SharedPreferences sharedPreferences = SharedPreferencesKeys.getSharedPreferencesCommon();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // All four values go through one editor and one apply, so readers see the identifier,
        // coordinates and timestamp change together. The identifier also steers
        // retrievePRODImageURL. The timestamp is the time of this call.
        SharedPreferencesKeys.putString(editor, SharedPreferencesKeys.currentAirportIdentifierKey, airportIdentifier);
        SharedPreferencesKeys.putDouble(editor, SharedPreferencesKeys.mostRecentLocationLatitudeKey, latitude);
        SharedPreferencesKeys.putDouble(editor, SharedPreferencesKeys.mostRecentLocationLongitudeKey, longitude);
        SharedPreferencesKeys.putDate(editor, SharedPreferencesKeys.mostRecentLocationTimestamp, new Date());

        editor.apply();
    }

    public static double deg2rad(double deg) {
        // 180 degrees gives π, and 90 gives about 1.5708.
        return deg * (Math.PI/180);
    }

    protected static JSONArray getInitialDefaultCursusAirports(){

        JSONArray airports = new JSONArray();
        try {

            // Built-in airport records with string coordinates and empty terminal arrays. They
            // carry the fields that getAirportByIdentifier and getNearestCursusAirportToLatLon
            // read; a parse error leaves the result an empty array.
            String stringArray = "[{\"airportIdent\":\"ATL\",\"airportLatitude\":\"33.640993695520585\",\"airportLongitude\":\"-84.44309590774589\",\"airportName\":\"Hartsfield-Jackson Atlanta International Airport\",\"city\":\"Atlanta\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"atl-global-departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"AUS\",\"airportLatitude\":\"30.20213509\",\"airportLongitude\":\"-97.66755676\",\"airportName\":\"Austin-Bergstrom International Airport\",\"city\":\"Austin\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"aus-terminal-departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-6\"},{\"airportIdent\":\"BOI\",\"airportLatitude\":\"43.5644\",\"airportLongitude\":\"-116.223\",\"airportName\":\"Boise Air Terminal/Gowen field\",\"city\":\"Boise\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"False\",\"terminals\":[],\"timezone\":\"-7\"},{\"airportIdent\":\"BOS\",\"airportLatitude\":\"42.365837\",\"airportLongitude\":\"-71.020384\",\"airportName\":\"Boston Logan International Airport\",\"city\":\"Boston\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"BUF\",\"airportLatitude\":\"42.934837\",\"airportLongitude\":\"-78.731796\",\"airportName\":\"Buffalo Niagara International\",\"city\":\"Buffalo\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"buf-terminal-departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"CHS\",\"airportLatitude\":\"32.8986\",\"airportLongitude\":\"-80.0405\",\"airportName\":\"Charleston International Airport\",\"city\":\"Charleston\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"False\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"DAL\",\"airportLatitude\":\"32.844046845\",\"airportLongitude\":\"-96.850230435\",\"airportName\":\"Dallas Love Field Airport\",\"city\":\"Dallas\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-6\"},{\"airportIdent\":\"DCA\",\"airportLatitude\":\"38.85202789\",\"airportLongitude\":\"-77.04350281\",\"airportName\":\"Reagan National Airport\",\"city\":\"Washington\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"dca-global-departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"DEN\",\"airportLatitude\":\"39.85801315\",\"airportLongitude\":\"-104.67440033\",\"airportName\":\"Denver International Airport\",\"city\":\"Denver\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"den-global-level2\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-7\"},{\"airportIdent\":\"DFW\",\"airportLatitude\":\"32.89640045\",\"airportLongitude\":\"-97.04073334\",\"airportName\":\"Dallas/Fort Worth International Airport\",\"city\":\"Dallas Fort Worth\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"dfw-global-departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-6\"},{\"airportIdent\":\"DTW\",\"airportLatitude\":\"42.2124\",\"airportLongitude\":\"-83.3534\",\"airportName\":\"Detroit Metropolitan \",\"city\":\"Detroit\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"dtw-global-level2\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"FLL\",\"airportLatitude\":\"26.07207\",\"airportLongitude\":\"-80.14355\",\"airportName\":\"Fort Lauderdale Hollywood\",\"city\":\"Fort Lauderdale\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"IAD\",\"airportLatitude\":\"38.9531\",\"airportLongitude\":\"-77.4484\",\"airportName\":\"Washington Dulles\",\"city\":\"Washington\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"iad-global-6\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"False\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"LAX\",\"airportLatitude\":\"33.9441595089265\",\"airportLongitude\":\"-118.402201894037\",\"airportName\":\"Los Angeles International Airport \",\"city\":\"Los Angeles\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"lax-default-Departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-8\"},{\"airportIdent\":\"LHR\",\"airportLatitude\":\"51.471894\",\"airportLongitude\":\"-0.458319\",\"airportName\":\"London Heathrow Airport\",\"city\":\"London\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"lhr-global-1\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"0\"},{\"airportIdent\":\"MCO\",\"airportLatitude\":\"28.431151\",\"airportLongitude\":\"-81.307927\",\"airportName\":\"Orlando International Airport\",\"city\":\"Orlando\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"MIA\",\"airportLatitude\":\"25.79519844\",\"airportLongitude\":\"-80.27293396\",\"airportName\":\"Miami International Airport\",\"city\":\"Miami\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"mia-terminal-departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"MSP\",\"airportLatitude\":\"44.887143\",\"airportLongitude\":\"-93.212094\",\"airportName\":\"Minneapolis - Saint Paul International\",\"city\":\"Minneapolis\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"msp-global-level2\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-6\"},{\"airportIdent\":\"MSY\",\"airportLatitude\":\"29.9934\",\"airportLongitude\":\"-90.258\",\"airportName\":\"New Orleans Louis Armstrong\",\"city\":\"New Orleans\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"msy-global-level2\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-6\"},{\"airportIdent\":\"OKC\",\"airportLatitude\":\"35.3931\",\"airportLongitude\":\"-97.6007\",\"airportName\":\"Oklahoma City Will Rogers\",\"city\":\"Oklahoma City\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"False\",\"terminals\":[],\"timezone\":\"-6\"},{\"airportIdent\":\"ONT\",\"airportLatitude\":\"34.056\",\"airportLongitude\":\"-117.601\",\"airportName\":\"Ontario International \",\"city\":\"Ontario\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"False\",\"terminals\":[],\"timezone\":\"-8\"},{\"airportIdent\":\"PHL\",\"airportLatitude\":\"39.8773492591684\",\"airportLongitude\":\"-75.244304686761\",\"airportName\":\"Philadelphia International\",\"city\":\"Philadelphia\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"phl-terminal-departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"PIT\",\"airportLatitude\":\"40.495799\",\"airportLongitude\":\"-80.24976\",\"airportName\":\"Pittsburgh International Airport\",\"city\":\"Pittsburgh\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"RIC\",\"airportLatitude\":\"37.5052\",\"airportLongitude\":\"-77.3197\",\"airportName\":\"Richmond International \",\"city\":\"Richmond\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"False\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"SAN\",\"airportLatitude\":\"32.7336\",\"airportLongitude\":\"-117.19\",\"airportName\":\"San Diego International \",\"city\":\"San Diego\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"False\",\"terminals\":[],\"timezone\":\"-8\"},{\"airportIdent\":\"SEA\",\"airportLatitude\":\"47.4436703128631\",\"airportLongitude\":\"-122.302306722847\",\"airportName\":\"Seattle-Tacoma International Airport\",\"city\":\"Seattle\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"sea-global-departures\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-8\"},{\"airportIdent\":\"TPA\",\"airportLatitude\":\"27.9805839\",\"airportLongitude\":\"-82.5361457\",\"airportName\":\"Tampa International Airport\",\"city\":\"Tampa\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"clt-terminal-upper\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"True\",\"terminals\":[],\"timezone\":\"-5\"},{\"airportIdent\":\"XNA\",\"airportLatitude\":\"36.276064\",\"airportLongitude\":\"-94.297287\",\"airportName\":\"Northwest Arkansas Regional Airport\",\"city\":\"Bentonville\",\"cursusEnabled\":\"True\",\"exception\":\"\",\"floorID\":\"\",\"grabMenuEnabled\":\"True\",\"locusLabsEnabled\":\"False\",\"terminals\":[],\"timezone\":\"-6\"}]";
            airports = new JSONArray(stringArray);
        } catch (JSONException e) {
        }

        return airports;
    }
}
