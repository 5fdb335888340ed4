/*
 * Trip settings screen where the user edits the current itinerary's name and date range, then
 * saves through SaveClickListener or wipes the trip through ResetTripDialog. Setup fills the date
 * picker from the current itinerary straight away. The name is read by a background loader and
 * placed in the input when it finishes. A dialog callback in onCancel2 with request code 1047
 * starts a background task. That task clears stored map positions and modes, the itinerary and the
 * cached routes, shows progress while it runs, and then reopens the trip.
 */
package com.velbevik.view.trip;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DirectionsDao;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.calendar.TowDateFragment;

public class TripSettingActivity extends BaseMtripActivity implements
        LoaderManager.LoaderCallbacks<String> {
    /**
     * Package-private so SaveClickListener can read the entered name. It is set to null in
     * onDestroy, which is why onLoadFinished checks it before use.
     */
    EditText tripNameInput;
    /**
     * SaveClickListener reads the chosen start and end times from here. It is looked up from the
     * inflated layout, so it exists only after setContentView.
     */
    TowDateFragment dateFragment;

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        // init layout
        setContentView(R.layout.trip_setting_activity);
        AnalyticsEvents.logActivityView("Setting");

        // init Input Name
        tripNameInput = findViewById(R.id.yourTripNameET);
        tripNameInput.setHint(R.string.Enter_itinerary_name);

        // save button
        findViewById(R.id.saveBtn).setOnClickListener(new SaveClickListener(this));

        FragmentManager fm = getSupportFragmentManager();
        dateFragment = (TowDateFragment) fm.findFragmentById(R.id.dateFragment);

        //reset button
        findViewById(R.id.resetTripBtn).setOnClickListener(new ResetClickListener(this));

        Itinerary it = Itinerary.getCurrent(DatabaseManager.getInstance(getApplicationContext()));
        // With no current itinerary, the date picker keeps its own defaults.
        if (it != null) {
            dateFragment.setDates(it.getStartTime(), it.getEndTime(), getApplicationContext());
        }
        // Loader 0 reads the trip name off the main thread, and its result arrives in
        // onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onConfirm(int requestCode, String tag, Object object) {
        super.onConfirm(requestCode, tag, object);
    }

    @Override
    public final void onCancel2(int requestCode, String tag, Object objectData) {
        super.onCancel2(requestCode, tag, objectData);
        // only the reset trip dialog is handled here
        if (requestCode != 1047) {
            return;
        }
        // The reset touches preferences, the database and route storage, so it runs on a
        // background task instead of the main thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return resetTrip();
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);
                // Skips the progress and navigation steps when the activity is closing or
                // resetTrip returned false.
                if (isFinishing() || !result) {
                    return;
                }
                // close progress
                sendNotificationMessage(95);
                // load and open trip
                ActivityLauncher.loadAndOpenTrip(
                        TripSettingActivity.this, DatabaseManager.getInstance(getApplicationContext()));
            }

            // Returns false instead of throwing if any clearing step fails. Steps that already
            // finished are not undone.
            private Boolean resetTrip() {
                try {
                    Context context = getApplicationContext();
                    // clear trip data
                    AppPreferences.clearOsmPosition(0, context);
                    AppPreferences.clearOsmPosition(2, context);
                    AppPreferences.setMapMode(2, -1, context);
                    AppPreferences.setMapMode(0, -1, context);
                    Itinerary.clearItinerary(DatabaseManager.getInstance(getApplicationContext()));

                    // Routes are cleared first and then the route cache, on the same DirectionsDao
                    // instance.
                    DirectionsDao animateRouteDao = new DirectionsDao(context);
                    animateRouteDao.clearRoutes();
                    animateRouteDao.clearCache();
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // open progress
                postEmptyMessage(95);
            }
        }.execute();
    }

    @Override
    public final void onBackRequested() {
        ActivityLauncher.openTripMode(this, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tripNameInput = null;
        dateFragment = null;
        // Destroying loader 0 stops name results from arriving after the views have been released.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<String>(this) {

            @Override
            public String loadInBackground() {
                return loadTripName();
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load by itself when started, so forceLoad triggers
                // loadInBackground each time loading starts.
                forceLoad();
            }

            private String loadTripName() {
                try {
                    final DatabaseManager dbHlp =
                            DatabaseManager.getInstance(TripSettingActivity.this.getApplicationContext());
                    Itinerary itinerary = Itinerary.getCurrent(dbHlp);
                    // Any failure, including having no current itinerary, yields an empty name
                    // instead of an error.
                    return StringUtils.clean(itinerary.name);
                } catch (Exception e) {
                    return "";
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // Ignores late results once the activity is finishing or after the name input has been
        // released.
        if (!isFinishing()) {
            if (tripNameInput != null) {
                tripNameInput.setText(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location currentLocation) {
    }
}
