/*
 * Builds a list of six item kinds for the trip and sends the tapped row's action code to a
 * Listener. show() creates the fragment with an empty Bundle, and the base class's onCreateDialog
 * reaches createDialog() here. A tap turns the row index into a code and notifies the listener,
 * and the dialog then closes.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;

/**
 * What to add to the trip: a flight, an accommodation or a ground transport. The type's action
 * code ("plane", "accommodation", "car", "Private car", "train", "bus") goes to the host's
 * Listener, which opens the matching form.
 */
public class AddTripItemDialog extends BaseDialogFragment
{
  /**
   * Indexed by the tapped position `which`. For example, row index 3 sends "Private car". An index
   * past the array's end would throw ArrayIndexOutOfBoundsException.
   */
  private static final String[] ACTION_CODES = {"plane", "accommodation", "car", "Private car", "train", "bus"};

  public static void show(final FragmentManager fm)
  {
    // Runs removeExisting on the same tag the new instance is shown under below.
    removeExisting(fm, AddTripItemDialog.class.toString());
    final AddTripItemDialog dialog = new AddTripItemDialog();
    dialog.setArguments(new Bundle());
    dialog.show(fm, AddTripItemDialog.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    builder.setTitle(R.string.Add_to_your_trip);
    // The labels follow ACTION_CODES.
    builder.setItems(new CharSequence[] {getString(R.string.Flight), getString(R.string.Accommodation), getString(R.string.Car_rental),
        getString(R.string.Private_car), getString(R.string.Train), getString(R.string.Bus)}, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The parent fragment is checked before the activity. If neither implements Listener, the
        // tap is dropped and the dialog still closes.
        if (getParentFragment() instanceof Listener) {
          ((Listener)getParentFragment()).onTripItemTypeSelected(ACTION_CODES[which]);
        } else if (getActivity() instanceof Listener) {
          ((Listener)getActivity()).onTripItemTypeSelected(ACTION_CODES[which]);
        }
        dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    // Hands the shown dialog back to onDialogShown for button styling. styleButtons skips button
    // slots that a list-only dialog does not have.
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }

  public interface Listener
  {
    void onTripItemTypeSelected(String actionCode);
  }
}
