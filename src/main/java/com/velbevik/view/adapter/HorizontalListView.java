/*
 * Puts one LinearLayout inside the scroll view and fills it with every view the adapter makes. It
 * listens to the adapter, so any change or invalidation refills the row from scratch.
 */
package com.velbevik.view.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of an adapter's views (pictures of a journal entry) that scrolls sideways. The row is
 * built again whenever the adapter's data change.
 */
public class HorizontalListView extends HorizontalScrollView {

    private final LinearLayout row;

    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // As wide as its content, so more views than fit make the row scroll sideways.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            // The old adapter stops notifying this view before the new one is taken.
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    private void fill() {
        row.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // convertView is null, so no view is reused: every fill asks for all views anew. An
            // empty adapter leaves the row empty.
            row.addView(adapter.getView(i, null, row));
        }
    }
}
