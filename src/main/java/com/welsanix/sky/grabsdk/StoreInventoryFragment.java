/*
 * Shows one tab of inventory items in a RecyclerView built on the base fragment's view. The rows
 * come from getInventoryList in display order, which can differ from the order of sortedInventory.
 * A tap therefore finds the item's index in sortedInventory by id and passes that index to the
 * base class's onStoreItemClicked. A favourite toggle sends only the item id to the shared click
 * listener.
 */
package com.welsanix.sky.grabsdk;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welsanix.sky.grabsdk.util.CursusInventoryItemUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * One tab of a food store's menu: a row per item (name, description, price); items outside their
 * serving hours are dimmed. A tap goes through BaseSlidingTabFragment's store, time and cart checks.
 */
public class StoreInventoryFragment extends BaseSlidingTabFragment<CursusInventoryItem> {

    /**
     * Captured once per view build. The adapter reads this list, not sortedInventory, so both must
     * hold the same items for taps to resolve.
     */
    private List<? extends CursusInventoryItem> mItems;

    @Override
    public BaseSlidingTabFragment newInstance(int position, String inventoryJSON, String waypointId, String favorites) {
        StoreInventoryFragment fragment = new StoreInventoryFragment();
        fragment.setArgs(position, inventoryJSON, waypointId, favorites);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class creates the view and mStoreRecyclerView, so it must run before the
        // recycler view is used below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mItems = getInventoryList();
        // mStoreRecyclerView comes from the base class and is used here as a RecyclerView with a
        // vertical list layout.
        RecyclerView recyclerView = (RecyclerView) mStoreRecyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ItemAdapter());
        return view;
    }

    @Override
    public int getItemAdjustedPosition(int position) {
        // Returns the position unchanged; no row offset is applied.
        return position;
    }

    /**
     * The list puts favourites first, so a row is mapped back to the item's index in the tab's
     * inventory by its id.
     */
    private int inventoryIndexOf(CursusInventoryItem item) {
        // A linear scan that compares id strings, where the first match wins: an item with id "42"
        // stored at index 3 returns 3.
        for (int i = 0; i < sortedInventory.length(); i++) {
            JSONObject json = sortedInventory.optJSONObject(i);
            if (json != null && item.getInventoryItemId().equals(json.optString("inventoryItemID"))) {
                return i;
            }
        }
        // With no match, -1 is returned and the tap is ignored.
        return -1;
    }

    @Override
    public void onFavoriteClicked(CursusInventoryItem item, boolean checked) {
        // The checked flag is not passed on; only the item id reaches the listener, and nothing
        // happens when no listener is set.
        if (slidingTabFragmentClickListener != null) {
            slidingTabFragmentClickListener.onSlidingTabFragmentFavoriteClicked(item.getInventoryItemId());
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.store_inventory_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final CursusInventoryItem item = mItems.get(position);
            holder.name.setText(item.getInventoryItemName());
            holder.description.setText(item.getInventoryItemDescription());
            // An empty description is hidden, so the row shrinks to the name and price.
            holder.description.setVisibility(StringHelpers.isNullOrEmpty(item.getInventoryItemDescription()) ? View.GONE : View.VISIBLE);
            // The cost string is shown as given and is not formatted here.
            holder.price.setText(item.getInventoryItemCost());
            // Dimming is visual only; a dimmed item stays tappable, and the base class's checks
            // decide what the tap does.
            holder.itemView.setAlpha(CursusInventoryItemUtil.inAvailableTimeWindow(item, getStoreJsonObject()) ? 1f : 0.5f);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at tap time, so it reflects sortedInventory as it is
                    // when the row is tapped.
                    int index = inventoryIndexOf(item);
                    if (index >= 0) {
                        onStoreItemClicked(index);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The list is null before onCreateView, and the count is then 0.
            return mItems == null ? 0 : mItems.size();
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        final StyledTextView name;
        final StyledTextView description;
        final StyledTextView price;

        ItemViewHolder(View itemView) {
            super(itemView);
            name = (StyledTextView) itemView.findViewById(R.id.store_inventory_item_name);
            description = (StyledTextView) itemView.findViewById(R.id.store_inventory_item_description);
            price = (StyledTextView) itemView.findViewById(R.id.store_inventory_item_price);
        }
    }
}
