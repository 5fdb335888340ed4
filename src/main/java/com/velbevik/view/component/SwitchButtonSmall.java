package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The switch of list rows: the same toggle as SwitchButton, with a track three quarters as wide.
 */
public class SwitchButtonSmall extends SwitchButton {

    public SwitchButtonSmall(Context context) {
        super(context);
        shrink();
    }

    public SwitchButtonSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        shrink();
    }

    private void shrink() {
        setSwitchMinWidth(getSwitchMinWidth() * 3 / 4);
    }
}
