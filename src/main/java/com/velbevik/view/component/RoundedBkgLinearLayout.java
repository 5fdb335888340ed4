package com.velbevik.view.component;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose background colour is drawn with rounded ends: the corner radius is half the
 * shorter side, so a square layout shows a circle.
 */
public class RoundedBkgLinearLayout extends LinearLayout {

    private final GradientDrawable background = new GradientDrawable();

    public RoundedBkgLinearLayout(Context context) {
        super(context);
    }

    public RoundedBkgLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        background.setColor(color);
        background.setCornerRadius(Math.min(getWidth(), getHeight()) / 2f);
        setBackground(background);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        background.setCornerRadius(Math.min(w, h) / 2f);
    }
}
