/*
 * Logs a "Description" view once the base setup is done, and makes Back close the screen directly.
 */
package com.velbevik.view.web;

import android.os.Bundle;

import com.velbevik.tools.AnalyticsEvents;

/**
 * Full text of a place's description (HTML made from its plain text), titled with the place's
 * name. Extras: data_web_view_key, title_key. Back closes the page and
 * returns to the place.
 */
public class WebViewDescriptionActivity extends WebViewActivity {

    @Override
    protected void onCreateWebView(Bundle savedInstanceState) {
        super.onCreateWebView(savedInstanceState);
        AnalyticsEvents.logActivityView("Description");
    }

    /**
     * Closes the screen instead of moving back through the WebView history.
     */
    @Override
    public void onBackRequested() {
        finish();
    }
}
