/*
 * Shows one tab's inventory as a two-column grid backed by RetailInventoryAdapter.
 * getInventoryList parses the inherited sortedInventory into RetailInventoryItem objects and
 * applies sortFavorites. onCreateView hands that list to the adapter and links the adapter back to
 * this fragment for item clicks. The layout manager gives row 0 the full width when a featured
 * item exists, matching the adapter's featured strip, and its smooth scrolls stop with the target
 * at the top.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment class for every item in the RetailInventorySlidingTab
 */

public class RetailInventoryFragment extends BaseSlidingTabFragment {

    private RetailInventoryAdapter mRetailAdapter;

    @Override
    public BaseSlidingTabFragment newInstance(int position, String categoryTitle, String titleID, String poiID) {
        // Called on an existing instance as a factory, it returns a new fragment carrying the
        // tab's arguments.
        RetailInventoryFragment currentFragment = new RetailInventoryFragment();
        currentFragment.setArgs(position, categoryTitle, titleID, poiID);
        return currentFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The list is built fresh on each call, and the adapter copies it.
        mRetailAdapter = new RetailInventoryAdapter(getActivity(), this.tabColorizer, (List<RetailInventoryItem>) this.getInventoryList());
        mRetailAdapter.setSlidingTabFragment(this);
        mRetailAdapter.setRetailInventoryFragment(this);

        mStoreRecyclerView.setAdapter(mRetailAdapter);

        // hasFeaturedItem parses the inventory again, so the span rule and the adapter's row 0
        // both follow the same retailIsFeatured flags.
        mStoreRecyclerView.setLayoutManager(new RetailLayoutManager(hasFeaturedItem()));

        return view;
    }

    @Override
    public void updateStore(JSONArray storeJSONArray) {
        super.updateStore(storeJSONArray);
    }

    @Override
    protected List<? extends CursusInventoryItem> getInventoryList() {
        List<CursusInventoryItem> retailInventoryItems = new ArrayList<>();

        for(int i = 0; i < this.sortedInventory.length(); i++){
            RetailInventoryItem item = new RetailInventoryItem();

            try {
                // Entries that fail to parse are printed and left out, so list indexes can differ
                // from sortedInventory indexes.
                item.parseFromJSONObject(this.sortedInventory.optJSONObject(i), this.favorites);
                retailInventoryItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sortFavorites(retailInventoryItems);

        return retailInventoryItems;
    }

    private boolean hasFeaturedItem() {
        List<RetailInventoryItem> itemList = (List<RetailInventoryItem>) getInventoryList();

        for (RetailInventoryItem inventoryItem : itemList) {
            if(inventoryItem.retailIsFeatured) return true;
        }

        return false;
    }

    @Override
    public int getItemAdjustedPosition(int index) {
        // Positions reported by the adapter already index the inventory list, so they are returned
        // unchanged.
        return index;
    }

    @Override
    public void onFavoriteClicked(CursusInventoryItem inventoryItem, boolean shouldBeFavorite) {

    }

    private class RetailLayoutManager extends GridLayoutManager {

        public RetailLayoutManager(final boolean hasFeatured) {
            super(getActivity(), 2);

            setSpanSizeLookup(new SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A span of 2 out of 2 makes the featured strip fill the whole row, while
                    // every other cell takes one of the two columns.
                    if (position == 0 && hasFeatured) {
                        // Featured Item
                        return 2;
                    } else{
                        //Non-Featured Item
                        return 1;
                    }
                }
            });

        }

        @Override
        public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
            // TopSnappedSmoothScroller lines the target's top up with the list's top, rather than
            // scrolling only as far as needed to bring it into view.
            RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private class TopSnappedSmoothScroller extends LinearSmoothScroller {

            public TopSnappedSmoothScroller(final Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(final int targetPosition) {
                // The scroll direction comes from the enclosing layout manager.
                return RetailLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        }
    }
}
