package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

/**
 * A place's price level (1 to 4) as a row of currency signs.
 */
public class PriceIconTextView extends AppCompatTextView {

    private static final int MAX_LEVEL = 4;

    private static final String SIGN = "$";

    public PriceIconTextView(Context context) {
        super(context);
    }

    public PriceIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PriceIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param priceRange number of signs to show, from 1 to 4
     * @param showScale  true to add the remaining signs of the scale, faded, after them
     */
    public void setPriceRange(int priceRange, boolean showScale) {
        int level = Math.max(0, Math.min(MAX_LEVEL, priceRange));
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < level; i++) {
            text.append(SIGN);
        }
        if (showScale) {
            int start = text.length();
            for (int i = level; i < MAX_LEVEL; i++) {
                text.append(SIGN);
            }
            int faded = (getCurrentTextColor() & 0x00FFFFFF) | (Color.alpha(getCurrentTextColor()) / 3 << 24);
            text.setSpan(new ForegroundColorSpan(faded), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
