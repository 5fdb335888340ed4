/*
 * Completes the setup of the itinerary-name dialog once it is shown. It lets the fragment prepare
 * the dialog, fills the field with the stored text when there is any, and then starts watching
 * edits so the OK button can be switched on and off.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;

import com.velbevik.tools.StringUtils;

final class DialogShowListener implements DialogInterface.OnShowListener
{
    private final ItineraryNameDialog fragment;
    private final AlertDialog dialog;
    private final AppCompatEditText editText;

    public DialogShowListener(ItineraryNameDialog fragment, AlertDialog dialog, AppCompatEditText editText)
    {
        this.fragment = fragment;
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public final void onShow(final DialogInterface dialog)
    {
        fragment.prepareDialog (this.dialog);

        String valueStr = fragment.getArguments().getString("KY_TEXT_VALUE");

        if(!StringUtils.isEmpty(valueStr))
            editText.setText(valueStr);

        // The watcher is attached after the text is filled in, so the initial text never passes
        // through it.
        editText.addTextChangedListener(new ItineraryNameTextWatcher(fragment, this.dialog));
    }
}
