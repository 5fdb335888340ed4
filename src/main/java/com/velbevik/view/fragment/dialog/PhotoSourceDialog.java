/*
 * Offers a two-item choice of photo source in an AlertDialog and reports the tapped index to
 * whichever host implements PhotoSourceListener.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;

public class PhotoSourceDialog extends BaseDialogFragment {
    /**
     * Replaces any dialog under the same tag, then shows a new one with a single int argument.
     */
    public static void show(FragmentManager manager) {
        removeExisting(manager, PhotoSourceDialog.class.toString());
        PhotoSourceDialog fragment = new PhotoSourceDialog();
        Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        fragment.setArguments(args);
        fragment.show(manager, PhotoSourceDialog.class.toString());
    }

    @Override
    protected final AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        // The item order defines the reported index: 0 picks from the album and 1 snaps a new
        // photo.
        builder.setItems(new CharSequence[] { getString(R.string.Select_a_photo_from_your_album), getString(R.string.Snap_a_photo)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The activity is checked before the parent fragment; the dialog is dismissed
                    // even when neither one listens.
                    if (getActivity() instanceof PhotoSourceListener) {
                        ((PhotoSourceListener) getActivity()).onSourceSelected(which);
                    } else if (getParentFragment() instanceof PhotoSourceListener) {
                        ((PhotoSourceListener) getParentFragment()).onSourceSelected(which);
                    }
                    dismiss();
                } catch (Exception e) {
                    AppUtils.logException(e, false);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog1) {
                // Passes the built AlertDialog, not the callback argument, to onDialogShown.
                PhotoSourceDialog.this.onDialogShown(dialog);
            }
        });
        return dialog;
    }

    public interface PhotoSourceListener {
        void onSourceSelected(int which);
    }
}
