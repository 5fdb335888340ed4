/*
 * Creates a non-cancelable instance and sends it down the shared showWithArgs path. Its content
 * and button callbacks therefore come from BaseDialogFragment.createDialog.
 */
package com.velbevik.view.fragment.dialog;

import android.support.v4.app.FragmentManager;

/**
 * A two-button message that can't be dismissed by Back or a touch outside: the user has to
 * answer. The data string comes back with the answer; the dialog is shown under the given tag.
 */
public class ConfirmDialogFragment extends BaseDialogFragment
{
  public static void showWithTag(final FragmentManager fm, final String negative, final String positive, final String text,
      final int requestCode, final String data, final String tag)
  {
    final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
    // Set on the fragment, not on an AlertDialog, so DialogFragment applies it to the dialog it
    // later creates.
    dialog.setCancelable(false);
    showWithArgs(fm, dialog, buildArgs(negative, positive, null, text, requestCode, data), tag);
  }
}
