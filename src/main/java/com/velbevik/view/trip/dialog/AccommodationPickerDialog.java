/*
 * Offers three ways to set the accommodation a generated trip starts from and passes the chosen
 * code to a listener. The parent fragment is asked first and the activity second. Tapping a row
 * maps its position in the list to the code at the same position in CHOICES, sends it under
 * request code 1040, and then closes the dialog.
 */
package com.velbevik.view.trip.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;

/**
 * How to set the accommodation the generated trip starts from: use my accommodation (12111111),
 * add one (12111112) or find one in the guide (12111113). The choice goes to the host's
 * ItemChoiceListener under request code 1040.
 */
public class AccommodationPickerDialog extends BaseDialogFragment
{
  /**
   * Codes sent to the listener, in the same order as the rows built in createDialog, so both must
   * be reordered together.
   */
  private static final int[] CHOICES = {12111111, 12111112, 12111113};

  @Override
  protected final AlertDialog createDialog()
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    // Row order is the index passed as which, so row 0 sends CHOICES[0], row 2 sends CHOICES[2].
    builder.setItems(new CharSequence[] {getString(R.string.Use_my_accommodation), getString(R.string.Add_an_accommodation),
        getString(R.string.Find_an_accommodation_in_the_guide)}, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // A parent fragment that is a listener takes the choice even when the activity is one too.
        // If neither is a listener, the tap only closes the dialog.
        if (getParentFragment() instanceof SingleChoiceListDialog.ItemChoiceListener) {
          ((SingleChoiceListDialog.ItemChoiceListener)getParentFragment()).onItemChosen(1040, CHOICES[which]);
        } else if (getActivity() instanceof SingleChoiceListDialog.ItemChoiceListener) {
          ((SingleChoiceListDialog.ItemChoiceListener)getActivity()).onItemChosen(1040, CHOICES[which]);
        }
        // Runs whether or not a listener was found, so a tap always closes the dialog.
        dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    // Attached before the dialog is returned so that it runs on the first show.
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }
}
