/*
 * Builds a vertical layout in code, with the title on top when one is given and the WebView below
 * it. The URL is loaded once the view exists. Any dismissal notifies the host activity, and the
 * WebView is destroyed with the dialog's view.
 */
package com.velbevik.view.web;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

/**
 * A full-screen dialog that shows a web page, with an optional title. Links open inside it.
 * Closing it tells the host activity through WebDialogs.ActivityCallback.
 */
public class WebViewDialog extends ResultDialogFragment
{
  /**
   * Created in onCreateView and set to null in onDestroyView, so it is only valid between those
   * two calls.
   */
  private WebView webView;

  /**
   * Shows the dialog without a title.
   */
  public static void show(final FragmentManager fm, final int requestCode, final String url)
  {
    show(fm, requestCode, url, null);
  }

  public static void show(final FragmentManager fm, final int requestCode, final String url, final String title)
  {
    // Removes any dialog already added under the same tag, so a new call replaces the one on
    // screen.
    removeFragmentByTag(fm, WebViewDialog.class.toString());
    final WebViewDialog dialog = new WebViewDialog();
    dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
    final Bundle args = new Bundle();
    // Stores the request code under the key "facebook-session".
    args.putInt("facebook-session", requestCode);
    args.putString("url_web_view_key", url);
    args.putString("title_key", title);
    dialog.setArguments(args);
    dialog.show(fm, WebViewDialog.class.toString());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final LinearLayout layout = new LinearLayout(inflater.getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    final String title = getArguments().getString("title_key");
    // Adds the title view only for a non-empty title, so a null title leaves just the WebView.
    if (!StringUtils.isEmpty(title)) {
      final TextView titleView = new TextView(inflater.getContext());
      titleView.setText(title);
      layout.addView(titleView);
    }
    webView = new WebView(inflater.getContext());
    // A plain WebViewClient makes links load inside this WebView instead of leaving for another
    // app.
    webView.setWebViewClient(new WebViewClient());
    layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return layout;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Loads only after onCreateView has assigned webView.
    webView.loadUrl(getArguments().getString("url_web_view_key"));
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);
    // Only the activity is notified, not a parent fragment, and only if it implements the
    // callback.
    if (getActivity() instanceof WebDialogs.ActivityCallback) {
      ((WebDialogs.ActivityCallback)getActivity()).onEmptyAction();
    }
  }

  @Override
  public void onDestroyView()
  {
    // Destroys the WebView and clears the field so it does not outlive its view. A later view
    // creation builds a new one.
    super.onDestroyView();
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
  }
}
