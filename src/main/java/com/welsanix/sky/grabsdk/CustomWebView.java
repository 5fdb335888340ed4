/*
 * A WebView that exposes its content width and carries a loaded flag that callers set and read.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    /**
     * Starts false; this class never changes it itself.
     */
    private boolean mSuccessfullyLoaded = false;

    Context mContext;

    public CustomWebView(Context context) {
        super(context);
        mContext = getContext();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    /**
     * Get current content width.
     *
     * @return current content width
     */
    public int getContentWidth() {
        // Exposes the protected horizontal scroll range as the content width.
        return computeHorizontalScrollRange();
    }

    public boolean isSuccessfullyLoaded() {
        return mSuccessfullyLoaded;
    }

    public void setSuccessfullyLoaded(boolean mSuccessfullyLoaded) {
        this.mSuccessfullyLoaded = mSuccessfullyLoaded;
    }
}
