package com.velbevik.view.fragment.dialog;

import android.view.View;

import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;

/**
 * Listener for the button "Remind me later" in the rate alertDialog.
 * <p>Update the rate preferences so the user is asked again later.
 */
final class RemindLaterClickListener implements View.OnClickListener {
    private final RateAppDialog dialog;

    /**
     * Create a new {@link RemindLaterClickListener} for the given dialog
     * @param ratemtripGuideActivity The parent dialog
     */
    public RemindLaterClickListener(RateAppDialog ratemtripGuideActivity) {
        super();
        this.dialog = ratemtripGuideActivity;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(View)
     */
    @Override
    public final void onClick(View view) {
        AnalyticsEvents.logUserAction("rate the app later");
        // Sets the remind flag and restarts the counter at 0, so the prompt can return once the
        // counter grows again.
        AppPreferences prefs = AppPreferences.getInstance(dialog.getActivity().getApplicationContext());
        // Remind later
        prefs.putBoolean("REMIND_ME_LATER", true);

        // Reset remind rate counter
        prefs.putInt("COUNTER", 0);
        dialog.dismiss();
    }
}
