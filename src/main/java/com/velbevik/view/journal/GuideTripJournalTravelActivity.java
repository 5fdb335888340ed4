/*
 * Variant of the journal activity whose exit path is overridden. Leaving clears the saved tab
 * index and map-mode keys, turns edit mode off, then checks for a main voyage in the background
 * before opening the voyage screen. Selecting a travel leaves the same way.
 */
package com.velbevik.view.journal;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppUtils;

public class GuideTripJournalTravelActivity extends GuideTripJournalActivity {
    @Override
    public final void onBackRequested() {
        preferences.removeKeys(new String[]{"SELECTED_TAB_INDEX" + getClass().getName(),
                "IS_MAP_MODE" + GuideTripJournalTravelActivity.class.getName()});
        preferences.setBoolean("is_edit_mode", false);
        // The voyage screen opens once the background query ends, whatever it returned. An
        // exception is logged and treated as false.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected final void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                ActivityLauncher.openVoyage((Context) GuideTripJournalTravelActivity.this);
            }

            @Override
            protected final Boolean doInBackground(Void... params) {
                try {
                    return VoyageQueries.hasMainVoyage(DatabaseManager.getInstance(getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return Boolean.valueOf(false);
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public final void onTravelSelected() {
        onBackRequested();
    }
}
