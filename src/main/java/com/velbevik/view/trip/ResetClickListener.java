/*
 * Opens the trip reset confirmation dialog when the reset button on the trip settings screen is
 * tapped, using that activity's fragment manager and application context.
 */
package com.velbevik.view.trip;

import android.view.View;

import com.velbevik.view.trip.dialog.ResetTripDialog;

final class ResetClickListener implements View.OnClickListener {
    private final TripSettingActivity activity;

    public ResetClickListener(TripSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The application context supplies the dialog's title, message and button strings.
        ResetTripDialog.show(activity.getSupportFragmentManager(), activity.getApplicationContext());
    }
}
