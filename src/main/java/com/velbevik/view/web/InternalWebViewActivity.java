/*
 * Sets up the optional buttons, hiding each one whose intent flag is false, and routes page loads.
 * Web links are loaded inside the view, with extra headers when allowed. The progress indicator
 * shown at creation is hidden when a page finishes. Back walks the page history before closing the
 * screen.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.view.fragment.transport.CopyTransportInfoDialog;

import java.util.HashMap;

/**
 * Remote web page inside the app (partner sites, affiliate and booking links, SSO pages). Links
 * stay in this page; .pdf, tel: and mailto: links go to the matching app. Extras besides the web
 * ones: ALL_EXT_B (show the "open in the browser" button), SHOW_CP_T_C with TRANSPORT_ID (copy the
 * transport details), HAS_SHARE_FEATURE (share the address), WEB_VIEW_EXTRA_HEADER (headers sent
 * with the https pages of the first page's host) and WEB_VIEW_REMOVE_TOP_BOTTOM_BAR (page without
 * its bars).
 */
public class InternalWebViewActivity extends WebViewActivity {

    @Override
    protected void onCreateWebView(Bundle savedInstanceState) {
        super.onCreateWebView(savedInstanceState);
        final Intent intent = getIntent();

        View browserButton = findViewById(R.id.openInBrowserBtn);
        if (intent.getBooleanExtra("ALL_EXT_B", false)) {
            browserButton.setVisibility(View.VISIBLE);
            browserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Prefers the page currently shown. Before any page has loaded, getUrl is null
                    // and the URL from the intent is opened instead.
                    String url = webView != null && webView.getUrl() != null ? webView.getUrl() : getIntent().getStringExtra("url_web_view_key");
                    ActivityLauncher.openUrlInBrowser(url, InternalWebViewActivity.this);
                }
            });
        } else {
            browserButton.setVisibility(View.GONE);
        }

        View shareButton = findViewById(R.id.shareEmailBtn);
        if (intent.getBooleanExtra("HAS_SHARE_FEATURE", false)) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    // Shares the URL the screen was opened with, not the page the user may have
                    // navigated to since.
                    send.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("url_web_view_key"));
                    PictureShareHelper.shareIntent(InternalWebViewActivity.this, send);
                }
            });
        } else {
            shareButton.setVisibility(View.GONE);
        }

        View copyButton = findViewById(R.id.copyTravelInfoBtn);
        if (intent.getBooleanExtra("SHOW_CP_T_C", false)) {
            copyButton.setVisibility(View.VISIBLE);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Gets -1 when the intent carries no TRANSPORT_ID.
                    CopyTransportInfoDialog.show(getSupportFragmentManager(), getIntent().getIntExtra("TRANSPORT_ID", -1));
                }
            });
        } else {
            copyButton.setVisibility(View.GONE);
        }

        if (intent.getBooleanExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false)) {
            findViewById(R.id.topNavigationBarLL).setVisibility(View.GONE);
            findViewById(R.id.bottomNavigationBarLL).setVisibility(View.GONE);
        }
        // Pairs with hideProgress(95) in onPageFinished, so the indicator stays up until the first
        // page ends.
        showProgress(95);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Handles http(s) links that are not PDFs by loading them here and returning true,
                // so the WebView does not also load them itself. Any other link, for example tel:,
                // mailto: or a .pdf, goes to shouldLaunchUrl.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://")) && !url.endsWith(".pdf")) {
                    // The extra headers (e.g. an authorization) go with every https page on the same host.
                    HashMap<String, String> headers = (HashMap<String, String>) getIntent().getSerializableExtra("WEB_VIEW_EXTRA_HEADER");
                    if (headers != null && mayCarryHeaders(url)) {
                        view.loadUrl(url, headers);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
                return shouldLaunchUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Skips the progress update when the page ends while the activity is already
                // closing.
                if (isFinishing()) {
                    return;
                }
                hideProgress(95);
            }
        };
    }

    @Override
    public void onBackRequested() {
        // Back steps through the WebView history first and only closes the screen once there is
        // nothing to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private boolean mayCarryHeaders(String url) {
        String origin = getIntent().getStringExtra("url_web_view_key");
        if (origin == null || !url.startsWith("https://")) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(origin).getHost());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.internal_web_view_activity;
    }
}
