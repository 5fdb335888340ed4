/*
 * Refreshes an activity once posted to the UI thread: an app screen reloads its data in place, and
 * any other activity is recreated.
 */
package com.velbevik;

import android.support.v4.app.FragmentActivity;

import com.velbevik.view.BaseMtripActivity;

/**
 * Shows the screen again with fresh data (run on the UI thread, see
 * ActivityLauncher.refreshOnUiThread).
 */
final class RefreshRunnable implements Runnable {
    private final FragmentActivity activity;

    RefreshRunnable(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The activity may have closed by the time the runnable runs, and then nothing is
        // refreshed.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity instanceof BaseMtripActivity) {
            ((BaseMtripActivity) activity).notifyDataChanged();
        } else {
            activity.recreate();
        }
    }
}
