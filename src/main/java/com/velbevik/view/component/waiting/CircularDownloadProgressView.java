/*
 * Draws one of three states chosen by showIdle, showQueued or setProgressValue. Each setter stores
 * the state and calls invalidate, and onDraw picks the drawing from that state. Both paints are
 * stroke-only, 3 dp wide, and set once in init.
 */
package com.velbevik.view.component.waiting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * State of a download as a ring: a plain ring with a down arrow while idle (tap to download), a
 * dashed ring while queued, and a ring filling clockwise with the percentage while it downloads.
 */
public class CircularDownloadProgressView extends View {

    private static final int IDLE = 0, QUEUED = 1, PROGRESS = 2;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF oval = new RectF();

    private int state = IDLE;

    private int progress;

    public CircularDownloadProgressView(Context context) {
        super(context);
        init();
    }

    public CircularDownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.GRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void showIdle() {
        state = IDLE;
        progress = 0;
        invalidate();
    }

    public void showQueued() {
        state = QUEUED;
        invalidate();
    }

    /**
     * @param percent downloaded part, from 0 to 100
     */
    public void setProgressValue(int percent) {
        state = PROGRESS;
        // Clamps input that is out of range, e.g. 130 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting the oval by the stroke width keeps the stroke inside the view's bounds.
        float half = ringPaint.getStrokeWidth();
        oval.set(half, half, getWidth() - half, getHeight() - half);
        // In the queued state, dashes and gaps are each twice the stroke width; other states clear
        // the effect, because the paint is shared with the arrow.
        ringPaint.setPathEffect(state == QUEUED ? new DashPathEffect(new float[]{half * 2, half * 2}, 0) : null);
        canvas.drawOval(oval, ringPaint);
        if (state == PROGRESS) {
            // -90 degrees starts at the top, and each percent is 3.6 degrees, so 25 sweeps 90
            // degrees to the right-hand side.
            canvas.drawArc(oval, -90, progress * 3.6f, false, arcPaint);
        } else if (state == IDLE) {
            // The arrow's half-length is a fifth of the shorter side, e.g. 20 px in a 100 px view,
            // and both heads meet the lower end of the shaft.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, arm = Math.min(getWidth(), getHeight()) / 5f;
            canvas.drawLine(cx, cy - arm, cx, cy + arm, ringPaint);
            canvas.drawLine(cx - arm / 1.5f, cy + arm / 3f, cx, cy + arm, ringPaint);
            canvas.drawLine(cx + arm / 1.5f, cy + arm / 3f, cx, cy + arm, ringPaint);
        }
    }
}
