/*
 * Hosts a WebView built in code and filled either from a URL, with optional headers from the
 * intent, or from HTML generated on a background thread from the intent's data extra. Intent
 * extras steer the rest: the title, the background colour, an injected script, and an ad mode that
 * hides the top bar, shows a close button and leaves after ten seconds. Links go through
 * shouldLaunchUrl, and back presses walk the WebView history before leaving. Subclasses supply the
 * layout, the WebViewClient and what happens when history returns to its first page.
 */
package com.velbevik.view.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.model.FileManager;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.util.HashMap;

public abstract class BaseWebViewActivity extends BaseMtripActivity
{

    private LinearLayout webViewContainer;
    /**
     * Created in onCreateWebView, then destroyed and nulled in onDestroy, so callbacks check it
     * for null.
     */
    protected WebView webView;

    private boolean clearHistoryPending = false;

    @Override
    public void onBackRequested() {
	try {
	    // Back moves through the WebView history only when the WebView has focus, has a previous
	    // entry and is not showing about:blank. Otherwise the activity closes.
	    if (webView.isFocused() && webView.canGoBack() && !"about:blank".equalsIgnoreCase(webView.getUrl())) {
		webView.goBack();
		WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
		// Reaching index 0 calls onFirstHistoryPageReached in two cases: when the content was
		// generated HTML rather than a loaded URL, or when the first entry is about:blank.
		if (mWebBackForwardList.getSize() > 0 && mWebBackForwardList.getCurrentIndex() <= 0) {
		    Intent intent = getIntent();
		    if ((intent != null && !intent.getBooleanExtra("is_load_web_view_key", false)) || "about:blank".equalsIgnoreCase(mWebBackForwardList.getItemAtIndex(0).getUrl())) {
			onFirstHistoryPageReached();
		    }
		}
	    } else {
		finishAndCleanup();
	    }
	} catch (Exception e) {
	    // A null webView, as after onDestroy, throws a NullPointerException above and also ends in
	    // finishAndCleanup.
	    AppUtils.logException(e, false);
	    finishAndCleanup();
	}
    }

    /**
     * Called when back navigation lands on the first history entry of generated or blank content.
     */
    protected abstract void onFirstHistoryPageReached();

    protected void finishAndCleanup() {
	Intent intent = getIntent();
	if (intent != null) {
	    String url = intent.getStringExtra("url_web_view_key");
	    // With the load flag set, the url extra is treated as a local file path, and that file is
	    // deleted before the activity finishes.
	    if (intent.getBooleanExtra("is_load_web_view_key", false)) {
		new File(url).delete();
	    }
	}
	finish();
    }

