/*
 * Feeds a RecyclerView slideshow with one image view per URL in a RetailInventoryItem's
 * retailImageUrls, and reads that list live for both the item count and binding. Each view holder
 * remembers the URL it was last bound to and asks the shared Volley ImageLoader from Grab for the
 * bitmap. The callback drops a result if the view is gone or the holder now shows a different URL.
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

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;

public class RetailSlidingImageAdapter extends RecyclerView.Adapter<RetailSlidingImageAdapter.RetailSlidingViewHolder> {

    private Resources mResources;
    private LayoutInflater mLayoutInflater;
    private RetailInventoryItem mCurrentItem;

    public RetailSlidingImageAdapter(Context context, RetailInventoryItem currentItem) {
        mCurrentItem = currentItem;
        mLayoutInflater = LayoutInflater.from(context);
        mResources = context.getResources();
    }

    @Override
    public RetailSlidingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.retail_shopping_slideshow_image, parent, false);
        return new RetailSlidingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RetailSlidingViewHolder holder, int position) {
        // Position indexes straight into retailImageUrls, so the list must not shrink without
        // notifying the adapter.
        holder.setupItem(mCurrentItem.retailImageUrls.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mCurrentItem.retailImageUrls.size();
    }

    class RetailSlidingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        String boundUrl;

        public RetailSlidingViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            // The whole inflated view is cast, so the layout's root element itself must be an
            // ImageView.
            imageView = (ImageView) view;
        }

        public void setupItem(final String imageUrl, int position) {
            boundUrl = imageUrl;
            if (StringHelpers.isNullOrEmpty(imageUrl)) return;

            // The weak reference keeps a pending request from holding the view alive after it is
            // discarded.
            final WeakReference<ImageView> weakImageView = new WeakReference<>(imageView);
            Grab.getInstance().getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (weakImageView.get() == null) return;
                    // The holder may have been rebound to another URL since this request started.
                    if (!imageUrl.equals(boundUrl)) return;
                    // Volley may call back immediately with a null bitmap before the real one
                    // arrives, so only non-null bitmaps replace the image.
                    if (response.getBitmap() != null) {
                        BitmapDrawable imageDrawable = new BitmapDrawable(mResources, response.getBitmap());
                        weakImageView.get().setImageDrawable(imageDrawable);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }

        @Override
        public void onClick(View v) {

        }
    }
}
