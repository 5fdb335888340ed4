/*
 * Creates its content view in code as a FrameLayout with id fragment_container and puts
 * RateReviewFragment into it on first creation, using a copy of the dialog's arguments. The dialog
 * is itself a ReviewSavedListener, so a save notice reaching it goes on to its own host.
 */
package com.velbevik.view.fragment.review;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

/**
 * Full-screen dialog that hosts RateReviewFragment for one place ("ID_POI_KEY"). The saved
 * review is passed on to the dialog's own parent fragment or activity when it is a
 * ReviewSavedListener.
 */
public class RatingDialogFragment extends ResultDialogFragment implements RateReviewFragment.ReviewSavedListener
{
  public static void show(final FragmentManager fm, final int poiId, final boolean fromPoiDetail)
  {
    // The same class-name tag is used both to remove an earlier dialog and to show this one.
    removeFragmentByTag(fm, RatingDialogFragment.class.toString());
    final RatingDialogFragment dialog = new RatingDialogFragment();
    dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    final Bundle args = new Bundle();
    args.putInt("ID_POI_KEY", poiId);
    args.putBoolean("MODE_KEY", fromPoiDetail);
    dialog.setArguments(args);
    dialog.show(fm, RatingDialogFragment.class.toString());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The container is built in code rather than inflated; its id must match the one used in the
    // transaction in onViewCreated.
    final FrameLayout layout = new FrameLayout(inflater.getContext());
    layout.setId(R.id.fragment_container);
    return layout;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // After a configuration change the child fragment is restored by the fragment manager.
    if (savedInstanceState == null) {
      final RateReviewFragment fragment = new RateReviewFragment();
      // A copy of the arguments, so the child reads the same ID_POI_KEY and MODE_KEY without
      // sharing the dialog's Bundle.
      fragment.setArguments(new Bundle(getArguments()));
      getChildFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
    }
  }

  @Override
  public void onReviewSaved()
  {
    // The parent fragment is tried before the activity; when neither listens the notice is
    // dropped.
    if (getParentFragment() instanceof RateReviewFragment.ReviewSavedListener) {
      ((RateReviewFragment.ReviewSavedListener)getParentFragment()).onReviewSaved();
    } else if (getActivity() instanceof RateReviewFragment.ReviewSavedListener) {
      ((RateReviewFragment.ReviewSavedListener)getActivity()).onReviewSaved();
    }
  }
}
