/*
 * Full-screen dialog that loads shared item names through the database helper on a background
 * loader and lists them one per row in a RecyclerView. newInstance calls removeFragmentByTag with
 * the same class-name tag it then uses to show the new instance. The loader is started in
 * onActivityCreated, after onViewCreated has set up the list. Its result replaces the adapter, and
 * a null, empty or failed load clears it. onDestroy drops the list reference and destroys loader
 * 0.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;

import java.util.ArrayList;

/**
 * share items detail activity
 * 
 */
public class ShareItemsDialog extends ResultDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<String>> {

    /**
     * Runs on the main thread after loadItems returns. It is skipped once the view is gone or the
     * activity is finishing.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<String>> arg0, ArrayList<String> result) {
        if ((recyclerView != null) && !isActivityFinishing()) {
            if ((result != null) && !result.isEmpty()) {
                recyclerView.setAdapter(new ItemsAdapter(result));
            } else {
                recyclerView.setAdapter(null);
            }
        }
    }

    public static ShareItemsDialog newInstance(FragmentManager fragmentManager) {
        // The tag is the Class toString form, for example "class com.velbevik...ShareItemsDialog",
        // and it must match the tag passed to show below.
        ResultDialogFragment.removeFragmentByTag(fragmentManager, ShareItemsDialog.class.toString());
        ShareItemsDialog fragment = new ShareItemsDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.show(fragmentManager, ShareItemsDialog.class.toString());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_items_detail_activity, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is also destroyed in onDestroy; if loader 0 already exists, initLoader
        // reuses it instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        v.findViewById(R.id.backBtn).setOnClickListener(new ItemsBackClickListener(this));
        recyclerView = (RecyclerView) v.findViewById(R.id.listView);
        GridLayoutDecorator.apply(recyclerView, getActivity().getApplicationContext(), true, 1);
    }

    @Override
    public Loader<ArrayList<String>> onCreateLoader(int arg0, Bundle b) {
        return new AsyncTaskLoader<ArrayList<String>>(getActivity()) {

            @Override
            public final ArrayList<String> loadInBackground() {
                return loadItems();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load on its own. Forcing a load here means each start,
                // including a restart, runs loadInBackground again, because no result is cached.
                forceLoad();
            }

            private ArrayList<String> loadItems() {
                ArrayList<String> result = null;
                // A failure is logged and null is returned, which onLoadFinished treats like an
                // empty list.
                try {
                    result = getDbHelper().loadSharedItems(getActivity().getApplicationContext());
                } catch (Exception ex) {
                    AppUtils.logException(ex, false);
                }
                return result;
            }
        };
    }

    /**
     * Set in onViewCreated and cleared in onDestroy; the loader callbacks check it for null.
     */
    private RecyclerView recyclerView;

    @Override
    public void onLoaderReset(Loader<ArrayList<String>> arg0) {
        if ((recyclerView != null) && !isActivityFinishing()) {
            // Removes the adapter so the list no longer shows data from the reset loader.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recyclerView = null;
        getLoaderManager().destroyLoader(0);
    }

    private static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.itemName);
        }
    }

    private final class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArrayList<String> items;

        private ItemsAdapter(final ArrayList<String> items) {
            super();
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int ViewType) {
            final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with false takes layout params from the RecyclerView without
            // attaching; RecyclerView adds the row itself.
            return new ItemViewHolder(layoutInflater.inflate(R.layout.share_items_detail_items, parent, false));
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            String item = null;
            // An out-of-range position or a null item returns early and leaves the row's text as
            // it was.
            if ((position >= 0) && (items != null) && (position < items.size())) {
                item = items.get(position);
            }
            if (item == null) {
                return;
            }
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            itemViewHolder.nameText.setText(item);
        }

        @Override
        public final int getItemCount() {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }
    }
}
