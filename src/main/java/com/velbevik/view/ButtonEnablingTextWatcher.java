/*
 * Keeps the dialog's positive button in step with the text field: after every edit the button is
 * enabled exactly when AppUtils.isEmpty reports the text as not empty.
 */
package com.velbevik.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.velbevik.tools.AppUtils;

final class ButtonEnablingTextWatcher implements TextWatcher {

    final EnterTextDialogFragment fragment;
    final Button button;

    ButtonEnablingTextWatcher(EnterTextDialogFragment fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Guarded because the button comes from AlertDialog.getButton, which returns null when the
        // dialog has no such button.
        if (button != null) {
            button.setEnabled(!AppUtils.isEmpty(s));
        }
    }
}
