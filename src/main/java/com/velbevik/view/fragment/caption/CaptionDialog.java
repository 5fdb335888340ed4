/*
 * Asks for a caption for one picture path and reports it on OK. The path travels in the arguments,
 * and the typed text comes from the inflated field. The host that receives it is the parent
 * fragment if it implements `CaptionDialogListener`, otherwise the activity. Both buttons hide the
 * keyboard and dismiss.
 */
package com.velbevik.view.fragment.caption;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Edits the caption of an album picture. OK gives the picture's path, the typed caption and the
 * time of the edit to the host's CaptionDialogListener (parent fragment first, then activity).
 */
public class CaptionDialog extends BaseDialogFragment
{
  public static void showForPicture(final FragmentManager fm, final String picturePath)
  {
    // An earlier caption dialog with the same tag is removed first, so two edits cannot be open at
    // once.
    removeExisting(fm, CaptionDialog.class.toString());
    final CaptionDialog dialog = new CaptionDialog();
    final Bundle args = new Bundle();
    args.putString("KY_DATA", picturePath);
    dialog.setArguments(args);
    dialog.show(fm, CaptionDialog.class.toString());
  }

  @Override
  protected final AlertDialog createDialog()
  {
    // Reuses the single-field layout of the itinerary name dialog. Only its hint and title are
    // changed here.
    final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_itinerary_name, null);
    final EditText textField = (EditText)view.findViewById(R.id.textET);
    textField.setHint(R.string.Caption);

    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    builder.setTitle(R.string.Caption);
    builder.setView(view);
    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        AppUtils.hideKeyboard(getActivity());
        dismiss();
      }
    });
    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        final String path = getArguments().getString("KY_DATA");
        // The text is passed as typed. An empty caption is reported too.
        final String caption = textField.getText().toString();
        // If neither host implements the listener, the caption is dropped and the dialog still
        // closes.
        if (getParentFragment() instanceof CaptionDialogListener) {
          ((CaptionDialogListener)getParentFragment()).onCaptionChanged(path, caption, System.currentTimeMillis());
        } else if (getActivity() instanceof CaptionDialogListener) {
          ((CaptionDialogListener)getActivity()).onCaptionChanged(path, caption, System.currentTimeMillis());
        }
        AppUtils.hideKeyboard(getActivity());
        dismiss();
      }
    });
    final AlertDialog dialog = builder.create();
    // `prepareDialog` runs when the dialog is shown, when its window and buttons exist, rather
    // than at creation.
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface di)
      {
        prepareDialog(dialog);
      }
    });
    return dialog;
  }

  public interface CaptionDialogListener
  {
    /**
     * @param picturePath the picture the caption belongs to
     * @param newCaption the typed caption
     * @param dateLong the time of the edit, in milliseconds
     */
    void onCaptionChanged(String picturePath, String newCaption, long dateLong);
  }
}
