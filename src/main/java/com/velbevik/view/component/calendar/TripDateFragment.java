/*
 * Shows a date selector inside a fragment and exposes its current selection. The selector is built
 * in onCreateView only when the parent fragment or, failing that, the activity implements
 * DateSelector.DateSelectionListener, so every accessor falls back to -1, false or null while it
 * is absent.
 */
package com.velbevik.view.component.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.view.editor.DateSelector;
import com.velbevik.view.fragment.BaseFragment3;

import java.util.Date;

/**
 * A fragment hosting a date selector.
 */
public class TripDateFragment extends BaseFragment3 {

    private DateSelector selector;

    public TripDateFragment() {
    }

    protected int getLayoutId() {
        return R.layout.trip_date_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);

        // The listener is taken from the parent fragment first, then from the activity
        DateSelector.DateSelectionListener listener = null;
        // The parent fragment wins when both it and the activity implement the listener; with
        // neither, no selector is made.
        if (getParentFragment() instanceof DateSelector.DateSelectionListener) {
            listener = (DateSelector.DateSelectionListener) getParentFragment();
        } else if (getActivity() instanceof DateSelector.DateSelectionListener) {
            listener = (DateSelector.DateSelectionListener) getActivity();
        }

        if (listener != null) {
            selector = new DateSelector(rootView, DatabaseManager.getInstance(getActivity().getApplicationContext()), listener, isRangeEnabled(), false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset happens only if onCreateView created a selector.
        if (selector != null) selector.reset();
    }

    /**
     * Subclasses can override this to pass true as the range flag to the DateSelector constructor.
     */
    protected boolean isRangeEnabled() {
        return false;
    }

    /**
     * Turns the zero-based index into a one-based day: index 0 gives 1, and -1 (no selector)
     * passes through unchanged.
     */
    public final int getDisplayDay() {
        int pos = getPosition();
        return (pos == -1) ? -1 : pos + 1;
    }

    public final int getPosition() {
        return (selector == null) ? -1 : selector.getSelectedIndex();
    }

    public final boolean isSelected() {
        return (selector == null) ? false : selector.hasPicker();
    }

    public final Date getDate() {
        return (selector == null) ? null : selector.getSelectedDate();
    }

    public final void setPosition(int position) {
        if (selector  == null)
            return ;

        selector.selectIndex(position);
    }
}
