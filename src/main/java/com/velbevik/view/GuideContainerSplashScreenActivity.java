/*
 * Chooses the destination on a background task, because the choice reads the database, then opens
 * one of three screens from the main thread. A notification's extras are forwarded before the task
 * starts. Cancel, Back and destruction all cancel the task, and its result is then dropped, so
 * nothing opens once the launcher is leaving.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.NotificationIntentService;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.lang.ref.WeakReference;

/**
 * The launcher. It opens where the user's state leads:
 * <ul>
 * <li>a main voyage is stored: the voyage dashboard (GuideVoyageActivity);</li>
 * <li>voyages are stored but none is the main one, or the user is signed in: the voyage loader
 * (GuideLoadVoyageActivity), which fetches and lists the user's voyages;</li>
 * <li>otherwise (a new user): the travel login (TravelLoginActivity), which goes on to the trip
 * loader.</li>
 * </ul>
 * Opened from a notification, it hands the notification's message to NotificationIntentService,
 * and the next screen shows it.
 */
public class GuideContainerSplashScreenActivity extends BaseMtripActivity {

    /**
     * Values passed from chooseDestination to RouteTask.onPostExecute.
     */
    static final int OPEN_VOYAGE = 1;
    static final int OPEN_VOYAGE_LOADER = 2;
    static final int OPEN_TRAVEL_LOGIN = 3;

    /**
     * Kept so it can be cancelled; cleared in onDestroy.
     */
    private RouteTask routeTask;

    /**
     * The user leaves the launcher: nothing opens.
     */
    static void onCancelClicked(GuideContainerSplashScreenActivity activity) {
        if (activity.routeTask != null) {
            // false lets a running query finish without interruption; its result is then ignored
            // because onPostExecute checks isCancelled.
            activity.routeTask.cancel(false);
        }
        activity.finish();
    }

    @Override
    protected void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);

        setContentView(R.layout.guide_container_splash_screen);
        findViewById(R.id.splashCancelBtn).setOnClickListener(new GuideSplashClickListener(this));

        Intent intent = getIntent();
        // Only the presence of fbMode is tested, not its value.
        if (intent != null && intent.hasExtra("fbMode")) {
            NotificationIntentService.forwardMessage(this, intent);
        }

        routeTask = new RouteTask(this);
        routeTask.execute();
    }

    @Override
    public void onBackRequested() {
        onCancelClicked(this);
    }

    @Override
    protected void onDestroy() {
        if (routeTask != null) {
            routeTask.cancel(false);
            routeTask = null;
        }
        super.onDestroy();
    }

    /**
     * Where the launcher goes, from the stored voyages and the account.
     */
    static int chooseDestination(Context context) {
        DatabaseManager db = DatabaseManager.getInstance(context);

        // Order matters: a main voyage wins even when the user is signed in or has other voyages.
        if (VoyageQueries.hasMainVoyage(db)) {
            return OPEN_VOYAGE;
        }

        // Example: a signed-in user with no stored voyage gets the voyage loader rather than the
        // login.
        if (VoyageQueries.hasAnyVoyage(db) || AppPreferences.isLoggedIn(context)) {
            return OPEN_VOYAGE_LOADER;
        }

        return OPEN_TRAVEL_LOGIN;
    }

    private static final class RouteTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Weak, so a task still running does not keep a destroyed launcher reachable.
         */
        private final WeakReference<GuideContainerSplashScreenActivity> activityRef;
        /**
         * The application context outlives the activity and is enough for the database lookup.
         */
        private final Context context;

        RouteTask(GuideContainerSplashScreenActivity activity) {
            activityRef = new WeakReference<GuideContainerSplashScreenActivity>(activity);
            context = activity.getApplicationContext();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return chooseDestination(context);
            } catch (Exception e) {
                AppUtils.logException(e, false);
                // On failure the user goes to the login, the same screen a new user sees.
                return OPEN_TRAVEL_LOGIN;
            }
        }

        @Override
        protected void onPostExecute(Integer destination) {
            GuideContainerSplashScreenActivity activity = activityRef.get();
            // Null means the activity was collected; finishing or cancelled means the user already
            // left.
            if (activity == null || activity.isFinishing() || isCancelled()) {
                return;
            }

            switch (destination) {
                case OPEN_VOYAGE:
                    ActivityLauncher.openVoyage(activity);
                    break;
                case OPEN_VOYAGE_LOADER:
                    ActivityLauncher.openLoadVoyage(activity, false);
                    break;
                // Covers OPEN_TRAVEL_LOGIN and any other value.
                default:
                    ActivityLauncher.openTravelLogin(activity);
                    break;
            }
        }
    }
}
