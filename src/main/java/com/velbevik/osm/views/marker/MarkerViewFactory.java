/*
 * Draws a marker picture on a canvas, then wraps it either as a drawable or as a view's
 * background; the other methods all build on createMarkerBitmap.
 */
package com.velbevik.osm.views.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Draws the map markers of POIs: a disc in the colour of the POI's subject with the subject's
 * symbol (a character of the icon font) in white in its middle.
 */
public final class MarkerViewFactory {

    /**
     * Size of a marker, in dp.
     */
    private static final int MARKER_SIZE_DP = 32;

    private MarkerViewFactory() {
    }

    /**
     * The marker as a picture; a null typeface draws the symbol in the default font.
     */
    public static Bitmap createMarkerBitmap(int color, String symbol, Context context, Typeface typeface) {
        final float density = context.getResources().getDisplayMetrics().density;
        // The size follows the screen density and is at least one pixel; at density 2 the marker
        // is 64 by 64 pixels.
        final int size = Math.max(1, Math.round(MARKER_SIZE_DP * density));
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        // The coloured disc's radius is 2 dp smaller than the white one's, which leaves a white
        // ring; at density 2 the radii are 32 and 28 pixels.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, paint);
        if (symbol != null && symbol.length() > 0) {
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // The symbol is half the marker size, so 32 pixels at density 2.
            paint.setTextSize(size / 2f);
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
            // The ascent is negative, so this centres the glyphs vertically; with ascent -30 and
            // descent 8 the baseline is 32 + 11 = 43.
            final float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(symbol, size / 2f, baseline, paint);
        }
        return bitmap;
    }

    public static Drawable createMarkerDrawable(int color, String symbol, Context context, Typeface typeface) {
        return new BitmapDrawable(context.getResources(), createMarkerBitmap(color, symbol, context, typeface));
    }

    /**
     * The marker as a view of the given layout, for the Skobbler map: its background is the
     * marker picture and, when the layout is a TextView, it carries the symbol as text.
     */
    public static View createMarkerView(String symbol, int color, Context context, Typeface typeface, int layoutId) {
        final View view = LayoutInflater.from(context).inflate(layoutId, null, false);
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            text.setText(symbol);
            text.setTextColor(Color.WHITE);
            if (typeface != null) {
                text.setTypeface(typeface);
            }
            // The background gets no symbol, because the text view already shows it; drawing it in
            // both places would show it twice.
            view.setBackgroundDrawable(createMarkerDrawable(color, null, context, null));
        } else {
            // Other layouts carry the symbol only inside the drawn background.
            view.setBackgroundDrawable(createMarkerDrawable(color, symbol, context, typeface));
        }
        return view;
    }
}
