/*
 * Plain holder for a single geofence key string, set and read through its accessors.
 */
package com.welsanix.sky.grabsdk;

public class GeoFenceSavedObject {
    private String fenceKey;

    public String getFenceKey() {
        return fenceKey;
    }

    public void setFenceKey(String fenceKey) {
        this.fenceKey = fenceKey;
    }
}
