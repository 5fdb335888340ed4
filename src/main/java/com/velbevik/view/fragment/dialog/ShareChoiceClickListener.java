/*
 * Passes a tap on a share dialog item to a holder that implements ShareChoiceDialog.Listener,
 * trying the activity first and the parent fragment second, then dismisses the dialog. The item
 * index reaches the listener unchanged. Only one holder is called even if both implement the
 * interface, and the dialog closes even when neither does.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.AppUtils;

final class ShareChoiceClickListener implements DialogInterface.OnClickListener {

    private final ShareChoiceDialog owner;

    public ShareChoiceClickListener(final ShareChoiceDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {

        try {
            if (owner.getActivity() instanceof ShareChoiceDialog.Listener){
                ((ShareChoiceDialog.Listener) owner.getActivity()).onShareChoice(which);
            } else if (owner.getParentFragment() instanceof ShareChoiceDialog.Listener) {
                ((ShareChoiceDialog.Listener) owner.getParentFragment()).onShareChoice(which);
            }
            owner.dismiss();
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }
}
