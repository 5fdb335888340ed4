/*
 * Shows a two-button dialog once a place has been created. show() stores the place id, with day
 * and period of -1, in the arguments. On "Add to the trip", createDialog passes all three to a
 * MapActionListener, while "Done" only closes. showCreatedDialog is another name for show.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;

/**
 * Told after a place was created: "Done" closes, "Add to the trip" asks the host
 * (MapActionListener: parent fragment first, then activity) to add the place to the trip; the
 * trip day and period are left to the host (-1).
 */
public class LocationDialogs extends BaseDialogFragment
{
  public static void show(final FragmentManager fm, final int poiId)
  {
    removeExisting(fm, LocationDialogs.class.toString());
    final LocationDialogs dialog = new LocationDialogs();
    final Bundle args = new Bundle();
    args.putInt("ID_POI_KEY", poiId);
    // A day and period of -1 mean that no trip slot is chosen here; the listener receives these
    // values unchanged.
    args.putInt("KY_DAY", -1);
    args.putInt("KY_PERIOD", -1);
    dialog.setArguments(args);
    dialog.show(fm, LocationDialogs.class.toString());
  }

  public static void showCreatedDialog(final FragmentManager fm, final int poiId)
  {
    show(fm, poiId);
  }

  @Override
  protected final AlertDialog createDialog()
  {
    // The click handler below captures this Bundle, so it must be set, as show() does.
    final Bundle args = getArguments();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    builder.setMessage(R.string.New_place_has_been_created);
    // Closes directly without notifyConfirm, unlike the negative button of the base message
    // dialog.
    builder.setNegativeButton(R.string.Done, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dismiss();
      }
    });
    builder.setPositiveButton(R.string.Add_to_the_trip, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // If neither the parent fragment nor the activity implements MapActionListener, nothing is
        // added, but the dialog still closes.
        if (getParentFragment() instanceof MapActionListener) {
          ((MapActionListener)getParentFragment()).onAddToTrip(args.getInt("ID_POI_KEY"), args.getInt("KY_DAY"), args.getInt("KY_PERIOD"));
        } else if (getActivity() instanceof MapActionListener) {
          ((MapActionListener)getActivity()).onAddToTrip(args.getInt("ID_POI_KEY"), args.getInt("KY_DAY"), args.getInt("KY_PERIOD"));
        }
        dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }

  public interface MapActionListener
  {
    void onAddToTrip(int poiId, int day, int period);
  }
}
