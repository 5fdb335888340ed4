/*
 * Searches the guide database by name as the user types, lists the matching rows, and hands the
 * picked row's id to the search handler. Each text change stores the query and re-posts a runnable
 * 750 ms ahead, so only the last edit before a pause restarts loader 0 with the query in a bundle.
 * The loader wraps the result of StreetViewPaths.searchByName in a cursor inside loadInBackground,
 * and onLoadFinished swaps that cursor into the adapter. The adapter looks up the "_id" and
 * "ZA_ZNAME" column indexes whenever its cursor changes, and each row's holder keeps the id used
 * on click.
 */
package com.velbevik.view.fragment.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.model.StreetViewPaths;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.skobbler.ngx.search.SKSearchResult;

/**
 * Searches streets and points of interest by name.
 */
public class SearchStreetFragment extends BaseFragment3 implements LoaderManager.LoaderCallbacks {

	/**
	 * Fetched on first use by getInflater and cleared in onDestroy.
	 */
	private LayoutInflater inflater;
	private ResultsAdapter resultsAdapter;
	/**
	 * Starts as the message from the arguments, then holds the latest non-empty text typed;
	 * searchRunnable reads it when it fires, and item clicks pass it to onResultPicked.
	 */
	private String query;
	private ListView poiListView;
	private View cleanButton;
	View loadingView;

