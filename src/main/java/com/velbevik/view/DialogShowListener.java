/*
 * Runs once the dialog is displayed and passes the fragment, dialog and text field captured at
 * construction to EnterTextDialogFragment.onDialogShown.
 */
package com.velbevik.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

final class DialogShowListener implements DialogInterface.OnShowListener {

    private final AlertDialog dialog;
    private final EditText textField;
    private final EnterTextDialogFragment fragment;

    public DialogShowListener(EnterTextDialogFragment fragment, AlertDialog dialog, EditText textField) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.textField = textField;
    }

    @Override
    public final void onShow(final DialogInterface dialog) {
        // Uses the stored dialog rather than the callback argument, because onDialogShown needs
        // the AlertDialog type to fetch its positive button.
        EnterTextDialogFragment.onDialogShown(fragment, this.dialog, this.textField);
    }
}
