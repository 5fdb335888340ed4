/*
 * Holds one public, mutable static flag that any code can read or change.
 */
package com.velbevik.tools;

/**
 * Debug switches. "enabled" turns on the list debugging (row colouring and extra log lines); it
 * is off in the app.
 */
public final class Defaults {

    public static boolean enabled = false;

    private Defaults() {
    }
}
