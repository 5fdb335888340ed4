/*
 * Checkable text view whose on/off flag lives in a plain field and reaches the drawable state.
 * setChecked and toggle change the flag and ask for a drawable-state refresh, and
 * onCreateDrawableState adds state_checked while the flag is on. isActive and isChecked read the
 * same flag.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * Text button with an on/off state (add to / remove from a list, a chosen transport mode). The
 * state is the view's checked drawable state, so its background selector shows it.
 */
public class AddRemoveButtonTextView extends AppCompatTextView implements Checkable {

    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checked;

    public AddRemoveButtonTextView(Context context) {
        super(context);
    }

    public AddRemoveButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddRemoveButtonTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change triggers a refresh, so setting the same value twice causes no redraw.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * True while the button is on.
     */
    public boolean isActive() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked; mergeDrawableStates writes into that free
        // slot, which is why the array is asked for with extraSpace + 1.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