    @Override
    protected void onDestroy() {
	if (webView != null) {
	    // Destroys the WebView before detaching it from its container. The data extra is then
	    // dropped so the intent no longer carries the page data.
	    webView.destroy();
	    webView = null;
	}
	if (webViewContainer != null) {
	    webViewContainer.removeAllViews();
	    webViewContainer = null;
	}
	getIntent().removeExtra("data_web_view_key");
	super.onDestroy();
    }
    @Override
    protected void onCreateWebView(Bundle savedInstanceState) {
        super.onCreateWebView(savedInstanceState);

        setContentView(getLayoutId());
        final Intent intent = getIntent();
        // Ad mode resets the KEY_PUB_COUNT preference to 0, hides the top navigation bar and shows
        // a close button.
        final boolean showBestApp = intent.getBooleanExtra("show_best_app", false);
        View closePub = findViewById(R.id.closePub);

        if (showBestApp) {
            AnalyticsEvents.logActivityView("ads");
            preferences.putInt("KEY_PUB_COUNT", 0);
            findViewById(R.id.topNavigationBarLL).setVisibility(View.GONE);
            if (closePub != null) {
                closePub.setVisibility(View.VISIBLE);
                closePub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With KY_AUTO_CLOSE set the activity just finishes; otherwise the guide
                        // activity is opened.
                        if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
                            finish();
                        } else {
                            ActivityLauncher.openGuideActivity(BaseWebViewActivity.this);
                        }
                    }
                });
            }
        } else if (closePub != null) {
            AnalyticsEvents.logActivityView("Web");
            closePub.setVisibility(View.GONE);
        }

        String title = intent.getStringExtra("title_key");
        if (!StringUtils.isEmpty(title)) {
            View view = findViewById(R.id.titleTV);
            if (view != null) {
                ((TextView) view).setText(title);
            }
        }

        Intent intent2 = getIntent();
        Boolean loadUrl = intent2.getBooleanExtra("is_load_web_view_key", false);
        // -18 is the default returned when KW_VIEW_BKG is absent, and the check below reads it as
        // no colour given. A supplied colour equal to -18 is treated the same way.
        int backgroundColorReference = intent2.getIntExtra("KW_VIEW_BKG", -18);
        String dataPoi = intent2.getStringExtra("data_web_view_key");
        String url = intent2.getStringExtra("url_web_view_key");

        webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true keeps the WebView from showing its own alert. OK confirms the
                // script's alert, and cancelling or pressing back cancels it. Nothing is shown
                // while the activity is finishing.
                if (!isFinishing()) {
                    AlertDialog.Builder dialogAlert = new AlertDialog.Builder(BaseWebViewActivity.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(true)
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            result.cancel();
                                        }
                                    });
                    dialogAlert.show();
                }
                return true;
            }
        });
        WebSettings settings = webView.getSettings();
        // Wide viewport with overview mode fits wide pages to the screen. Pinch zoom is on, but
        // the on-screen zoom buttons are hidden.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        settings.setJavaScriptEnabled(true);

        // The two file-URL access setters exist from API 16 on, so older versions skip them.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }
        settings.setDomStorageEnabled(true);

        // Content starts loading before the WebView is added to its container below.
        loadContent(dataPoi, url, loadUrl);

        webViewContainer = (LinearLayout) findViewById(R.id.webviewLL);
        if (backgroundColorReference != -18) {
            webViewContainer.setBackgroundColor(backgroundColorReference);
            webView.setBackgroundColor(backgroundColorReference);
        } else {
            webView.setBackgroundColor(getBackgroundColor());
            // Without an explicit colour, the subclass colour is used and any background drawable
            // is cleared.
            webView.setBackgroundResource(0);
        }
        webViewContainer.addView(webView);
        CookieManager.getInstance().setAcceptCookie(true);

        // In ad mode, the same close action as the button runs after 10000 ms, unless the activity
        // is already finishing.
        if (showBestApp) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
                        finish();
                    } else {
                        ActivityLauncher.openGuideActivity(BaseWebViewActivity.this);
                    }
                }
            }, 10000);
        }
    }

    /**
     * Default client. Subclasses that override this method supply their own client and do not get
     * the history clearing or script injection below.
     */
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return BaseWebViewActivity.this.shouldLaunchUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isFinishing()) {
                    return;
                }

                // Clears the history once, after the next finished page.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    view.clearHistory();
                }
                if (webView != null) {
                    Intent intent = getIntent();
                    if (intent != null) {
                        // Runs the script extra after every finished page, not only the first, by
                        // loading it as a URL such as a javascript: URL.
                        String javascript = intent.getStringExtra("webview_javascript_key");
                        if (!StringUtils.isEmpty(javascript)) {
                            webView.loadUrl(javascript);
                        }
                    }
                }
            }
        };
    }

    /**
     * Routes a link and returns true when it was handled, so the WebView does not load it. On an
     * exception it logs and returns false, which lets the WebView load the link itself.
     */
    protected final boolean shouldLaunchUrl(WebView view, String url) {
        try {
            if (url != null && url.endsWith(".pdf")) {
                GuideLauncher.openPdf(this, url);
            } else if (url != null
                    && url.startsWith("tel:")) {

                Intent intentTel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intentTel);
            } else if (url != null && url.contains("mailto")) {
                // Any URL containing mailto anywhere, not only as a prefix, opens a compose
                // intent.
                Intent intentTel = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intentTel);
            } else if (this instanceof BookingActivity) {
                // Booking pages load links in place; every other subclass opens the link in a new
                // internal web view activity through ActivityLauncher.
                view.loadUrl(url);
            } else {
                ActivityLauncher.openInternalWebViewWithHeaders(this, false, "", url, true, null, false);
            }
        } catch (Exception e) {
            AppUtils.logException(e, true, " Can't launch " + url);
            return false;
        }
        return true;
    }

    /**
     * Expects webView to exist. A true loadUrl loads url directly; false builds HTML from dataPoi
     * and shows it with url as the base URL.
     */
    protected void loadContent(final String dataPoi, final String url, Boolean loadUrl) {

        if (loadUrl) {
            Intent intent = this.getIntent();
            HashMap<String, String> header = null;
            if (intent != null) {
                // Headers arrive as a serialized HashMap under WEB_VIEW_EXTRA_HEADER; without them
                // the URL loads plainly.
                header = (HashMap<String, String>) intent.getSerializableExtra("WEB_VIEW_EXTRA_HEADER");
            }
            if (header != null) {

                webView.loadUrl(url, header);
            } else {
                webView.loadUrl(url);
            }
        } else {
            AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        Context context = getApplicationContext();
                        // show_best_app_new defaults to true, so image data is fetched unless the
                        // intent turns it off. A failed fetch falls back to an empty string rather
                        // than stopping the page.
                        boolean flag = BaseWebViewActivity.this.getIntent().getBooleanExtra("show_best_app_new", true);
                        String myImages = "";
                        if (flag) {
                            try {
                                myImages = FileManager.getMyImages(DatabaseManager.getDatabase(BaseWebViewActivity.this.getApplicationContext()));
                            } catch (Exception e) {
                                AppUtils.logException(e, false);
                                myImages = "";
                            }

                        }
                        return GuideUtils.prepareHtmlContent(context, dataPoi, myImages, BaseWebViewActivity.this, flag);
                    } catch (Exception e) {
                        // Any other failure gives null, which is still handed to
                        // loadDataWithBaseURL.
                        AppUtils.logException(e, false);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // Runs on the main thread. Loading is skipped if the activity is finishing or
                    // the WebView was destroyed in the meantime.
                    if (isFinishing()) {
                        return;
                    }
                    if (BaseWebViewActivity.this.webView != null) {
                        BaseWebViewActivity.this.webView.loadDataWithBaseURL(url, result, "text/html", "utf-8", null);
                    }
                }
            };
            async.execute();

        }

    }

    /**
     * Default WebView background when no KW_VIEW_BKG colour is given; subclasses may override it.
     */
    protected int getBackgroundColor() {
        return Color.WHITE;
    }

    protected int getLayoutId() {
        return R.layout.web_view_activity;
    }

    @Override
    public final boolean shouldRegisterLocationReceiver() {
        return false;
    }

    @Override
    public final void onLocationResult(int requestId, int resultCode, Location location) {
		// nothing to do
    }
}
