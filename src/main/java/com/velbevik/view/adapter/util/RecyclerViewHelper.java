/*
 * Thin entry point over GridLayoutDecorator.apply. setUp passes its arguments through unchanged,
 * and setUpCompact fixes them to one column without dividers.
 */
package com.velbevik.view.adapter.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.velbevik.view.adapter.layout.GridLayoutDecorator;

/**
 * Sets up the RecyclerView of a list dialog: a list or grid (see GridLayoutDecorator), or a
 * compact list whose rows follow one another without dividers.
 */
public final class RecyclerViewHelper {

    private RecyclerViewHelper() {
    }

    public static void setUp(RecyclerView recyclerView, Context context, boolean withDividers, int columns) {
        GridLayoutDecorator.apply(recyclerView, context, withDividers, columns);
    }

    public static void setUpCompact(RecyclerView recyclerView, Context context) {
        // Same as setUp(view, context, false, 1): a vertical LinearLayoutManager and no decoration
        // added.
        GridLayoutDecorator.apply(recyclerView, context, false, 1);
    }
}
