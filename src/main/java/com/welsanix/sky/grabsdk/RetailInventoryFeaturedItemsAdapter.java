/*
 * Fills the horizontal featured-items strip shown in row 0 of RetailInventoryAdapter. Each cell
 * shows an item's thumbnail, loaded through the shared image loader. Each cell is sized at bind
 * time from the width of the RecyclerView passed to the constructor, so one cell nearly fills the
 * strip, with wide outer margins. A click is passed to mainAdapter, which has to be assigned after
 * construction for clicks to reach the fragment.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RetailInventoryFeaturedItemsAdapter extends RecyclerView.Adapter<RetailInventoryFeaturedItemsAdapter.RetailInventoryFeaturedItemViewHolder> {

    private final int ITEMS_MARGIN = 10; // in dp

    private Context context;
    private RecyclerView mRecyclerView;
    private LayoutInflater mLayoutInflater;
    List<RetailInventoryItem> items;

    public RetailInventoryAdapter mainAdapter;

    public RetailInventoryFeaturedItemsAdapter(final Context context, final RecyclerView recyclerView, final List<RetailInventoryItem> itemsList) {
        // A copy is kept, so later changes to the list passed in do not change this adapter's
        // items.
        items = new ArrayList<>(itemsList);

        this.context = context;
        this.mRecyclerView = recyclerView;

        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public RetailInventoryFeaturedItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = mLayoutInflater.inflate(R.layout.retail_store_featured_item, parent, false);
        return new RetailInventoryFeaturedItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RetailInventoryFeaturedItemViewHolder holder, final int position) {
        holder.setupForItem(items.get(position));

        ViewGroup.MarginLayoutParams itemViewParams = (ViewGroup.MarginLayoutParams)holder.itemView.getLayoutParams();
        // mWidth is 10dp in pixels. At density 2 it is 20px, which gives a 60px outer margin on
        // the first and last cells.
        int mWidth = dp2px(ITEMS_MARGIN);

        // The first cell gets a wide left margin, the last cell a wide right margin
        itemViewParams.setMargins((int)(mWidth *  ((position == 0) ? 3 : 0)),
                0,
                (int)(mWidth * ((position == items.size() - 1) ? 3 : 0)),
                0);

        // RecyclerView width minus both wide margins
        itemViewParams.width = mRecyclerView.getWidth() - mWidth * 3 * 2;

        holder.itemView.setLayoutParams(itemViewParams);
    }

    private int dp2px(float dp) {
        // Converts using the device's display metrics, and the result is truncated to an int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class RetailInventoryFeaturedItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RetailInventoryItem showingItem;
        ImageView imageView;

        public RetailInventoryFeaturedItemViewHolder(final View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.retail_store_feature_item_imageview);
            itemView.setOnClickListener(this);
        }

        public void setupForItem(final RetailInventoryItem item) {
            this.showingItem = item;

            this.imageView.setTag(item.getInventoryItemId());
            // The image is cleared first so a recycled cell does not keep the previous item's
            // image while the new one loads.
            this.imageView.setImageDrawable(null);

            final Resources r = context.getResources();
            final String thumbUrl = item.thumbnailImageUrl();
            if(!StringHelpers.isNullOrEmpty(thumbUrl)) {
                Grab.getInstance().getImageLoader().get(thumbUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // The showingItem == item check ignores a response that arrives after the
                        // cell has been rebound to a different item.
                        if(response.getBitmap() != null && showingItem == item) {
                            BitmapDrawable dr = new BitmapDrawable(r, response.getBitmap());
                            imageView.setImageDrawable(dr);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Don't care
                    }
                });
            }
        }

        /* View.OnClickListener */
        @Override
        public void onClick(final View v) {
            if(showingItem != null) {
                // Without mainAdapter the click is ignored.
                if(mainAdapter != null) mainAdapter.retailItemSelected(showingItem);
            }
        }
    }
}
