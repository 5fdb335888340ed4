/*
 * A radio button that paints its own circles instead of the standard look. onDraw paints a
 * light-gray disc, a green ring when selected, and a centre dot sized radius divided by proprtion,
 * green when selected and gray otherwise. setOption takes both values from an InventoryItemSub and
 * triggers a redraw. super.onDraw is not called, so the standard button and label are not painted.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CustomRadioButton extends RadioButton {

    Context mContext;
    /**
     * Separate from RadioButton's checked state; only setOption changes it.
     */
    boolean isSelected = false;

    private Paint paintSmallCircle;
    private Paint paintBigCircle;
    private Paint paintBigCircleFill;
    private int cx, cy;
    private float radius;
    /**
     * Divisor for the centre dot's radius; 2 gives half the outer radius.
     */
    private int proprtion = 2;

    public CustomRadioButton(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init() {
        paintSmallCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSmallCircle.setColor(mContext.getResources().getColor(R.color.radio_button_gray));
        paintSmallCircle.setStyle(Paint.Style.FILL);

        paintBigCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBigCircle.setStyle(Paint.Style.STROKE);
        paintBigCircle.setStrokeWidth(6);
        paintBigCircle.setColor(mContext.getResources().getColor(R.color.radio_button_green));

        paintBigCircleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBigCircleFill.setStyle(Paint.Style.FILL);
        paintBigCircleFill.setColor(mContext.getResources().getColor(R.color.radio_button_gray_light));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth() - getPaddingLeft() - getPaddingRight();
        final int h = getHeight() - getPaddingTop() - getPaddingBottom();
        cx = w / 2 + getPaddingLeft();
        cy = h / 2 + getPaddingTop();
        // The stroke straddles the circle, so its width is subtracted to keep the ring inside.
        // Example: 60 by 40 with no padding gives centre (30, 20) and radius (40 - 6) / 2 = 17, so
        // the ring reaches 17 + 3 = 20.
        radius = (Math.min(w, h) - paintBigCircle.getStrokeWidth()) / 2;
        if (isSelected){
            canvas.drawCircle(cx, cy, radius, paintBigCircle);
            // The shared paint's colour is reset on every draw so it matches the current
            // selection.
            paintSmallCircle.setColor(mContext.getResources().getColor(R.color.radio_button_green));
        } else {
            paintSmallCircle.setColor(mContext.getResources().getColor(R.color.radio_button_gray));
        }
        // With radius 17 the fill disc is 15 and the centre dot is 17 / 2 = 8.5.
        canvas.drawCircle(cx, cy, radius-2, paintBigCircleFill);
        canvas.drawCircle(cx, cy, radius / proprtion, paintSmallCircle);
    }

    public void setOption(InventoryItemSub option) {
        this.isSelected = option.isSelected();
        this.proprtion = option.getProportion();
        // Requests a redraw so the new state is painted.
        invalidate();
    }
}
