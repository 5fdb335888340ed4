package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Five stars that the user taps to rate a place. The rating is kept as the position of the last
 * lit star: 0 for one star ... 4 for five, -1 while nothing is rated.
 */
public class RatingBarWithView extends LinearLayout implements View.OnClickListener {

    private float ratingPosition = -1.0F;

    public RatingBarWithView(Context context) {
        super(context);
        init();
    }

    public RatingBarWithView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < RatingTextView.MAX_STARS; i++) {
            TextView star = new TextView(getContext());
            star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
            star.setTag(i);
            star.setOnClickListener(this);
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setRating(-1.0F);
    }

    /**
     * @param position position of the last lit star, from 0 to 4; below 0 lights none
     */
    public void setRating(float position) {
        ratingPosition = position < 0 ? -1.0F : Math.min(position, RatingTextView.MAX_STARS - 1);
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setText(i <= ratingPosition ? "\u2605" : "\u2606");
        }
    }

    public float getRatingPosition() {
        return ratingPosition;
    }

    @Override
    public void onClick(View star) {
        if (isEnabled()) {
            setRating((Integer) star.getTag());
        }
    }
}
