/*
 * Wraps SharedPreferences so boolean flags are stored under keys that end with the SDK version
 * string; a flag is only ever set to true, never cleared.
 */
package com.welsanix.sky.grabsdk.util.sharedpreferences;

import android.content.SharedPreferences;

import com.welsanix.sky.grabsdk.Grab;

/**
 * Flags that hold for one version of the SDK: a flag set in one version is not seen by the next,
 * so whatever it guards happens once again after an update.
 */
public class OnceInVersionPreferences {

    private final SharedPreferences preferences;

    private OnceInVersionPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static OnceInVersionPreferences wrapPreferences(SharedPreferences preferences) {
        return new OnceInVersionPreferences(preferences);
    }

    public boolean flagExistsForCurrentVersion(String key) {
        return preferences.getBoolean(versionedKey(key), false);
    }

    public void setFlagForCurrentVersion(String key) {
        // apply writes in the background, but the in-memory value is visible to
        // flagExistsForCurrentVersion at once.
        preferences.edit().putBoolean(versionedKey(key), true).apply();
    }

    private static String versionedKey(String key) {
        // Example: "intro" becomes "intro_" plus Grab.getVersionString(). Keys of older versions
        // stay in the store but are never read again.
        return key + "_" + Grab.getVersionString();
    }
}
