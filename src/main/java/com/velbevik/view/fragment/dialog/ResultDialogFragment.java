/*
 * Base dialog fragment that reports its outcome to a ResultListener: the parent fragment if it
 * implements the interface, otherwise the activity. The request code is read from the arguments
 * under the facebook-session key, data under KY_DATA and an extra payload under KY_CUST_DATA.
 * Without arguments nothing is reported. Static helpers let any fragment send confirm or cancel
 * results and remove fragments by tag, and location broadcasts are switched off.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velbevik.tools.AppUtils;

/**
 * A {@link DialogFragment} superclass that provides optional
 * convenient methods for notifying an optional listener about
 * the end-result of some action.
 */
public class ResultDialogFragment extends PermissionAwareFragment
{
  @Override
  public void onDismiss(final DialogInterface dialog)
  {
    super.onDismiss(dialog);

    final Bundle args = getArguments();
    // A dialog shown without arguments dismisses without notifying anyone.
    if (args == null) {
      return;
    }

    // A missing request code reads as 0, the default of Bundle.getInt.
    if (getParentFragment() instanceof ResultDialogFragment.ResultListener) {
      ((ResultListener)getParentFragment()).onDismissed(args.getInt("facebook-session"));
    } else if (getActivity() instanceof ResultDialogFragment.ResultListener) {
      ((ResultListener)getActivity()).onDismissed(args.getInt("facebook-session"));
    }
  }

  public static void dismissLoading(final FragmentManager fm)
  {
    // Removes the fragment shown under the tag loading, if there is one.
    removeFragmentByTag(fm, "loading");
  }

  public static void removeFragmentByTag(final FragmentManager fm, final String fragmentTag)
  {
    try {
      // The transaction is committed even when no fragment matches; a commit after the host has
      // saved its state throws, and that is only logged.
      final FragmentTransaction ft = fm.beginTransaction();
      final Fragment f = fm.findFragmentByTag(fragmentTag);
      if (f != null) {
        ft.remove(f);
      }
      ft.commit();
    } catch (Exception ex) {
      AppUtils.logException(ex, false);
    }
  }

  public static void notifyCancel(final Fragment dialog)
  {
    if (dialog == null) {
      return;
    }

    final Bundle args = dialog.getArguments();
    if (args == null) {
      return;
    }

    // Cancels with the stored KY_DATA argument as the data string.
    ResultDialogFragment.notifyCancelWithData(dialog, args.getString("KY_DATA"));
  }

  public static void notifyCancelWithData(final Fragment dialog, final String data)
  {
    if (dialog == null) {
      return;
    }

    final Bundle args = dialog.getArguments();
    if (args == null) {
      return;
    }

    // The listener also receives whatever object is stored under KY_CUST_DATA, or null.
    if (dialog.getParentFragment() instanceof ResultDialogFragment.ResultListener) {
      ((ResultListener)dialog.getParentFragment()).onCancel2(args.getInt("facebook-session"), data, args.get("KY_CUST_DATA"));
    } else if (dialog.getActivity() instanceof ResultDialogFragment.ResultListener) {
      ((ResultListener)dialog.getActivity()).onCancel2(args.getInt("facebook-session"), data, args.get("KY_CUST_DATA"));
    }
  }

  public static void notifyConfirm(final Fragment dialog)
  {
    if (dialog == null) {
      return;
    }

    final Bundle args = dialog.getArguments();
    if (args == null) {
      return;
    }

    // Unlike cancel, confirm has no variant that takes data; it always sends the stored KY_DATA
    // argument.
    if (dialog.getParentFragment() instanceof ResultDialogFragment.ResultListener) {
      ((ResultListener)dialog.getParentFragment()).onConfirm(args.getInt("facebook-session"), args.getString("KY_DATA"), args.get("KY_CUST_DATA"));
    } else if (dialog.getActivity() instanceof ResultDialogFragment.ResultListener) {
      ((ResultListener)dialog.getActivity()).onConfirm(args.getInt("facebook-session"), args.getString("KY_DATA"), args.get("KY_CUST_DATA"));
    }
  }

  public interface ResultListener
  {
    /**
     * @param requestCode the request code under which the Fragment was called
     * @param data optional data string
     * @param customData
     */
    void onConfirm(int requestCode, String data, Object customData);

    void onCancel2(int requestCode, String data, Object customData);

    void onDismissed(int requestCode);
  }

  @Override
  public boolean isLocationEnabled()
  {
    // Subclasses receive no location broadcasts unless they override this.
    return false;
  }

  @Override
  public void onLocationReceived(final int fbMode, final int locationServiceRequestCode, final Location location)
  {
  }
}
