/*
 * Shows pages only through setCurrentItem calls, because both touch hooks below refuse every
 * gesture.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that pages only through its tabs: swipes are left to the pages' own lists.
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting lets child views, such as the pages' lists, receive every touch, so a
        // horizontal drag never turns the page.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the pager itself are not consumed either, so nothing the finger does
        // moves it.
        return false;
    }
}
