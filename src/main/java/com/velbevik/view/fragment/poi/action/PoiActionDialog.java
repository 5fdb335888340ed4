/*
 * Builds a two-button message dialog for one place. show first clears any earlier copy under the
 * class tag, then stores the place id with a fixed request code. createDialog reads the id back,
 * and the positive button starts the picture chooser for that place from the parent fragment.
 * Either button closes the dialog.
 */
package com.velbevik.view.fragment.poi.action;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.DialogChangePicturePoiActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Shown by a place page (ActivityLauncher.showFragmentDialog, from BackgroundLoader) when the
 * place's picture is already on the device: the user may suggest another picture of the place.
 * "Import a picture" opens the picture chooser (album or camera, DialogChangePicturePoiActivity)
 * for the page under request 248; the page imports the chosen picture for the place and keeps its
 * current header picture (PoiDetailFragment.onActivityResult, PoiDetailBaseFragment.onDataLoaded).
 */
public class PoiActionDialog extends BaseDialogFragment {

    public static void show(FragmentManager fm, int poiId) {
        removeExisting(fm, PoiActionDialog.class.toString());
        PoiActionDialog dialog = new PoiActionDialog();
        Bundle args = new Bundle();
        // The request code handed back on dismissal, as in the other choice dialogs.
        args.putInt("facebook-session", -111);
        // Read back in createDialog and passed on to the chooser under the same key.
        args.putInt("ID_POI_KEY", poiId);
        dialog.setArguments(args);
        dialog.show(fm, PoiActionDialog.class.toString());
    }

    @Override
    protected final AlertDialog createDialog() {
        // Read once when the dialog is built and captured by the button listener below.
        final int poiId = getArguments().getInt("ID_POI_KEY");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        builder.setMessage(R.string.poi_action_suggest_another_picture);
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        builder.setPositiveButton(R.string.Import_a_picture, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result goes to the page that showed this dialog, not to the dialog.
                Fragment page = getParentFragment();
                // Without a parent fragment, or once the view is unavailable, nothing is started
                // and the dialog only closes.
                if (page != null && !isViewUnavailable()) {
                    Intent intent = new Intent(getActivity(), DialogChangePicturePoiActivity.class);
                    // The place id travels as an intent extra, so the chooser knows which place
                    // the picture is for.
                    intent.putExtra("ID_POI_KEY", poiId);
                    page.startActivityForResult(intent, 248);
                }
                // The dialog closes after the chooser starts, and also when it was not started.
                dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // Attached when the dialog shows, as in the other dialogs built on BaseDialogFragment.
        dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
        return dialog;
    }
}
