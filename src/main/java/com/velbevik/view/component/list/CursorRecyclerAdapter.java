package com.velbevik.view.component.list;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * Base class for Adapters that use a Cursor as their data source.
 * <p>
 * The Cursor passed to this Adapter should have a column named _id
 * which contains a unique ID for each row representing an item in this
 * Adapter.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    // Adapter position that is currently left out, or -1
    private int hiddenPosition = -1;

    public final Cursor getCursor() { return cursor; }
    /**
     * Only one item can be hidden; a second call replaces the first without restoring it. The
     * count drops by one until resetHiddenPosition or swapCursor.
     */
    public final void hideItem(int position) { hiddenPosition= position; notifyItemRemoved(position); }

    /**
     * Implement this to bind your ViewHolder to the item in this adapter
     * specified by the position parameter.
     *
     * @param viewHolder ViewHolder to bind the data to.
     * @param cursor     cursor, moved to the row being bound
     * @param position   cursor row of the item that should be bound
     */
    public abstract void bindView(VH viewHolder, Cursor cursor, int position);

    private DataSetObserver changeObserver;

    private boolean dataValid;
    private int idColumnIndex;

    public CursorRecyclerAdapter(final Cursor cursor) {
        this.cursor = cursor;
        dataValid = cursor != null;
        // Here a missing _id column gives -1, whereas swapCursor throws instead.
        idColumnIndex = dataValid ? this.cursor.getColumnIndex(BaseColumns._ID) : -1;
        changeObserver = new ChangeObserver();
        if (null != this.cursor) {
            this.cursor.registerDataSetObserver(changeObserver);
        }
    }

    @Override
    public void setHasStableIds(final boolean hasStableIds) {
        // Stable ids are always on whatever is passed, since ids come from the _id column.
        super.setHasStableIds(true);
    }

    @Override
    public long getItemId(final int position) {
        // Uses the raw cursor row, not the position adjusted for a hidden item.
        if (dataValid && (null != cursor) && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumnIndex);
        } else {
            return 0;
        }
    }

    /**
     * Returns the shared cursor moved to the row, not a copy; the next move changes what the
     * caller sees.
     */
    public final Object getItem(final int position) {
        if (dataValid && (null != cursor)) {
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        if (dataValid && (null != cursor)) {
            return cursor.getCount() - ((hiddenPosition >= 0) ? 1 : 0);
        } else {
            return 0;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the cursor on detach unregisters the observer; the old cursor is not closed
        // here.
        swapCursor(null);
    }

    protected final boolean isPositionValid(int position) {
        return dataValid
                && (null != cursor)
                && cursor.moveToPosition(position);
    }

    public final void resetHiddenPosition() {
        hiddenPosition= -1;
    }

    public Cursor swapCursor(final Cursor newCursor) {
        // Cleared even when the same cursor is passed and nothing else changes.
        hiddenPosition= -1;

        if (newCursor == cursor) {
            // Returning null for the same cursor tells the caller there is nothing old to close.
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null && changeObserver != null) {
            oldCursor.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (changeObserver != null) {
                cursor.registerDataSetObserver(changeObserver);
            }
            idColumnIndex = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            dataValid = true;
            notifyDataSetChanged();
        } else {
            idColumnIndex = -1;
            dataValid = false;
            notifyDataSetChanged();
        }

        // The old cursor is handed back unclosed; the caller owns it.
        return oldCursor;
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        // With a hidden position, rows after it shift up one: for hidden 2, adapter position 2
        // binds row 3 and position 4 binds row 5.
        if (hiddenPosition != -1) {
            if (hiddenPosition == position) {
                // At the hidden slot the next row is bound, including the last cursor row.
                if (isPositionValid(position+1))
                    bindView(holder, cursor, position+1);
            } else if (position < hiddenPosition) {
                if (isPositionValid(position))
                    bindView(holder, cursor, position);
            } else if (position > hiddenPosition) {
                if (isPositionValid(position+1))
                    bindView(holder, cursor, position+1);
            }
        } else {
            if (isPositionValid(position))
                bindView(holder, cursor, position);
        }
    }

    private final class ChangeObserver extends DataSetObserver {

        @Override
        public final void onChanged() {
            super.onChanged();
            // A requery makes the data valid again; invalidation below empties the list without
            // dropping the cursor.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }

    }

    protected void releaseCursor() {
        swapCursor(null);
    }

    public interface CursorListener {
        void onCursorChanged(Cursor c);
    }
}
