/*
 * Base holder for a list fed by a Cursor: the caller moves the cursor to a row, and subclasses
 * read its columns in bind.
 */
package com.velbevik.view.component.list.holder;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row of a cursor-backed list that fills its views from the cursor's current row.
 */
public abstract class CursorViewHolder extends RecyclerView.ViewHolder {

    public CursorViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * @param cursor moved to this holder's row
     */
    public abstract void bind(Cursor cursor);
}
