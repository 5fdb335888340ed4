/*
 * Confirmation dialog for deleting the whole itinerary. BaseDialogFragment builds it from the
 * argument bundle: title, message, Delete and Cancel labels, and request code 1047.
 * TripSettingActivity.onCancel2 checks that code before running its reset. The positive button is
 * tinted red once the dialog is shown.
 */
package com.velbevik.view.trip.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class ResetTripDialog extends BaseDialogFragment {

    public static void show(FragmentManager fm, Context ctx) {
        // Removes any earlier copy by tag so only one reset dialog is on screen.
        removeFragmentByTag(fm, ResetTripDialog.class.toString());
        ResetTripDialog dialog = new ResetTripDialog();
        Bundle args = new Bundle();
        args.putInt("facebook-session", 1047);
        args.putString("KEY_BTN_NEGATIVE",
                ctx.getString(
                        R.string.Cancel));
        args.putString("KEY_BTN_POSITIVE",
                ctx.getString(
                        R.string.Delete));
        // No extra data is attached to this request.
        args.putString("KY_DATA", null);
        args.putString("KY_TEXT",
                ctx.getString(
                        R.string.Pressing_reset_trip_button_will_remove_all_the_visits_of_your_trip));
        args.putString("title_key",
                ctx.getString(
                        R.string.Delete_itinerary));
        dialog.setArguments(args);
        dialog.show(fm, ResetTripDialog.class.toString());
    }

    @Override
    final protected AlertDialog createDialog() {
        final AlertDialog dialog = super.createDialog();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                // An AlertDialog's buttons exist only after it is shown, so the tint is applied in
                // onShow rather than right after create.
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTextColor(
                        AppUtils.getDrawableColor(ResetTripDialog.this.getContext(), R.drawable._txt_icon_red_color));
            }
        });
        return dialog;
    }

}
