/*
 * Builds a list dialog from the menu items passed in the arguments. show first clears any earlier
 * dialog under the same tag, then stores the items with a request code. createDialog drops missing
 * and unavailable items and takes each remaining item's name in the current app language. A tap
 * hands the chosen item to the menu action handler of the hosting activity and then dismisses the
 * dialog.
 */
package com.velbevik.view.fragment.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.editor.VoyageMenuActions;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;

/**
 * The trip's menu as a list: the items available on this device, with their names in the
 * display language. A tap runs the item's action (VoyageMenuActions.handleMenuItem).
 */
public class MenuItemsDialog extends BaseDialogFragment
{
  public static void show(final FragmentManager fm, final int requestCode, final ArrayList<VoyageMenuItem> items)
  {
    // The class name is the tag both for this removal and for show below.
    removeExisting(fm, MenuItemsDialog.class.toString());
    final MenuItemsDialog dialog = new MenuItemsDialog();
    final Bundle args = new Bundle();
    // The request code is kept under this key, as in the other dialogs built on the same base.
    args.putInt("facebook-session", requestCode);
    args.putParcelableArrayList("KY_DATA", items);
    dialog.setArguments(args);
    dialog.show(fm, MenuItemsDialog.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    final Context context = getActivity().getApplicationContext();
    final String language = AppPreferences.getLocale(context).getLanguage();
    // A null list gives an empty dialog.
    final ArrayList<VoyageMenuItem> all = getArguments().getParcelableArrayList("KY_DATA");
    final ArrayList<VoyageMenuItem> items = new ArrayList<VoyageMenuItem>();
    final ArrayList<CharSequence> names = new ArrayList<CharSequence>();
    if (all != null) {
      for (VoyageMenuItem item : all) {
        // Items and names grow together, so the index a tap reports for names is also that item's
        // index in items; filtering both in one step keeps the two lists aligned.
        if (item != null && item.isAvailable(context)) {
          items.add(item);
          names.add(item.localize(language));
        }
      }
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    builder.setItems(names.toArray(new CharSequence[names.size()]), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The host must be a BaseMtripActivity, or this cast fails.
        VoyageMenuActions.handleMenuItem((BaseMtripActivity)getActivity(), items.get(which));
        dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }
}
