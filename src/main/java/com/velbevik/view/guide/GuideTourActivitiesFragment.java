/*
 * Shows the guide's activities as a horizontal card list with one extra "more" card at the end.
 * The loader queries them off the main thread and hands the cursor to a new adapter. Tapping a
 * card opens the POI dialog for that row, and tapping "more" opens the tour list. The lifecycle
 * sets the order: onViewCreated finds the list, onActivityCreated starts loader 0, and
 * onLoadFinished or onLoaderReset sets or clears the adapter. onDestroy then stops the loader and
 * drops the view.
 */
package com.velbevik.view.guide;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.model.Poi;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.fragment.BaseFragment3;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

public final class GuideTourActivitiesFragment extends BaseFragment3 implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Null until onViewCreated and set back to null in onDestroy, so each loader callback checks
     * it before touching the list.
     */
    private RecyclerView recyclerView;

    /**
     * Each finished load builds a fresh adapter rather than swapping the cursor. The cursor can be
     * null when the query threw, because loadCursor returns null in that case.
     */
    @Override public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (!isActivityFinishing() && recyclerView != null) {
            recyclerView.setAdapter(new ActivityAdapter(cursor));
        }
    }

    final class ActivityAdapter extends CursorRecyclerAdapter {
        private int idmtripColumn;
        private int idColumn;
        /**
         * The defaults 1, 2 and 3 stay in effect only when the adapter gets a null cursor, since
         * bindColumns returns early; the two id columns then default to 0.
         */
        private int nameColumn = 1;
        private int pictureColumn = 2;
        private int pictureIdmtripColumn = 3;

        private ActivityAdapter(Cursor cursor) {
            super(cursor);
            bindColumns(cursor);
        }

        /**
         * Cursor.getColumnIndex returns -1 for a column the query does not return, so every index
         * here depends on the query's column names.
         */
        private void bindColumns(Cursor cursor) {
            if (cursor == null) return;
            idColumn = cursor.getColumnIndex("_id");
            nameColumn = cursor.getColumnIndex("ZA_ZNAME");
            pictureColumn = cursor.getColumnIndex("ZA_ZPICTURE");
            pictureIdmtripColumn = cursor.getColumnIndex("ZA_ZPICTURE_IDMTRIP");
            idmtripColumn = cursor.getColumnIndex("ZIDMTRIP");
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // view type 10 is the trailing "more" item
            if (viewType == 10) {
                final View view = ((LayoutInflater) getActivity().getSystemService("layout_inflater"))
                        .inflate(R.layout.guide_tour_and_activities_more_item_row, parent, false);
                // The "more" card is a fifth of the screen height and a third of its width, read
                // from preferenceStore.
                view.getLayoutParams().height = preferenceStore.screenHeight / 5;
                view.getLayoutParams().width = preferenceStore.screenWidth / 3;
                view.setOnClickListener(new MoreItemClickListener(this));
                return new RecyclerView.ViewHolder(view) {
                };
            } else {
                return new ActivityViewHolder(((LayoutInflater) getActivity().getSystemService("layout_inflater"))
                        .inflate(R.layout.guide_tour_and_activities_row, parent, false));
            }
        }

        /**
         * The last position is always the "more" card. For example, 4 cursor rows give
         * getItemCount 5, so position 4 gets type 10 and positions 0 to 3 get the parent's type.
         */
        @Override public int getItemViewType(int position) {
            if (position == getItemCount() - 1)
                return 10;
            return super.getItemViewType(position);
        }

        @Override public Cursor swapCursor(Cursor newCursor) {
            // Column indices are re-resolved before the parent takes the new cursor, so later
            // binds read the right columns.
            bindColumns(newCursor);
            return super.swapCursor(newCursor);
        }

        @Override
        public int getItemCount() {
            // One more than the cursor rows, for the trailing "more" card.
            return super.getItemCount() + 1;
        }

        @Override
        public void bindView(RecyclerView.ViewHolder holder, Cursor cursor, int position) {

            final int itemViewType = getItemViewType(position);
            // The "more" card has no data to bind. Any other holder is an ActivityViewHolder
            // because onCreateViewHolder picks the type from the same value.
            if (itemViewType == 10) {
                return;
            }
            final ActivityViewHolder activityViewHolder = (ActivityViewHolder) holder;
            ImageLoader.loadResource(activityViewHolder.photoView, cursor.getString(pictureColumn), cursor.getInt(pictureIdmtripColumn));
            activityViewHolder.titleView.setText(cursor.getString(nameColumn));
            // Both ids are kept on the holder so onClick can open the POI dialog without going
            // back to the cursor.
            activityViewHolder.placeId = cursor.getInt(idmtripColumn);
            activityViewHolder.rowId = cursor.getInt(idColumn);

        }

        /**
         * Each card is a fifth of the screen height and half the width minus a twentieth. For
         * example, 1080 px wide gives 540 - 54 = 486 px. The photo is sized to fill the whole
         * card.
         */
        final class ActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public int placeId;
            public int rowId;
            public final TextView titleView;
            public ImageViewWithCallBack photoView;

            public ActivityViewHolder(View view) {
                super(view);

                titleView = (TextView) view.findViewById(R.id.titleNameTV);
                photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
                view.getLayoutParams().height = preferenceStore.screenHeight / 5;
                view.getLayoutParams().width = preferenceStore.screenWidth / 2 - preferenceStore.screenWidth / 20;
                photoView.getLayoutParams().height = view.getLayoutParams().height;
                photoView.getLayoutParams().width = view.getLayoutParams().width;

                photoView.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public boolean onLoadFailed() {
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(AppUtils.decodeBitmap(getResources(), R.drawable.default_destination_bkg));
                        return false;
                    }

                    @Override
                    public void onLoadSuccess() {

                    }
                });
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Uses the ids stored by the latest bindView and the holder's current adapter
                // position.
                PoiDialogFragment.showPoiWithPosition(getChildFragmentManager(), 1000, rowId, placeId, true, getAdapterPosition());
            }
        }

    }

    /** The trailing "more" card opens the full list of the guide's tours. */
    final class MoreItemClickListener implements View.OnClickListener {
        MoreItemClickListener(final ActivityAdapter adapter) {
        }

        @Override public void onClick(View v) {
            ActivityLauncher.openBrowserTourList(getActivity(), null, -1);
        }
    }

    /**
     * The query runs in loadInBackground. Any exception is logged and turned into a null result,
     * which onLoadFinished still passes to a new adapter.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(getActivity()) {
            @Override
            public Object loadInBackground() {
                return loadCursor();
            }

            private Cursor loadCursor() {
                try {
                    return AppUtils.wrapCursor(Poi.queryGuideActivities(getDbHelper()));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                    return null;
                }
            }
        };
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
        if (!isActivityFinishing() && recyclerView != null) {
            // Clears the adapter so the list no longer reads from the cursor the loader is
            // releasing.
            recyclerView.setAdapter(null);
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 must match the destroyLoader(0) call in onDestroy.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_tour_activities_fragment, container, false);
    }


    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.moreListView);
        recyclerView.setHasFixedSize(true);
        // 6 dp converted to pixels; at density 2.0 this is 12 px. It is added only to the right of
        // each item, with no vertical offset.
        final int itemSpacing = AppUtils.dpToPx(6, getResources().getDisplayMetrics());
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = 0;
                outRect.left = 0;
                outRect.right = itemSpacing;
                outRect.left = 0;

            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The loader is destroyed before the view reference is cleared. Any callback that still
        // arrives finds recyclerView null and does nothing.
        getLoaderManager().destroyLoader(0);
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
    }

}
