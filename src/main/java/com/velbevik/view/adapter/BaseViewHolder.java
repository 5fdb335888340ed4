package com.velbevik.view.adapter;

import android.support.v7.widget.RecyclerView;
public class BaseViewHolder extends RecyclerView.ViewHolder {
}
