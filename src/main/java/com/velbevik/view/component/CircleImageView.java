/*
 * Clips all of its drawing, background and picture alike, to a circle. The circle's path is
 * rebuilt whenever the size changes and is applied around super.draw.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Round picture (a traveller's or a trip's): an ImageViewWithCallBack, so ImageLoader reports to
 * its callback, drawn inside the largest circle that fits the view.
 */
public class CircleImageView extends ImageViewWithCallBack {

    private final Path clip = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clip.reset();
        // A centred circle whose radius is half the shorter side: a 200 by 120 view gets radius 60
        // at (100, 60).
        clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving first and restoring to that count after super.draw keeps the clip from carrying
        // over into the parent's later drawing.
        int count = canvas.save();
        canvas.clipPath(clip);
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
