/*
 * Shows a page of other destinations inside the WebViewActivity frame and sends every link tapped
 * in it somewhere else instead of loading it in place. PDF links go to the PDF opener, and links
 * containing the trip key open the trip. Links with an "?id=" parameter launch the installed app
 * with that id or, when online, its destination page; any other link is ignored.
 */
package com.velbevik.view;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.model.GuideCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.view.web.WebViewActivity;

import java.util.Locale;

public class GuideOthersDestinationsActivity extends WebViewActivity {

	@Override
	protected final int getLayoutId() {
		return R.layout.guide_others_destinations_activity;
	}

	@Override
	protected final int getToolbarType() {
		return 0;
	}

	@Override
	protected final WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				try {
					// Can't be done in webView directly.
					if (url != null && url.endsWith(".pdf")) {
						GuideLauncher.openPdf(GuideOthersDestinationsActivity.this, url);
					} else if (url != null && url.toLowerCase(Locale.getDefault()).contains(GuideCache.getTripKey(DatabaseManager.getInstance(getApplicationContext())).toLowerCase(Locale.getDefault()))) {
						ActivityLauncher.loadAndOpenTrip(GuideOthersDestinationsActivity.this, DatabaseManager.getInstance(getApplicationContext()));
					} else if (url != null && url.indexOf("?id=") > 0) {
						// Takes everything after "?id=", e.g. "page?id=abc" gives "abc"; the
						// indexOf > 0 test above skips a URL that begins with "?id=".
						String id = url.substring(url.indexOf("?id=") + 4);
						if (GuideUtils.isAppInstalled(id, getApplicationContext())) {
							GuideUtils.launchInstalledApp(id, GuideOthersDestinationsActivity.this);
						} else if (requireNetwork(R.string.You_are_not_connected_to_the_Internet)) {
							ActivityLauncher.openDestinationPage(url, GuideOthersDestinationsActivity.this);
						}
					}
				} catch (Exception e) {
					AppUtils.logExceptionWithMessage(e, true, " Can't launch " + url);
				}
				// Returning true for every URL, including unmatched links and failures, means the
				// WebView never navigates by itself.
				return true;
			}
		};
	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);
	}

	@Override
	public final void onBackRequested() {
		finish();
	}
}
