/*
 * Routes every orientation event of the map into updateNorthOrientation: north-orientation changes
 * go directly, map rotations go through updateNorthOrientationFromSensor, which subclasses may
 * override. Location availability is answered by isLastLocationMissing. Balloon clicks are
 * unhandled and overlay changes only refresh the map unless a subclass overrides them.
 */
package com.velbevik.view.fragment.map;

/**
 * Base of the offline map fragments that follow the device's compass and show a POI balloon
 * (mapview.MapFragment2, MapLocateFragment).
 */
public abstract class BaseMapFragment extends MapFragment2 {

    protected abstract String getTitle();

    /**
     * True when the map has no position of the user yet (or no map at all).
     */
    public abstract boolean isLastLocationMissing();

    /**
     * Turns the map to the given heading, in degrees from north.
     */
    public abstract void updateNorthOrientation(float direction);

    /**
     * Override point for headings that come from the sensor; by default they are treated like any
     * other heading.
     */
    public void updateNorthOrientationFromSensor(float direction) {
        updateNorthOrientation(direction);
    }

    /**
     * A tap on the balloon of the POI with the given id; true when it was handled.
     */
    public boolean onBalloonClick(int id) {
        return false;
    }

    /**
     * Shows or hides the overlays of the map.
     */
    public void setOverlayEnabled(boolean enabled) {
        refreshMap();
    }

    @Override
    public boolean isLocationUnavailable() {
        return isLastLocationMissing();
    }

    @Override
    public void onNorthOrientationChanged(float orientation) {
        updateNorthOrientation(orientation);
    }

    @Override
    public void onMapRotated(float orientation) {
        updateNorthOrientationFromSensor(orientation);
    }
}
