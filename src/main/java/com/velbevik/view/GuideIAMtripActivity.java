/*
 * Reads the guide's name and last-update text off the main thread, puts them in two text views and
 * stops the refresh spinner. The same read runs at start-up and after every pull-to-refresh, and a
 * refresh also starts the server sync when online. The SwipeRefreshLayout field doubles as an
 * alive flag: onDestroy clears it, and a read finishing after that is dropped.
 */
package com.velbevik.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.AutoSyncLauncher;
import com.velbevik.model.GuideCache;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;

/**
 * Home card of the installed guide: its name and last update, a button that opens the guide, and
 * pull-to-refresh, which asks the server for fresh guide data (auto-sync action 7) when online.
 */
public class GuideIAMtripActivity extends BaseMtripActivity {

    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.guide_iamtrip_activity);
        AnalyticsEvents.logActivityView("Guide");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new GuideIAMtripRefreshListener(this));
        findViewById(R.id.openGuideBtn).setOnClickListener(new GuideIAMtripClickListener(this));

        loadGuideInfo();
    }

    private void loadGuideInfo() {
        // Each call starts a new task, so overlapping reads can finish in any order and the last
        // one sets the text.
        new AsyncTask<Void, Void, CharSequence[]>() {
            @Override
            protected CharSequence[] doInBackground(Void... params) {
                try {
                    DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
                    return new CharSequence[]{GuideCache.getGuideName(true, db), GuideUtils.getLastUpdateText(db)};
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                    // null keeps the old texts on screen but still stops the spinner.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CharSequence[] info) {
                super.onPostExecute(info);
                if (isFinishing() || swipeRefresh == null) {
                    return;
                }
                // Turned off before the null check so a failed read still ends the refresh
                // animation.
                swipeRefresh.setRefreshing(false);
                if (info != null) {
                    ((TextView) findViewById(R.id.guideTitleTV)).setText(info[0]);
                    ((TextView) findViewById(R.id.lastUpdateTV)).setText(info[1]);
                }
            }
        }.execute();
    }

    static void onGuideClicked(GuideIAMtripActivity activity) {
        ActivityLauncher.openGuideActivity(activity);
    }

    /**
     * Starts the refresh of the guide data when online; the shown info is read again either way.
     */
    static void onRefreshRequested(GuideIAMtripActivity activity) {
        // When offline no sync is started, but the info is still read again and the spinner
        // stopped.
        if (activity.requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            AutoSyncLauncher.startSyncRefresh(activity.getApplicationContext());
        }
        activity.loadGuideInfo();
    }

    @Override
    protected void onDestroy() {
        // Tells a read still in flight that the screen is gone.
        swipeRefresh = null;
        super.onDestroy();
    }

    @Override
    public final void onBackRequested() {
        finish();
    }
}
