/*
 * Reapplies the dialog window's soft input mode whenever the text field gains or loses focus.
 */
package com.velbevik.view.fragment.dialog;

import android.support.v7.app.AlertDialog;
import android.view.View;

final class DialogFocusListener implements View.OnFocusChangeListener
{
    private final AlertDialog dialog;

    public DialogFocusListener(AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onFocusChange(View view, boolean b)
    {
        // Any exception is swallowed, for example one raised when the dialog has no window yet, so
        // a focus change never fails.
        try
        {
            // keep the soft keyboard visible
            dialog.getWindow ().setSoftInputMode (5);
        }
        catch (final Exception anE)
        {
        }
    }
}
