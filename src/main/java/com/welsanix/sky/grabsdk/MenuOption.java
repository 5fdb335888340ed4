/*
 * Custom-drawn radio button that shows an inventory item's selection state. onDraw paints a light
 * filled disc and a small inner dot, plus a coloured ring when selected, and does not call super,
 * so the standard button and its text are not painted. setOption copies the selected flag and the
 * dot divisor from an InventoryItemSub and requests a redraw; the view's own isSelected field, not
 * the RadioButton checked state, drives the drawing.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MenuOption extends RadioButton {

    private Paint paintSmallCircle, paintBigCircle, paintBigCircleFill;
    private int colorOn;
    private int cx;
    private int cy;
    private float radius;
    boolean isSelected=false;
    /**
     * Divisor for the inner dot radius, 2 until setOption copies the item's proportion.
     */
    private int proprtion = 2;
    Context mContext;
    public MenuOption(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MenuOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public MenuOption(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {

        // A colour of 0 counts as unset. Grab.getGrabStyles() must be non-null when this view is
        // constructed, since it is called directly here.
        if(Grab.getGrabStyles().getMenuOptionSelectionColor()!=0){
            colorOn = Grab.getGrabStyles().getMenuOptionSelectionColor();
        }
        else {
            colorOn = mContext.getResources().getColor(R.color.radio_button_green);
        }

        paintSmallCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintSmallCircle.setColor(mContext.getResources().getColor(R.color.radio_button_gray));
        paintSmallCircle.setStyle(Paint.Style.FILL);

        paintBigCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBigCircle.setStyle(Paint.Style.STROKE);
        // The 6px stroke is centred on the circle's path, so onDraw subtracts it from the diameter
        // to keep the ring's outer edge inside the content area.
        paintBigCircle.setStrokeWidth(6.0f);
        paintBigCircle.setColor(colorOn);

        paintBigCircleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBigCircleFill.setStyle(Paint.Style.FILL);
        paintBigCircleFill.setColor(mContext.getResources().getColor(R.color.radio_button_gray_light));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: content 100x80 gives a radius of (80 - 6) / 2 = 37. The ring then spans 34 to
        // 40, the fill covers 0 to 35, and the dot has radius 37 / 2 = 18.5.
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        cx = (contentWidth / 2) + getPaddingLeft();
        cy = (contentHeight / 2) + getPaddingTop();
        radius = (float) (Math.min(contentWidth, contentHeight) - paintBigCircle.getStrokeWidth()) / 2;

        if (isSelected) {
            canvas.drawCircle(cx, cy, radius, paintBigCircle);
            // The dot Paint is shared by both states, so its colour is reset on every draw.
            paintSmallCircle.setColor(colorOn);
        } else {
            paintSmallCircle.setColor(mContext.getResources().getColor(R.color.radio_button_gray));

        }
        // The fill is drawn after the ring, with a 2px smaller radius, so it hides the ring's
        // inner part and leaves only its outer band visible.
        canvas.drawCircle(cx, cy, radius-2, paintBigCircleFill);
        canvas.drawCircle(cx, cy, radius/proprtion, paintSmallCircle);
    }

    public void setOption(InventoryItemSub item) {
        isSelected = item.isSelected();
        proprtion = item.getProportion();
        // Schedules onDraw so the copied state is painted.
        invalidate();
    }
}
