package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch of the app's forms: a tap toggles it and reports the new state to the listener set
 * with setOnCheckedChangeListener (SwitchButton.OnCheckedChangeListener is CompoundButton's).
 */
public class SwitchButton extends SwitchCompat {

    /**
     * Listener named by the callers that take the switch's state; it receives the same call as
     * CompoundButton's listener, so either kind can be set on the switch.
     */
    public interface OnCheckedListener extends CompoundButton.OnCheckedChangeListener {
    }

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