	private EditText searchEditText;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The cast is needed because the callbacks are raw; swapCursor hands back the old cursor
		// without closing it, which leaves closing to the loader.
		Cursor cursor = (Cursor) data;
		resultsAdapter.swapCursor(cursor);
		poiListView.setAdapter(resultsAdapter);
	}

	public static SearchStreetFragment newInstance(String msg) {
		SearchStreetFragment instance = new SearchStreetFragment();
		Bundle bundle = new Bundle();
		// onCreateView reads this message back and, if it is not empty, puts it into the edit
		// text, which starts a delayed search.
		bundle.putString(getMessageKey(), msg);
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroys the loader with id 0, the only id this fragment restarts.
		getLoaderManager().destroyLoader(0);

		inflater = null;
		resultsAdapter = null;
		query = null;
		poiListView = null;
		cleanButton = null;
		loadingView = null;
		// With handler and searchRunnable null, onTextChanged stops posting; a run already queued
		// still returns early because loadingView is now null.
		handler = null;
		searchRunnable = null;
		searchEditText = null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.search_street_fragment, container, false);

		this.loadingView = rootView.findViewById(R.id.waitingPB);

		query = getArguments().getString(getMessageKey());
		searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
		poiListView = (ListView) rootView.findViewById(R.id.poinOfInterestLV);

		poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Object holder = view.getTag();
				// The tag is set in newView, so a row without a holder is ignored rather than
				// failing the cast.
				if (holder == null) {
					return;
				}
				PoiViewHolder nameHolder = (PoiViewHolder) holder;
				SKSearchResult skSearchResult = new SKSearchResult();
				// Only the id is filled in; the row's name is not passed on.
				skSearchResult.setId(nameHolder.poiId);

				getSearchHandler().onResultPicked(skSearchResult, SearchStreetFragment.this.query);

				AppUtils.hideKeyboard(getActivity());

			}
		});

		/**
		 * Handle the search functionnality -> Deliver Poi information
		 */
		resultsAdapter = new ResultsAdapter();

		cleanButton = rootView.findViewById(R.id.cleanITV);
		cleanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with empty input, which also hides the
				// clean button.
				searchEditText.setText("");
				loadingView.setVisibility(View.INVISIBLE);
			}
		});

		/** Listen for edit text changes */
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			@SuppressWarnings("unused")
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Shows the spinner on every edit; it is hidden again on empty input, by the clean
				// button, or when searchRunnable fires.
				if (loadingView != null) {
					loadingView.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isNotActive()) {
					return;
				}
				// Text equal to the hint string, ignoring case, counts as empty, so no search is
				// run for it.
				if (s == null || s.toString().equalsIgnoreCase(getString(R.string.Search_Poi_or_street_by_name))
						|| s.length() <= 0) {
					if (loadingView != null) {
						loadingView.setVisibility(View.INVISIBLE);
					}

					if (cleanButton != null) {
						cleanButton.setVisibility(View.GONE);
					}
					return;
				}

				if (cleanButton != null) {
					cleanButton.setVisibility(View.VISIBLE);
				}

				// Get the search string in the text box
				query = s.toString();
				// Removing the pending run before re-posting debounces typing: typing "pa" and
				// then "par" within 750 ms cancels the first post, so the loader restarts once,
				// with "par".
				if (handler != null && searchRunnable != null) {
					handler.removeCallbacks(searchRunnable);
					handler.postDelayed(searchRunnable, 750);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		/** Set a message given by the user, before searching */
		if (!StringUtils.isEmpty(query)) {
			// Set after the watcher is attached, so a preset message is searched the same way as
			// typed text.
			searchEditText.setText(query);
		}

		// Activate keyboard
		if (getUserVisibleHint()) {
			// The keyboard is only opened when the fragment is visible to the user.
			searchEditText.requestFocus();
			searchEditText.requestFocusFromTouch();
			ViewUtils.focusAndShowKeyboard(searchEditText);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsEvents.logActivityView("Search street");
	}

	/**
	 * A Handler made with no arguments uses the looper of the thread that constructs the fragment.
	 */
	Handler handler = new Handler();
	Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			if (isNotActive()) {
				return;
			}

			if (loadingView == null) {
				return;
			}

			Bundle bundle = new Bundle();
			// A new bundle carries the current query; restartLoader drops any load still running
			// for id 0, so older results are not delivered.
			bundle.putString(getMessageKey(), query);
			getLoaderManager().restartLoader(0, bundle, SearchStreetFragment.this);
			// The spinner is hidden as soon as the load is started, not when its results arrive.
			loadingView.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Cache view objects for ListView Adapter
	 */
	static final class PoiViewHolder {
		/**
		 * Filled in bindView from the id column and read by the item click listener.
		 */
		protected Integer poiId;
		public final TextView nameView;

		public PoiViewHolder(View rootView) {
			this.nameView = (TextView) rootView.findViewById(R.id.poiNameTV);
		}
	}

	/**
	 * Adapter for the street search results
	 */
	private final class ResultsAdapter extends ResourceCursorAdapter {
		private int idColumn;
		private int nameColumn;

		private ResultsAdapter() {
			// The adapter starts with no cursor and flag 0, so it neither requeries on its own nor
			// registers a content observer.
			super(getActivity().getApplicationContext(), R.layout.more_search_street_list_activity_row, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View row = getInflater().inflate(R.layout.more_search_street_list_activity_row, parent, false);
			row.setTag(new PoiViewHolder(row));
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			PoiViewHolder holder = (PoiViewHolder) view.getTag();

			holder.poiId = cursor.getInt(idColumn);
			holder.nameView.setText(cursor.getString(nameColumn));
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The indexes are refreshed before the call to super so that any bind it triggers
			// reads the new cursor's columns.
			updateColumnIndexes(cursor);
			super.changeCursor(cursor);
		}

		private void updateColumnIndexes(Cursor cursor) {
			// A null cursor keeps the old indexes, which is harmless because no rows are bound
			// then.
			if (cursor == null) {
				return;
			}

			idColumn = cursor.getColumnIndex("_id");
			nameColumn = cursor.getColumnIndex("ZA_ZNAME");
		}

		@Override
		public Cursor swapCursor(Cursor cursor) {
			updateColumnIndexes(cursor);
			return super.swapCursor(cursor);
		}
	}

	public final LayoutInflater getInflater() {
		if (inflater == null) {
			// Fetched from the activity on first call and reused afterwards.
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return inflater;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		return new AsyncCursorLoader(getActivity()) {

			@Override
			protected void onStartLoading() {
				super.onStartLoading();
			}

			@Override
			public Object loadInBackground() {
				// Reads the query from the bundle that searchRunnable passed to restartLoader.
				return AppUtils.toCursor(StreetViewPaths.searchByName(args.getString(getMessageKey()), getDatabase()));
			}

		};
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		// Detaches the cursor before the loader releases it, so no row binds from a closed cursor.
		resultsAdapter.swapCursor(null);
	}

	/**
	 * This key is shared by the fragment arguments and the loader bundle.
	 */
	public static String getMessageKey() {
		return "msg";
	}
}
