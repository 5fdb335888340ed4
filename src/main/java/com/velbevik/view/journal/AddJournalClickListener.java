/*
 * Handles the add-journal button: drops any pending undo in the owning activity's journal
 * fragment, marks the next journal as new in preferences, then opens the splash screen and
 * finishes the activity.
 */
package com.velbevik.view.journal;

import android.view.View;

import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AppPreferences;

final class AddJournalClickListener implements View.OnClickListener {
    private final GuideTripJournalMainActivity activity;

    public AddJournalClickListener(GuideTripJournalMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.journalFragment.clearPendingUndo();
        AppPreferences.getInstance(activity.getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", true);
        ActivityLauncher.openSplashScreenAndFinish(activity);
    }
}
