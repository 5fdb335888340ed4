/*
 * Shows a web page whose links are intercepted: PDFs go to a PDF opener, mailto links to a compose
 * intent, market links to the browser, and everything else loads in place. A previous/next bar
 * drives the WebView history. historyDepth counts how far the user has moved from the first page,
 * so stepping back to depth zero reloads the content described by the launching intent.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.view.component.navigation.DateNavigatorBase;

import java.util.Locale;

public class AboutTheAppActivity extends WebViewActivity
{

    WebViewClient webViewClient;
    private PageNavigator navigationBar;
    /**
     * Number of pages moved past the starting content. It goes up for every intercepted link and
     * every forward step, down for every back step, and is reset to 0 when the start content is
     * reloaded.
     */
    int historyDepth = 0;

    @Override
    protected final void onCreateWebView(Bundle savedInstanceState)
    {
	// The inherited setup builds the WebView and calls createWebViewClient, so webViewClient must
	// already exist. The navigator is made only afterwards because its button checks read the
	// WebView.
	super.onCreateWebView(savedInstanceState);
	RelativeLayout goPreviousPictureRl = (RelativeLayout) findViewById(R.id.previousPictureRL);
	RelativeLayout goNextPictureRl = (RelativeLayout) findViewById(R.id.nextPictureRL);
	navigationBar = new PageNavigator(goPreviousPictureRl, goNextPictureRl);
	showProgress(95);

    }

    @Override
    protected void onDestroy()
    {
	// Dropping the navigator first makes a late onPageFinished skip the button update.
	navigationBar = null;
	if (webViewClient != null)
	{
	    webViewClient = null;
	}
	super.onDestroy();
    }

    public AboutTheAppActivity()
    {
	super();
	// Built in the constructor because the inherited onCreateWebView asks createWebViewClient for
	// it before this class's own setup code runs.
	webViewClient = new WebViewClient()
	{

	    @Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
		// Every intercepted link raises the depth by one, whichever branch below handles it.
		historyDepth++;
		try
		{

		    if (url != null && url.endsWith(".pdf"))
		    {
			GuideLauncher.openPdf(AboutTheAppActivity.this, url);
		    } else if (url != null && url.toLowerCase(Locale.getDefault()).startsWith("mailto:"))
		    {
			Intent intentTel = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			startActivity(intentTel);
		    }

		    else if (url != null && url.toLowerCase(Locale.getDefault()).startsWith("market://"))
		    {
			ActivityLauncher.openUrlInBrowser(url, AboutTheAppActivity.this);
		    } else
		    {
			view.loadUrl(url);
		    }

		} catch (Exception exception)
		{
		    // If starting another app throws, for example when no app handles the intent, the link
		    // is loaded in the WebView instead.
		    view.loadUrl(url);
		}
		// Always true, so the WebView never loads a link on its own; in-place loads happen only
		// through the explicit loadUrl calls above.
		return true;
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
		    // Lets the navigator recheck its buttons now that the history may have changed.
		    navigationBar.update(null, -1);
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
    protected final int getLayoutId()
    {
	return R.layout.guide_about_web_view_activity;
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
	    WebView webView = AboutTheAppActivity.this.webView;
	    if (webView == null)
	    {
		return;
	    }
	    if (webView.canGoForward())
	    {
		historyDepth++;
		webView.goForward();
	    }
	}

	@Override
	public final void onPreviousClicked()
	{
	    WebView webView = AboutTheAppActivity.this.webView;
	    if (webView == null)
	    {
		return;
	    }
	    if (webView.canGoBack())
	    {
		historyDepth--;

		webView.goBack();
		// Example: from the start page one link makes the depth 1, and pressing previous drops it
		// to 0, so the start content is reloaded from the intent extras rather than left to goBack
		// alone.
		if (historyDepth <= 0)
		{

		    Intent intent = getIntent();

		    String dataPoi = intent.getStringExtra("data_web_view_key");
		    String url = intent.getStringExtra("url_web_view_key");
		    historyDepth = 0;
		    loadContent(dataPoi, url, intent.getBooleanExtra("is_load_web_view_key", false));

		}

	    }
	}

	@Override
	public final void updateNextState(View nextButton, boolean more)
	{
	    WebView webView = AboutTheAppActivity.this.webView;
	    if (webView == null)
	    {
		return;
	    }
	    if (webView.canGoForward())
	    {
		// When the button is a layout, such as the RelativeLayout passed in, the enabled flag goes
		// on its nextPictureIV image. The container itself is set on the last line in both cases,
		// and the more argument is ignored.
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

	    WebView webView = AboutTheAppActivity.this.webView;
	    if (webView == null)
	    {
		return;
	    }

	    if (webView.canGoBack())
	    {
		// Mirrors updateNextState, using canGoBack and the previousPictureIV image.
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
