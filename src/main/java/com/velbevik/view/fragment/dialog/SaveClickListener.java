/*
 * Handles the OK button: passes the field's current text to ItineraryNameDialog.saveText, hides
 * the keyboard and dismisses the fragment.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.widget.AppCompatEditText;

import com.velbevik.tools.AppUtils;

final class SaveClickListener implements DialogInterface.OnClickListener
{
    private final ItineraryNameDialog fragment;
    private final AppCompatEditText editText;

    public SaveClickListener(final ItineraryNameDialog fragment, final AppCompatEditText editText)
    {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public final void onClick(final DialogInterface aDialog, final int id)
    {
        // The text is read at click time, so it holds the user's last edit rather than the text
        // filled in at the start.
        ItineraryNameDialog.saveText(fragment, editText.getText().toString());
        AppUtils.hideKeyboard(fragment.getActivity());
        fragment.dismiss();
    }
}
