package com.velbevik.view.fragment.poi.detail;

import android.view.MotionEvent;
import android.view.View;

// Swallows touches so they do not reach the views beneath the banner.
public final class ConsumeTouchListener implements View.OnTouchListener {
    public static final ConsumeTouchListener INSTANCE = new ConsumeTouchListener();

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
