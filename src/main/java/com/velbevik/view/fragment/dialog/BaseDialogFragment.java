/*
 * Builds the app's AlertDialog fragments and the static helpers that show them. Each show helper
 * packs its labels, title, text, request code and data into one Bundle through buildArgs.
 * showWithArgs then runs removeFragmentByTag on the tag and shows the fragment, and createDialog
 * reads the Bundle back. Subclasses replace createDialog but attach a RecyclerDialogShowListener,
 * so onDialogShown runs once the dialog is on screen. Button clicks end in the inherited
 * notifyConfirm and notifyCancel calls.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Button;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

/**
 * Base of the app's AlertDialog fragments. Without an own createDialog() it shows a message dialog
 * built from its arguments: "title_key", "KY_TEXT", the button labels "KEY_BTN_NEGATIVE" and
 * "KEY_BTN_POSITIVE", the request code "facebook-session" and the data string "KY_DATA".
 * As everywhere in the app, the negative button is reported through onConfirm and the positive
 * button through onCancel2 (see the ResultListener implementations).
 */
public class BaseDialogFragment extends ResultDialogFragment
{
  /**
   * All building goes through createDialog, so a subclass overrides that one method and keeps the
   * AlertDialog type that onDialogShown needs.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    return createDialog();
  }

  protected AlertDialog createDialog()
  {
    // With no arguments an empty Bundle is read, so every key below yields null and the dialog
    // gets no title and no buttons.
    final Bundle args = getArguments() != null ? getArguments() : new Bundle();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

    final String title = args.getString("title_key");
    if (!StringUtils.isEmpty(title)) {
      builder.setTitle(title);
    }
    // Set without the emptiness check used for the title and the buttons.
    builder.setMessage(args.getString("KY_TEXT"));

    final String negative = args.getString("KEY_BTN_NEGATIVE");
    // A button is added only for a non-empty label. Passing null, as showErrorMessage does for the
    // negative label, gives a one-button dialog.
    if (!StringUtils.isEmpty(negative)) {
      builder.setNegativeButton(negative, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          notifyConfirm(BaseDialogFragment.this);
        }
      });
    }
    final String positive = args.getString("KEY_BTN_POSITIVE");
    if (!StringUtils.isEmpty(positive)) {
      builder.setPositiveButton(positive, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          notifyCancel(BaseDialogFragment.this);
        }
      });
    }

    final AlertDialog dialog = builder.create();
    // An AlertDialog creates its buttons only when it is shown, so styling waits for this show
    // listener instead of running right after create().
    dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
    return dialog;
  }

  /**
   * Called once the dialog is showing, when its buttons exist.
   */
  protected void onDialogShown(final AlertDialog dialog)
  {
    // Button styling is the only default behaviour. An override that does not call this leaves the
    // buttons in the theme colour.
    styleButtons(dialog);
  }

