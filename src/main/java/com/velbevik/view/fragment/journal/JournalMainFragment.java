/*
 * Lists trip journals from a cursor loaded in the background and lets the user open one or delete
 * it. A row is deleted either by a long press followed by a confirm button, or by swiping it left
 * and letting a timed undo snackbar expire. The loader's cursor flows through onLoadFinished into
 * EntryAdapter, whose holders read fixed column positions; the item count then decides which of
 * the entry and empty layouts is shown and what the host hears through EmptyStateListener. The
 * fields undoPending and selectedId are shared by every holder and the fragment, and mark at most
 * one row as awaiting delete confirmation. After a delete, reloadJournal restarts the same loader
 * id, and onDestroy nulls the adapter so load results that arrive later are dropped.
 */
package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.tools.AnalyticsEvents;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.JournalEntryListener;
import com.velbevik.view.adapter.layout.GridLayoutDecorator;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.actionpicker.SubjectListDialog;
import com.velbevik.view.loader.AsyncCursorLoader;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class JournalMainFragment extends BaseFragment3 implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The host activity must implement this, because onLoadFinished casts getActivity() to it
	 * after every load; it receives true when at least one entry exists and false otherwise.
	 */
	public interface EmptyStateListener {

		public void setEmptyState(final boolean nonEmpty);
	}

	/**
	 * Starts with no cursor, so it shows no rows until swapCursor hands it the loader's result.
	 */
	private final class EntryAdapter extends CursorRecyclerAdapter {
		
		/**
		 * Column positions are filled by cacheColumns on each non-null swap and are read by
		 * EntryViewHolder.bind.
		 */
		private int noteCountColumn;
		private int idColumn;
		private int titleColumn;
		private int pictureCountColumn;
		private int startDateColumn;
		private int endDateColumn;
		private int pathColumn;
		private int placeCountColumn;
		
		public EntryAdapter() {
			super(null);
			cacheColumns(null);
		}

		/**
		 * Indexes are positional rather than looked up by name: id 0, title 1, note count 2,
		 * picture count 3, start date 4, end date 5, path 6, place count 7. The query's column
		 * order must match this list. A null cursor returns early and leaves the previous indexes
		 * in place.
		 */
		private void cacheColumns(final Cursor cursor) {
			if (cursor == null) {
				return;
			}
			int idx = 0;
			idColumn = idx++;
			titleColumn = idx++;
			noteCountColumn = idx++;
			pictureCountColumn = idx++;
			startDateColumn = idx++;
			endDateColumn = idx++;
			pathColumn = idx++;
			placeCountColumn = idx++;
		}
		
		@Override
		public void bindView(final RecyclerView.ViewHolder viewHolder, final Cursor cursor, final int position) {
			// Visibility is reset on every bind so that a reused holder never keeps a visibility
			// set while it showed another row.
			viewHolder.itemView.setVisibility(View.VISIBLE);
			((EntryViewHolder) viewHolder).bind(cursor);
		}
		
		@Override
		public Cursor swapCursor(final Cursor newCursor) {
			// Indexes are cached before the superclass swaps, so any rebinding that the swap
			// triggers already reads the new cursor's positions.
			cacheColumns(newCursor);
			return super.swapCursor(newCursor);
		}
		
		@Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.guide_trip_journal_main_activity_row, parent, false);
            return new EntryViewHolder(view);
        }
		
		/**
		 * Binds one journal row and handles its gestures. Opening, long-press selection, the
		 * confirm-delete button and undo all go through the fragment's shared undoPending and
		 * selectedId fields.
		 */
		private final class EntryViewHolder extends RecyclerView.ViewHolder implements OnClickListener, OnLongClickListener {

			public View swipingLayout;
			public View undoLayout;
			public TextView placeCountView;
			public TextView noteCountView;
			public TextView pictureCountView;
			public TextView dateView;
			public ImageView photoView;
			private final ViewGroup deleteLayout;
			private final View deleteButton;
			public final TextView titleView;
			public TextView pathView;
			/**
			 * Id of the row last bound here; the click, delete and swipe handlers read it.
			 */
			protected int entryId;

			public EntryViewHolder(final View view) {
				super(view);
				
				swipingLayout = view.findViewById(R.id.swiping_layout);
				undoLayout = view.findViewById(R.id.undo);
				undoLayout.setVisibility(View.GONE);
				
				view.findViewById(R.id.undo_button).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancels the pending confirmation; the full rebind then hides the delete
						// layout on every row.
						selectedId = -1;
						undoPending = false;
						EntryAdapter.this.notifyDataSetChanged();
						undoLayout.setVisibility(View.GONE);
					}
				});
				
				view.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						AppUtils.logEvent();
						// While a confirmation is pending, a press anywhere on a row only cancels
						// it. Consuming ACTION_DOWN keeps the rest of the gesture from also
						// becoming a click or long click on this row.
						if (event.getAction() == MotionEvent.ACTION_DOWN && undoPending) {
							undoPending = false;
							selectedId = -1;
							EntryAdapter.this.notifyDataSetChanged();
							return true;
						}
						
						return false;
					}
				});
				
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AppUtils.logEvent();
						// This is the same cancel path as the touch listener, for clicks that
						// still arrive while a confirmation is pending.
						if (undoPending) {
							undoPending = false;
							selectedId = -1;
							adapter.notifyDataSetChanged();
							return;
						}
						AppPreferences.getInstance(getActivity().getApplicationContext()).setBoolean("PREF_IS_NEW_JOURNAL", false);
						// mark new journal as opened
						new AsyncTask<Void, Void, Void>() {

							// Runs off the main thread. Any failure is swallowed, so onPostExecute
							// still opens the journal even when setting the main journal failed.
							@Override
	                        protected Void doInBackground(Void... params) {
								try {
									getJournalDao().setMainJournal(entryId);
								} catch (Exception e_ignored) {
									// ignored
								}
	                            return null;
                            }

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								ActivityLauncher.openJournal(getActivity(), true);
							}
						}.execute();
					}
				});
				// Long press and the delete button both route to this holder's own onLongClick and
				// onClick.
				view.setOnLongClickListener(this);
				deleteLayout = (ViewGroup) view.findViewById(R.id.deleteLL);
				deleteButton = view.findViewById(R.id.deleteBtn);
				deleteButton.setOnClickListener(this);

				titleView = (TextView) view.findViewById(R.id.titleTripJournalTV);
				photoView = (ImageView) view.findViewById(R.id.photoIV);
				// The photo is sized to a third of the stored screen height; for example, 1920 px
				// gives 640 px.
				photoView.getLayoutParams().height = preferenceStore.screenHeight / 3;
				placeCountView = (TextView) view.findViewById(R.id.numberOfPlaceTV);
				noteCountView = (TextView) view.findViewById(R.id.numberOfNoteTV);
				pictureCountView = (TextView) view.findViewById(R.id.numberOfPictureTV);
				pathView = (TextView) view.findViewById(R.id.userPathTV);
				dateView = (TextView) view.findViewById(R.id.tripDateTV);
			}

			/**
			 * Consuming the long press stops a click from also firing. The rebind then shows the
			 * delete layout only on the row whose entryId equals selectedId.
			 */
			@Override
			public boolean onLongClick(View v) {
				// show "confirm delete" button
				undoPending = true;
				selectedId = entryId;
				adapter.notifyDataSetChanged();
				return true;
			}

			public void bind(final Cursor cursor) {
				// A swipe leaves the foreground layer translated, so every bind restores it before
				// showing this row's data.
				undoLayout.setVisibility(View.GONE);
				swipingLayout.setVisibility(View.VISIBLE);
				swipingLayout.setTranslationX(0.0F);
				entryId = cursor.getInt(idColumn);
				AppUtils.logEvent();
				titleView.setText(cursor.getString(titleColumn));
				placeCountView.setText(String.valueOf(cursor.getInt(placeCountColumn)));
				noteCountView.setText(String.valueOf(cursor.getInt(noteCountColumn)));
				final int pictureCount = cursor.getInt(pictureCountColumn);
				pictureCountView.setText(String.valueOf(pictureCount));
				// Both timestamps are cut to the start of their day, so two times on the same
				// calendar day compare as equal.
				final Date startDate = new Date(StringUtils.startOfDay(new Date(cursor.getLong(startDateColumn)).getTime()));
				final Date endDate = new Date(StringUtils.startOfDay(new Date(cursor.getLong(endDateColumn)).getTime()));
				// For example, a trip from 9:00 to 18:00 on one day shows a single upper-cased
				// date; a trip spanning two days shows both dates joined as "START | END".
				if ((startDate.getDate() == endDate.getDate()) 
						&& (startDate.getMonth() == endDate.getMonth()) 
						&& (startDate.getYear() == endDate.getYear())) 
				{
					dateView.setText(dateFormat.format(startDate).toUpperCase(Locale.getDefault()));
				} else {
				dateView.setText(String.format("%s | %s", dateFormat.format(startDate).toUpperCase(Locale.getDefault()), dateFormat.format(endDate).toUpperCase(Locale.getDefault())));
				}

				// The entryId >= 0 check keeps a holder that has not yet been bound to a real row
				// from matching a selection.
				if ((undoPending) && (entryId >= 0) && (selectedId == entryId)) {
					deleteLayout.setVisibility(View.VISIBLE);
				} else {
					deleteLayout.setVisibility(View.GONE);
				}

				final String path = cursor.getString(pathColumn);
				// The path is only turned into an image URI when the row has pictures; otherwise
				// the image is cleared and the view collapsed.
				if (pictureCount > 0) {
					ImageLoader.loadLocalImage(JournalEntryListener.getImageUri(path), photoView, true);
				} else {
					photoView.setBackgroundDrawable(null);
					photoView.setImageBitmap(null);
					photoView.setBackgroundResource(0);
					photoView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onClick(View view) {
				AppUtils.logEvent();
				// The delete runs on the calling thread before the shared state is cleared and the
				// list is requeried.
				if (view.getId() == R.id.deleteBtn) {
					// commit delete
					getJournalDao().deleteEntry(entryId);
					selectedId = -1;
					undoPending = false;
					reloadJournal();
				}
			}
		}
	}

	private ViewGroup entryLayout;
	private ViewGroup noEntryLayout;
	private EntryAdapter adapter;
	private DateFormat dateFormat;
	/**
	 * Id of the row awaiting delete confirmation, or -1 when none is selected.
	 */
	private long selectedId;
	/**
	 * True while one row shows its delete button; any tap, click, undo or swipe cancel clears it.
	 */
	private boolean undoPending;
	private StickyListHeadersRecyclerGridView recyclerView;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every loader id yields the same query: the DAO's journal query passed through
		// AppUtils.queryJournals, run in the background.
		return new AsyncCursorLoader(getActivity()) {

			@Override
			public Object loadInBackground() {
				return AppUtils.queryJournals(getJournalDao().queryJournals());
			}
		};
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter is null after onDestroy, so a reset arriving then is ignored.
		if (adapter == null) {
			return;
		}
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {

		// Results are dropped while the activity is finishing, or after onDestroy has nulled the
		// adapter.
		if (((BaseMtripActivity) getActivity()).isFinishing()) {
			return;
		}

		if (adapter == null) {
			return;
		}
		adapter.swapCursor(cursor);

		// An empty or null cursor gives zero items, which shows the empty layout and reports false
		// to the host.
		if ((adapter != null) && (adapter.getItemCount() > 0)) {
			noEntryLayout.setVisibility(View.GONE);
			entryLayout.setVisibility(View.VISIBLE);
			((EmptyStateListener) getActivity()).setEmptyState(true);
		} else {
			noEntryLayout.setVisibility(View.VISIBLE);
			entryLayout.setVisibility(View.GONE);
			((EmptyStateListener) getActivity()).setEmptyState(false);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.guide_trip_journal_main_activity_fragment, container, false);

		final ImageView headerView = (ImageView) rootView.findViewById(R.id.headerIV);
		// The header is sized to the stored screen height divided by AppPreferences.getThree(),
		// and its image and background are cleared.
		headerView.getLayoutParams().height = preferenceStore.screenHeight / AppPreferences.getThree();
		headerView.setImageBitmap(null);
		headerView.setBackgroundResource(0);

		dateFormat = AppUtils.getDateFormat(getActivity().getApplicationContext());

		noEntryLayout = (ViewGroup) rootView.findViewById(R.id.noJournalEntryLL);
		entryLayout = (ViewGroup) rootView.findViewById(R.id.journalEntryLL);
		// Both layouts stay invisible until the first load decides which one to show.
		noEntryLayout.setVisibility(View.INVISIBLE);
		entryLayout.setVisibility(View.INVISIBLE);

		recyclerView = (StickyListHeadersRecyclerGridView) rootView.findViewById(R.id.recyclerViewList);
		GridLayoutDecorator.apply(recyclerView, getActivity().getApplicationContext(), true, 2);
		adapter = new EntryAdapter();
		recyclerView.setAdapter(adapter);

		final View coordinatorLayout = rootView.findViewById(R.id.myCoordinatorLayout);
		// Only left swipes act: onMove refuses every move, and long-press drag is disabled, so the
		// DOWN drag flag never starts a drag.
		ItemTouchHelper swipHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
	        @Override
	        public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
		        return false;
	        }

	        @Override
	        public void onSwiped(final ViewHolder viewHolder, int i) {
				// The id is captured now, because the holder may be rebound to another row before
				// the snackbar is dismissed.
				final int entryId = ((EntryAdapter.EntryViewHolder) viewHolder).entryId;

				// show "undo" button
				Snackbar.make(coordinatorLayout, 
						getString(R.string.Done), 
						Snackbar.LENGTH_LONG).setCallback(new Snackbar.Callback() {
							
							@Override
							public void onDismissed(final Snackbar snackbar, final int event) {
								super.onDismissed(snackbar, event);
								// commit delete
								if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
									try {
										getJournalDao().deleteEntry(entryId);
										if (isActivityFinishing()) {
											return;
										}
										selectedId = -1;
										undoPending = false;
										reloadJournal();
									} catch (Exception e_ignored) {
										// ignored
									}
								}
							}
						})
						.setAction(getString(R.string.Cancel), new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Cancel restores the hidden row and clears any pending long-press
								// confirmation.
								adapter.resetHiddenPosition();

								selectedId = -1;
								undoPending = false;
								adapter.notifyDataSetChanged();
							}
						})
						.show();
				// The swiped row is hidden right away, while the snackbar decides whether the
				// delete happens.
				adapter.hideItem(viewHolder.getAdapterPosition());
	        }

	        @Override
	        public boolean isLongPressDragEnabled() {
		        return false;
	        }

	        @Override
	        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
		        // Only the foreground swipingLayout is handed to the default UI helper, not the
		        // whole row.
		        if(viewHolder != null)
		        {
		            final View foregroundView = ((EntryAdapter.EntryViewHolder) viewHolder).swipingLayout;

		            getDefaultUIUtil().onSelected(foregroundView);
		        }
	        }
		});
		swipHelper.attachToRecyclerView(recyclerView);

		// The same loader id 0 is restarted by reloadJournal.
		getLoaderManager().initLoader(0, null, this);

		// take pictures
		if (AppUtils.hasCamera(getActivity().getApplicationContext())) {
			rootView.findViewById(R.id.takePictureBtn).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCamera((BaseMtripActivity) getActivity());
				}
			});
		} else {
			// Without a camera, the take-picture button is removed instead of being wired.
			rootView.findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
		}

		// import pics
		rootView.findViewById(R.id.importPictureBtn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.pickImageActivity(getActivity());
			}
		});

		// write note
		rootView.findViewById(R.id.writeANoteBtn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JournalOptionsDialog.show(getActivity().getSupportFragmentManager());
			}
		});

		// check in
		rootView.findViewById(R.id.checkInBtn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SubjectListDialog.showDialog(getActivity().getSupportFragmentManager());
			}
		});

		// mark journal date
		AppPreferences.getInstance(getActivity().getApplicationContext()).setLong("KY_T_J_D", new Date().getTime());

		return rootView;
	}

	/**
	 * Restarting rather than initialising forces a fresh query even when a result is already
	 * cached.
	 */
	public final void reloadJournal() {
		if (isActivityFinishing()) {
			return;
		}
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsEvents.logActivityView("Journal");
	}

	@Override
	public void onResume() {
		// Requeries on every resume, so changes made elsewhere appear when the user returns.
		reloadJournal();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this, adapter and layouts are null, and onLoadFinished and clearPendingUndo return
		// early.
		getLoaderManager().destroyLoader(0);
		dateFormat = null;
		if (recyclerView != null) {
			recyclerView.setAdapter(null);
			recyclerView = null;
		}
		if (adapter != null) {
			adapter.swapCursor(null);
			adapter = null;
		}
		if (noEntryLayout != null) {
			noEntryLayout.removeAllViews();
			noEntryLayout = null;
		}
		if (entryLayout != null) {
			entryLayout.removeAllViews();
			entryLayout = null;
		}
	}

	/**
	 * For callers outside the fragment; does nothing unless a confirmation is pending and the view
	 * has not been destroyed.
	 */
	public final void clearPendingUndo() {
		if (!undoPending) {
			return;
		}

		if (adapter == null) {
			return; 
		}

		undoPending = false;
		selectedId = -1;
		adapter.notifyDataSetChanged();
	}
}
