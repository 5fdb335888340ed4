/*
 * Keeps one analytics Tracker per application, made lazily by the synchronized getTracker so that
 * concurrent first calls share one instance.
 */
package com.velbevik;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics tracker that the sign-in screens tag with the user's id.
 */
public class MtripApplication extends Application {

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
