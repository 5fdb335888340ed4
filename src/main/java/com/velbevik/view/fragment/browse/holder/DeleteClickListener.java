/*
 * Forwards a tap on a row's delete button to the callback's onFavoriteClick with the holder's
 * pending id.
 */
package com.velbevik.view.fragment.browse.holder;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    private final PoiViewHolder holder;
    private final PoiViewHolder.Callback callback;

    public DeleteClickListener(PoiViewHolder holder, PoiViewHolder.Callback callback) {
        this.holder = holder;
        this.callback = callback;
    }

    @Override public final void onClick(View v) {
        callback.onFavoriteClick(holder.pendingId);
        // Cleared right after, so a second tap before the next bind passes -1.
        holder.pendingId = -1;
    }
}
