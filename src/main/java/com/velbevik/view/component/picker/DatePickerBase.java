/*
 * Keeps the chosen index over a fixed list. Both arrows call select with one step less or more,
 * and select accepts only an index inside the list that differs from the current one; refresh then
 * redraws the label and both arrows. The starting index isn't checked, so it may lie outside the
 * list until an arrow moves it.
 */
package com.velbevik.view.component.picker;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * Chooses one item of a list with a previous and a next arrow around a label that shows the
 * chosen item. An arrow that can move is drawn in the selected colour, one at the end of the list
 * in the normal colour and disabled. An index outside the list shows an empty label.
 *
 * @param <T> type of the items; the label shows their toString()
 */
public abstract class DatePickerBase<T> {

    private final List<T> items;

    private final View previousButton;

    private final View nextButton;

    private final TextView label;

    private int selectedIndex;

    public DatePickerBase(List<T> items, View previousButton, View nextButton, int selectedIndex, TextView label) {
        this.items = items;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.label = label;
        this.selectedIndex = selectedIndex;
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer-class qualifier reads the field, not the constructor argument of the
                // same name, which would stay fixed.
                select(DatePickerBase.this.selectedIndex - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(DatePickerBase.this.selectedIndex + 1);
            }
        });
        refresh();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void select(int index) {
        // A tap at either end gives an index outside the list, which is ignored, so nothing is
        // redrawn.
        if (index >= 0 && index < items.size() && index != selectedIndex) {
            selectedIndex = index;
            refresh();
        }
    }

    private void refresh() {
        boolean inList = selectedIndex >= 0 && selectedIndex < items.size();
        label.setText(inList ? String.valueOf(items.get(selectedIndex)) : "");
        // With 3 items and index 2, previous can move and next can't; with index -1, previous is
        // disabled while next is enabled, since -1 < 2.
        setArrowState(previousButton, selectedIndex > 0);
        setArrowState(nextButton, selectedIndex < items.size() - 1);
    }

    private void setArrowState(View arrow, boolean canMove) {
        arrow.setEnabled(canMove);
        // Only text arrows get a colour; other views are only enabled or disabled.
        if (arrow instanceof TextView) {
            Context context = arrow.getContext();
            ((TextView) arrow).setTextColor(canMove ? getSelectedColor(context) : getNormalColor(context));
        }
    }

    protected abstract int getSelectedColor(Context context);

    protected abstract int getNormalColor(Context context);
}
