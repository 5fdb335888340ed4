/*
 * Enables the dialog's positive button only while the field holds text, checked again on every
 * edit.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.velbevik.tools.AppUtils;

final class ItineraryNameTextWatcher implements TextWatcher
{

    final AlertDialog alertDialog;
    final ItineraryNameDialog dialog;

    ItineraryNameTextWatcher(final ItineraryNameDialog dialog, final AlertDialog alertDialog)
    {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, final int i, final int i2, final int i3)
    {
        // getButton can return null before the dialog's views exist, and the check is skipped in
        // that case. Clearing the field to nothing disables OK; typing one character enables it
        // again, as AppUtils.isEmpty decides.
        Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(positive != null)
        {
            positive.setEnabled(!AppUtils.isEmpty(charSequence));
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
    }
}
