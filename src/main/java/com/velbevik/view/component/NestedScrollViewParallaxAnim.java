package com.velbevik.view.component;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * NestedScrollView form of ScrollViewParallaxAnim, for screens whose content holds a nested
 * scrolling list: the listener gets the vertical offset after each scroll.
 */
public class NestedScrollViewParallaxAnim extends NestedScrollView {

    private ScrollViewParallaxAnim.OnScrollChangedListener listener;

    public NestedScrollViewParallaxAnim(Context context) {
        super(context);
    }

    public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedListener(ScrollViewParallaxAnim.OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(t);
        }
    }
}
