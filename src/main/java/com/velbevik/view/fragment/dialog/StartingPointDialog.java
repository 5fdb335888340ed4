/*
 * Lists three starting point choices and maps the tapped index to one of three
 * StartingPointListener calls. The listener is found on the parent fragment or else the activity.
 * The current-location choice reads LocationProvider's last location at the moment of the tap.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.location.LocationProvider;

/**
 * Where the generated trip starts: from the accommodation (no starting point), from the current
 * location (the last known fix, which may be null), or from a point picked on the map.
 */
public class StartingPointDialog extends BaseDialogFragment
{
  public static void open(final FragmentManager fm)
  {
    // Runs removeExisting on the class tag, the same tag the new instance is shown under.
    removeExisting(fm, StartingPointDialog.class.toString());
    final StartingPointDialog dialog = new StartingPointDialog();
    dialog.setArguments(new Bundle());
    dialog.show(fm, StartingPointDialog.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    // The index follows this array: 0 accommodation, 1 current location, 2 map.
    builder.setItems(new CharSequence[] {getString(R.string.Start_from_accommodation), getString(R.string.Start_from_current_location),
        getString(R.string.Start_from_custom_location)}, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Resolved at tap time, with the parent fragment first and then the activity. It is null
        // when neither implements the interface, and then the tap only closes the dialog.
        final StartingPointListener listener = getParentFragment() instanceof StartingPointListener
            ? (StartingPointListener)getParentFragment()
            : getActivity() instanceof StartingPointListener ? (StartingPointListener)getActivity() : null;
        if (listener != null) {
          switch (which) {
            case 0:
              listener.onStartingPointCleared();
              break;
            case 1:
              // The location is read when the row is tapped, not when the dialog was opened.
              listener.onCurrentLocationSet(LocationProvider.getInstance().getLastLocation());
              break;
            // Index 2 lands in default, so any index past the first two opens the map picker.
            default:
              listener.onStartingPointPickerOpened();
              break;
          }
        }
        dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }

  public interface StartingPointListener
  {
    /** @param location the last known location; may be null */
    void onCurrentLocationSet(android.location.Location location);

    void onStartingPointCleared();

    void onStartingPointPickerOpened();
  }
}
