/*
 * Asks whether the user wants to rate a place just marked as visited. The place id travels in the
 * fragment arguments, set by show. Only the positive button calls back: the id goes to the parent
 * fragment or activity that implements PoiActionListener, and the dialog then closes. "Later" just
 * closes it.
 */
package com.velbevik.view.trip.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Shown once a place was marked as visited: offers to rate it, through the host's
 * PoiActionListener.onRateItRequested, or to do it later.
 */
public class VisitedDialog extends BaseDialogFragment
{
  /**
   * Drops any VisitedDialog already added under the same tag before showing a new one, so only one
   * is ever on screen.
   */
  public static void show(final FragmentManager fm, final int poiId)
  {
    removeExisting(fm, VisitedDialog.class.toString());
    final VisitedDialog dialog = new VisitedDialog();
    final Bundle args = new Bundle();
    args.putInt("ID_POI_KEY", poiId);
    dialog.setArguments(args);
    dialog.show(fm, VisitedDialog.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    builder.setMessage(R.string.You_have_visited_this_place__Do_you_want_to_rate_it__);
    // A null listener means "Later" only closes the dialog and nothing is reported.
    builder.setNegativeButton(R.string.Later, null);
    builder.setPositiveButton(R.string.Rate_it, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Read from the arguments at click time, so the id survives the fragment being recreated.
        final int poiId = getArguments().getInt("ID_POI_KEY");
        // The parent fragment has priority over the activity. When neither implements the
        // listener, the rating request is dropped and the dialog still closes.
        if (getParentFragment() instanceof PoiActionDialog.PoiActionListener) {
          ((PoiActionDialog.PoiActionListener)getParentFragment()).onRateItRequested(poiId);
        } else if (getActivity() instanceof PoiActionDialog.PoiActionListener) {
          ((PoiActionDialog.PoiActionListener)getActivity()).onRateItRequested(poiId);
        }
        dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }
}
