/*
 * Inflates or reuses a row, then sets the icon, colours, label and activated state from the
 * ListItem at that position. The layout comes from getLayoutId so subclasses can swap it.
 */
package com.velbevik.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.FontUtils;
import com.velbevik.view.list.ListItem;

import java.util.List;

/**
 * Rows of a choice list: each ListItem shows its icon glyph (iconITV, in the icon font and the
 * item's icon colour) and its label (itemBtn1). With showSelection, a row is drawn in the
 * activated state while its item is selected. Subclasses may give another row layout with the
 * same two views.
 */
public class ItemArrayAdapter extends ArrayAdapter<ListItem> {

    private final boolean showSelection;

    public ItemArrayAdapter(List<ListItem> items, boolean showSelection, Context context) {
        // Resource 0 is passed because getView inflates its own layout, so ArrayAdapter's default
        // view is not used.
        super(context, 0, items);
        this.showSelection = showSelection;
    }

    public int getLayoutId() {
        return R.layout.list_view_v3_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(getLayoutId(), parent, false);
        ListItem item = getItem(position);
        TextView iconView = (TextView) row.findViewById(R.id.iconITV);
        TextView titleView = (TextView) row.findViewById(R.id.itemBtn1);
        // Either view may be missing from a layout; it is then skipped.
        if (iconView != null) {
            iconView.setTypeface(FontUtils.getIconTypeface(getContext()));
            iconView.setText(item.icon);
            // A zero colour leaves the view's current text or background colour as it is.
            if (item.iconColor != 0) {
                iconView.setTextColor(item.iconColor);
            }
            if (item.color != 0) {
                iconView.setBackgroundColor(item.color);
            }
        }
        if (titleView != null) {
            titleView.setText(item.title);
        }
        // Set on every bind, so a reused row drops the state of its previous item.
        row.setActivated(showSelection && item.selected);
        return row;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item rather than the position.
        return getItem(position).itemId;
    }
}
