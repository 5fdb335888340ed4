/*
 * Lets the user set arrival and departure dates for the current itinerary, then choose between
 * adding places by hand and the genius option. On start it loads the current Itinerary in the
 * background and copies its dates into the two-date fragment. Choosing an option validates the
 * dates and saves them to the itinerary off the main thread, then routes the option through
 * onItemChosen with request 1045. Invalid dates show a one-button dialog instead. onActivityResult
 * handles what the launched screens return, opening trip mode or the trip loader.
 */
package com.velbevik.view.trip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.Date;

@SuppressLint( { "StaticFieldLeak","WrongViewCast" })
public class MyTripActivity extends BaseMtripActivity implements View.OnClickListener, com.velbevik.view.fragment.dialog.SingleChoiceListDialog.ItemChoiceListener {
    // Two-date picker that supplies the arrival and departure times, in milliseconds, for
    // validation and saving.
    private com.velbevik.view.component.calendar.TowDateFragment dateFragment;

    /**
     * Itinerary currently in editing mode
     */
    private com.velbevik.model.Itinerary trip;

    // The genius and manual-add options; both are disabled while a save runs.
    private android.view.View geniusView, manualAddView;

    // Result of validateDates: valid stays true unless a check fails, in which case message holds
    // the text to show.
    public static final class ValidationResult  {
        public String  message;
        public boolean valid;
    }
    @Override
    public final void onBackRequested() {
        // Back leaves for the guide activity.
        com.velbevik.ActivityLauncher.openGuideActivity(MyTripActivity.this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        trip = null;
        dateFragment = null;
        geniusView = null;
        manualAddView = null;
    }
    @Override
    protected final void startBackgroundServices(final Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);


        AppPreferences.getThree();
        

        setContentView(R.layout.my_trip_activity_alternative);

        // The placeholder view is sized to a third of the stored screen height.
        findViewById(R.id.hack_fakeViewToPlace).getLayoutParams().height = userPrefs.screenHeight / 3;
        dateFragment = (com.velbevik.view.component.calendar.TowDateFragment) getSupportFragmentManager().findFragmentById(R.id.dateFragment);

        findViewById(R.id.loadTripBtn).setVisibility(View.GONE);

        geniusView = findViewById(R.id.geniusLL);
        // The genius option is offered only while a sync is pending; otherwise it is hidden and
        // gets no click listener.
        if (com.velbevik.tools.AppState.getInstance(getApplicationContext()).isSyncPending) {
            geniusView.setOnClickListener(MyTripActivity.this);
        } else {
            geniusView.setVisibility(View.GONE);
        }

        manualAddView = findViewById(R.id.manualyAddPlaceLL);
        manualAddView.setOnClickListener(MyTripActivity.this);

        new AsyncTask<Void, Void, com.velbevik.model.Itinerary>() {
            @Override
            protected final com.velbevik.model.Itinerary doInBackground(Void... params) {
                return loadTrip();
            }
            @Override
            protected final void onPostExecute(com.velbevik.model.Itinerary trip) {
                super.onPostExecute(trip);
                // Results that arrive after the activity has started finishing are dropped.
                if (isFinishing()) return ;

                MyTripActivity.this.trip = trip;
                // Without a current itinerary, the date fragment keeps its own dates.
                if (MyTripActivity.this.trip != null) {
                    dateFragment.setDates(MyTripActivity.this.trip.getArrivalDate(), MyTripActivity.this.trip.getDepartureDate(), getApplicationContext());
                }
            }
            private com.velbevik.model.Itinerary loadTrip() {
                try {
                    return com.velbevik.model.Itinerary.getCurrent(com.velbevik.dao.DatabaseManager.getInstance(getApplicationContext()));
                } catch(final Exception ignored) {
                    return null;
                }
            }
        }.execute();
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            // Request 30, the genius screen, is handled here for every result code: trip mode
            // opens whenever the current itinerary is valid.
            case 30: {
                if (com.velbevik.model.Itinerary.getCurrent(com.velbevik.dao.DatabaseManager.getInstance(getApplicationContext())).isValid()) {
                    com.velbevik.ActivityLauncher.openTripMode(this,true);
                }
                return ;
            }
        }
        // Other requests are acted on only when the launched screen returned RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 30: {
                    if (com.velbevik.model.Itinerary.getCurrent(com.velbevik.dao.DatabaseManager.getInstance(getApplicationContext())).isValid()) {
                        com.velbevik.ActivityLauncher.openTripMode(this,true);
                    }
                } return ;
                case 34:
                    // Trip mode opens and this screen closes only when the result carries
                    // facebook-session equal to 30; a missing extra reads as -1.
                    if (data != null && data.getIntExtra("facebook-session", -1) == 30) {
                        com.velbevik.ActivityLauncher.openTripMode(this, true);
                        finish();
                    }
                    break;
                case 54:
                    // Request 54 comes from the login selection; once the user is logged in, they
                    // go on to the trip loader.
                    if (AppPreferences.isLoggedIn(getApplicationContext()))  {
                        ActivityLauncher.openLoadTrip(MyTripActivity.this);
                        return ;
                    }
                    break ;
            }
        }
        if (requestCode == 30 && com.velbevik.model.Itinerary.getCurrent(com.velbevik.dao.DatabaseManager.getInstance(getApplicationContext())).needsReload) {
            com.velbevik.ActivityLauncher.openTripMode(MyTripActivity.this, true);
        } else {
            // Anything not consumed above, including cancelled results, goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onClick(View v){

        // The two option ids pass through validation and reach onItemChosen as the item index.
        switch (v.getId()) {
            case R.id.manualyAddPlaceLL : {
                startTripAction(12111111);
            } break ;
            case R.id.geniusLL : {
                startTripAction(12111112);
            } break ;
            case R.id.loadTripBtn:{
                // Users who are not logged in go through login selection with request 54 first.
                if (AppPreferences.isLoggedIn(getApplicationContext())) {
                    ActivityLauncher.openLoadTrip(this);
                } else {
                    ActivityLauncher.openLoginModeSelection(54,MyTripActivity.this, 54);
                }
            } break;
        }
    }
    // Disables both options and validates and saves the dates in the background. A finally block
    // then re-enables the options, whether the outcome was valid, invalid or an error.
    private void startTripAction(final int id) {
        new AsyncTask<Void, Void, ValidationResult>() {
            @Override
            protected final ValidationResult doInBackground(Void... params) {
                return validateAndSave();
            }
            @Override
            protected final void onPostExecute(ValidationResult result) {
                super.onPostExecute(result);

                if (isFinishing()) return ;

                try{
                    // A null result means saving threw; the error is already logged, so only the
                    // buttons are re-enabled.
                    if (result != null) {
                        if (result.valid) {
                            // Reuses the dialog-choice handler with request 1045, so both options
                            // go through one dispatch.
                            onItemChosen(1045, id);
                        } else {
                            ActivityLauncher.showOneButtonDialog(MyTripActivity.this, result.message);
                        }
                    }
                } finally {
                    if (geniusView != null) {
                        geniusView.setEnabled(true);
                    }
                    if (manualAddView != null) {
                        manualAddView.setEnabled(true);
                    }
                }
            }
            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                if (geniusView != null) {
                    geniusView.setEnabled(false);
                }
                if (manualAddView != null) {
                    manualAddView.setEnabled(false);
                }
            }
            private ValidationResult validateAndSave() {
                try{
                    final ValidationResult result = validateDates();
                    // Dates are written and the itinerary saved only when validation passes and
                    // the date fragment still exists.
                    if (result.valid && dateFragment != null) {
                        trip.setStartTime(StringUtils.fromMillis(dateFragment.getArrivalTime()));
                        trip.setEndTime(StringUtils.fromMillis(dateFragment.getDepartureTime()));
                        com.velbevik.model.Itinerary.save(trip, true, com.velbevik.dao.DatabaseManager.getInstance(getApplicationContext()));
                    }
                    return result;
                } catch (final Exception ex) {
                    com.velbevik.tools.AppUtils.logException(ex, false);
                    return null;
                }
            }
        }.execute();
    }
    // Checks run in order and the first failure sets the message: more than 30 days between the
    // dates, then departure before arrival, then a duration under half a day. For example, dates
    // 31 days apart fail the first check even if the other two would pass.
    protected final ValidationResult validateDates() {
        final ValidationResult result = new ValidationResult();
        result.valid = true;

        final long arrival = dateFragment.getArrivalTime(), departure = dateFragment.getDepartureTime();
        if (StringUtils.daysBetween(arrival, departure) > 30.0) {
            result.valid = false;
            // The 30 passed here fills the limit into the message.
            result.message = getString(R.string.Maximum_duration_of_the_itinerary_is_decimalValue__days____Please_review_your_trip_dates, 30);
        } else if (new Date(departure).before(new Date(arrival))){
            result.valid = false;
            result.message = getString(R.string.Your_departure_date_must_be_after_your_arrival_date);
        } else if (StringUtils.durationInDays(arrival, departure) < 0.5) {
            result.valid = false;
            result.message = getString(R.string.Your_trip_starts_and_ends_the_same_day_tow_points__invalid_arrival_and_departure_start_periods);
        }
        return result;
    }

    @Override
    public final void onItemChosen(int requestCode, int itemIndex) {
        switch (requestCode) {
            case 1045 : {
                switch (itemIndex) {
                    case 12111111 : {
                        // Manual add marks the result OK and switches to trip edit mode.
                        setResult(Activity.RESULT_OK);
                        ActivityLauncher.setTripEditMode(this, true);
                    } break ;
                    case 12111112 : {
                        // Genius opens with request 30, whose result onActivityResult checks for a
                        // valid itinerary.
                        ActivityLauncher.openTripGenius(this, false, 30);
                    } break;
                }
            } break ;
        }
    }


    @Override
    public final void onLocationResult(int requestCode, int resultCode, final Location currenPosition) {}
}
