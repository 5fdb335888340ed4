/*
 * Adds itself to a FragmentManager under a fixed tag, which both show and dismiss use to find the
 * current instance. show skips when one is already there, and dismiss removes it when present. The
 * type travels in the arguments bundle so it survives recreation, and onCreateDialog reads it to
 * build the content in code.
 */
package com.velbevik.view.component.waiting;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Modal "please wait" dialog shown while a screen works. Only one is shown at a time; the type
 * chooses the animation: 95 a row of dots, any other a spinning wheel.
 */
public class WaitingDialog extends DialogFragment {

    private static final String TAG = "WaitingDialog";

    private static final String ARG_TYPE = "type";

    public static void show(FragmentManager fragmentManager, int type) {
        // The tag lookup is what keeps it to one dialog at a time.
        if (fragmentManager == null || fragmentManager.findFragmentByTag(TAG) != null) {
            return;
        }
        WaitingDialog dialog = new WaitingDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        dialog.setArguments(args);
        // Not cancelable, so the back key doesn't close it; only dismiss does.
        dialog.setCancelable(false);
        // State loss is allowed so that show works even after the activity has saved its state;
        // the dialog may then not be restored.
        fragmentManager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
        // Running the transaction now makes the tag findable at once, so a second show call
        // straight after returns early.
        fragmentManager.executePendingTransactions();
    }

    public static void dismiss(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return;
        }
        Fragment dialog = fragmentManager.findFragmentByTag(TAG);
        if (dialog instanceof WaitingDialog) {
            ((WaitingDialog) dialog).dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        FrameLayout frame = new FrameLayout(getActivity());
        View animation;
        // Missing arguments fall back to the spinning wheel.
        if (getArguments() != null && getArguments().getInt(ARG_TYPE) == 95) {
            animation = new DotProgressView(getActivity());
        } else {
            ProgressBar wheel = new ProgressBar(getActivity());
            wheel.setIndeterminate(true);
            animation = wheel;
        }
        frame.addView(animation, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(frame);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
