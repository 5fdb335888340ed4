/*
 * Handles the negative button of the itinerary-name dialog by calling
 * ItineraryNameDialog.clearInput, which resets the input, hides the keyboard and dismisses the
 * dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
    private final ItineraryNameDialog fragment;

    public CancelClickListener(ItineraryNameDialog fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface aDialog, final int id)
    {
        ItineraryNameDialog.clearInput(fragment);
    }
}
