/*
 * Entry point for opening WebViewDialog without a request code.
 */
package com.velbevik.view.web;

import android.support.v4.app.FragmentManager;

/**
 * Opens web pages in WebViewDialog for screens that want to hear when it closes.
 */
public final class WebDialogs
{
  /**
   * Holds static helpers only and is never instantiated.
   */
  private WebDialogs()
  {
  }

  /**
   * Always passes -1 as the request code.
   */
  public static void showWebDialog(final FragmentManager fm, final String url, final String title)
  {
    WebViewDialog.show(fm, -1, url, title);
  }

  /**
   * An activity that opened a web dialog; told when the dialog is closed.
   */
  public interface ActivityCallback
  {
    /**
     * Called from WebViewDialog.onDismiss whenever the dialog closes, however it was closed.
     */
    void onEmptyAction();
  }
}
