/*
 * Handles clicks on the root view of RememberLocationDialog, where onViewCreated attaches it. It
 * asks the dialog for location permission and branches on the status that comes back. Two statuses
 * do nothing. A third shows a Cancel/Settings message dialog asking the user to turn location on.
 * Any other status checks GPS through the host activity.
 */
package com.velbevik.view.travel.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.view.BaseMtripActivity;

final class DialogClickHandler implements View.OnClickListener {

    @NonNull
    private final RememberLocationDialog dialog;

    public DialogClickHandler(@NonNull RememberLocationDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public final void onClick(View v) {
        int permissionStatus = dialog.requestLocationPermission(52);

        switch (permissionStatus) {
            case 1140:
                break;
            case 1148:
                break;
            case 1149:
                final Context context = dialog.getActivity()
                        .getApplicationContext();
                ActivityLauncher.showMessageDialog(
                        dialog.getActivity().getSupportFragmentManager(),
                        context.getString(R.string.Cancel),
                        context.getString(R.string.Settings),
                        context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name)),
                        1445, null);
                break;
            default: {
                // The host activity must be a BaseMtripActivity, or this cast throws. The dialog
                // is dismissed only when GPS is not enabled, so it stays open once GPS is on.
                boolean isEnabled = ((BaseMtripActivity) dialog.getActivity()).requireGpsEnabled();

                if (!isEnabled) {
                    dialog.dismiss();
                }
            }
        }
    }

}
