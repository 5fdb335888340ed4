package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Button that still takes taps while it is disabled (it only looks disabled), so that a screen can
 * tell why it can't act yet. A tap on the enabled button asks the OnClickWhenEnabledListener
 * first; when that returns true, the tap is used up and the click listener doesn't run.
 */
public class OnClickWhenDisableButton extends AppCompatButton {

    /**
     * Asked before a tap on an enabled button goes to the click listener (for example to ask
     * for a permission). The callers name the question onClickWhenEnabled or checkPermission.
     */
    public interface OnClickWhenEnabledListener {

        /**
         * @return true to use up the tap
         */
        default boolean onClickWhenEnabled() {
            return checkPermission();
        }

        default boolean checkPermission() {
            return false;
        }
    }

    private OnClickWhenEnabledListener enabledListener;

    public OnClickWhenDisableButton(Context context) {
        super(context);
    }

    public OnClickWhenDisableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnClickWhenDisableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnClickWhenEnabledListener(OnClickWhenEnabledListener listener) {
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
        return consumedWhenEnabled(this, enabledListener) || super.performClick();
    }

    static boolean consumedWhenEnabled(android.view.View view, OnClickWhenEnabledListener listener) {
        return view.isEnabled() && listener != null && listener.onClickWhenEnabled();
    }
}
