/*
 * Backs one tab of a store's inventory list. It reads its tab position, inventory JSON, favorites
 * JSON and waypoint ID from the argument bundle, and builds item objects sorted with favorites
 * first for subclasses to show. An item tap runs checks in order: the cached store JSON decides
 * whether the store is closed, the item's time window decides availability, and the shared cart
 * decides whether the user must confirm dropping another store's cart. When the checks pass, it
 * writes the item JSON to shared preferences and starts a shopping activity. setArgs must run
 * before onCreateView, which reads those arguments.
 */
package com.welsanix.sky.grabsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welsanix.sky.grabsdk.component.CursusTabColorizer;
import com.welsanix.sky.grabsdk.util.CursusInventoryItemUtil;
import com.welsanix.sky.grabsdk.util.StoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the factory, the index mapping used when navigating, and favorite handling.
 */
public abstract class BaseSlidingTabFragment<T extends CursusInventoryItem> extends Fragment {
    protected RecyclerView mStoreRecyclerView;

    protected static final String KEY_TAB_POSITION = "position";
    protected static final String KEY_STORE_ARRAY = "items";
    protected static final String FAVORITES = "favorites";
    protected static final String WAYPOINT_ID = "waypointId";
    protected String waypointId;
    protected int position;
    protected String storeId;
    protected String storeName;
    public CursusTabColorizer tabColorizer;
    protected JSONArray sortedInventory;
    protected JSONArray favorites;
    protected SlidingTabFragmentClickListener slidingTabFragmentClickListener;

    private JSONObject mStoreJSON = null;

    /**
     * inventoryJSON and favorites are JSON array text, parsed later in onCreateView; setArguments
     * replaces any earlier bundle.
     */
    public void setArgs(int position, String inventoryJSON, String waypointId, String favorites) {
        Bundle args = new Bundle();
        args.putInt(KEY_TAB_POSITION, position);
        args.putString(KEY_STORE_ARRAY, inventoryJSON);
        args.putString(WAYPOINT_ID, waypointId);
        args.putString(FAVORITES, favorites);
        setArguments(args);
    }

