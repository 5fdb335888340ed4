package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView with a parallax header: the header view (setParallaxView) moves at half the scroll
 * speed, and every scroll reports the new vertical offset to the listener.
 */
public class ScrollViewParallaxAnim extends ScrollView {

    /**
     * Receives the vertical scroll offset, in pixels, after each scroll; a screen that doesn't
     * override it ignores the scrolling (the guide home screens).
     */
    public interface OnScrollChangedListener {
        default void onScrollChanged(int scrollY) {
        }
    }

    /**
     * The name some screens implement; the same call.
     */
    public interface OnScrollListener extends OnScrollChangedListener {
    }

    /**
     * Receives the offset accumulated by a scrolling list (see
     * StickyListHeadersRecyclerGridView.ParallaxScrollListener).
     */
    public interface OnParallaxScrollListener {
        void onParallaxScroll(int scrollOffset);
    }

    /**
     * Listener of both kinds: a list's parallax offset arrives as onScrollChanged.
     */
    public interface ScrollListener extends OnScrollChangedListener, OnParallaxScrollListener {
        @Override
        default void onParallaxScroll(int scrollOffset) {
            onScrollChanged(scrollOffset);
        }
    }

    private OnScrollChangedListener listener;

    private int parallaxViewId = View.NO_ID;

    private View parallaxView;

    public ScrollViewParallaxAnim(Context context) {
        super(context);
    }

    public ScrollViewParallaxAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    /**
     * @param viewId id of the header inside this scroll view
     */
    public void setParallaxView(int viewId) {
        parallaxViewId = viewId;
        parallaxView = null;
        moveParallaxView(getScrollY());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        moveParallaxView(t);
        if (listener != null) {
            listener.onScrollChanged(t);
        }
    }

    private void moveParallaxView(int scrollY) {
        if (parallaxView == null && parallaxViewId != View.NO_ID) {
            parallaxView = findViewById(parallaxViewId);
        }
        if (parallaxView != null) {
            parallaxView.setTranslationY(scrollY / 2f);
        }
    }
}
