/*
 * Click listener that dismisses the fragment held by the AirportServicesTask given to its
 * constructor.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

    private final AirportServicesTask f;

    public BackClickListener(AirportServicesTask seatSelectionFragment) {

        f = seatSelectionFragment;

    }

    @Override
    public final void onClick(View v) {

        f.fragment.dismiss();

    }

}
