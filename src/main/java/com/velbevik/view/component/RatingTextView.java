package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Shows a place's rating out of five as a row of stars, full up to the rating rounded to the
 * nearest whole star, empty after it.
 */
public class RatingTextView extends AppCompatTextView {

    static final int MAX_STARS = 5;

    private float rating;

    public RatingTextView(Context context) {
        super(context);
    }

    public RatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRating(float rating) {
        this.rating = rating;
        int full = Math.max(0, Math.min(MAX_STARS, Math.round(rating)));
        StringBuilder stars = new StringBuilder(MAX_STARS);
        for (int i = 0; i < MAX_STARS; i++) {
            stars.append(i < full ? '\u2605' : '\u2606');
        }
        setText(stars);
    }

    public float getRating() {
        return rating;
    }
}
