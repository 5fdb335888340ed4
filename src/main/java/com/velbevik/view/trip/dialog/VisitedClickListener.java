/*
 * Closes the POI action dialog, then reports a visited toggle for its visit id to the parent
 * fragment or, failing that, the activity.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

final class VisitedClickListener implements View.OnClickListener {
    private final PoiActionDialog dialog;

    public VisitedClickListener(PoiActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Dismissal comes before the listener call here. The dialog's parent, activity and visitId
        // are still read afterwards.
        dialog.dismiss();
        if (dialog.getParentFragment() instanceof PoiActionDialog.PoiActionListener) {
            ((PoiActionDialog.PoiActionListener) dialog.getParentFragment()).onVisitedToggled(dialog.visitId);
        } else if (dialog.getActivity() instanceof PoiActionDialog.PoiActionListener) {
            ((PoiActionDialog.PoiActionListener) dialog.getActivity()).onVisitedToggled(dialog.visitId);
        }
    }
}
