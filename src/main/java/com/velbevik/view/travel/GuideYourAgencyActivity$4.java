package com.velbevik.view.travel;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbevik.handler.GuideLauncher;
import com.velbevik.tools.AppUtils;

/**
 * Sends link clicks in the agency description to PDF handling or to the activity's URL opener.
 */
final class GuideYourAgencyActivity$4 extends WebViewClient {
    final GuideYourAgencyActivity activity;

    GuideYourAgencyActivity$4(GuideYourAgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Only PDF links are claimed by returning true; other links are also passed to openUrl
            // but still return false, so the WebView may load them too.
            if (url != null && url.endsWith(".pdf")) {
                GuideLauncher.openPdf(activity, url);
                return true;
            } else if (url != null) {
                Uri url2 = Uri.parse(url);
                if (url2 != null)
                    activity.openUrl(url);
            }
        } catch (Exception e) {
            // Errors are logged and fall through to return false.
            AppUtils.logException(e, false);
        }
        return false;
    }
}
