/*
 * Feeds a store tab's grid. When any item is featured, row 0 holds a horizontal list of all
 * featured items and each later row shows one non-featured item; otherwise every row is a
 * non-featured item. The constructor splits the given list into featured and non-featured copies
 * and keeps the full list, in its given order, in allItems. Clicks from either kind of row end in
 * retailItemSelected. That method maps the item back to its position in allItems and passes it to
 * the fragment set through setRetailInventoryFragment.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welsanix.sky.grabsdk.commonclasses.CursusSmoothScroller;
import com.welsanix.sky.grabsdk.component.CursusTabColorizer;
import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RetailInventoryAdapter extends RecyclerView.Adapter<RetailInventoryAdapter.RetailViewHolder> {

    private final int VIEW_TYPE_FEATURED = 1;
    private final int VIEW_TYPE_ITEM = 2;

    private WeakReference<RetailInventoryFragment> mWeakFragment;

    private BaseSlidingTabFragment mSlidingTabFragment;
    private List<RetailInventoryItem> notFeaturedItemsList;
    private List<RetailInventoryItem> featuredItemsList;
    private List<RetailInventoryItem> allItems;

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private CursusTabColorizer mTabColorizer;

    public RetailInventoryAdapter(final Context context, final CursusTabColorizer tabColorizer, final List<RetailInventoryItem> itemsList) {
        // Copies are taken, so adding to or removing from the caller's list later does not change
        // these lists.
        allItems = new ArrayList<>(itemsList);
        notFeaturedItemsList = new ArrayList<>(itemsList);

        // Copy featured items from the list
        featuredItemsList = new LinkedList<>();

        for(RetailInventoryItem item : notFeaturedItemsList) {
            if(item.retailIsFeatured) {
                featuredItemsList.add(item);
            }
        }

        //Remove all of the featuredItems from the list;
        notFeaturedItemsList.removeAll(featuredItemsList);

        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mTabColorizer = tabColorizer;
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                // Row 0 is the featured strip only when at least one item is featured.
                return featuredItemsList.size() > 0 ? VIEW_TYPE_FEATURED : VIEW_TYPE_ITEM;
            default:
                return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public RetailViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = null;
        if(viewType == VIEW_TYPE_FEATURED) {
            view = mLayoutInflater.inflate(R.layout.retail_store_featured_items_list, parent, false);
        } else if(viewType == VIEW_TYPE_ITEM){
            view = mLayoutInflater.inflate(R.layout.retail_inventory_item_cell, parent, false);
        }

        // Both view types use one holder class, and views that a layout lacks are left null by
        // findViewById.
        return new RetailViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final RetailViewHolder holder, final int position) {
        switch (position) {
            case 0:
                if(featuredItemsList.size() > 0) {
                    // A new featured adapter is made on each bind of row 0. Its mainAdapter link
                    // routes featured clicks back to retailItemSelected.
                    final RetailInventoryFeaturedItemsAdapter mFeaturedItemsAdapter = new RetailInventoryFeaturedItemsAdapter(mContext, holder.mFeaturedItemsList, featuredItemsList);
                    mFeaturedItemsAdapter.mainAdapter = RetailInventoryAdapter.this;

                    holder.mFeaturedItemsList.setAdapter(mFeaturedItemsAdapter);
                    holder.mFeaturedItemsList.setLayoutManager(new CursusSmoothScroller(mContext, LinearLayout.HORIZONTAL, false));
                    break;
                }
            // Also reached by falling through from case 0 when there are no featured items.
            default:
                // The featured strip takes one row, so positions shift by one. With featured
                // items, position 3 shows notFeaturedItemsList index 2; without them, position 3
                // shows index 3.
                holder.setupNonFeaturedItem(this.notFeaturedItemsList.get(position - (this.featuredItemsList.size() > 0 ? 1 : 0)));
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        // For example, 2 featured and 5 other items give 6 rows: one strip plus five cells.
        if(featuredItemsList.size() > 0) size ++;
        size += this.notFeaturedItemsList.size();

        return size;
    }

    private void updateDataset() {
        this.notifyDataSetChanged();
    }

    public void retailItemSelected(final RetailInventoryItem item) {
        // setRetailInventoryFragment must have been called first, because mWeakFragment is
        // dereferenced without a null check. If the fragment has been collected, the click is
        // dropped.
        if(mWeakFragment.get() != null && allItems.size() > 0) {
            RetailInventoryFragment mFragment = mWeakFragment.get();
            // The position is taken in allItems, which is the constructor's original order
            // including featured items, not the adapter row. An item that is not found is ignored.
            int position = allItems.indexOf(item);
            if(position != -1) mFragment.onStoreItemClicked(position);
        }
    }

    public void setSlidingTabFragment(final BaseSlidingTabFragment fragment) {
        this.mSlidingTabFragment = fragment;
    }

    public void setRetailInventoryFragment(final RetailInventoryFragment fragment) {
        mWeakFragment = new WeakReference<>(fragment);
    }

    class RetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RetailInventoryItem currentItem;
        int viewType;

        RecyclerView mFeaturedItemsList;
        ImageView mThumbnail;
        StyledTextView mNoImage;
        StyledTextView mItemName;
        ImageView mTaxFree;
        StyledTextView mItemPrice;

        public RetailViewHolder(final View itemView, final int viewType) {
            super(itemView);
            this.viewType = viewType;

            this.mFeaturedItemsList = (RecyclerView) itemView.findViewById(R.id.retail_store_featured_items_list);
            this.mThumbnail = (ImageView) itemView.findViewById(R.id.retail_inventory_item_cell_thumbnail);
            this.mNoImage = (StyledTextView) itemView.findViewById(R.id.retail_inventory_item_cell_no_image);
            this.mItemName = (StyledTextView) itemView.findViewById(R.id.retail_inventory_item_cell_name);
            this.mTaxFree = (ImageView) itemView.findViewById(R.id.retail_inventory_item_cell_taxfree);
            this.mItemPrice = (StyledTextView) itemView.findViewById(R.id.retail_inventory_item_cell_price);

            // Only plain item rows are clickable here; featured cells get their clicks through
            // their own adapter.
            if(viewType == VIEW_TYPE_ITEM) itemView.setOnClickListener(this);
        }

        /* View.OnClickListener */
        @Override
        public void onClick(final View v) {
            //Handle the click
            if(currentItem != null) retailItemSelected(currentItem);
        }

        public void setupNonFeaturedItem(final RetailInventoryItem retailItem) {
            this.currentItem = retailItem;

            // The holder may be recycled, so the placeholder is shown and the old image is cleared
            // before any new load.
            this.mNoImage.setVisibility(View.VISIBLE);
            this.mThumbnail.setImageDrawable(null);
            String thumbNailUrl = retailItem.thumbnailImageUrl();
            if(thumbNailUrl != null) {
                final Resources r = mContext.getResources();
                final WeakReference<ImageView> theImageView = new WeakReference<>(this.mThumbnail);
                if(!StringHelpers.isNullOrEmpty(thumbNailUrl)) {
                    //Encode spaces in the image URL
                    thumbNailUrl = thumbNailUrl.replace(" ", "%20");

                    Grab.getInstance().getImageLoader().get(thumbNailUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            // The currentItem == retailItem check drops a late response once the
                            // holder has been rebound to another item. The weak reference lets the
                            // ImageView be released while the request is pending.
                            if(theImageView.get() != null && response.getBitmap() != null && currentItem == retailItem) {
                                BitmapDrawable dr = new BitmapDrawable(r, response.getBitmap());
                                theImageView.get().setImageDrawable(dr);
                                mNoImage.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //Don't care
                        }
                    });
                }
            }

            this.mTaxFree.setVisibility(retailItem.retailTaxFree ? View.VISIBLE : View.GONE);
            this.mItemName.setText(retailItem.getInventoryItemName());
            // The price comes from firstSubItemCost, formatted with the current airport's currency
            // symbol.
            this.mItemPrice.setText(CurrencyFormatter.format(retailItem.firstSubItemCost, CursusData.retrieveCurrencySymbolForCurrentAirport()));
        }
    }
}
