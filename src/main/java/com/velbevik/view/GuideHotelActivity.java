package com.velbevik.view;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.handler.GuideLauncher;
import com.velbevik.model.FileManager;
import com.velbevik.model.SubItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;

import java.io.File;
import java.util.LinkedList;

/**
 * Activity which displays a WebView.
 */
public class GuideHotelActivity extends BaseMtripActivity {

	/**
	 * Created in code rather than inflated, so onDestroy destroys it and drops the reference.
	 */
	protected WebView webView;

	/**
	 * The container of WebView
	 */
	private LinearLayout webViewContainer;

	/**
	 * Title of the shown article.
	 */
	private TextView titleView;

	/**
	 * Bottom toolbar fragment.
	 */
	View toolbarFragment;

	/**
	 * Back button top navigation Bar.
	 */
	View topNavigationBar;

	@Override
	public final void onLocationResult(int receiver, int status, Location location) {
	}

	@Override
	public final boolean shouldRegisterLocationReceiver() {
		return false; // no location necessary for this activity
	}

	LinkedList<Integer> history = new LinkedList<Integer>();

	/**
	 * Goes back through the visited articles before leaving the activity.
	 */
	@Override
	public final void onBackRequested() {
		// An empty stack means no page is left to return to.
		if (history.isEmpty()) {
			finish();
		} else {
			// Drops the current page; the page under it is what gets shown next.
			history.removeLast();

			// When the root entry itself was popped, the stack is empty, so reloading is skipped and
			// it falls through to web history or finishing.
			int hierarchy = history.isEmpty() ? -1 : history.getLast();
			// Navigate back to upper hierarchy
			if (!history.isEmpty()) {
				// Toolbar will be shown in the whole categories case. Otherwise, top navigation bar and 
				// back button will be shown instead to navigate back to upper hierarchy.
				if (hierarchy == -1) {
					toolbarFragment.setVisibility(View.VISIBLE);
					topNavigationBar.setVisibility(View.GONE);
				} else {
					topNavigationBar.setVisibility(View.VISIBLE);
					toolbarFragment.setVisibility(View.GONE);
				}

				// Reloads the parent article from the database instead of relying on WebView
				// history, so the title stays in step.
				DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
				// Get Web-View data (Article-Title and Text-View).
				// Load new article.
				showGuidePage(SubItem.getArticleContent(db, hierarchy));

				// Returning here keeps the activity open on the parent article.
				return;
			}
		}

		// WebView history is used only while the view has focus and has somewhere to go back to.
		if (webView.isFocused() && webView.canGoBack()) {
			webView.goBack();
		} else {
			// This could be an intent that sends a url for an file location to display in the web-view.
			Intent intent = getIntent();
			if (intent != null) {
				// Get URL from intent
				String urlStr = intent.getStringExtra("url_web_view_key");
				boolean isLoadWebView = intent.getBooleanExtra("is_load_web_view_key", false);
				// Only a caller that set this flag expects the file at the "url" path to be
				// removed.
				if (isLoadWebView) {
					// The shown file is deleted when leaving.
					File file = new File(urlStr);
					// The return value is ignored, so a failed delete still lets the activity
					// finish.
					file.delete();
				}
			} // no intent
			finish();
		}
	}

	@Override
	protected final void startBackgroundServices(Bundle savedInstanceState) {
		super.startBackgroundServices(savedInstanceState);

		setContentView(R.layout.guide_hotel_activity);

		topNavigationBar = findViewById(R.id.topNavigationBarLL);
		titleView = (TextView) findViewById(R.id.titleTV);

		final Intent intent = getIntent();

		// -1 stands for the root article list.
		history.addLast(-1);
		topNavigationBar.setVisibility(View.GONE);

		// Background color passed by the caller, -18 when none.
		int backgroundViewColor = intent.getIntExtra("KW_VIEW_BKG", -18);

		String title = intent.getStringExtra("title_key");
		if (title != null) {
			((TextView) findViewById(R.id.titleTV)).setText(title);
		}

		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				try {
					// Can't be done in webView directly.
					if (url != null && url.endsWith(".pdf")) {
						GuideLauncher.openPdf(GuideHotelActivity.this, url);
						return true;
					} else if (url.startsWith("articles://")) {
						Integer articleID = Integer.valueOf(url.substring(11, url.length()));
						// Ids of 0 or less are not pushed or shown. The branch then returns false,
						// so the WebView loads the URL itself.
						if (articleID > 0) {
							toolbarFragment.setVisibility(View.GONE);
							topNavigationBar.setVisibility(View.VISIBLE);

							// Article stack
							history.addLast(articleID);

							// Get Web-View data (Article-Title and Text-View).
							// Load new article.
							showGuidePage(SubItem.getArticleContent(DatabaseManager.getInstance(getApplicationContext()), articleID));
						}
					} else if (url != null && url.contains("mailto")) {
						// Opens the email client for mail links.
						Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						startActivity(i);
						return true;
					} else {
						// Any other link opens in a separate internal web view, and this page
						// stays as it is.
						ActivityLauncher.openInternalWebView(GuideHotelActivity.this, false, "", url, true);
						return true;
					}
				} catch (Exception e) {
					AppUtils.logExceptionWithMessage(e, false, url);
				}
				return false;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);

		// Get Web-View data (Article-Title and Text-View).
		showGuidePage(SubItem.getArticleContent(DatabaseManager.getInstance(getApplicationContext()), -1));

		// web view container
		webViewContainer = (LinearLayout) findViewById(R.id.webviewLL);
		if (backgroundViewColor != -18) {
			webViewContainer.setBackgroundColor(backgroundViewColor);
			webView.setBackgroundColor(backgroundViewColor);
		} else {

			// White back ground.
			webView.setBackgroundColor(Color.WHITE);
			webView.setBackgroundResource(0);
		}
		// Add web view
		webViewContainer.addView(webView);

		// Looked up last; link handling and back navigation use it after setup, not before.
		this.toolbarFragment = findViewById(R.id.toolbarFragment);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		if (webViewContainer != null) {
			webViewContainer.removeAllViews();
			webViewContainer = null;
		}
		// Drops the extra so it is not carried in the retained intent.
		getIntent().removeExtra("data_web_view_key");
		toolbarFragment = null;
		if (history != null) {
			history.clear();
			history = null;
		}
		titleView = null;
		super.onDestroy();
	}

	/**
	 * Shows an article from its title and content.
	 *
	 * @param articleInfo content and title
	 */
	protected final void showGuidePage(String[] articleInfo) {

		if (articleInfo != null) {
			// Replacing some tags for the web view
			articleInfo[1] = GuideUtils.prepareHtmlContent(getApplicationContext(), articleInfo[1], FileManager.getBasePath(DatabaseManager.getInstance(getApplicationContext())), this, true);

			titleView.setText(articleInfo[0]);

			// A null base URL means relative paths in the article resolve only through what
			// processHtml wrote.
			webView.loadDataWithBaseURL(null, articleInfo[1], "text/html", "utf-8", null);
		}
	}

}
