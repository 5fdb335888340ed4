/*
 * Serves as a base for dialogs that fill a RecyclerView from data loaded off the main thread.
 * onCreateDialog inflates the layout from getLayoutId, finds the list and applies a grid layout to
 * it. onActivityCreated then starts loader 0, whose AsyncTaskLoader calls the subclass's loadData
 * in the background. When loading ends, onLoadFinished wraps the result with createAdapter, and
 * onDestroy removes the loader and drops the view reference.
 */
package com.velbevik.view.fragment.dialog;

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
import com.velbevik.view.adapter.layout.GridLayoutDecorator;

abstract public class RecyclerLoaderDialog<T extends RecyclerView.Adapter, D> extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<D> {
	protected RecyclerView recyclerView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity(), R.style.MtripAlertDialogStyle);
		int layoutID = getLayoutId();
		LayoutInflater inflater = (LayoutInflater) dialogBuilder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(layoutID, null);
		recyclerView = (RecyclerView) view.findViewById(R.id.listView);
		GridLayoutDecorator.apply(recyclerView, getActivity().getApplicationContext(), true, 1);
		dialogBuilder.setView(view);

		AlertDialog dialog = dialogBuilder.create();

		dialog.setOnShowListener(new RecyclerDialogShowListener(this, dialog));
		return dialog;
	}

	@Override
	public Loader<D> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<D>(getActivity()) {
			@Override
			protected final void onStartLoading() {
				super.onStartLoading();
				// forceLoad is needed because this loader keeps no cached result, and without it
				// the load would never start.
				forceLoad();
			}

			@Override
			public final D loadInBackground() {
				return loadData();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<D> loader, D data) {
		// Skips setting the adapter when the activity is finishing or the view is already gone, as
		// it is after onDestroy clears recyclerView.
		if (!isActivityFinishing() && recyclerView != null) {
			recyclerView.setAdapter(this.createAdapter(data));
		}
	}

	protected int getLayoutId() {
		return R.layout.recycler_view_dialog;
	}

	@Override
	public void onLoaderReset(Loader<D> loader) {
		if (!isActivityFinishing() && recyclerView != null) {
			recyclerView.setAdapter(null);
		}
	}

	// Called on the loader's background thread.
	protected abstract D loadData();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uses id 0, the same id that destroyLoader removes in onDestroy.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(0);
		recyclerView = null;
	}

	protected abstract T createAdapter(D data);

	public final void scrollToPosition(int position) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// Positions at or beyond the current item count are ignored, and nothing happens before a
		// layout manager is set.
		if (layoutManager != null && position < recyclerView.getLayoutManager().getItemCount()) {
			layoutManager.scrollToPosition(position);
		}
	}
}
