/*
 * Draws a light grey bar, one density unit tall, just above rows that open a new group. onDraw
 * walks the attached child views, maps each to its adapter position and asks startsSection.
 * startsSection uses the adapter's header rows when it is sectioned, and otherwise compares the
 * group ids of neighbouring rows.
 */
package com.velbevik.view.adapter.decoration;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velbevik.view.component.adapter.ListAdapterBase;

/**
 * Draws a thin line above each section header of a ListAdapterBase list, and between two rows of
 * different groups when the list shows no headers.
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {

    private final ListAdapterBase adapter;

    private final Paint paint = new Paint();

    public SectionDecoration(ListAdapterBase adapter) {
        this.adapter = adapter;
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // One dp in pixels: on a screen of density 2.0 the bar is 2 px tall, filling the strip
        // right above the child's top edge.
        float thickness = parent.getResources().getDisplayMetrics().density;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Position 0 never gets a bar, so the list does not open with a line; a child being
            // removed reports NO_POSITION (-1) and is skipped as well.
            if (position > 0 && startsSection(position)) {
                canvas.drawRect(child.getLeft(), child.getTop() - thickness, child.getRight(), child.getTop(), paint);
            }
        }
    }

    private boolean startsSection(int position) {
        // Positions past the current item count belong to rows the adapter no longer holds, and
        // never start a section.
        if (position >= adapter.getItemCount()) {
            return false;
        }
        if (adapter.isSectioned()) {
            return adapter.isHeader(position);
        }
        // Without headers, a row starts a section when it has a group id that differs from the
        // previous row's: ids 5, 5, 7 put a bar only above the third row.
        long id = adapter.getHeaderIdAt(position);
        return id != RecyclerView.NO_ID && id != adapter.getHeaderIdAt(position - 1);
    }
}
