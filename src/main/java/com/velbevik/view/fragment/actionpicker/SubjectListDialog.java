/*
 * Shows a dialog listing subjects read from the database on a background loader, each row showing
 * a coloured symbol beside a subtitle. onActivityCreated starts loader 0, and the loader queries
 * rows of type 3, skipping high ids and unreadable rows. onLoadFinished then wraps the list in a
 * new adapter. Tapping a row sends the subject id to the first OnSubjectSelectedListener found
 * among the activity, the parent fragment and the grandparent fragment, then closes the dialog.
 * onDestroyView and onLoaderReset drop the view references so late callbacks do nothing.
 */
package com.velbevik.view.fragment.actionpicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.ActivityDateHelper;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.WeatherConstants;
import com.velbevik.view.fragment.dialog.PermissionAwareFragment;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SubjectListDialog extends PermissionAwareFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    /**
     * Removes any dialog under the same tag, then shows a new instance with empty arguments.
     */
    public static void showDialog(FragmentManager fm) {
        ResultDialogFragment.removeFragmentByTag(fm, SubjectListDialog.class.toString());
        SubjectListDialog fdWindow = new SubjectListDialog();
        fdWindow.setArguments(new Bundle());
        fdWindow.show(fm, SubjectListDialog.class.toString());
    }

    /**
     * A new adapter is made on each finished load, and it is null once the view is destroyed.
     */
    protected SubjectAdapter adapter;
    private ListView listView;

    /**
     * The loader returns an ArrayList of SubjectItem, so the unchecked cast holds. Results that
     * arrive after the view is gone or while the activity finishes are dropped.
     */
    public void onLoadFinished(android.support.v4.content.Loader arg0, Object argument) {
        ArrayList<SubjectItem> subjects = (ArrayList<SubjectItem>) argument;

        if (listView != null && !isActivityFinishing()) {
            adapter = new SubjectAdapter(subjects, getActivity().getApplicationContext());
            listView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.list_view_v3, container);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView must be set here because the loader is started later, in onActivityCreated, and
        // its result is only shown while listView is non-null.
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0 with no arguments. initLoader reuses an existing loader with that id
        // rather than creating a second one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both fields makes onLoadFinished and onLoaderReset skip their work if they run
        // after the view is gone.
        adapter = null;
        listView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (isActivityFinishing()) {
            return;
        }
        // The id is the subject id from SubjectAdapter.getItemId. If no listener is found at any
        // of the three levels the selection is dropped, but the dialog still closes.
        if (getActivity() instanceof OnSubjectSelectedListener) {
            ((OnSubjectSelectedListener) getActivity()).onSubjectSelected((int) id);
        } else {
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null) {
                if (parentFragment instanceof OnSubjectSelectedListener) {
                    ((OnSubjectSelectedListener) parentFragment).onSubjectSelected((int) id);
                } else if (parentFragment.getParentFragment() instanceof OnSubjectSelectedListener) {
                    ((OnSubjectSelectedListener) parentFragment.getParentFragment()).onSubjectSelected((int) id);
                }
            }
        }

        dismiss();
    }

    @Override
    public android.support.v4.content.Loader<ArrayList<SubjectItem>> onCreateLoader(int arg0, Bundle arg1) {
        // A raw AsyncTaskLoader whose Object result is the ArrayList built by loadSubjects.
        return new AsyncTaskLoader(getActivity()) {

            @Override
            public final Object loadInBackground() {
                return loadSubjects();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // forceLoad is what triggers loadInBackground each time the loader starts. Without
                // it no query would run.
                forceLoad();
            }

            private ArrayList<SubjectItem> loadSubjects() {

                ArrayList<SubjectItem> subjects = new ArrayList<SubjectItem>();

                Cursor c = null;

                try {
                    // A null cursor skips the loop and yields an empty list.
                    c = ActivityDateHelper.queryByType(getDbHelper(), 3);
                    while (c != null && c.moveToNext()) {
                        // Each row has its own try, so a row that fails (for example a colour
                        // Color.parseColor cannot read) is logged and skipped while the rest still
                        // load.
                        try {
                            int id = c.getInt(c.getColumnIndex("ZIDMTRIP"));
                            // Rows with ids of 900000 or more are left out of the list.
                            if (id >= 900000) {
                                continue;
                            }
                            String color = c.getString(c.getColumnIndex("ZA_MAINCOLOR"));
                            String symbol = c.getString(c.getColumnIndex("ZSYMBOL"));

                            SubjectItem subject = new SubjectItem();
                            // An empty or null symbol falls back to WeatherConstants.symbol.
                            subject.symbol = StringUtils.isNullOrEmpty(symbol) ? WeatherConstants.symbol : symbol;
                            subject.subtitle = c.getString(c.getColumnIndex("ZSUBJECT_TRANSLATION"));
                            subject.id = id;
                            subject.color = Color.parseColor(color);
                            subject.textColor = Color.WHITE;

                            subjects.add(subject);
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    // Runs on every path, so the cursor is closed even after a failed query.
                    AppUtils.closeQuietly(c);
                }

                // After an outer failure, the rows read so far are still returned, possibly none.
                return subjects;
            }

        };
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader arg0) {
        // Detaches the list from data the loader no longer holds.
        if (listView != null && !isActivityFinishing()) {
            listView.setAdapter(null);
            adapter = null;
        }
    }

    /**
     * Caches the row's child views in the row tag so recycled rows skip findViewById.
     */
    private static final class ItemViewHolder {
        public TextView iconView;
        public TextView labelView;
        public ToggleButton visitToggle;

        public ItemViewHolder(View rowViewA) {
            this.iconView = (TextView) rowViewA.findViewById(R.id.iconITV);
            this.labelView = (TextView) rowViewA.findViewById(R.id.itemBtn1);
            this.visitToggle = (ToggleButton) rowViewA.findViewById(R.id.checkVisiteIV);
        }
    }

    public final class SubjectAdapter extends ArrayAdapter<SubjectItem> {

        private final int subtitleColor;

        public SubjectAdapter(List<SubjectItem> subjects, Context ctx) {
            // The layout resource ids are 0 because getView inflates its own row layout.
            super(ctx, 0, 0, subjects);
            // The subtitle colour is read once per adapter and applied to every row.
            subtitleColor = AppUtils.getColor(getActivity().getApplicationContext(), R.color.TGDarkGreyColor);
        }

        @Override
        public final long getItemId(int position) {
            // The subject id becomes the row id that onItemClick receives, cast to int.
            return getItem(position).id;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ItemViewHolder holder;

            // A new row is inflated only when there is no recycled view. A recycled view already
            // carries its holder in its tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getApplicationContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(
                        R.layout.list_view_v3_item_navigation_subject, parent,
                        false);
                // configure view holder
                holder = new ItemViewHolder(rowView);
                rowView.setTag(holder);

            } else {
                holder = (ItemViewHolder) rowView.getTag();
            }
            SubjectItem item = getItem(position);

            holder.iconView.setText(item.symbol);
            holder.labelView.setText(item.subtitle);
            holder.iconView.setBackgroundColor(item.color);
            holder.iconView.setTextColor(item.textColor);
            holder.labelView.setTextColor(subtitleColor);

            return rowView;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            // Every row is clickable.
            return true;
        }
    }

    /**
     * Implemented by the host activity or an enclosing fragment to receive the chosen subject id.
     */
    public static interface OnSubjectSelectedListener {
        public void onSubjectSelected(int subjectId);
    }

    @Override
    public final void onLocationReceived(int requestCode, int resultCode, Location location) {

    }

    @Override
    public final boolean isLocationEnabled() {
        return false;
    }

}
