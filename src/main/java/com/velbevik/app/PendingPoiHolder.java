/*
 * Lazily created process-wide singleton that carries one Poi between screens through its public
 * field; getInstance is synchronized, but reads and writes of poi are not.
 */
package com.velbevik.app;

import com.velbevik.model.Poi;

/**
 * The place that the add-place form hands to the locate-on-map screen: set when the form opens
 * the map, cleared when the form starts again.
 */
public final class PendingPoiHolder {

    private static PendingPoiHolder instance;

    /** The place waiting to be placed on the map, or null. */
    public Poi poi;

    private PendingPoiHolder() {
    }

    public static synchronized PendingPoiHolder getInstance() {
        if (instance == null) {
            instance = new PendingPoiHolder();
        }
        return instance;
    }
}
