/*
 * Supplies the list-specific hooks of BaseBrowserListFragment: the state keys, the adapter, the
 * query builder, what a tap does, and the hidden header and footer. The three arguments set by
 * newInstance choose the row layout, whether the nearby query is used and the key for saved state.
 * Each getter falls back to a default when the arguments are missing.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.velbevik.ActivityLauncher;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.services.LocationService;
import com.velbevik.handler.CursorQuery;
import com.velbevik.handler.LocationQuery;
import com.velbevik.handler.SearchQuery;
import com.velbevik.model.BrowseSettings;
import com.velbevik.model.Poi;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.adapter.ListAdapterBase;

import java.util.ArrayList;
import java.util.Date;

import org.mapsforge.a.a.a;

/**
 * The plain list of places of the browse hosts (view.browse: a subject of the guide, its tours, the
 * places to check in at, the geofence alerts). The subject, mode and sort come from the base, and
 * the state keys follow the host's class, under which ActivityLauncher stores the chosen subject.
 * Arguments: "row_type" (the row layout: 1010 places with a picture, 1009 tours), "nearby" (the
 * places around the user, nearest first, instead of the subject's search) and "fragment_key" (the
 * name under which the host's state is kept, the one ActivityLauncher writes).
 */
public final class GuideBrowserListFragment extends BaseBrowserListFragment {

    public static GuideBrowserListFragment newInstance(int rowType, boolean nearby, String fragmentKey) {
        GuideBrowserListFragment fragment = new GuideBrowserListFragment();
        Bundle args = new Bundle();
        args.putInt("row_type", rowType);
        args.putBoolean("nearby", nearby);
        args.putString("fragment_key", fragmentKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final String getFragmentKey() {
        String key = getArguments() == null ? null : getArguments().getString("fragment_key");
        // For example, a fragment created with a null key inside some activity keeps its state
        // under that activity's class name.
        return key != null ? key : getActivity().getClass().getName();
    }

    /**
     * Key of the chosen subject.
     */
    @Override
    public final String getDisplayName() {
        return getSubjectKey();
    }

    /**
     * Key of the list's position.
     */
    @Override
    public final String getSubtitle() {
        return getPositionKey();
    }

    @Override
    public final String getTitle() {
        return null;
    }

    @Override
    public final String getDescriptionText() {
        return null;
    }

    @Override
    final ListAdapterBase createAdapter() {
        // Missing arguments or a missing row_type both give 1010, the rows with a picture.
        return new PoiAdapter(getArguments() == null ? 1010 : getArguments().getInt("row_type", 1010));
    }

    @Override
    public final CursorQuery getQueryBuilder() {
        // opened from the geofence notification: the places entered, in the order they were ranked
        if (getActivity().getIntent().getIntExtra("fbMode", -1) == LocationService.FB_MODE_GEOFENCE) {
            // This query ignores every parameter except db and search. It reads the location field
            // when the query runs, not when the builder is made, so a location that arrived in
            // between is used; with no location it passes null.
            return new CursorQuery() {
                @Override
                public Cursor query(ArrayList<Integer> ids, int tp, String sortField, Date begin, Date end, DatabaseManager db, int currentDispVal, String search, int tId, Object item, int pageSize, String spotTypes, BrowseSettings opt, int num, boolean desc) {
                    return Poi.queryGeofenced(db, search, location != null ? new a(location) : null);
                }
            };
        }
        // Reached only when the list was not opened from a geofence notification. Unlike the
        // geofence query, LocationQuery gets the location as it is when the builder is created.
        if (getArguments() != null && getArguments().getBoolean("nearby", false)) {
            return new LocationQuery(location);
        }
        return new SearchQuery();
    }

    @Override
    final void openPoi(int id, int cityAreaId, String sortKey) {
        // The tap goes to BrowseActions with this list's subject, add mode, city area and sort
        // key; the host activity must be a BaseMtripActivity for the cast to succeed.
        BrowseActions.performAction(id, subject, false, getAddMode(), (BaseMtripActivity) getActivity(), getChildFragmentManager(), null, cityAreaId, sortKey);
    }

    /**
     * The plain list has no header of its own above the places.
     */
    @Override
    final void setupHeader(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * A place that is not in the list: the user adds a private place in the list's subject.
     */
    @Override
    public final void addNewPoi() {
        // The category comes from the subject settings and is -1 while they are null; the other -1
        // arguments are passed as they stand.
        ActivityLauncher.showAdDialog(-1, subjectSettings != null ? subjectSettings.categoryId : -1, subject, -1, getChildFragmentManager());
    }

    /**
     * The plain list has no footer of its own below the places.
     */
    @Override
    final void setupFooter(View view) {
        view.setVisibility(View.GONE);
    }
}
