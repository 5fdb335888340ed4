/*
 * Forwards a press of the dialog's negative button to EnterTextDialogFragment.onCancelClicked,
 * which reports cancellation and then dismisses the fragment; the dialog and button index are
 * ignored.
 */
package com.velbevik.view;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    private final EnterTextDialogFragment fragment;

    public CancelClickListener(EnterTextDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        EnterTextDialogFragment.onCancelClicked(fragment);
    }
}
