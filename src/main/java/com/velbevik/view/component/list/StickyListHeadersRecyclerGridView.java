/*
 * A RecyclerView with list-style helpers: visible-position queries that work with either linear or
 * staggered-grid layout managers, scrolling by position, an optional empty view kept in step with
 * the adapter's item count, and a parallax scroll listener. setAdapter moves the internal data
 * observer from the old adapter to the new one, and that observer recomputes the empty view on
 * full changes, inserts and removals.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.ScrollViewParallaxAnim;

public class StickyListHeadersRecyclerGridView extends RecyclerView {

    public StickyListHeadersRecyclerGridView(Context context) {
        super(context);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Never assigned, so null is passed and StaggeredGridLayoutManager allocates a fresh array,
     * one entry per span, on each call.
     */
    private int[] positionBuffer;

    public int getFirstVisiblePosition() {
        try {
            LayoutManager layoutManager = getLayoutManager();
            if (layoutManager != null) {
                if (layoutManager instanceof StaggeredGridLayoutManager) {
                    // For staggered grids this takes the first completely visible item of the
                    // first span, while linear managers report the first partially visible item.
                    int[] positions = ((StaggeredGridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPositions(positionBuffer);
                    if (positions != null && positions.length > 0) {
                        return positions[0];
                    }
                } else if (layoutManager instanceof LinearLayoutManager)
                    return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
        } catch (Exception e) {
        }
        // Returns 0 when there is no layout manager, an unsupported one, no result or any
        // exception, so that case cannot be told apart from item 0.
        return 0;
    }

    public void setSelection(int itmPosition) {
        LayoutManager layoutManager = getLayoutManager();
        // Positions at or beyond the item count are ignored rather than scrolled to.
        if (layoutManager != null && itmPosition < getLayoutManager().getItemCount()) {
            layoutManager.scrollToPosition(itmPosition);
        }

    }

    public void setSelectionNew(int itmPosition) {
        scrollToPositionTop( itmPosition);
    }

    /**
     * An offset of 0 puts the item's top edge at the top of the list; layout managers that are not
     * a LinearLayoutManager are left untouched.
     */
    public final void scrollToPositionTop(int position) {
        if (getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    public int getLastVisiblePosition() {
        try {
            LayoutManager layoutManager = getLayoutManager();
            if (layoutManager != null) {
                if (layoutManager instanceof StaggeredGridLayoutManager) {
                    int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(positionBuffer);
                    if (positions != null && positions.length > 0) {
                        return positions[0];
                    }
                } else if (layoutManager instanceof LinearLayoutManager)
                    return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Uses the same staggered path as getLastVisiblePosition; only the linear path differs,
     * requiring the item to be fully on screen.
     */
    public final int getLastCompletelyVisiblePosition() {
        try {
            LayoutManager layoutManager = getLayoutManager();
            if (layoutManager != null) {
                if (layoutManager instanceof StaggeredGridLayoutManager) {
                    int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastCompletelyVisibleItemPositions(positionBuffer);
                    if (positions != null && positions.length > 0) {
                        return positions[0];
                    }
                } else if (layoutManager instanceof LinearLayoutManager)
                    return ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Only these three callbacks are overridden; item range changes and moves leave the empty view
     * as it is.
     */
    private final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public final void onChanged() {
            updateEmptyView();
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    private View emptyView;

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // The empty view starts hidden; if no adapter is set yet, updateEmptyView returns early
        // and it stays hidden.
        if (emptyView != null)
            emptyView.setVisibility(View.GONE);
        updateEmptyView();
    }

    final void updateEmptyView() {
        if ((emptyView == null) || (getAdapter() == null))
            return;

        // An adapter with zero items shows the empty view, and any other count hides it.
        boolean emptyViewVisible = (getAdapter().getItemCount() == 0);
        emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
    }

    public final void hideEmptyView() {
        if (emptyView != null)
            emptyView.setVisibility(View.GONE);
    }
    public final void showEmptyView() {
        if (emptyView != null)
            emptyView.setVisibility(View.VISIBLE);
    }

    public final void resetAdapter() {
        // setAdapter(null) runs updateEmptyView while the adapter is null, so the empty view keeps
        // its current visibility before the reference is dropped.
        setAdapter(null);
        emptyView = null;
    }

    @Override
    public void setAdapter(Adapter newAdapter) {
        try {
            // Unregister observer from old adapter and register to new adapter.
            Adapter oldAdapter = getAdapter();
            // Detaching from the old adapter first means its later notifications no longer touch
            // this view's empty view.
            if (oldAdapter != null) {
                oldAdapter.unregisterAdapterDataObserver(adapterObserver);
            }
            // Register observer and adapter
            super.setAdapter(newAdapter);
            if (newAdapter != null) {
                newAdapter.registerAdapterDataObserver(adapterObserver);
            }
            // Update empty view state
            updateEmptyView();
        } catch (final Exception e) {
            // Any failure while swapping adapters is handed to AppUtils rather than thrown to the
            // caller.
            AppUtils.handleException(e, false);
        }
    }

    public static final class ParallaxScrollListener extends RecyclerView.OnScrollListener {

        private int scrollOffset = 0;
        private View headerView;

        public ParallaxScrollListener(View headerView) {
            this.headerView = headerView;
        }

        @Override
        public final void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The offset is the sum of dy since this listener started receiving events, not read
            // from the view.
            scrollOffset += dy;

            // The header moves at half the scroll speed with integer division: an offset of 25
            // gives a translation of 12.
            if (headerView != null)
                headerView.setTranslationY(scrollOffset / 2);
            if (listener != null)
                listener.onParallaxScroll(scrollOffset);
        }

        private ScrollViewParallaxAnim.OnParallaxScrollListener listener;
        /**
         * Returns this so the listener can be set while constructing it.
         */
        public final ParallaxScrollListener setListener(ScrollViewParallaxAnim.OnParallaxScrollListener listener) {
            this.listener = listener;

            return this;
        }
    }
}
