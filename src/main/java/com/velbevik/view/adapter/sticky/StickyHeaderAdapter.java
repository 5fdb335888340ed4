/*
 * Contract between a list adapter and the code that draws its headers. Implementers supply the
 * four abstract methods. The defaults describe the plain case, where every position is both an
 * item and a header position: each mapping method returns its argument unchanged, and both
 * header-id lookups fall back to getHeaderId.
 */
package com.velbevik.view.adapter.sticky;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter whose list has header rows (titles of groups): it says which rows are headers, the
 * group of each row, and makes the view of a header. Without sections of their own, item and
 * header positions are the same and there is one column.
 */
public interface StickyHeaderAdapter {

    boolean isHeader(int position);

    long getHeaderId(int position);

    RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    default boolean hasStickyHeaders() {
        return true;
    }

    /**
     * Follows hasStickyHeaders unless overridden, so an adapter that turns sticky headers off also
     * reports no headers.
     */
    default boolean hasHeaders() {
        return hasStickyHeaders();
    }

    /**
     * One header and one column unless an adapter with sections of its own overrides these.
     */
    default int getHeaderCount() {
        return 1;
    }

    default int getColumnCount() {
        return 1;
    }

    default long getItemHeaderId(int itemPosition) {
        return getHeaderId(itemPosition);
    }

    default long getHeaderIdForPosition(int position) {
        return getHeaderId(position);
    }

    default int getHeaderPosition(int itemIndex) {
        return itemIndex;
    }

    default int getItemIndex(int itemPosition) {
        return itemPosition;
    }

    default int getPositionForSection(int sectionIndex) {
        return sectionIndex;
    }

    default int getSectionForPosition(int position) {
        return position;
    }
}
