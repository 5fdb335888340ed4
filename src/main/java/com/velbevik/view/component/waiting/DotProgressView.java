/*
 * Animates by posting a Runnable on the view's own message queue every 300 ms; each run advances
 * the lit dot, redraws, and posts itself again while the view is visible. Attaching, detaching and
 * visibility changes each remove any pending run first, so at most one is queued.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading indicator: a row of three dots, lit one after the other while the view is shown.
 */
public class DotProgressView extends View {

    private static final int DOTS = 3;

    private static final long STEP_MS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int litDot;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Wraps round: 0, 1, 2, then 0 again.
            litDot = (litDot + 1) % DOTS;
            invalidate();
            if (getVisibility() == VISIBLE) {
                postDelayed(this, STEP_MS);
            }
        }
    };

    public DotProgressView(Context context) {
        super(context);
    }

    public DotProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stops the animation and removes the view from the layout.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a second attach from queuing a second runnable.
        removeCallbacks(step);
        postDelayed(step, STEP_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        removeCallbacks(step);
        // Restarts only when shown and attached; a view that is shown while detached is started by
        // onAttachedToWindow instead.
        if (visibility == VISIBLE && isAttachedToWindow()) {
            postDelayed(step, STEP_MS);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for dots 12 dp high and a width of two such cells per dot, 72 dp in all, within the
        // parent's limits.
        int size = (int) (12 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * DOTS * 2, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) DOTS;
        // The radius is a third of the smaller of the cell width and the view height, which leaves
        // a gap between the dots.
        float radius = Math.min(cell, getHeight()) / 3f;
        for (int i = 0; i < DOTS; i++) {
            paint.setColor(i == litDot ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(cell * i + cell / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
