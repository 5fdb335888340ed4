/*
 * Shows a booking web page whose links load in place through the inherited link routing, with a
 * previous/next bar over the WebView history. Launching it from a notification cancels that
 * notification. A share button sends the page URL, and an optional button opens a dialog to copy
 * transport details. Its label methods return keys built from the class name and the current city.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.handler.share.PictureShareHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.LabelProvider;
import com.velbevik.view.component.navigation.DateNavigatorBase;
import com.velbevik.view.fragment.transport.CopyTransportInfoDialog;

public class BookingActivity extends WebViewActivity implements LabelProvider
{

    /**
     * Built in the constructor so it exists when the inherited setup calls createWebViewClient.
     */
    WebViewClient webViewClient;
    private PageNavigator navigationBar;

    @Override
    protected final void onCreateWebView(Bundle savedInstanceState)
    {
	super.onCreateWebView(savedInstanceState);

	Intent intent = getIntent();
	if (intent != null)
	{
	    int requestId = intent.getIntExtra("NOTIFICATION_ID", -1);
	    // -1 is the default when NOTIFICATION_ID is absent, so only a notification launch cancels
	    // anything.
	    if (requestId != -1)
	    {
		NotificationHelper.cancelNotification(getApplicationContext(), (int) (requestId));
	    }
	}

	View shareEmailBtn = findViewById(R.id.shareEmailBtn);
	shareEmailBtn.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View view)
	    {
		// Shares the url extra, formatted by OpeningHoursFormatter.styledLink with a single space
		// as the second argument.
		PictureShareHelper.share(BookingActivity.this, OpeningHoursFormatter.styledLink(getIntent().getStringExtra("url_web_view_key"), " "));

	    }
	});
	RelativeLayout gooPreviousRl = (RelativeLayout) findViewById(R.id.previousPictureRL);
	RelativeLayout goNextRl = (RelativeLayout) findViewById(R.id.nextPictureRL);
	navigationBar = new PageNavigator(gooPreviousRl, goNextRl);

	View trasnportCp = findViewById(R.id.copyTravelInfoBtn);

	// The copy button is shown only when SHOW_CP_T_C is true. TRANSPORT_ID falls back to -1.
	if (getIntent().getBooleanExtra("SHOW_CP_T_C", false))
	{

	    trasnportCp.setVisibility(View.VISIBLE);
	    trasnportCp.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v)
		{
		    CopyTransportInfoDialog.show(getSupportFragmentManager(), getIntent().getIntExtra("TRANSPORT_ID", -1));
		}
	    });

	} else
	{
	    trasnportCp.setVisibility(View.GONE);
	}
	showProgress(95);
    }

    @Override
    protected void onDestroy()
    {
	// Dropping the navigator lets a late onPageFinished skip its button update.
	navigationBar = null;
	if (webViewClient != null)
	{
	    webViewClient = null;
	}
	super.onDestroy();
    }

    public BookingActivity()
    {
	super();
	webViewClient = new WebViewClient()
	{

	    @Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
		// shouldLaunchUrl sees this activity as a BookingActivity, so ordinary links load inside
		// this WebView.
		return BookingActivity.this.shouldLaunchUrl(view, url);
	    }

	    @Override
	    public final void onPageFinished(WebView view, String url)
	    {

		super.onPageFinished(view, url);
		if (isFinishing())
		{
		    return;
		}
		if (navigationBar != null)
		{
		    // Refreshes the navigator after each page so its buttons follow the new history.
		    navigationBar.update(null, -1);
		}

		// This client replaces the default one, so it repeats the script injection, running the
		// webview_javascript_key extra after every finished page.
		if (webView != null)
		{
		    Intent intent = getIntent();
		    if (intent != null)
		    {
			String javascript = intent.getStringExtra("webview_javascript_key");
			if (!StringUtils.isEmpty(javascript))
			{
			    webView.loadUrl(javascript);
			}
		    }
		}
		
		hideProgress(95);
	    }
	};

    }

    @Override
    protected final WebViewClient createWebViewClient()
    {
	return webViewClient;
    }

    @Override
    public final void onBackRequested()
    {
	finish();
    }

    @Override
    public final String getDisplayName()
    {
	String name = getClass().getName();
	// The returned instance is discarded; the call only comes before the static getCity read.
	AppSettings.getInstance(getApplicationContext());
	// For a city value C this gives KY_CURRENT_SUBJECT_com.velbevik.view.web.BookingActivity_C, or
	// the subclass name when subclassed.
	return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings.getCity();
    }

    @Override
    public final String getSubtitle()
    {
	String name = getClass().getName();
	AppSettings.getInstance(getApplicationContext());
	// Same pattern as getDisplayName, with the CURRENT_POSITION_POI_ prefix.
	return "CURRENT_POSITION_POI_" + name + "_" + AppSettings.getCity();
    }

    @Override
    public final String getDescriptionText()
    {
	return null;
    }

    @Override
    protected final int getLayoutId()
    {
	return R.layout.guide_booking_web_view_activity;
    }

    public final String getLabelText()
    {
	return null;
    }

    /**
     * Implement the update of the navigation bar: goNext, goPrevious.
     */
    private final class PageNavigator extends DateNavigatorBase<String>
    {

	public PageNavigator(View previousButton, View nextButton)
	{
	    super(previousButton, nextButton, (byte) 0);
	    // Sets the starting button states from the WebView's current history.
	    updateNextState(nextView, false);
	    updatePreviousState(previousView, false);
	}

	@Override
	public final void onNextClicked()
	{
	    WebView webView = BookingActivity.this.webView;
	    if (webView == null)
	    {
		return;
	    }

	    if (webView.canGoForward())
	    {
		// No depth is counted here, so going back never reloads the start content.
		webView.goForward();
	    }
	}

	@Override
	public final void onPreviousClicked()
	{
	    WebView webView = BookingActivity.this.webView;
	    if (webView == null)
	    {
		return;
	    }

	    if (webView.canGoBack())
	    {
		webView.goBack();
	    }
	}

	@Override
	public final void updateNextState(View nextButton, boolean more)
	{
	    WebView webView = BookingActivity.this.webView;
	    if (webView == null)
	    {
		return;
	    }

	    if (webView.canGoForward())
	    {
		// A layout button gets the flag on its nextPictureIV image. The button itself is set on
		// the last line in both cases, and the more argument is ignored.
		if (nextButton instanceof ViewGroup)
		{

		    nextButton.findViewById(R.id.nextPictureIV).setEnabled(true);

		} else
		    nextButton.setEnabled(true);
	    } else
	    {
		if (nextButton instanceof ViewGroup)
		{

		    nextButton.findViewById(R.id.nextPictureIV).setEnabled(false);

		} else
		{
		    nextButton.setEnabled(false);
		}
	    }
	    nextButton.setEnabled(webView.canGoForward());
	}

	@Override
	public final void updatePreviousState(View previousButton, boolean less)
	{

	    WebView webView = BookingActivity.this.webView;
	    if (webView == null)
	    {
		return;
	    }

	    if (webView.canGoBack())
	    {
		// Same as updateNextState, using canGoBack and the previousPictureIV image.
		if (previousButton instanceof ViewGroup)
		{

		    previousButton.findViewById(R.id.previousPictureIV).setEnabled(true);

		} else
		    previousButton.setEnabled(true);
	    } else
	    {
		if (previousButton instanceof ViewGroup)
		{

		    previousButton.findViewById(R.id.previousPictureIV).setEnabled(false);

		} else
		{
		    previousButton.setEnabled(false);
		}
	    }
	    previousButton.setEnabled(webView.canGoBack());
	}
    }

}
