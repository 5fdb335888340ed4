/*
 * Asks whether to start a background sync, showing the number returned by
 * getDbHelper().getCount(). Creating the dialog stores the current time under a per-city
 * preference key, and cancelling it overwrites that value with -1. The button paths only dismiss,
 * so they keep the stored time. Yes checks the network through the host activity and, when one is
 * present, starts the sync service with action 5 and the activity's intent extras; Later just
 * closes.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.services.AutoSyncManadgerIntentService;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

public class SharePopupDialog extends BaseDialogFragment {

    /**
     * Removes any fragment under this class-name tag, then shows a fresh instance with empty
     * arguments and returns it.
     */
    public static SharePopupDialog newInstance(FragmentManager manager) {
        removeFragmentByTag(manager, SharePopupDialog.class.toString());
        SharePopupDialog dialog = new SharePopupDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        dialog.show(manager, SharePopupDialog.class.toString());
        return dialog;
    }

    /**
     * Runs on every creation, including re-creation, so the stamp is refreshed each time. The key
     * is the prefix plus the current city; for example, city 7 gives
     * KY_LAST_SHARE_POP_UP_DISPLAY_7.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences appPreferences = AppPreferences.getInstance(getActivity().getApplicationContext());
        AppSettings.getInstance(getActivity().getApplicationContext());
        appPreferences.setLong("KY_LAST_SHARE_POP_UP_DISPLAY_" + AppSettings.getCity(), System.currentTimeMillis());
    }

    /**
     * A cancel, such as a back press or a touch outside, resets the per-city stamp to -1. The Yes
     * and Later handlers call dismiss, which does not come through here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AppPreferences appPreferences = AppPreferences.getInstance(getActivity().getApplicationContext());
        AppSettings.getInstance(getActivity().getApplicationContext());
        appPreferences.setLong("KY_LAST_SHARE_POP_UP_DISPLAY_" + AppSettings.getCity(), -1L);
    }

    @Override
    public final AlertDialog createDialog() {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.alert_update_mtrip_guide_activity, null);
        TextView remains = view.findViewById(R.id.itemToBeShareTV);
        // %d is formatted in the default locale, so the digits follow the device settings.
        remains.setText(String.format("%d", getDbHelper().getCount()));

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        AlertDialog alert;

        alertBuilder.setCustomTitle(view);
        alertBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                // When requireNetwork returns false, no service is started, but the dialog is
                // still dismissed below.
                if (activity.requireNetwork(R.string.No_network_is_detected)) {
                    Activity ctx = getActivity();
                    Intent intent = getActivity().getIntent();
                    if (ctx != null) {
                        try {
                            // The service gets action 5 plus every extra of the activity's launch
                            // intent; a failure to start it is only logged.
                            Intent auto = new Intent(ctx, AutoSyncManadgerIntentService.class);
                            auto.putExtra("action", 5);
                            auto.putExtras(intent);
                            ctx.startService(auto);
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }

                    }
                }
                dismiss();
            }

        });
        alertBuilder.setNegativeButton(R.string.Later, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        alertBuilder.create();

        alert = alertBuilder.create();
        final AlertDialog dialog = alert;
        // Hands the built dialog to onDialogShown once it is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                onDialogShown(dialog);
            }
        });
        return alert;
    }
}
