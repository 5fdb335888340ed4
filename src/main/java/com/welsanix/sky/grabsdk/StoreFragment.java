/*
 * Shows one category's store list from a JSON array given as a fragment argument. onCreateView
 * parses the array and attaches StoreAdapter. Each row unpacks an entry's "object" waypoint and
 * its "store" to show name, first category, terminal and gate, and a menu state. The two update
 * methods replace the list or the map flag, write the new value back into the arguments so a
 * rebuilt view sees it, and rebind the rows. Taps go to the hosting activity's openStore or
 * showPoiOnMap only when the activity is of the matching type.
 */
package com.welsanix.sky.grabsdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welsanix.sky.grabsdk.util.StoreUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab of the shopping home (Food, Retail or Services): the airport's stores of that kind, as
 * CursusData lists them (stores with a menu first). A store with a menu opens it; with maps on,
 * a store's map button shows it on the host's airport map.
 */
public class StoreFragment extends Fragment {

    /**
     * Argument keys; the fragment rebuilds its state from these in onCreateView, so values stored
     * here survive the view being recreated.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_STORES = "stores";
    private static final String KEY_SHOW_MAPS = "showMaps";

    /**
     * Safe defaults, so the adapter and empty view work without arguments or before any update.
     */
    private JSONArray mStores = new JSONArray();
    private boolean mShowMaps = false;
    private StoreAdapter mAdapter;

    /**
     * The stores travel as a JSON string because a Bundle cannot hold a JSONArray.
     */
    public static StoreFragment getInstance(int position, String storesJSON, boolean showMaps) {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putString(KEY_STORES, storesJSON);
        args.putBoolean(KEY_SHOW_MAPS, showMaps);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment, container, false);

        Bundle args = getArguments();
        if (args != null) {
            mShowMaps = args.getBoolean(KEY_SHOW_MAPS, false);
            try {
                // Bad JSON or a missing key gives an empty list, and the empty view appears
                // instead of a crash.
                mStores = new JSONArray(args.getString(KEY_STORES, "[]"));
            } catch (JSONException e) {
                mStores = new JSONArray();
            }
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.store_fragment_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new StoreAdapter();
        recyclerView.setAdapter(mAdapter);
        // Runs after the adapter is set, so an empty list shows the empty message at once.
        updateEmptyView(view);
        return view;
    }

    public void updateShowMaps(boolean showMaps) {
        mShowMaps = showMaps;
        if (getArguments() != null) {
            // Written back so a view rebuilt later starts with the new flag.
            getArguments().putBoolean(KEY_SHOW_MAPS, showMaps);
        }
        if (mAdapter != null) {
            // Rebinds every row, since the map button's visibility is decided in onBindViewHolder.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * New store list for the tab (after an airport reload or a filter change).
     */
    public void updateCategoryDictionary(JSONArray stores) {
        // A null list is treated as empty.
        mStores = stores == null ? new JSONArray() : stores;
        if (getArguments() != null) {
            // Serialises the new array into the arguments so a rebuilt view gets this list, not
            // the one first passed in.
            getArguments().putString(KEY_STORES, mStores.toString());
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Before the view exists, or after it is destroyed, there is nothing to update;
        // onCreateView checks emptiness from the arguments instead.
        if (getView() != null) {
            updateEmptyView(getView());
        }
    }

    private void updateEmptyView(View view) {
        view.findViewById(R.id.store_fragment_empty).setVisibility(mStores.length() == 0 ? View.VISIBLE : View.GONE);
    }

    private void onStoreClicked(JSONObject waypoint) {
        // Only the home activity can open a store, so taps elsewhere do nothing; a missing
        // "waypointID" passes "".
        if (getActivity() instanceof CursusHomeActivity) {
            ((CursusHomeActivity) getActivity()).openStore(waypoint.optString("waypointID"));
        }
    }

    private class StoreAdapter extends RecyclerView.Adapter<StoreViewHolder> {

        @Override
        public StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.store_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(StoreViewHolder holder, int position) {
            // Each entry holds the waypoint under "object", the store inside it, and the gate and
            // terminal fields on the entry itself. An entry without these makes the method return
            // early, and the row is left as it was last bound.
            JSONObject entry = mStores.optJSONObject(position);
            final JSONObject waypoint = entry == null ? new JSONObject() : entry.optJSONObject("object");
            final JSONObject store = waypoint == null ? new JSONObject() : waypoint.optJSONObject("store");
            if (waypoint == null || store == null) {
                return;
            }

            // A missing or zero "storeMenuItemsCount" means no menu: the row is dimmed to half
            // opacity, disabled and given no click listener.
            boolean hasMenu = store.optInt("storeMenuItemsCount", 0) > 0;
            holder.name.setText(store.optString("storeName"));

            JSONArray categories = store.optJSONArray("categories");
            // Only the first category's description is shown; with no categories the field is
            // blank.
            String category = (categories != null && categories.length() > 0) ? categories.optJSONObject(0).optString("categoryDescription") : "";
            holder.category.setText(category);

            // "nearGate" is preferred and "nearestGate" is the fallback: an empty nearGate with
            // nearestGate "B12" shows B12.
            String gate = entry.optString("nearGate");
            if (StringHelpers.isNullOrEmpty(gate)) {
                gate = entry.optString("nearestGate");
            }
            // Both values go into the location format as strings, and a missing terminal
            // description becomes "".
            holder.location.setText(String.format(getString(R.string.store_list_location_format), entry.optString("terminalDescription"), gate));

            holder.menu.setText(hasMenu ? R.string.store_list_order_now : R.string.store_list_no_menu);
            holder.itemView.setAlpha(hasMenu ? 1f : 0.5f);
            holder.itemView.setEnabled(hasMenu);
            // Passing null removes the listener a recycled row may still carry from a store that
            // had a menu.
            holder.itemView.setOnClickListener(hasMenu ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onStoreClicked(waypoint);
                }
            } : null);

            final String poiID = StoreUtils.getStorePOI(waypoint);
            // The map button shows only when maps are on, the store has a POI id and the activity
            // can show map points, so the cast in the listener below is never reached otherwise.
            boolean canShowOnMap = mShowMaps && !StringHelpers.isNullOrEmpty(poiID) && getActivity() instanceof CursusActivityCartIconBase;
            holder.map.setVisibility(canShowOnMap ? View.VISIBLE : View.GONE);
            // The listener is set even when the button is hidden; a hidden button receives no
            // taps.
            holder.map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CursusActivityCartIconBase) getActivity()).showPoiOnMap(poiID, SharedPreferencesKeys.getString(
                            SharedPreferencesKeys.getSharedPreferencesCommon(), SharedPreferencesKeys.currentAirportIdentifierKey, ""));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mStores.length();
        }
    }

    private static class StoreViewHolder extends RecyclerView.ViewHolder {
        final StyledTextView name;
        final StyledTextView category;
        final StyledTextView location;
        final StyledTextView menu;
        final ImageView map;

        StoreViewHolder(View itemView) {
            super(itemView);
            name = (StyledTextView) itemView.findViewById(R.id.store_list_item_name);
            category = (StyledTextView) itemView.findViewById(R.id.store_list_item_category);
            location = (StyledTextView) itemView.findViewById(R.id.store_list_item_location);
            menu = (StyledTextView) itemView.findViewById(R.id.store_list_item_menu);
            map = (ImageView) itemView.findViewById(R.id.store_list_item_map);
        }
    }
}
