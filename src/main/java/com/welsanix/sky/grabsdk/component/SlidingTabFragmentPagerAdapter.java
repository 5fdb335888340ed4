/*
 * Pager adapter that turns a store's inventory JSON into one tab fragment per inventory title. The
 * constructor reads the waypoint id, favorites and titles from the store, sorts the titles by
 * their order field and caches their descriptions as tab names. getItem builds a fragment of
 * baseSlidingTabFragmentClass by reflection and hands it the JSON list of items for its tab.
 * instantiateItem records each fragment's tag, so updateFragments can later find the live
 * fragments and push new favorites to them.
 */
package com.welsanix.sky.grabsdk.component;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.welsanix.sky.grabsdk.BaseSlidingTabFragment;
import com.welsanix.sky.grabsdk.CursusInventoryItem;
import com.welsanix.sky.grabsdk.StringHelpers;
import com.welsanix.sky.grabsdk.util.CursusInventoryItemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlidingTabFragmentPagerAdapter<T extends BaseSlidingTabFragment> extends FragmentPagerAdapter {
    /**
     * FragmentManager tag for each tab position, filled in by instantiateItem. An empty string
     * means that tab's fragment has not been created yet, and updateFragments skips it.
     */
    private String[] _arrFragmentIDs;
    private final BaseSlidingTabFragment.SlidingTabFragmentClickListener listener;
    private final String[] tabNames;

    /**
     * Must be set before the pager requests items, because getItem creates instances through its
     * public no-argument constructor.
     */
    public Class<T> baseSlidingTabFragmentClass;
    private JSONArray titlesJsonArray;
    public JSONObject categoryStore;
    private String waypointId;
    /**
     * Favorites as a raw JSON string, passed to each fragment and parsed into an array by
     * updateFragments.
     */
    public String favorites;

    public SlidingTabFragmentPagerAdapter(FragmentManager fm, JSONObject categoryStore,
                                          BaseSlidingTabFragment.SlidingTabFragmentClickListener listener) {
        super(fm);
        this.listener = listener;
        this.categoryStore = categoryStore;

        // getString and getJSONArray throw on a missing key, so one missing field stops all the
        // remaining steps. Without "storeWaypointID" or "favorites" no titles load at all. Without
        // "inventoryItemMains" the titles stay in their raw, unsorted order.
        try {
            this.waypointId = categoryStore.getString("storeWaypointID");
            this.favorites = categoryStore.getString("favorites");
            this.titlesJsonArray = categoryStore.getJSONArray("inventoryTitles");
            titlesJsonArray = getReorderedTitlesJSONArray(titlesJsonArray, CursusInventoryItem.parseCursusItems(categoryStore.getJSONArray("inventoryItemMains")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSON failure above, or titles that cannot be reordered, leaves an adapter with no tabs.
        if (titlesJsonArray == null) {
            titlesJsonArray = new JSONArray();
        }
        // Tab names are fixed here and getCount reads their length, so later changes to the store
        // neither add nor remove tabs.
        tabNames = jsonToTitleDescriptionStringArray();

        // Sized to the tab count and filled with empty strings, so getFragmentTag never returns
        // null for a valid position.
        _arrFragmentIDs = new String[getCount()];
        for (int i = 0; i < getCount(); i++) {
            _arrFragmentIDs[i] = "";
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment may be reused from the FragmentManager rather than built by getItem; either
        // way its tag is recorded.
        Fragment klass = (Fragment) super.instantiateItem(container, position);
        _arrFragmentIDs[position] = klass.getTag();
        return klass;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        Fragment klass = (Fragment) super.instantiateItem(container, position);
        _arrFragmentIDs[position] = klass.getTag();
        return klass;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabNames[position];
    }

    /**
     * Each call builds a new fragment and gives it its position, its tab's items as a JSON string,
     * the waypoint id and the favorites. tabColorizer must be assigned before this call, because
     * it is copied into the fragment. Any reflection or setup exception yields null.
     */
    @Override
    public Fragment getItem(int position) {
        try {
            T fragment = baseSlidingTabFragmentClass.getConstructor().newInstance();
            fragment.setArgs(position, getCursusDictionary(tabNames[position]), waypointId, favorites);
            fragment.setSlidingTabFragmentClickListener(listener);
            fragment.tabColorizer = tabColorizer;
            return fragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getCount() {
        return tabNames.length;
    }

    /**
     * An out-of-range position returns an empty string, which callers treat like a tab that has
     * not been instantiated.
     */
    public String getFragmentTag(int position) {
        if (position >= 0 && _arrFragmentIDs.length > position) {
            return _arrFragmentIDs[position];
        }
        return "";
    }

    public CursusTabColorizer tabColorizer;

    /**
     * Parses favorites once, falling back to an empty array if parsing fails. It then gives both
     * the raw string and the parsed array to every tab fragment still registered under its
     * recorded tag.
     */
    public void updateFragments(FragmentManager fragmentManager) {
        JSONArray favoritesArray = new JSONArray();
        try {
            favoritesArray = new JSONArray(favorites);
        } catch (Exception ex) {
            //
        }

        T fragment;
        for (int i = 0; i < this.getCount(); i++) {

            String tag = getFragmentTag(i);
            if (tag.equalsIgnoreCase("")) {
                fragment = null;
            } else {
                // The cast assumes every recorded tag belongs to a fragment of type T.
                fragment = (T) fragmentManager.findFragmentByTag(tag);
            }

            if (fragment != null) {
                fragment.updateFragmentBundle(favorites);
                fragment.updateStore(favoritesArray);
            }
        }
    }


    /**
     * Builds one description per title, in order. A JSON error stops the loop and leaves the
     * remaining entries null.
     */
    private String[] jsonToTitleDescriptionStringArray() {
        String[] titlesDescriptions = new String[titlesJsonArray.length()];

        try {
            for (int i = 0; i < titlesJsonArray.length(); i++) {

                JSONObject titleObj = titlesJsonArray.getJSONObject(i);
                String titleDescription = titleObj.getString("inventoryTitleDescription");
                titlesDescriptions[i] = titleDescription;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return titlesDescriptions;
    }


    /**
     * The tab title decides the list. "SHOW ALL", in any letter case, gets every item grouped by
     * title; any other title gets only the items filed under it. A missing "inventoryItemMains"
     * gives an empty list.
     */
    private String getCursusDictionary(String title) {
        JSONArray itemsArray = new JSONArray();

        try {
            itemsArray = categoryStore.getJSONArray("inventoryItemMains");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray list;
        if (title.equalsIgnoreCase("SHOW ALL")) {
            list = getItemsForShowAll(itemsArray);

        } else {
            list = getItemsByCategory(title, itemsArray);

        }

        return list.toString();
    }

    /**
     * Groups items under their first non-empty title description, then emits the groups in tab
     * order. With titles [Drinks, Food], and item A filed first under Food and item B under
     * Drinks, the result is [B, A].
     */
    private JSONArray getItemsForShowAll(JSONArray itemsArray) {
        LinkedHashMap<String, List<JSONObject>> map = new LinkedHashMap<>();
        for (int i = 0; i < titlesJsonArray.length(); i++) {
            try {
                JSONObject titleJson = titlesJsonArray.getJSONObject(i);
                String description = titleJson.getString("inventoryTitleDescription");
                // LinkedHashMap keeps the titles in insertion order, and each title starts with an
                // empty group so that titles without items still resolve.
                map.put(description, new ArrayList<JSONObject>());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int j = 0; j < itemsArray.length(); j++) {
            try {
                JSONObject item = itemsArray.getJSONObject(j);

                for (int k = 0; k < item.getJSONArray("inventoryTitles").length(); k++) {
                    String titleDescription = item.getJSONArray("inventoryTitles").getJSONObject(k).getString("inventoryTitleDescription");
                    if (!StringHelpers.isNullOrEmpty(titleDescription)) {
                        // An item whose first title is not among the store's titles is skipped.
                        List<JSONObject> group = map.get(titleDescription);
                        if (group != null) {
                            group.add(item);
                        }
                        // Only the first non-empty title counts, so an item listed under several
                        // titles appears once.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray returnList = new JSONArray();
        for (int i = 0; i < titlesJsonArray.length(); i++) {
            List<JSONObject> itemsForTitle = map.get(titlesJsonArray.optJSONObject(i).optString("inventoryTitleDescription"));

            for (JSONObject item : itemsForTitle) {
                returnList.put(item);
            }
        }
        return returnList;

    }

    /**
     * Matches descriptions exactly and case-sensitively. An item appears once even when several of
     * its titles match, and an item whose titles cannot be read is skipped.
     */
    private JSONArray getItemsByCategory(String title, JSONArray itemsArray) {
        JSONArray list = new JSONArray();
        JSONObject menuItem;

        for (int i = 0; i < itemsArray.length(); i++) {
            try {
                menuItem = itemsArray.getJSONObject(i);
                for (int j = 0; j < menuItem.getJSONArray("inventoryTitles").length(); j++) {
                    if (menuItem.getJSONArray("inventoryTitles").getJSONObject(j).getString("inventoryTitleDescription").equals(title)) {
                        list.put(menuItem);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the titles sorted by "inventoryTitleOrder". It returns null when the input is null
     * or empty or when an entry is not an object, and the constructor then falls back to an empty
     * array.
     */
    public static JSONArray getReorderedTitlesJSONArray(JSONArray rawTitlesJSONArray, final List<CursusInventoryItem> inventoryItems) {
        try {

            if (rawTitlesJSONArray != null && rawTitlesJSONArray.length() > 0) {
                List<JSONObject> jsonValues = new ArrayList<JSONObject>(rawTitlesJSONArray.length());
                for (int i = 0; i < rawTitlesJSONArray.length(); i++) {
                    jsonValues.add(rawTitlesJSONArray.getJSONObject(i));
                }

                // orders titles by "inventoryTitleOrder", numerically when both values are numbers
                class StoreCategoryComparator implements Comparator<JSONObject> {
                    private int availableItemCount(String titleId) {
                        if (titleId.equalsIgnoreCase("0")) {
                            return inventoryItems.size();
                        }
                        int count = 0;
                        for (CursusInventoryItem item : inventoryItems) {
                            if (titleId.equalsIgnoreCase(item.getInventoryItemTitleId())
                                    && CursusInventoryItemUtil.inAvailableTimeWindow(item, null)) {
                                count++;
                            }
                        }
                        return count;
                    }

                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        try {
                            String lhsOrder = lhs.getString("inventoryTitleOrder");
                            String rhsOrder = rhs.getString("inventoryTitleOrder");
                            if (!StringHelpers.isNullOrEmpty(lhsOrder) && !StringHelpers.isNullOrEmpty(rhsOrder)) {
                                try {
                                    // Numeric ordering puts "2" before "10", where string
                                    // comparison would put "10" first.
                                    return Integer.valueOf(Integer.parseInt(lhsOrder)).compareTo(Integer.valueOf(Integer.parseInt(rhsOrder)));
                                } catch (NumberFormatException e) {
                                    // not numeric, fall back to string comparison
                                }
                            }
                            // Reached when either order is empty or is not an integer, so an empty
                            // order sorts before any non-empty one.
                            return lhsOrder.compareTo(rhsOrder);
                        } catch (JSONException e) {
                            // A title missing "inventoryTitleOrder" compares as equal to the other
                            // title.
                            e.printStackTrace();
                            return 0;
                        }
                    }
                }

                // Collections.sort is stable, so titles with equal order keep their original
                // relative order.
                Collections.sort(jsonValues, new StoreCategoryComparator());
                JSONArray sortedJsonArray = new JSONArray();
                for (JSONObject value : jsonValues) {
                    sortedJsonArray.put(value);
                }

                return sortedJsonArray;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

}
