package com.velbevik.tools;

import android.content.Context;
import android.util.Log;

/**
 * Usage events of the app. Analytics is an outside service: the events are written to the log
 * (tag "analytics") instead of being sent.
 */
public final class AnalyticsEvents {

    private static final String TAG = "analytics";

    private AnalyticsEvents() {
    }

    public static void logActivityView(String screen) {
        Log.i(TAG, "view " + screen);
    }

    public static void logTransportView(String transportType) {
        Log.i(TAG, "view transport " + transportType);
    }

    public static void logUserAction(String action) {
        Log.i(TAG, "action " + action);
    }

    public static void logLogin(String from, boolean success, int responseCode) {
        Log.i(TAG, "login " + from + (success ? " ok" : " failed") + " (" + responseCode + ")");
    }

    public static void logPasswordReset(int responseCode) {
        Log.i(TAG, "password reset (" + responseCode + ")");
    }

    public static void logResendFailure(int responseCode) {
        Log.i(TAG, "confirmation resend failed (" + responseCode + ")");
    }

    /**
     * One downloaded item: its name, whether it succeeded, the caller's state flag (running or
     * cancelled, as the caller passes it) and an optional detail.
     */
    public static void logDownload(String item, boolean success, boolean state, Context context, String detail) {
        Log.i(TAG, "download " + item + (success ? " ok" : " failed") + (state ? "" : " (stopped)")
                + (StringUtils.isEmpty(detail) ? "" : " " + detail));
    }
}
