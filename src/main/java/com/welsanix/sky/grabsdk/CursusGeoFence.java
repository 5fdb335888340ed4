/*
 * Keeps a persisted list of geofence keys behind a lazily created singleton.
 * getAllSavedGeoLocations loads the list from shared preferences as JSON the first time any method
 * needs it and caches it in geoFenceSavedData. insertGeoLocationSaved and deleteGeoLocationSaved
 * change that cached list and then write the whole holder back as JSON under the same preference
 * key. Because the cache is filled only once, later edits to that preference made outside this
 * instance are not seen by it.
 */
package com.welsanix.sky.grabsdk;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CursusGeoFence {
    private static CursusGeoFence instance;
    GeoFenceSavedObjectHolder geoFenceSavedData;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CursusGeoFence getInstance() {
        return instance != null ? instance
                : (instance = new CursusGeoFence());
    }

    public void insertGeoLocationSaved(String geofenceKey) {
        GeoFenceSavedObject tempObject = new GeoFenceSavedObject();
        tempObject.setFenceKey(geofenceKey);

        // Called for its side effect of filling geoFenceSavedData; its return value is not needed
        // here.
        if (geoFenceSavedData == null) {
            getAllSavedGeoLocations();
        }

        // Duplicates are not checked, so inserting the same key twice stores two entries.
        geoFenceSavedData.getSavedObjects().add(tempObject);

        Gson gson = new Gson();
        Type type = new TypeToken<GeoFenceSavedObjectHolder>() {
        }.getType();
        String json = gson.toJson(geoFenceSavedData, type);

        if (json != null && json != "") {
            SharedPreferences preferences = SharedPreferencesKeys.getSharedPreferencesCommon();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(SharedPreferencesKeys.geoFenceKey, json);
            editor.apply();
        }

    }

    public void deleteGeoLocationSaved(ArrayList<String> geofenceIdsToBeRemoved) {

        if (geoFenceSavedData == null) {
            getAllSavedGeoLocations();
        }

        // For each saved entry, scans the ids to remove; on a match the entry is removed and i is
        // decremented so the element shifted into slot i is checked next. Example: saved [a,b,c],
        // remove [a]: a goes at i=0, i becomes -1, the loop moves back to 0 and checks b.
        for (int i = 0; i < geoFenceSavedData.getSavedObjects().size(); i++) {
            GeoFenceSavedObject savedObject = geoFenceSavedData.getSavedObjects().get(i);

            for (int j = 0; j < geofenceIdsToBeRemoved.size(); j++) {
                if (geofenceIdsToBeRemoved.get(j).equals(savedObject.getFenceKey()) ) {
                    geoFenceSavedData.getSavedObjects().remove(i);
                    i--;

                    // Only remove first occurrence
                    String debugString = savedObject.getFenceKey();

                    // Stops scanning ids for this entry, since it is already gone from the list.
                    break;
                }
            }
        }
        // The holder is written back even when no id matched, rewriting the same content.
        Gson gson = new Gson();
        Type type = new TypeToken<GeoFenceSavedObjectHolder>() {
        }.getType();
        String json = gson.toJson(geoFenceSavedData, type);
        if (json != null && json != "") {
            SharedPreferences preferences = SharedPreferencesKeys.getSharedPreferencesCommon();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(SharedPreferencesKeys.geoFenceKey, json);
            editor.apply();
        }
    }


    public GeoFenceSavedObjectHolder getAllSavedGeoLocations() {

        // Preferences are read only when nothing is cached; afterwards the cached holder is
        // returned as is.
        if (this.geoFenceSavedData == null) {
            SharedPreferences preferences = SharedPreferencesKeys.getSharedPreferencesCommon();
            String json = preferences.getString(SharedPreferencesKeys.geoFenceKey, "");

            if (!json.equals("")) {
                try {
                    Gson gson = new Gson();

                    Type type = new TypeToken<GeoFenceSavedObjectHolder>() {
                    }.getType();
                    geoFenceSavedData = gson.fromJson(json, type);
                    // Stored JSON without the list field gives a null list, which is replaced so
                    // callers can add to it directly.
                    if (geoFenceSavedData.getSavedObjects() == null) {
                        geoFenceSavedData.setSavedObjects(new ArrayList<>());
                    }
                } catch (Exception e) {
                    // Any exception while parsing or checking the result falls back to an empty
                    // list; the stored text stays untouched until the next insert or delete
                    // overwrites it.
                    geoFenceSavedData = new GeoFenceSavedObjectHolder();
                    geoFenceSavedData.setSavedObjects(new ArrayList<>());
                }
            }
            else {
                geoFenceSavedData = new GeoFenceSavedObjectHolder();
                geoFenceSavedData.setSavedObjects(new ArrayList<>());
            }
        }

        return this.geoFenceSavedData;
    }

}
