/*
 * The constructors match AppCompatTextView's, so the view can be made in code or inflated from XML
 * with or without a default style attribute.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The SDK's text view; the screens' labels and text buttons are of this type, styled by the
 * layouts and by the host's GrabStyles colours in code.
 */
public class StyledTextView extends AppCompatTextView {

    public StyledTextView(Context context) {
        super(context);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
