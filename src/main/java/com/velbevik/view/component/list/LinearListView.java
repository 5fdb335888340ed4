/*
 * Lays out every item of a classic Adapter as direct children of a LinearLayout, rebuilding all
 * children whenever the adapter reports a change. setAdapter registers a private observer and
 * triggers a first build; the observer reuses the previous children, in order, as convert views
 * for getView.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearListView extends LinearLayout {
    Adapter adapter;

    public LinearListView(final Context context, final AttributeSet attrSet) {
        super(context, attrSet);
    }

    AdapterObserver observer = new AdapterObserver(this);

    private boolean observerRegistered;

    public LinearListView(final Context context) {
        super(context);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(final Adapter _adapter) {
        if (adapter != null && observerRegistered) {
            adapter.unregisterDataSetObserver(observer);
            observerRegistered = false;
        }

        // A null adapter only detaches the observer; the adapter field and the current children
        // stay as they are.
        if (_adapter == null)
            return;

        adapter= _adapter;
        adapter.registerDataSetObserver(observer);
        observerRegistered = true;

        // Children are cleared before the first build, so the new adapter gets no old views to
        // reuse.
        removeAllViews();
        observer.onChanged();
    }

    private final class AdapterObserver extends DataSetObserver {
        LinearListView listView;

        public AdapterObserver(final LinearListView listView) {
            this.listView= listView;
        }

        @Override
        public final void onChanged() {
            // Snapshots the children before removing them; with 3 old children and 5 items,
            // positions 0-2 get an old view and positions 3-4 get null.
            final List<View> cacheViews = new ArrayList<>(listView.getChildCount());
            for (int i = 0; i < listView.getChildCount(); i++) {
                cacheViews.add(listView.getChildAt(i));
            }

            Iterator<View> cacheIterator= cacheViews.iterator();
            listView.removeAllViews();
            View cacheView;
            for (int i= 0; i < listView.adapter.getCount(); i++) {
                cacheView= cacheIterator.hasNext() ? cacheIterator.next() : null;
                listView.addView(listView.adapter.getView(i, cacheView, listView));
            }

            super.onChanged();
        }

        @Override
        public final void onInvalidated() {
            listView.removeAllViews();
            super.onInvalidated();
        }
    }
}
