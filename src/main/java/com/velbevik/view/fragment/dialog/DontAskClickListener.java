package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;

/**
 * Listener for the button "Don't ask again" in the rate alertDialog.
 * <p>Update the rate preferences so the user is not asked anymore and open the support email.
 */
final class DontAskClickListener implements View.OnClickListener {
    private final RateAppDialog dialog;

    /**
     * Create a new {@link DontAskClickListener} for the given dialog
     * @param ratemtripGuideActivity The parent dialog
     */
    public DontAskClickListener(RateAppDialog ratemtripGuideActivity) {
        super();
        this.dialog = ratemtripGuideActivity;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public final void onClick(View view) {
        AnalyticsEvents.logUserAction("rate the app never");
        AppPreferences prefs = AppPreferences.getInstance(dialog.getActivity().getApplicationContext());
        // Never again
        prefs.putBoolean("DONT_ASK_AGAIN", true);
        ActivityLauncher.sendSupportEmail(dialog.getActivity());
        dialog.dismiss();
    }
}
