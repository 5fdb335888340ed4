/*
 * Builds the itinerary address once at start-up, shows it, and gives listener objects this
 * activity (and, for the address text, the address itself). The static helpers below take the
 * activity as their argument and do the opening, copying and sharing. Close and Back simply finish
 * without a result.
 */
package com.velbevik.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;

/**
 * Dialog-style screen with the address of the current itinerary on the web: tap the address to open
 * it, copy it, share it with any app, or close. Extra: request_code (-1 from openShareItineraryLink).
 */
public class DialogShareItineraryLinkActivity extends BaseMtripActivity {

    /**
     * Set once in startBackgroundServices; copyLink reads it, so copying depends on that having
     * run first.
     */
    private String link;

    @Override
    protected final void startBackgroundServices(Bundle savedInstanceState) {
        super.startBackgroundServices(savedInstanceState);
        setContentView(R.layout.dialog_share_itinerary_link_activity);
        AnalyticsEvents.logActivityView("Share itinerary link");

        link = GuideUtils.buildItineraryUrl(DatabaseManager.getInstance(getApplicationContext()));

        TextView linkView = (TextView) findViewById(R.id.linkTV);
        linkView.setText(link);
        linkView.setOnClickListener(new ShareLinkUrlClickListener(this, link));

        findViewById(R.id.shareLinkBtn).setOnClickListener(new ShareLinkClickListener(this));
        findViewById(R.id.copyLinkBtn).setOnClickListener(new ShareLinkCopyListener(this));
        findViewById(R.id.closeBtn).setOnClickListener(new ShareLinkCloseListener(this));
    }

    /**
     * Shares the itinerary address with any app.
     */
    static void shareLink(DialogShareItineraryLinkActivity activity) {
        // The stored link is not passed here; what gets shared is left to
        // PictureShareHelper.shareTrip.
        PictureShareHelper.shareTrip(activity, false);
    }

    /**
     * Puts the itinerary address on the clipboard and says so.
     */
    static void copyLink(DialogShareItineraryLinkActivity activity) {
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip's label is the translated Itinerary string, and its text is the same
            // address shown on screen.
            clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.Itinerary), activity.link));
            GuideUtils.showShortToastRes(activity, R.string.Link_copied_to_clipboard);
        } catch (Exception e) {
            AppUtils.logException(e, false);
        }
    }

    /**
     * Opens the address in the browser (needs a connection).
     */
    static void openLink(DialogShareItineraryLinkActivity activity, String url) {
        ActivityLauncher.openUrlInBrowser(url, activity);
    }

    @Override
    public final void onBackRequested() {
        // There is no result to set here; the screen just closes.
        finish();
    }
}
