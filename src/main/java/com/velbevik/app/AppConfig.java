/*
 * Lazily created process-wide singleton whose public currentGuide field any screen can read or
 * set; only getInstance is synchronized, and the field itself is not guarded.
 */
package com.velbevik.app;

import com.velbevik.types.AddMode;

/**
 * App-wide state of the guide browser: the mode of the list that the map screens go back to.
 */
public final class AppConfig {

    private static AppConfig instance;

    /** The mode of the guide list that the map screens return to; the guide itself by default. */
    public AddMode currentGuide = AddMode.GUIDE;

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
}
