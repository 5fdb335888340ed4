/*
 * Draws a horizontal separator: a thin filled bar between two filled circles, one at each end, in
 * the flight separator colour, or in yellow in the layout editor preview.
 */
package com.velbevik.view.component.flight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;

public class DotSeparatorView extends View {
    public DotSeparatorView(Context context) {
        this(context, null);
    }

    public DotSeparatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotSeparatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppUtils.getColor(getContext(), R.color.flight_separator_color));

        if (isInEditMode()) {
            paint.setColor(Color.YELLOW);
        }
    }

    /**
     * This initialiser runs before the constructor body, so the style and colour set there stick.
     */
    private Paint paint= new Paint (Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null)
            return ;

        int mw= getMeasuredWidth();
        int mh= getMeasuredHeight();

        // Both the circle radius and the bar inset are half the shorter side; for 100x20 the
        // radius is 10, the bar spans x 10..90 and y 8..12, and the circles are centred at (10,10)
        // and (90,10).
        int mln= Math.min(mw, mh) /2;
        int mlm= Math.min(mw, mh) /2;

        canvas.drawRect(mln, mh/2-(mlm/4), mw- mln, mh/2+(mlm/4), paint);

        canvas.drawCircle(mln, mlm, mln, paint);
        canvas.drawCircle((mw- Math.min(mw, mh)/2), mlm, mln, paint);
    }
}
