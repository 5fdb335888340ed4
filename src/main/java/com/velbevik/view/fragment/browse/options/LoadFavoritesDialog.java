/*
 * Shows a two-item alert list and reports the tapped item to an ItemChoiceListener: the parent
 * fragment if it is one, else the activity. Item 0 maps to 12111111 and item 1 to 12111112, always
 * with request code 899. The dialog closes after any tap, even when no listener exists.
 */
package com.velbevik.view.fragment.browse.options;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;

/**
 * Favourites and the server: load the saved favourites (choice 12111111) or check their sync
 * (choice 12111112). The choice goes to the host's ItemChoiceListener under request code 899.
 */
public class LoadFavoritesDialog extends BaseDialogFragment
{
  public static void show(final FragmentManager fm)
  {
    removeExisting(fm, LoadFavoritesDialog.class.toString());
    final LoadFavoritesDialog dialog = new LoadFavoritesDialog();
    final Bundle args = new Bundle();
    // The value stored under this key is the same 899 that is passed to the listener as request
    // code.
    args.putInt("facebook-session", 899);
    dialog.setArguments(args);
    dialog.show(fm, LoadFavoritesDialog.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    builder.setItems(new CharSequence[] {getString(R.string.Load_my_favorites), getString(R.string.Synchronize_my_favorites)},
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Any index other than 0 maps to 12111112; with two items that means only index 1.
            final int choice = which == 0 ? 12111111 : 12111112;
            if (getParentFragment() instanceof SingleChoiceListDialog.ItemChoiceListener) {
              ((SingleChoiceListDialog.ItemChoiceListener)getParentFragment()).onItemChosen(899, choice);
            } else if (getActivity() instanceof SingleChoiceListDialog.ItemChoiceListener) {
              ((SingleChoiceListDialog.ItemChoiceListener)getActivity()).onItemChosen(899, choice);
            }
            dismiss();
          }
        });
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }
}
