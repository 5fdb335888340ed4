/*
 * Adds a toolbar switch on top of the base web screen and a way to restore the page the screen
 * opened with. After the base setup, the top bar is hidden when getToolbarType returns 0.
 * Subclasses override the hooks or the type.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Kurdistan_tourism.guide.R;

/**
 * Plain in-app web page (guide articles, HTML text or a URL), and the base of the other web
 * screens. The page is set up by onCreateWebView, the last creation hook. Extras:
 * data_web_view_key (HTML), url_web_view_key (base URL or page), title_key, is_load_web_view_key
 * (load the URL instead of the HTML), KW_VIEW_BKG, show_best_app / show_best_app_new.
 */
public class WebViewActivity extends BaseWebViewActivity {

    /**
     * 1 shows the top navigation bar of the layout (title), 0 hides it.
     */
    protected int getToolbarType() {
        // Keeps the top bar by default. A subclass returns 0 to hide it.
        return 1;
    }

    @Override
    protected void onCreateWebView(Bundle savedInstanceState) {
        super.onCreateWebView(savedInstanceState);
        // The check for a missing view lets layouts without a top bar use this screen.
        if (getToolbarType() == 0) {
            View toolbar = findViewById(R.id.topNavigationBarLL);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back went down to the first page of the history: the page given in the extras is shown again,
     * as it was when the screen opened (HTML text pages have no history entry of their own).
     */
    protected void onFirstHistoryPageReached() {
        Intent intent = getIntent();
        // Does nothing when the intent or the WebView is not available.
        if (intent == null || webView == null) {
            return;
        }
        // Reloads from the same three extras as at creation, so the result matches the first page:
        // HTML text, or the URL when is_load_web_view_key is true.
        loadContent(intent.getStringExtra("data_web_view_key"), intent.getStringExtra("url_web_view_key"),
                intent.getBooleanExtra("is_load_web_view_key", false));
    }
}
