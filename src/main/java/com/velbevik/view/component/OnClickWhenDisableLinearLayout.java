package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout button that behaves like OnClickWhenDisableButton: taps still arrive while it is
 * disabled, and a tap while enabled first asks the OnClickWhenEnabledListener.
 */
public class OnClickWhenDisableLinearLayout extends LinearLayout {

    private OnClickWhenDisableButton.OnClickWhenEnabledListener enabledListener;

    public OnClickWhenDisableLinearLayout(Context context) {
        super(context);
    }

    public OnClickWhenDisableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickWhenEnabledListener(OnClickWhenDisableButton.OnClickWhenEnabledListener listener) {
        enabledListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return OnClickWhenDisableButton.consumedWhenEnabled(this, enabledListener) || super.performClick();
    }
}
