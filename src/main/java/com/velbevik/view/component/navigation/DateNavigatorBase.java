/*
 * Wires two views to the abstract onPreviousClicked and onNextClicked hooks. Through update, it
 * stores the list and current index and tells the subclass whether each button should be usable.
 * Moving the index is the subclass's job, and it then calls update again.
 */
package com.velbevik.view.component.navigation;

import android.view.View;

import java.util.List;

/**
 * Previous/next bar over an ordered list (days of a trip, pages of a web view): the two buttons
 * call onPreviousClicked/onNextClicked, and update() lets the subclass enable each button
 * according to whether there is an item before/after the current one.
 *
 * @param <T> type of the items
 */
public abstract class DateNavigatorBase<T> {

    protected final View previousView;

    protected final View nextView;

    /**
     * Kind of navigator given by the subclass (0: pages).
     */
    protected final byte type;

    protected List<T> items;

    /**
     * -1 until the first update call.
     */
    protected int currentIndex = -1;

    public DateNavigatorBase(View previousView, View nextView, byte type) {
        this.previousView = previousView;
        this.nextView = nextView;
        this.type = type;
        previousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreviousClicked();
            }
        });
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
    }

    /**
     * @param items        the items, or null when the subclass knows its own (web history)
     * @param currentIndex index of the item shown, -1 for none
     */
    public void update(List<T> items, int currentIndex) {
        this.items = items;
        this.currentIndex = currentIndex;
        // A null list counts as empty, so both buttons are reported as unusable.
        int count = items == null ? 0 : items.size();
        // Previous is usable only for an index inside the list past the first one, e.g. index 0 of
        // 5 gives false and index 3 gives true.
        updatePreviousState(previousView, currentIndex > 0 && currentIndex < count);
        // Next needs an index before the last one: with 5 items, index 4 gives false, and index -1
        // gives false for both buttons.
        updateNextState(nextView, currentIndex >= 0 && currentIndex < count - 1);
    }

    public abstract void onNextClicked();

    public abstract void onPreviousClicked();

    /**
     * @param more true when there is an item after the current one
     */
    public abstract void updateNextState(View nextButton, boolean more);

    /**
     * @param less true when there is an item before the current one
     */
    public abstract void updatePreviousState(View previousButton, boolean less);
}
