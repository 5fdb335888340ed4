/*
 * AppCompatImageView with two extras. The first is an ImageLoadCallback holder, which this class
 * only stores and hands back. The second is a placeholder glyph that onDraw paints while no
 * drawable is set; its paint is built on the first such draw and reused after that.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.velbevik.tools.FontUtils;

/**
 * ImageView whose picture is loaded by ImageLoader, which reports the outcome to the callback set
 * here. While it holds no picture it can show an icon glyph in its centre.
 */
public class ImageViewWithCallBack extends AppCompatImageView {

    private ImageLoadCallback imageCallBack;

    private String noImageIcon;

    private Paint iconPaint;

    public ImageViewWithCallBack(Context context) {
        super(context);
    }

    public ImageViewWithCallBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithCallBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageCallBack(ImageLoadCallback callback) {
        imageCallBack = callback;
    }

    public ImageLoadCallback getImageCallBack() {
        return imageCallBack;
    }

    /**
     * Glyph of the icon font drawn while there is no picture; null draws nothing.
     */
    public void setNoImageIcon(String icon) {
        noImageIcon = icon;
        // Redraws, so the new glyph, or its removal, shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The glyph is drawn over the background only while no drawable is set; an empty string
        // counts as no glyph.
        if (getDrawable() == null && noImageIcon != null && noImageIcon.length() > 0) {
            if (iconPaint == null) {
                iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                iconPaint.setColor(Color.WHITE);
                iconPaint.setTextAlign(Paint.Align.CENTER);
                // The editor preview skips FontUtils and draws with the default typeface.
                if (!isInEditMode()) {
                    iconPaint.setTypeface(FontUtils.getIconTypeface(getContext()));
                }
            }
            // Text size is half the shorter side: 48 px in a 96 by 120 view.
            iconPaint.setTextSize(Math.min(getWidth(), getHeight()) / 2f);
            // Baseline that centres the glyph vertically; ascent is negative, so with ascent -40
            // and descent 10 a 120 px tall view gets y = 60 - (-30)/2 = 75.
            float y = getHeight() / 2f - (iconPaint.descent() + iconPaint.ascent()) / 2f;
            canvas.drawText(noImageIcon, getWidth() / 2f, y, iconPaint);
        }
    }
}
