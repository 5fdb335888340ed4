/*
 * Base for dialogs that list items in a RecyclerView filled by a background loader. onCreateDialog
 * inflates the layout and sets up the list. onActivityCreated then starts loader 0, whose
 * ItemsLoader calls the subclass's loadItems off the main thread. onLoadFinished wraps the result
 * in the subclass's adapter, while null or empty results and loader resets clear the adapter
 * instead. onDestroy drops the list reference before destroying the loader, so later callbacks
 * have no view to update.
 */
package com.velbevik.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.adapter.util.RecyclerViewHelper;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class RecyclerListDialogFragment<T> extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<T>> {

    protected RecyclerView recyclerView;

    @Override
    public void onLoadFinished(Loader<ArrayList<T>> loader, ArrayList<T> data) {
        // Ignores results that arrive after the view is gone; a null result covers both a failed
        // load and a fragment that has already been collected.
        if (recyclerView != null && !isViewUnavailable()) {
            if (data != null && !data.isEmpty()) {
                final RecyclerView.Adapter adapter = createAdapter(data);
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setAdapter(null);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);

        final LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(getLayoutId(), null);

        recyclerView = (RecyclerView) layout.findViewById(R.id.listView);
        // Subclasses choose between the compact setup and the standard one; the arguments true and
        // 1 go to RecyclerViewHelper.setUp unchanged.
        if (isCompactLayout()) {
            RecyclerViewHelper.setUpCompact(recyclerView, getActivity().getApplicationContext());
        } else {
            RecyclerViewHelper.setUp(recyclerView, getActivity().getApplicationContext(), true, 1);
        }

        final AlertDialog dialog = builder.setView(layout).create();
        dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 must match the id destroyed in onDestroy; initLoader reuses an existing
        // loader with that id, so a recreated dialog reattaches to it instead of starting a new
        // one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<T>> onCreateLoader(int id, Bundle args) {
        return new ItemsLoader<T>(this);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<T>> loader) {
        if (recyclerView != null && !isViewUnavailable()) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recyclerView = null;
        // Because recyclerView is already null, any onLoaderReset triggered by destroying the
        // loader does nothing.
        getLoaderManager().destroyLoader(0);
    }

    public abstract ArrayList<T> loadItems();

    protected abstract RecyclerView.Adapter createAdapter(ArrayList<T> items);

    protected int getLayoutId() {
        return R.layout.recycler_view_dialog;
    }

    protected boolean isCompactLayout() {
        return false;
    }

    private static final class ItemsLoader<T> extends AsyncTaskLoader<ArrayList<T>> {

        // Weak so the loader does not keep a destroyed fragment alive
        final WeakReference<RecyclerListDialogFragment> ownerRef;

        ItemsLoader(RecyclerListDialogFragment owner) {
            // The loader holds the application context rather than the activity, but getActivity
            // must be non-null at the moment the loader is created.
            super(owner.getActivity().getApplicationContext());
            ownerRef = new WeakReference<RecyclerListDialogFragment>(owner);
        }

        @Override
        public final ArrayList<T> loadInBackground() {
            return fetchItems();
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            // Always forces a load on start because nothing is cached, so each start runs
            // loadInBackground again.
            forceLoad();
        }

        private ArrayList<T> fetchItems() {
            // Returns null when the fragment has been collected or loadItems throws, and
            // onLoadFinished then clears the adapter just as it does for an empty list.
            try {
                final RecyclerListDialogFragment owner = ownerRef.get();
                return owner != null ? owner.loadItems() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
