package com.b.a;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for an obfuscated text-drawable library (not served by a registry): a drawable that
 * shows a short text, centred, in a given font, colour and size. The shopping SDK builds its
 * airport button's icon with it, under the library's shrunk names:
 * a.a().b().a(font).a(color).b(size).a().c().a(text).
 */
public class a extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final boolean bold;

    private a(Builder builder, String text) {
        this.text = text == null ? "" : text;
        this.bold = builder.bold;
        paint.setTypeface(builder.font != null ? builder.font : Typeface.DEFAULT);
        paint.setColor(builder.textColor);
        paint.setTextSize(builder.fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(bold);
    }

    /** Starts a builder. */
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private Typeface font;
        private int textColor = 0xFFFFFFFF;
        private int fontSize = 32;
        private boolean bold = false;

        /** Begins the configuration. */
        public Builder b() {
            return this;
        }

        /** The font. */
        public Builder a(Typeface font) {
            this.font = font;
            return this;
        }

        /** The text colour. */
        public Builder a(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /** The text size in pixels. */
        public Builder b(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        /** Ends the configuration. */
        public Builder a() {
            return this;
        }

        /** Bold text. */
        public Builder c() {
            this.bold = true;
            return this;
        }

        /** The drawable showing the text. */
        public a a(String text) {
            return new a(this, text);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float y = bounds.centerY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
