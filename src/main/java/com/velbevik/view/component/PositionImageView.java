package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Thumbnail of a place. Without a picture it shows the place's symbol (a glyph of the typeface
 * set with setTypeface); with setPosition(n >= 0) it shows the place's number n + 1 in a round
 * badge at its top-left corner. A picture is turned by {@link #orientation} degrees, and
 * {@link #imageOffset} ("0".."1") says which part of a tall picture stays in view when it is
 * cropped to the view (0 the top, 1 the bottom, centred when unset).
 */
public class PositionImageView extends ImageViewWithCallBack {

    public String symbol;

    public String imageOffset;

    public int orientation;

    private int position = -1;

    private ScaleType baseScaleType;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PositionImageView(Context context) {
        super(context);
        init();
    }

    public PositionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        badgePaint.setColor(Color.argb(0xB0, 0, 0, 0));
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    /**
     * @param position index of the place in its list; -1 hides the number
     */
    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && (orientation != 0 || imageOffset != null)
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            if (baseScaleType == null) baseScaleType = getScaleType();
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(cropMatrix(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        } else if (baseScaleType != null) {
            setScaleType(baseScaleType);
            baseScaleType = null;
            setImageMatrix(null);
        }
        super.onDraw(canvas);
        if (drawable == null && symbol != null) {
            textPaint.setTextSize(Math.min(getWidth(), getHeight()) / 2f);
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(symbol, getWidth() / 2f, y, textPaint);
        }
        if (position >= 0) {
            float radius = Math.min(getWidth(), getHeight()) / 6f;
            canvas.drawCircle(radius * 1.2f, radius * 1.2f, radius, badgePaint);
            textPaint.setTextSize(radius);
            float y = radius * 1.2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.valueOf(position + 1), radius * 1.2f, y, textPaint);
        }
    }

    private Matrix cropMatrix(int dw, int dh) {
        boolean turned = (orientation / 90) % 2 != 0;
        float w = turned ? dh : dw, h = turned ? dw : dh;
        float scale = Math.max(getWidth() / w, getHeight() / h);
        float focus = 0.5f;
        try {
            if (imageOffset != null) focus = Math.max(0f, Math.min(1f, Float.parseFloat(imageOffset)));
        } catch (NumberFormatException e) {
            focus = 0.5f;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation, dw / 2f, dh / 2f);
        matrix.postTranslate((w - dw) / 2f, (h - dh) / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) * focus);
        return matrix;
    }
}