  protected final void styleButtons(final AlertDialog dialog)
  {
    // Skipped when the fragment has no activity, since the colour lookup needs it as context.
    if (dialog == null || getActivity() == null) {
      return;
    }
    final int color = ContextCompat.getColor(getActivity(), R.color.TGDarkGreyColor);
    // Covers all three button slots. getButton gives null for a slot the dialog does not use, and
    // that slot is skipped.
    for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
      final Button button = dialog.getButton(which);
      if (button != null) {
        button.setTextColor(color);
      }
    }
  }

  /**
   * Prepares a dialog with a text field: styled buttons and the keyboard shown.
   */
  protected final void prepareDialog(final AlertDialog dialog)
  {
    styleButtons(dialog);
    // Any failure in reaching the window is logged, not rethrown, so the dialog still opens
    // without the forced keyboard.
    try {
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    } catch (Exception e) {
      AppUtils.logException(e, false);
    }
  }

  /**
   * @return true when there is no view to work on any more.
   */
  protected final boolean isViewUnavailable()
  {
    // True when the activity is finishing or when the fragment is not added to it.
    return isActivityFinishing() || !isAdded();
  }

  /**
   * dismissPrevious and removeExisting differ only in name: both just call removeFragmentByTag.
   */
  public static void dismissPrevious(final FragmentManager fm, final String tag)
  {
    removeFragmentByTag(fm, tag);
  }

  public static void removeExisting(final FragmentManager fm, final String tag)
  {
    removeFragmentByTag(fm, tag);
  }

  /** The text typed in a text dialog goes back with the positive answer. */
  public static void notifyTextEntered(final Fragment dialog, final String text)
  {
    notifyCancelWithData(dialog, text);
  }

  /**
   * Takes the same path as the negative button, notifyConfirm.
   */
  public static void notifyCancelled(final Fragment dialog)
  {
    notifyConfirm(dialog);
  }

  /**
   * The same call as notifyTextEntered: the text goes through notifyCancelWithData.
   */
  public static void saveText(final Fragment dialog, final String text)
  {
    notifyCancelWithData(dialog, text);
  }

  /**
   * The same call as notifyCancelled.
   */
  public static void resetInput(final Fragment dialog)
  {
    notifyConfirm(dialog);
  }

  /**
   * Holds the one set of keys that createDialog reads back. Null strings are stored as they are,
   * and createDialog treats them as absent. requestCode and data are stored here but not read in
   * this class.
   */
  static Bundle buildArgs(final String negative, final String positive, final String title, final String text,
      final int requestCode, final String data)
  {
    final Bundle args = new Bundle();
    args.putInt("facebook-session", requestCode);
    args.putString("KEY_BTN_NEGATIVE", negative);
    args.putString("KEY_BTN_POSITIVE", positive);
    args.putString("title_key", title);
    args.putString("KY_TEXT", text);
    args.putString("KY_DATA", data);
    return args;
  }

  static void showWithArgs(final FragmentManager fm, final BaseDialogFragment dialog, final Bundle args, final String tag)
  {
    // A null or empty tag falls back to this class's name. All untagged message dialogs therefore
    // share one tag, and each runs removeFragmentByTag on it before showing.
    final String fragmentTag = StringUtils.isEmpty(tag) ? BaseDialogFragment.class.toString() : tag;
    removeFragmentByTag(fm, fragmentTag);
    dialog.setArguments(args);
    // show() can throw, for example IllegalStateException after the host has saved its state. The
    // exception is logged and the dialog is not shown.
    try {
      dialog.show(fm, fragmentTag);
    } catch (Exception e) {
      AppUtils.logException(e, false);
    }
  }

  /**
   * Two buttons: the negative one reports onConfirm, the positive one onCancel2.
   */
  public static void showMessage(final FragmentManager fm, final String negative, final String positive, final String text,
      final int requestCode, final String tag)
  {
    // No title and no data; the tag is the caller's.
    showWithArgs(fm, new BaseDialogFragment(), buildArgs(negative, positive, null, text, requestCode, null), tag);
  }

  public static void showDialog(final FragmentManager fm, final String negative, final String positive, final String text,
      final int requestCode, final String data)
  {
    showWithArgs(fm, new BaseDialogFragment(), buildArgs(negative, positive, null, text, requestCode, data), null);
  }

  /**
   * Differs from the overload above only after the positive label: it takes title and text, where
   * that one takes text and data.
   */
  public static void showDialog(final FragmentManager fm, final String negative, final String positive, final String title,
      final String text, final int requestCode)
  {
    showMessageWithButtons(fm, negative, positive, title, text, requestCode);
  }

  public static void showDialogWithButtons(final FragmentManager fm, final String negative, final String positive,
      final String title, final String text, final int requestCode)
  {
    showMessageWithButtons(fm, negative, positive, title, text, requestCode);
  }

  public static void showMessageWithButtons(final FragmentManager fm, final String negative, final String positive,
      final String title, final String text, final int requestCode)
  {
    showWithArgs(fm, new BaseDialogFragment(), buildArgs(negative, positive, title, text, requestCode, null), null);
  }

  /**
   * The visit delete confirmation: the first button confirms (onConfirm), and the data string
   * (the visit id) comes back with it under the request code that BaseTripMapActivity checks.
   */
  public static void showDeleteConfirmDialog(final FragmentManager fm, final String confirm, final String refuse,
      final String text, final String data)
  {
    // The request code is that string resource's id, so the receiver compares against the same
    // R.string constant.
    showWithArgs(fm, new BaseDialogFragment(),
        buildArgs(confirm, refuse, null, text, R.string.Do_you_want_to_delete_this_visit_from_your_trip__, data), null);
  }

  /**
   * One button, which reports onCancel2.
   */
  public static void showErrorMessage(final FragmentManager fm, final String button, final String text, final int requestCode)
  {
    showWithArgs(fm, new BaseDialogFragment(), buildArgs(null, button, null, text, requestCode, null), null);
  }

  public static void showTextMessage(final FragmentManager fm, final String button, final String title, final String text)
  {
    // Request code -1 and a single positive button; the title appears only when it is non-empty.
    showWithArgs(fm, new BaseDialogFragment(), buildArgs(null, button, title, text, -1, null), null);
  }

  public static void showMessageNoTitle(final FragmentManager fm, final String button, final String title, final String data,
      final String text)
  {
    // The same as showTextMessage, except that data is stored as well.
    showWithArgs(fm, new BaseDialogFragment(), buildArgs(null, button, title, text, -1, data), null);
  }

  /**
   * Passes the show event of a dialog to its owner, which receives the AlertDialog itself.
   */
  protected static final class RecyclerDialogShowListener implements DialogInterface.OnShowListener
  {
    private final BaseDialogFragment owner;
    private final AlertDialog dialog;

    public RecyclerDialogShowListener(final BaseDialogFragment owner, final AlertDialog dialog)
    {
      this.owner = owner;
      this.dialog = dialog;
    }

    /**
     * The DialogInterface argument is ignored. The stored AlertDialog is passed on so that
     * onDialogShown can call getButton on it.
     */
    @Override
    public void onShow(final DialogInterface di)
    {
      owner.onDialogShown(dialog);
    }
  }
}
