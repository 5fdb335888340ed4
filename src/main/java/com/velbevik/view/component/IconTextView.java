/*
 * TextView that every constructor switches to FontUtils' icon typeface through the shared init.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

/**
 * TextView that draws its text with the app's icon font, so a letter shows as an icon.
 */
public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context) {
        super(context);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor FontUtils is not called and the default typeface is kept.
        if (!isInEditMode()) {
            setTypeface(FontUtils.getIconTypeface(getContext()));
        }
    }
}
