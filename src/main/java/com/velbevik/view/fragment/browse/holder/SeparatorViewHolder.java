/*
 * Holds a section header row for a staggered grid: it colors the header text view once from
 * resources, and setSeparatorText sets its label on each bind.
 */
package com.velbevik.view.fragment.browse.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;

public final class SeparatorViewHolder extends RecyclerView.ViewHolder {
    final TextView separatorView;

    public SeparatorViewHolder(View itemView) {
        super(itemView);

        separatorView = (TextView) itemView.findViewById(R.id.separatorLL);

        Context ctx = itemView.getContext();
        separatorView.setBackgroundColor(AppUtils.getColor(ctx, R.color.TGTopBarBkgColor));
        separatorView.setTextColor(AppUtils.getColor(ctx, R.color.bottomBarTextIconColor));

        // separators span the full width of the grid
        StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Without full span the header would fill a single column; the new params also replace any
        // inflated ones, giving match-parent width and wrap-content height.
        lp.setFullSpan(true);
        itemView.setLayoutParams(lp);
    }

    public final void setSeparatorText(String separator) {
        separatorView.setText(separator);
    }

}
