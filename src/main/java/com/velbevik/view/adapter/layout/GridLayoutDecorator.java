/*
 * Static helper that picks the layout manager from the column count and, on request, adds the
 * platform's vertical divider decoration.
 */
package com.velbevik.view.adapter.layout;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Sets up a RecyclerView as a vertical list (one column) or grid (several columns), with or
 * without divider lines between the rows.
 */
public final class GridLayoutDecorator {

    private GridLayoutDecorator() {
    }

    public static void apply(RecyclerView recyclerView, Context context, boolean withDividers, int columns) {
        // 0, 1 or a negative count all give a single vertical column, while 3 gives a three-column
        // grid.
        if (columns <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        }
        if (withDividers) {
            // Decorations stack on the view: each call adds one more divider, so a view set up
            // twice with dividers carries two of them.
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        }
    }
}
