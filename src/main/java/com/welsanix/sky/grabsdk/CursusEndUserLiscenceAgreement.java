/*
 * Shows a web page, normally a license agreement, in a WebView under a toolbar. onCreate reads the
 * page URL and toolbar title from the bundle that initializeBundle returns, falling back to fixed
 * defaults. It then inflates the layout and makes the toolbar's back icon finish the activity.
 * Last, it enables JavaScript, blocks mixed content from Lollipop onward, and loads the URL.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CursusEndUserLiscenceAgreement extends CursusActivityBase {
    /**
     * Static, and reassigned on every onCreate, so it always refers to the most recently created
     * instance.
     */
    private static Context _context;
    private WebView eulaWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; returning here skips all
        // layout and WebView setup for it.
        if (isFinishing()) {
            return;
        }

        _context = this;
        String urlToLoad = "";
        String titleString = "License Agreement";

        // When this returns null, both keys are skipped and the title keeps its default while the
        // URL stays blank.
        Bundle extras = initializeBundle(savedInstanceState);

        if (extras != null) {
            urlToLoad = extras.getString("webURL", "https://eula.example/eula/MobileApplicationEndUserLicenseAgreement.html");
            titleString = extras.getString("webTitle", "License Agreement");
        }

        setContentView(R.layout.activity_end_user_liscence_agreement);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(titleString);
        // Tapping the tinted back icon closes only this activity, returning to whatever launched
        // it.
        toolbar.setNavigationIcon(getTintedBackButton());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        eulaWebview = (WebView) findViewById(R.id.eula_webview);
        eulaWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        eulaWebview.getSettings().setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21; older devices keep the WebView's default
        // mixed-content handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            eulaWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        eulaWebview.loadUrl(urlToLoad);
    }
}
