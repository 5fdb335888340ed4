/*
 * Forwards a tap on the more-info row to the POI action listener, passing the dialog's visit id,
 * subject and position, then closes the dialog.
 */
package com.velbevik.view.trip.dialog;

import android.view.View;

final class MoreInfoClickListener implements View.OnClickListener {
    private final PoiActionDialog dialog;

    public MoreInfoClickListener(PoiActionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The parent fragment is tried before the activity. If neither implements the listener,
        // the tap only dismisses the dialog.
        if (dialog.getParentFragment() instanceof PoiActionDialog.PoiActionListener) {
            ((PoiActionDialog.PoiActionListener) dialog.getParentFragment())
                    .onMoreInfoRequested(dialog.visitId, dialog.subject, dialog.position);
        } else if (dialog.getActivity() instanceof PoiActionDialog.PoiActionListener) {
            ((PoiActionDialog.PoiActionListener) dialog.getActivity())
                    .onMoreInfoRequested(dialog.visitId, dialog.subject, dialog.position);
        }
        dialog.dismiss();
    }
}
