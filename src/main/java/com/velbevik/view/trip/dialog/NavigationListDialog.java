/*
 * Cursor-backed dialog listing navigation entries from NavigationRepository. When the loaded
 * cursor has exactly one row, the dialog skips the list. It reports that row's _id as the choice
 * under request code 1042, to the parent fragment or else the activity, and dismisses itself.
 * Otherwise the base class shows the rows, each titled with the cursor's second column in dark
 * grey.
 */
package com.velbevik.view.trip.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.NavigationRepository;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseCursorDialog;
import com.velbevik.view.fragment.dialog.SingleChoiceListDialog;

public class NavigationListDialog extends BaseCursorDialog {
    public NavigationListDialog() {
    }

    /**
     * Any earlier instance with the same tag is removed before a new one is shown.
     */
    public static NavigationListDialog show(FragmentManager fm) {
        removeFragmentByTag(fm, NavigationListDialog.class.toString());
        NavigationListDialog fragment = new NavigationListDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.show(fm, NavigationListDialog.class.toString());
        return fragment;
    }

    @Override
    final public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // a single route is chosen directly without showing the list
        if (data != null && data.getCount() == 1) {
            data.moveToFirst();
            // The _id column is read as a long and narrowed to int for the listener.
            final int itemId = (int) data.getLong(data.getColumnIndexOrThrow("_id"));
            if (getParentFragment() instanceof SingleChoiceListDialog.ItemChoiceListener) {
                ((SingleChoiceListDialog.ItemChoiceListener) getParentFragment())
                        .onItemChosen(1042, itemId);
            } else if (getActivity() instanceof SingleChoiceListDialog.ItemChoiceListener) {
                ((SingleChoiceListDialog.ItemChoiceListener) getActivity())
                        .onItemChosen(1042, itemId);
            }
            dismiss();
            return;
        }
        // A null cursor, zero rows or several rows all go to the base class for normal display.
        super.onLoadFinished(loader, data);
    }

    @Override
    final protected Cursor buildCursor() {
        // The raw navigation cursor is passed through AppUtils.wrapCursor before the base class
        // uses it.
        return AppUtils.wrapCursor(NavigationRepository.getNavigationCursor(getDbHelper()));
    }

    @Override
    final protected int getRequestCode() {
        return 1042;
    }

    @Override
    final protected BaseAdapter createAdapter() {
        // The adapter receives the application context rather than the activity.
        return new NavigationAdapter(getActivity().getApplicationContext());
    }

    private final class NavigationAdapter extends ResourceCursorAdapter {
        /**
         * Index 1 is the second column of the navigation cursor and supplies each row's title.
         */
        private int columnIndex = 1;

        NavigationAdapter(final Context context) {
            // The adapter starts with no cursor and no flags, so rows appear only once a cursor is
            // swapped in.
            super(context, R.layout.list_view_v3_item_navigation_no_icon, null, 0);

        }

        @Override
        public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(
                    R.layout.list_view_v3_item_navigation_no_icon, parent, false);
            // Keeping the holder in the view's tag lets bindView reuse the text view it already
            // found instead of searching again.
            NavigationViewHolder holder = new NavigationViewHolder(view);
            view.setTag(holder);
            return view;
        }

        @Override
        public final void bindView(final View view, final Context context, final Cursor cursor) {
            NavigationViewHolder holder = (NavigationViewHolder) view.getTag();
            holder.titleView.setText(cursor.getString(columnIndex));
        }

    }

    public static final class NavigationViewHolder {

        public TextView titleView;

        public NavigationViewHolder(final View view) {
            super();
            this.titleView = (TextView) view.findViewById(R.id.itemBtn1);
            // The title colour is set once per inflated view, not on every bind.
            titleView.setTextColor(AppUtils.getColor(view.getContext(), R.color.TGDarkGreyColor));
        }
    }
}