    public abstract BaseSlidingTabFragment newInstance(int position, String inventoryJSON, String waypointId, String favorites);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main_list_fragment, container, false);

        Bundle bundle = getArguments();
        position = bundle.getInt(KEY_TAB_POSITION);

        // Parsing stops at the first JSONException, so a malformed favorites string leaves
        // waypointId and storeId unset, and an empty inventory array throws at getJSONObject(0)
        // after the other fields are filled.
        try {
            sortedInventory = new JSONArray(bundle.getString(KEY_STORE_ARRAY));
            favorites = new JSONArray(bundle.getString(FAVORITES));
            waypointId = bundle.getString(WAYPOINT_ID);
            this.storeId = sortedInventory.getJSONObject(0).getString("storeID");
            this.storeName = sortedInventory.getJSONObject(0).getString("storeID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (bundle != null) {
            View recyclerView = view.findViewById(R.id.store_recyclerview);
            recyclerView.setBackgroundResource(R.color.inventory_background);
        }

        mStoreRecyclerView = view.findViewById(R.id.store_recyclerview);

        return view;
    }


    public abstract int getItemAdjustedPosition(int position);

    public abstract void onFavoriteClicked(CursusInventoryItem item, boolean checked);

    /**
     * Only the stored favorites text changes, so a later onCreateView parses the new list; the
     * parsed favorites field is left as it is.
     */
    public void updateFragmentBundle(String favorites) {
        getArguments().putString(FAVORITES, favorites);
    }

    public void updateStore(JSONArray inventory) {
        this.favorites = inventory;
    }

    public void setSlidingTabFragmentClickListener(SlidingTabFragmentClickListener listener) {
        this.slidingTabFragmentClickListener = listener;
    }

    /**
     * Here position indexes sortedInventory directly; the navigation steps below pass it through
     * getItemAdjustedPosition.
     */
    public void onStoreItemClicked(int position) {

        if (StoreUtils.isClosed(getStoreJsonObject())) {
            try {
                JSONObject storeObject = getStoreJsonObject();
                String storeName = storeObject.getString("storeName");
                String openingTime = storeObject.getString("localStartTimeToday");

                // A closed store that is still inside its operation time window reports "error",
                // otherwise "closed"; StoreClosedActivity receives this as the closedReason extra.
                String closedReason = StoreUtils.inStoreOperationTimeWindow(getStoreJsonObject()) ? "error" : "closed";

                showErrorActivity(storeName, openingTime, closedReason);

                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // The item is parsed without favorites because only its available time window is
            // checked; a JSONException skips this check and goes on to the cart step.
            CursusInventoryItem item = new CursusInventoryItem();
            item.parseFromJSONObject(this.sortedInventory.getJSONObject(position), null);

            if (!CursusInventoryItemUtil.inAvailableTimeWindow(item, getStoreJsonObject())) {
                showErrorActivity(null, null, "itemUnavailable");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (checkCart()) {
            // The adjusted position is used here and on the popup path, so both routes open the
            // same entry when a subclass shifts indexes.
            navigateToItemDetails(getItemAdjustedPosition(position));
        } else {
            // Stays empty if the store JSON lacks storeName, so the prompt text still formats.
            String oldStoreName = "";
            try {
                JSONObject storeJSON = getStoreJsonObject();
                oldStoreName = storeJSON.getString("storeName");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            GrabCart cart = GrabCartHelper.getShoppingCart();

            // The prompt names the cart's store, then this store; "YES" clears the cart and opens
            // the item, while "NO" only dismisses.
            showPopupMessage(getActivity(), "Grab", String.format(getString(R.string.cart_has_items), cart.getStoreName(), oldStoreName), "NO", "YES", getItemAdjustedPosition(position));
        }
    }

    /**
     * One item is built per array entry; a non-object entry yields null from optJSONObject, so an
     * unparsed blank item is still added, while entries whose parsing throws are dropped.
     */
    protected List<? extends CursusInventoryItem> getInventoryList() {

        List<CursusInventoryItem> inventoryList = new ArrayList<>();

        for (int i = 0; i < this.sortedInventory.length(); i++) {
            CursusInventoryItem item = new CursusInventoryItem();
            {
                try {
                    JSONObject itemJSON = this.sortedInventory.optJSONObject(i);
                    setupInventoryItem(item, itemJSON);

                    inventoryList.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        sortFavorites(inventoryList);

        return inventoryList;
    }

    /**
     * Passing the current favorites array lets the parser mark each item's favorite state;
     * subclasses can override this to fill extra fields.
     */
    protected void setupInventoryItem(CursusInventoryItem item, JSONObject itemJSON) throws JSONException {
        if (itemJSON == null)
            return;
        item.parseFromJSONObject(itemJSON, this.favorites);
    }

    /**
     * The current store JSON is parsed from shared preferences on first use and cached. If the key
     * is absent or the text is not a JSON object, the exception is logged, null is returned, and
     * the next call tries again.
     */
    public JSONObject getStoreJsonObject() {
        if (mStoreJSON == null) {
            try {
                SharedPreferences preferences = getActivity().getSharedPreferences(SharedPreferencesKeys.commonStoreName, 0);
                String json = preferences.getString(SharedPreferencesKeys.currentStoreKey, "");
                mStoreJSON = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mStoreJSON;
    }

    /**
     * Collections.sort is stable, so favorites move to the front and each group keeps its array
     * order, e.g. [A, B*, C, D*] becomes [B*, D*, A, C].
     */
    protected void sortFavorites(List<CursusInventoryItem> inventoryList) {
        Collections.sort(inventoryList, new Comparator<CursusInventoryItem>() {
            @Override
            public int compare(CursusInventoryItem item1, CursusInventoryItem item2) {

                if (item1.isFavorite() && item2.isFavorite())
                    return 0;
                if (item1.isFavorite() && !item2.isFavorite()) {
                    return -1;
                } else if (!item1.isFavorite() && item2.isFavorite()) {
                    return 1;
                }

                return 0;
            }
        });
    }


    private void showPopupMessage(Context context, String title, String text, String leftButtonText, String rightButtonText, final int position) {
        final YesNoPromptDialog dialog = new YesNoPromptDialog(getActivity(), title, text, leftButtonText, rightButtonText);
        dialog.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Replacing the cart with an empty one lets the chosen item start a fresh cart for
                // this store.
                GrabCartHelper.updateCart(new GrabCart(), getActivity());

                navigateToItemDetails(position);
            }
        });
        dialog.showDialog();
    }

    /**
     * Returns true when there is no cart (an empty one is stored), when the cart matches this
     * store ID and waypoint, or when the cart has no items (it is replaced). It returns false for
     * a non-empty cart from another store or waypoint.
     */
    private boolean checkCart() {
        GrabCart cart = GrabCartHelper.getShoppingCart();
        if (cart == null) {
            GrabCartHelper.updateCart(new GrabCart(), getActivity());
            return true;
        } else if (cart.getStoreID().equals(storeId) && cart.getStoreWaypointID().equals(waypointId)) {
            return true;
        } else if (cart.getOrderItems() == null || cart.getOrderItems().size() == 0) {
            GrabCartHelper.updateCart(new GrabCart(), getActivity());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The target activity depends on the subclass type, and the item travels through shared
     * preferences under currentItemKey rather than as an extra.
     */
    private void navigateToItemDetails(int position) {
        Intent intent;
        if (this instanceof RetailInventoryFragment) {
            intent = new Intent(getActivity(), RetailShoppingActivity.class);
        } else {
            intent = new Intent(getActivity(), StoreShoppingActivity.class);
        }

        SharedPreferences.Editor editor = getContext().getSharedPreferences(SharedPreferencesKeys.commonStoreName, 0).edit();
        try {
            editor.putString(SharedPreferencesKeys.currentItemKey, this.sortedInventory.getJSONObject(position).toString());
        } catch (Exception e) {
        }
        editor.apply();
        // CLEAR_TOP closes activities above an existing instance of the target, so repeated taps
        // don't stack shopping screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
    }

    /**
     * A host can register this through setSlidingTabFragmentClickListener; it receives an item ID
     * string.
     */
    public interface SlidingTabFragmentClickListener {
        void onSlidingTabFragmentFavoriteClicked(String itemID);
    }

    private void showErrorActivity(String closedRestaurantName, String openingTime, String closedReason) {
        // Loads the store JSON cache if needed; the returned value is not used here.
        getStoreJsonObject();

        Intent intent = new Intent(getActivity(), StoreClosedActivity.class);

        // Extras are added only when non-empty, so the item-unavailable path sends just
        // closedReason.
        if (!StringHelpers.isNullOrEmpty(closedRestaurantName)) {
            intent.putExtra("restaurantName", closedRestaurantName);
        }
        if (!StringHelpers.isNullOrEmpty(openingTime)) {
            intent.putExtra("openingTime", openingTime);
        }

        intent.putExtra("closedReason", closedReason);
        // Request code 1 lets the hosting activity match the result in onActivityResult.
        getActivity().startActivityForResult(intent, 1);
    }

}
