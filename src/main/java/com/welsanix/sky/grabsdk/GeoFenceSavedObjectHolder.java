/*
 * Wraps a list of saved geofence objects; the field is null until the setter runs, and the getter
 * returns the stored list itself.
 */
package com.welsanix.sky.grabsdk;

import java.util.ArrayList;

public class GeoFenceSavedObjectHolder {

    private ArrayList<GeoFenceSavedObject> savedObjects;

    public ArrayList<GeoFenceSavedObject> getSavedObjects() {
        return savedObjects;
    }

    public void setSavedObjects(ArrayList<GeoFenceSavedObject> savedObjects) {
        this.savedObjects = savedObjects;
    }
}
