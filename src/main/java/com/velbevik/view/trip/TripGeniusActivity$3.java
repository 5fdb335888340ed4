package com.velbevik.view.trip;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velbevik.view.trip.dialog.AccommodationPickerDialog;

/**
 * Opens the accommodation picker dialog, tagged with its class name, over the given activity.
 */
final class TripGeniusActivity$3 implements View.OnClickListener {
	final TripGeniusActivity activity;

	TripGeniusActivity$3(TripGeniusActivity activity) {
		 this.activity = activity;
	}

	 @Override
	 public final void onClick(View v) {
		 FragmentManager fragmentmanager = activity.getSupportFragmentManager();
		 AccommodationPickerDialog accommodationpickerdialog = new AccommodationPickerDialog();
		 accommodationpickerdialog.show(fragmentmanager, AccommodationPickerDialog.class.toString());
	}
}
