/*
 * Browse list for the near-accommodation screen, built on BaseBrowserListFragment. Its rows come
 * from TripListCursorProvider, with the provider's last location as the query extra, and its
 * headers group rows by city area or by municipality depending on the sort key. A location update
 * re-runs the query only when sorting by distance with search closed; otherwise it only redraws.
 * The header click sets RESULT_OK and opens trip mode, and the footer click opens the map. Back
 * closes an open search first; otherwise it clears this screen's stored keys and returns to trip
 * mode.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.TripListCursorProvider;
import com.velbevik.location.LocationProvider;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.component.adapter.ListAdapterBase;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

public final class NearAccommodationListFragment extends BaseBrowserListFragment implements ResultDialogFragment.ResultListener {

    @Override
    public final void onLocationChanged(final int dialogId, final int resultCode, final Location location) {
        super.onLocationChanged(dialogId, resultCode, location);
        this.location = location;
        if (adapter != null) {
            if ("distance".equalsIgnoreCase(sortKey) && (!searchOpen)) {
                reload();
            } else {
                adapter.notifyDataSetChanged();
            }
            if (recyclerView != null) {
                getOptionsKey();
            }
        }
    }

    @Override
    public final void onResume() {
        // The stored list position is restored on every resume, before the base class resumes.
        getOptionsKey();
        super.onResume();
    }

    @Override
    public final String getFragmentKey() {
        return GuideBrowserNearAccomodationListActivity.class.getName();
    }

    @Override
    final void setupHeader(final View view) {
        view.setOnClickListener(new OkClickListener(this));
    }

    @Override
    final void setupFooter(final View view) {
        view.setOnClickListener(new CloseClickListener(this));
    }

    @Override
    final ListAdapterBase createAdapter() {
        return new AreaHeaderAdapter();
    }

    @Override
    public final void openPoi(final int id, final int cityAreaId, final String sortKey) {
        // Opens the place dialog in this fragment's child fragment manager, passing false where
        // OnMyWayListFragment passes true. When search is open, it then hides the soft keyboard
        // from the search field.
        PoiDialogFragment.showPoiWithMapMode(getChildFragmentManager(), 111000, id, this.subject, cityAreaId, false, sortKey);
        if (searchOpen) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().findViewById(R.id.searchEditText).getWindowToken(), 0);
        }
    }

    @Override
    public final CursorQuery getQueryBuilder() {
        return new TripListCursorProvider();
    }

    @Override
    protected final Object getQueryExtra() {
        // Read from LocationProvider each time a query is built, not from the location field set
        // in onLocationChanged.
        return LocationProvider.getInstance().getLastLocation();
    }

    @Override
    protected final boolean isGuideMode() {
        return false;
    }

    @Override
    public final boolean isSelectionHighlighted() {
        return false;
    }

    @Override
    public final void addNewPoi() {
        ActivityLauncher.showPermissionDialog((BaseMtripActivity) getActivity(), subject, getChildFragmentManager());
    }

    // Restores the stored list selection when it is still within the adapter's range.
    private void getOptionsKey() {
        final int selectionId = preferences.getInt(getSelectionKey(), 0);
        // Negative or out-of-range stored positions are ignored. For example, a stored 5 with 5
        // items selects nothing, since the last valid position is 4, and the default 0 selects the
        // first row.
        if ((recyclerView != null) && selectionId >= 0 && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > selectionId) {
            recyclerView.setSelection(selectionId);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final boolean handleBackPressed() {
        skipSavePosition = true;
        if (searchOpen) {
            resetSearch(true);
            return true;
        } else {
            // Leaving clears the stored poi id, subtitle, selection, description, search text,
            // search open flag, sort and title keys. Back is reported as handled in both branches.
            preferences.removeAll(new String[]{getPoiIdKey(), getSubtitle(), getSelectionKey(), getDescriptionText(), getSearchTextKey(), getSearchOpenKey(), getSortPreferenceKey(), getTitle()});
            ActivityLauncher.openTripMode(getActivity(), true);
        }
        return true;
    }

    private final class AreaHeaderAdapter extends PoiAdapter {

        public AreaHeaderAdapter() {
            super(1);
        }

        @Override
        public final RecyclerView.ViewHolder createHeaderViewHolder(final ViewGroup viewGroup) {
            return new AreaHeaderViewHolder(getInflater().inflate(R.layout.guide_browser_list_activity_row_header, null));
        }

        @Override
        public final void bindHeaderViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final int parentColumn;
            // Sorting by city area name labels headers from the row's city area column; any other
            // sort uses its municipality column.
            if ("cityArea.name".equalsIgnoreCase(sortKey)) {
                parentColumn = this.cityAreaIndex;
            } else {
                parentColumn = this.municipalityIndex;
            }
            // A missing column (-1) always labels the header with the normalized Others string,
            // while an existing column falls back to Others through StringUtils.orDefault.
            if (parentColumn != -1) {
                ((AreaHeaderViewHolder) holder).separatorTextView.setText(StringUtils.orDefault(((Cursor) getItem(position)).getString(parentColumn), getString(R.string.Others)));
            } else {
                ((AreaHeaderViewHolder) holder).separatorTextView.setText(StringUtils.normalize(getString(R.string.Others)));
            }
        }
    }

    static final class AreaHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView separatorTextView;

        public AreaHeaderViewHolder(View view) {
            super(view);
            this.separatorTextView = (TextView) view.findViewById(R.id.separatorAreaTextView);
        }
    }

}
