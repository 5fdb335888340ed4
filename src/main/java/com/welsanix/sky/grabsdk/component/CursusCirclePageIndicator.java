/*
 * Custom view that draws a horizontally centred row of filled dots, one per page. The dot at the
 * current index is drawn in the selected colour and the rest in grey. Callers set the page count
 * and current index, and each setter invalidates the view so onDraw repaints with the new values.
 */
package com.welsanix.sky.grabsdk.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welsanix.sky.grabsdk.R;

public class CursusCirclePageIndicator extends View {


    /**
     * An index outside 0..count-1 highlights no dot, and a count of 0 draws nothing.
     */
    private int mPageCount = 0;
    private int mCurrentPageIndex = 0;


    private Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mNotSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);



    public CursusCirclePageIndicator(Context context) {
        super(context, null);
        init();
    }

    public CursusCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both paints fill solid shapes; setSelectedColor can later replace the selected colour.
     */
    private void init(){
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(getResources().getColor(R.color.primaryColor_green));

        mNotSelectedPaint.setStyle(Paint.Style.FILL);
        mNotSelectedPaint.setColor(getResources().getColor(R.color.radio_button_gray));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        final int width = getWidth();



        // one circle per page plus a circle-sized gap between neighbours
        int circleCount = mPageCount;
        boolean hasGaps = (mPageCount > 1);
        if(hasGaps) circleCount += mPageCount - 1;

        // Each slot, dot or gap, is one view height wide, since the dot diameter equals the
        // height. For 3 pages, height 10 and width 100, there are 5 slots taking 50 px, so
        // startLeft is 25. The dot centres then fall at 30, 50 and 70 with radius 5.
        final int circlesWidth = circleCount * height;

        int startLeft = (width - circlesWidth) / 2;

        for(int i =0; i < mPageCount; i++){
            canvas.drawCircle(startLeft + height / 2, height / 2, height / 2,
                    (i == mCurrentPageIndex) ? mSelectedPaint : mNotSelectedPaint);

            // Advances one diameter for the dot plus one for the gap after it.
            startLeft = startLeft + height * 2;

        }
    }


    public int getPageCount() {
        return mPageCount;
    }
    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        invalidate();
    }
    public void setCurrentPageIndex(int currentPageIndex) {
        mCurrentPageIndex = currentPageIndex;
        invalidate();
    }

    public void setSelectedColor(int color){
        mSelectedPaint.setColor(color);
        invalidate();
    }
}
