/*
 * Plain RecyclerView holder that keeps only the row view it is given.
 */
package com.velbevik.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
