/*
 * Browse list for the on-my-way screen. Its rows come from a DateRangeQuery built with the
 * fragment's location field and are drawn by a plain PoiAdapter. A new location re-runs the query
 * when sorting by distance with search closed, and otherwise only redraws. The header is wired to
 * DestinationCleaner, the footer is forced visible and opens the map, and back either closes the
 * search or returns to trip mode.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.ActivityLauncher;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.DateRangeQuery;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.component.adapter.ListAdapterBase;
import com.velbevik.view.fragment.dialog.ResultDialogFragment;
import com.velbevik.view.fragment.poi.PoiDialogFragment;

public final class OnMyWayListFragment extends BaseBrowserListFragment implements ResultDialogFragment.ResultListener {

    @Override
    public final void onLocationChanged(final int dialogId, final int resultCode, final Location location) {
        // Unlike the near-accommodation list, this does not restore a stored selection after the
        // update.
        super.onLocationChanged(dialogId, resultCode, location);
        this.location = location;
        if (adapter != null) {
            if ("distance".equalsIgnoreCase(sortKey) && (!searchOpen)) {
                reload();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final String getFragmentKey() {
        return GuideBrowserOnMyWayListActivity.class.getName();
    }

    @Override
    final void setupHeader(final View view) {
        view.setOnClickListener(new DestinationCleaner(this));
    }

    @Override
    final void setupFooter(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new OnMyWayCloseClickListener(this));
    }

    @Override
    final ListAdapterBase createAdapter() {
        return new PoiAdapter(1);
    }

    @Override
    public final void openPoi(final int id, final int cityAreaId, final String sortKey) {
        PoiDialogFragment.showPoiWithMapMode(getChildFragmentManager(), 71000, id, this.subject, cityAreaId, true, sortKey);
        if (searchOpen) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().findViewById(R.id.searchEditText).getWindowToken(), 0);
        }
    }

    @Override
    protected final void saveState(final boolean isGuideMode) {
        if (isGuideMode) {
            preferences.putBoolean(getSearchOpenKey(), searchOpen);
            preferences.putString(getSearchTextKey(), searchText);
        } else {
            preferences.removeAll(new String[]{getSearchOpenKey(), getSearchTextKey(), getDescriptionText(), getTitle()});
        }
    }

    @Override
    public final CursorQuery getQueryBuilder() {
        // The location field is read when each query is built, so onLocationChanged must store it
        // before calling reload() for the new position to take effect.
        return new DateRangeQuery(location);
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

    @Override
    public final boolean handleBackPressed() {
        // The stored selection is removed on both paths. Leaving clears only the description and
        // title keys and reports back as handled.
        preferences.remove(getSelectionKey());
        skipSavePosition = true;
        if (searchOpen) {
            resetSearch(true);
            return true;
        } else {
            preferences.removeAll(new String[]{getDescriptionText(), getTitle()});
            ActivityLauncher.openTripMode(getActivity(), true);
        }
        return true;
    }

}
