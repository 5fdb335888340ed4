// Stand-in for Crashlytics crash reporting (com.crashlytics.android), not served: there is no
// reporting service here, so the keys it is given go to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + " = " + value);
    }
}
