/*
 * Reuses the base message dialog and adds a centred ProgressBar as its view. show() makes the
 * dialog non-cancelable and shows it under the "loading" tag. close() only calls dismissLoading.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A "please wait" dialog with a spinner, the message and one cancel button, shown under the
 * "loading" tag so that dismissLoading/dismissLoadingDialog close it as well. The cancel button
 * reports onCancel2 with the request code, like the positive button of the other dialogs.
 */
public class WaitDialogFragment extends BaseDialogFragment
{
  public static void show(final FragmentManager fm, final String cancelText, final String text, final int requestCode)
  {
    final WaitDialogFragment dialog = new WaitDialogFragment();
    dialog.setCancelable(false);
    // The negative label is null, so the only button is the positive one, labelled cancelText.
    showWithArgs(fm, dialog, buildArgs(null, cancelText, null, text, requestCode, null), "loading");
  }

  public static void close(final FragmentManager fm)
  {
    dismissLoading(fm);
  }

  @Override
  protected final AlertDialog createDialog()
  {
    // The base dialog supplies the message and the button. Setting the view before the dialog is
    // shown puts the spinner in the same layout.
    final AlertDialog dialog = super.createDialog();
    final LinearLayout layout = new LinearLayout(getActivity());
    layout.setGravity(android.view.Gravity.CENTER);
    layout.addView(new ProgressBar(getActivity()));
    dialog.setView(layout);
    return dialog;
  }
}
