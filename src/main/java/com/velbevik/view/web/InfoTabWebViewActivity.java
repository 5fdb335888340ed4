/*
 * Web view screen whose back press walks the WebView history while the WebView has focus.
 * Otherwise it deletes the local file named by the url extra when the load flag is set, then opens
 * the exploration map.
 */
package com.velbevik.view.web;

import android.content.Intent;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;

import java.io.File;

public class InfoTabWebViewActivity extends WebViewActivity {

    @Override
    public final void onBackRequested() {

	if (webView.isFocused() && webView.canGoBack()) {
	    webView.goBack();
	} else {
	    Intent intent = getIntent();
	    String url;
	    if (intent != null) {
		url = intent.getStringExtra("url_web_view_key");
		if (intent.getBooleanExtra("is_load_web_view_key", false)) {
		    new File(url).delete();
		}

	    }
	    ActivityLauncher.openExplorationMap(this);
	}
    }

    @Override
    protected final int getLayoutId() {
	return R.layout.info_tab_web_view_activity;

    }
}
