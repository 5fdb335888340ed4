package com.velbevik.view.component.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView adapter over a cursor whose rows can be grouped in sections, each opened by a
 * header row (view type 0). Rows have the view type given to the constructor. Adapter positions
 * count the headers; getCursorPosition turns one into the cursor's row (for a header: the first
 * row of its section).
 *
 * @param <VH> the holders
 */
public abstract class ListAdapterBase<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * View type of a section header.
     */
    public static final int TYPE_HEADER = 0;

    /**
     * A section: its number of rows, and the adapter position of its header.
     */
    public static final class Section {
        public final int count;
        public final int firstPosition;

        public Section(int count, int firstPosition) {
            this.count = count;
            this.firstPosition = firstPosition;
        }
    }

    /**
     * Holder of a footer view that binds nothing.
     */
    public static final class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    private Cursor cursor;

    private final int rowType;

    private boolean sectioned;

    private SparseArray<Section> sections = new SparseArray<>();

    private boolean favoriteMode;

    /**
     * @param rowType view type of the cursor's rows
     */
    public ListAdapterBase(Cursor cursor, int rowType) {
        this.cursor = cursor;
        this.rowType = rowType;
    }

    /**
     * Forgets the sections: the list shows no headers until setSections and setSectioned(true).
     */
    protected void initSections() {
        sections = new SparseArray<>();
        sectioned = false;
    }

    public void setSections(SparseArray<Section> sections) {
        this.sections = sections == null ? new SparseArray<Section>() : sections;
        notifyDataSetChanged();
    }

    public void setSectioned(boolean sectioned) {
        if (this.sectioned != sectioned) {
            this.sectioned = sectioned;
            notifyDataSetChanged();
        }
    }

    /**
     * Favourite mode: the rows offer to add their place to the favourites. A change binds the rows
     * again.
     */
    public void setFavoriteMode(boolean favoriteMode) {
        if (this.favoriteMode != favoriteMode) {
            this.favoriteMode = favoriteMode;
            notifyDataSetChanged();
        }
    }

    public boolean isSectioned() {
        return sectioned && sections.size() > 0;
    }

    /**
     * Takes a new cursor and returns the old one, unclosed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * @return the cursor moved to this row, or null when there is no such row
     */
    public Object getItem(int cursorPosition) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(cursorPosition)) {
            return null;
        }
        return cursor;
    }

    private int getCursorCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public int getItemCount() {
        int count = getCursorCount();
        return count == 0 ? 0 : count + (isSectioned() ? sections.size() : 0);
    }

    public boolean isHeader(int position) {
        if (!isSectioned()) {
            return false;
        }
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).firstPosition == position) {
                return true;
            }
        }
        return false;
    }

    public int getCursorPosition(int position) {
        if (!isSectioned()) {
            return position;
        }
        int headersBefore = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).firstPosition < position) {
                headersBefore++;
            }
        }
        return position - headersBefore;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : rowType;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Object row = getItem(getCursorPosition(position));
        onBindCursorViewHolder(holder, (Cursor) row, position);
    }

    /**
     * Id of the group that the cursor's current row belongs to (rows with the same id share a
     * header); NO_ID when the adapter doesn't group.
     */
    protected long getHeaderId(Cursor cursor) {
        return RecyclerView.NO_ID;
    }

    /**
     * Group id of the row at this adapter position.
     */
    public long getHeaderIdAt(int position) {
        Object row = getItem(getCursorPosition(position));
        return row == null ? RecyclerView.NO_ID : getHeaderId((Cursor) row);
    }

    public abstract VH createHeaderViewHolder(ViewGroup group);

    public abstract void bindHeaderViewHolder(VH holder, int cursorPosition);

    /**
     * @param cursor the cursor moved to the row of this position (null past its end)
     * @param position adapter position
     */
    public abstract void onBindCursorViewHolder(VH holder, Cursor cursor, int position);
}
