// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), not served: nothing
// is sent anywhere; the fields set on the tracker are only kept in memory.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<>();

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }
}
