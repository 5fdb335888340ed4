/*
 * Passes a tap on the rate row to the PoiActionListener with the dialog's visit id, trying the
 * parent fragment before the activity, then dismisses the dialog.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

final class RateClickListener implements View.OnClickListener {
    private final PoiActionDialog dialog;

    public RateClickListener(PoiActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (dialog.getParentFragment() instanceof PoiActionDialog.PoiActionListener) {
            ((PoiActionDialog.PoiActionListener) dialog.getParentFragment()).onRateItRequested(dialog.visitId);
        } else if (dialog.getActivity() instanceof PoiActionDialog.PoiActionListener) {
            ((PoiActionDialog.PoiActionListener) dialog.getActivity()).onRateItRequested(dialog.visitId);
        }
        // The dialog is dismissed even when neither the parent fragment nor the activity
        // implements the listener.
        dialog.dismiss();
    }
}
