/*
 * Gives every non-header row the spacing on its left and right and half of it above and below, so
 * neighbouring rows sit one full spacing apart. Header rows and views with no adapter position get
 * no offset at all.
 */
package com.velbevik.view.adapter.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velbevik.view.component.adapter.ListAdapterBase;

/**
 * Leaves a margin around the rows of a ListAdapterBase list; section headers keep the full width.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    private final ListAdapterBase adapter;

    public SpacingDecoration(int spacing, ListAdapterBase adapter) {
        this.spacing = spacing;
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || adapter.isHeader(position)) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // With spacing 16 the offsets are 16 left and right and 8 top and bottom, so two stacked
        // rows end up 16 apart.
        outRect.set(spacing, spacing / 2, spacing, spacing / 2);
    }
}
