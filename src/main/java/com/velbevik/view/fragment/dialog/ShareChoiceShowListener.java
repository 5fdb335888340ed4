package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Forwards the show event of a dialog to its {@link ShareChoiceDialog}.
 */
final class ShareChoiceShowListener implements DialogInterface.OnShowListener {
    private final AlertDialog alertDialog;
    private final ShareChoiceDialog dialog;

    /**
     * Creates a new instance.
     *
     * @param dialog      the parent {@link ShareChoiceDialog}.
     * @param alertDialog the dialog that has been shown.
     */
    public ShareChoiceShowListener(ShareChoiceDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The listener holds its own reference to the shown dialog and passes it on, so the
        // DialogInterface argument is not needed and is ignored.
        dialog.onDialogShown(alertDialog);
    }
}
