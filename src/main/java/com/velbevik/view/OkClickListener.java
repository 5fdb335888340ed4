/*
 * Forwards a press of the positive button to EnterTextDialogFragment.onOkClicked with the text
 * field captured at construction, so the text is read when the button is clicked, not when the
 * listener is made.
 */
package com.velbevik.view;

import android.content.DialogInterface;
import android.widget.EditText;

final class OkClickListener implements DialogInterface.OnClickListener {
    private final EditText textField;
    private final EnterTextDialogFragment fragment;

    public OkClickListener(EnterTextDialogFragment fragment, EditText textField) {
        this.fragment = fragment;
        this.textField = textField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EnterTextDialogFragment.onOkClicked(fragment, textField);
    }
}
