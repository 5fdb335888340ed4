/*
 * ViewPager that keeps at most one page-change listener of its own. setPageChangeListener swaps
 * that listener, setSelection jumps without animation after a range check, and getCount reads the
 * adapter's count.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Horizontal strip of banners (places of a trip, steps of a route) that the user swipes one at a
 * time; one page-change listener reports the banner shown.
 */
public class BannerGallery extends ViewPager {

    private OnPageChangeListener pageChangeListener;

    public BannerGallery(Context context) {
        super(context);
    }

    public BannerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the listener set before.
     */
    public void setPageChangeListener(OnPageChangeListener listener) {
        // The old listener is detached first, so the pager never reports to two of them; passing
        // null only removes the old one.
        if (pageChangeListener != null) {
            removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = listener;
        if (listener != null) {
            addOnPageChangeListener(listener);
        }
    }

    /**
     * Shows the banner at this position, without the sliding animation.
     */
    public void setSelection(int position) {
        // Out-of-range positions are ignored: with 4 banners, 4 or -1 does nothing, and with no
        // adapter getCount is 0, so every call is ignored.
        if (position >= 0 && position < getCount()) {
            setCurrentItem(position, false);
        }
    }

    /**
     * Number of banners; 0 without an adapter.
     */
    public int getCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }
}
