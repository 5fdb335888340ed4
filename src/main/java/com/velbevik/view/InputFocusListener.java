/*
 * Whenever the text field gains or loses focus, asks the dialog's window through
 * EnterTextDialogFragment.showSoftInput to keep the soft keyboard visible.
 */
package com.velbevik.view;

import android.support.v7.app.AlertDialog;
import android.view.View;

final class InputFocusListener implements View.OnFocusChangeListener {

    private final AlertDialog dialog;

    public InputFocusListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        EnterTextDialogFragment.showSoftInput(dialog);
    }
}
