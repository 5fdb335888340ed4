/*
 * Shows a subject's categories as a multiple-choice list whose checks mirror the ZISSELECTED flags
 * in the database. CategoryLoader reads them off the main thread, and onLoadFinished fills the
 * adapter and sets each row's check. A tap writes the flipped flag, restarts the loader so the
 * checks are read again, and tells the BrowseListener from getListener. The loader is destroyed,
 * and the adapter and list dropped, in onDestroy.
 */
package com.velbevik.view.fragment.browse.filter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.CategoryQuery;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.util.ArrayList;

/**
 * Filter dialog of a subject's list: its categories, each checked when chosen. A tap flips the
 * category; "display all" asks the host to clear the whole choice. TagSelectFragment lists tags
 * the same way.
 */
public class BrowseFragment extends ResultDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<BrowseFragment.TagItem>>,
    AdapterView.OnItemClickListener {

    protected ArrayAdapter<TagItem> adapter;
    protected ListView listView;
    /**
     * Read from the KY_CURRENT_SUBJECT argument in onCreate, before the loader that needs it is
     * created.
     */
    int subjectId;

    public static BrowseFragment show(FragmentManager fm, int subjectId) {
        // The same tag is used both to remove an earlier instance and to show this one.
        ResultDialogFragment.removeFragmentByTag(fm, BrowseFragment.class.toString());
        BrowseFragment fragment = new BrowseFragment();
        Bundle args = new Bundle();
        args.putInt("KY_CURRENT_SUBJECT", subjectId);
        fragment.setArguments(args);
        fragment.show(fm, BrowseFragment.class.toString());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subjectId = getArguments().getInt("KY_CURRENT_SUBJECT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browse_filter_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Each row shows TagItem.toString, which is the category name, in the platform's
        // multiple-choice row layout.
        adapter = new ArrayAdapter<TagItem>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<TagItem>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.displayAllBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is looked up at click time, and the dialog is dismissed whether or
                // not a host listens.
                final BrowseListener listener = getListener();
                if (listener != null) {
                    listener.onClearAll();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isActivityFinishing()) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * @return the parent fragment, or else the activity, when it is a BrowseListener; otherwise null
     */
    public final BrowseListener getListener() {
        if (getParentFragment() instanceof BrowseListener) {
            return (BrowseListener) getParentFragment();
        } else if (getActivity() instanceof BrowseListener) {
            return (BrowseListener) getActivity();
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TagItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        try {
            // Writes the opposite of the flag as loaded: a chosen category (selected true) gets 0,
            // an unchosen one gets 1. A failed write is only reported, and the reload below then
            // shows the unchanged flags.
            CategoryQuery.setCategoryStatus(item.id, item.selected ? 0 : 1, DatabaseManager.getDatabase(getActivity().getApplicationContext()));
        } catch (Exception e) {
            AppUtils.handleException(e, false);
        }
        // The ListView has already toggled the tapped row's check by itself; the reload replaces
        // every check with what the database now holds.
        getLoaderManager().restartLoader(0, null, this);
        final BrowseListener listener = getListener();
        if (listener != null) {
            listener.onCategorySelected(item.id);
        }
    }

    @Override
    public Loader<ArrayList<TagItem>> onCreateLoader(int id, Bundle args) {
        return new CategoryLoader(subjectId, getContext());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<TagItem>> loader, ArrayList<TagItem> data) {
        // Results arriving after onDestroy, when the adapter is null, or while the activity
        // finishes are dropped.
        if (adapter == null || isActivityFinishing()) {
            return;
        }
        adapter.clear();
        if (data != null) {
            adapter.addAll(data);
            // Checks are set by index, which lines up with adapter positions because the adapter
            // was just cleared and refilled in the same order.
            for (int i = 0; i < data.size(); i++) {
                listView.setItemChecked(i, data.get(i).selected);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<TagItem>> loader) {
        if (adapter != null) {
            adapter.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the loader here keeps it from delivering into a dialog whose adapter and list
        // are about to be nulled.
        getLoaderManager().destroyLoader(0);
        adapter = null;
        listView = null;
    }

    /**
     * The categories of the subject with their chosen flag (unset counts as chosen).
     */
    static final class CategoryLoader extends AsyncTaskLoader<ArrayList<TagItem>> {
        private final int subjectId;

        CategoryLoader(int subjectId, Context context) {
            super(context);
            this.subjectId = subjectId;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }

        @Override
        public ArrayList<TagItem> loadInBackground() {
            final ArrayList<TagItem> items = new ArrayList<TagItem>();
            Cursor cursor = null;
            try {
                // Only the value 1 maps to chosen; any other stored value, such as 0, reads as not
                // chosen. Names are sorted ignoring case.
                cursor = DatabaseManager.getDatabase(getContext().getApplicationContext()).rawQuery(
                        "SELECT ZNAME, ZIDMTRIP, ifnull(ZISSELECTED,1) FROM ZCATEGORY WHERE ZSUBJECT=? ORDER BY ZNAME COLLATE NOCASE",
                        new String[] {String.valueOf(subjectId)});
                // On failure the rows read so far are returned, and the cursor is still closed.
                while (cursor != null && cursor.moveToNext()) {
                    items.add(new TagItem(cursor.getString(0), cursor.getInt(1), cursor.getInt(2) == 1));
                }
            } catch (Exception e) {
                AppUtils.handleException(e, false);
            } finally {
                AppUtils.closeCursor(cursor);
            }
            return items;
        }
    }

    /**
     * A filter row: a category or a tag, by id, with its name and whether it is chosen. Two items
     * are equal when their ids are.
     */
    public static final class TagItem {
        public final String name;
        public final int id;
        public final boolean selected;

        public TagItem(String name, int id, boolean selected) {
            this.name = name;
            this.id = id;
            this.selected = selected;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash rest on id alone, so items with the same id but different names or
            // flags are equal, e.g. for ArrayAdapter.getPosition.
            return o instanceof TagItem && ((TagItem) o).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public interface BrowseListener {
        /** The tag choice changed in the database. */
        void onTagsChanged();

        /** The category's chosen flag was flipped. */
        void onCategorySelected(int category);

        /** "Display all": the host clears the whole choice. */
        void onClearAll();
    }
}
