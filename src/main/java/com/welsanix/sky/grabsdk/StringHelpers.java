/*
 * Checks whether a string is null or empty; whitespace counts as content.
 */
package com.welsanix.sky.grabsdk;

public class StringHelpers {
    private StringHelpers() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
