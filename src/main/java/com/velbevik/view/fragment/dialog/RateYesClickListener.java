package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.BaseMtripActivity;

/**
 * Listener for the button "Yes" in the rate alertDialog.
 * <p>Update the rate preferences and open Google Play Store on the application page 
 * (invite the user to rate the application).
 */
final class RateYesClickListener implements View.OnClickListener {
    private final RateAppDialog dialog;

    /**
     * @param dialog The parent dialog
     */
    public RateYesClickListener(RateAppDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        AnalyticsEvents.logUserAction("rate the app now");
        // The preferences are updated before the network check, so the prompt counters are reset
        // even when the device is offline.
        Context context = dialog.getActivity().getApplicationContext();
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Already voted
        prefs.putBoolean("ALREADY_VOTED", true);

        // Reset remind later
        prefs.putBoolean("REMIND_ME_LATER", false);

        // Reset remind rate counter
        prefs.putInt("COUNTER", 0);

        // DONT_ASK_AGAIN is set and the store page opened only when a network is available; the
        // dialog closes in both cases.
        if (((BaseMtripActivity) dialog.getActivity()).requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
            prefs.putBoolean("DONT_ASK_AGAIN", true);

            // Open to Google Play Store market application page
            String link = "market://details?id=" + dialog.getActivity().getPackageName();
            BaseMtripActivity activity = (BaseMtripActivity) dialog.getActivity();
            ActivityLauncher.openUrlInBrowser(link, activity);
        }
        dialog.dismiss();
    }
}
