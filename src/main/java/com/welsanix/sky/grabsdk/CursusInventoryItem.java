/*
 * Holds one store inventory item as display-ready strings built from a server JSON object.
 * parseFromJSONObject reads the fields and formats the first sub-item's cost with the current
 * airport's currency symbol. It also collects attribute types into a set and marks the item
 * favorite when its id appears in a given array of saved items. parseCursusItems applies it to
 * each element of an array with no saved items, so items built that way are never marked favorite.
 * Category and store waypoint id are never set by parsing and stay null unless a caller sets them.
 */
package com.welsanix.sky.grabsdk;

import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cursus inventory items
 */
public class CursusInventoryItem {

    /**
     * Kept as the string from the JSON; it is not parsed to a number here.
     */
    public String inventoryItemOrder;
    private String inventoryItemCategory;
    private String inventoryItemCost;
    private String inventoryItemDescription;
    private String inventoryItemName;
    private String inventoryItemImage;
    private String inventoryItemId;
    private String inventoryItemTitleId;
    private String inventoryItemTitleDescription;
    private String inventoryItemStoreWaypointId;
    /**
     * Parsing adds to this set, so attribute types repeated in the JSON collapse to one entry.
     */
    public HashSet<String> inventoryItemAttributeTypes;

    private boolean isFavorite;
    /**
     * Start and end times are stored as the raw JSON strings, not parsed as times.
     */
    public String startTimeLocal;
    public String endTimeLocal;
    public double inventoryItemTaxRate;


    /**
     * Creates an item with an empty set of attribute types.
     */
    public CursusInventoryItem() {
        // The set must exist before parsing, which adds to it rather than replacing it.
        inventoryItemAttributeTypes = new HashSet<>();
    }


    /**
     * Fill this item from its JSON representation.
     *
     * @param jsonItem   The JSON object of the item.
     * @param savedItems The saved favorite items, may be null.
     */
    public void parseFromJSONObject(JSONObject jsonItem, JSONArray savedItems) throws JSONException {

        // getJSONArray throws when the key is missing, and getJSONObject(0) below throws on an
        // empty array, so every item needs at least one sub-item.
        JSONArray itemSubs = jsonItem.getJSONArray("inventoryItemSubs");

        // Only the first sub-item's cost is shown, and a "+" suffix marks that more exist.
        // Example: two subs give the formatted first cost with "+" appended; one sub gives it
        // without.
        if (itemSubs.length() > 1) {
            this.setInventoryItemCost(CurrencyFormatter.format(itemSubs.getJSONObject(0).getString("cost"),
                                CursusData.retrieveCurrencySymbolForCurrentAirport()) + "+");
        } else {
            this.setInventoryItemCost(CurrencyFormatter.format(itemSubs.getJSONObject(0).getString("cost"),
                                CursusData.retrieveCurrencySymbolForCurrentAirport()));
        }

        // Each getString throws when its key is missing, ending the parse with the item only
        // partly filled.
        this.setInventoryItemDescription(jsonItem.getString("inventoryItemDescription"));
        this.setInventoryItemName(jsonItem.getString("inventoryItemName"));
        this.setInventoryItemImage(jsonItem.getString("inventoryItemImageName"));
        this.setInventoryItemId(jsonItem.getString("inventoryItemID"));
        // Only the first entry of inventoryTitles is used, and an empty array throws here.
        this.setInventoryItemTitleId(jsonItem.getJSONArray("inventoryTitles").getJSONObject(0).getString("inventoryTitleID"));
        this.setInventoryItemTitleDescription(jsonItem.getJSONArray("inventoryTitles").getJSONObject(0).getString("inventoryTitleDescription"));
        this.inventoryItemOrder = jsonItem.getString("inventoryOrder");
        // getDouble throws when taxRate is missing or cannot be read as a number.
        this.inventoryItemTaxRate = jsonItem.getDouble("taxRate");

        startTimeLocal = jsonItem.getString("startTimeLocal");
        endTimeLocal = jsonItem.getString("endTimeLocal");

        // addAll merges into the existing set, so parsing twice into the same object keeps the
        // types from both calls.
        inventoryItemAttributeTypes.addAll(parseInventoryItemTypes(jsonItem));


        //check if favorite or not
        List<JSONObject> favItensList = convertJsonArrayIntoStringArrayList(savedItems);


        // The first saved entry whose inventoryItemID equals this item's id marks it favorite.
        // Removing it affects only this local list, not the savedItems argument. Each saved entry
        // needs an inventoryItemID or getString throws.
        for (int i = 0; i < favItensList.size(); i++) {

            if (this.getInventoryItemId().equals(favItensList.get(i).getString("inventoryItemID"))) {
                this.setFavorite(true);
                favItensList.remove(i);
                break;
            }
        }
    }


    /**
     * A null array yields an empty list, so the favorite check simply finds nothing.
     */
    private ArrayList<JSONObject> convertJsonArrayIntoStringArrayList(JSONArray savedItemsArray) {
        if (savedItemsArray == null) {
            return new ArrayList<>();
        }
        ArrayList<JSONObject> savedItemsList = new ArrayList<>(savedItemsArray.length());
        for (int i = 0; i < savedItemsArray.length(); i++) {
            // optJSONObject adds null for elements that are not JSON objects.
            savedItemsList.add(savedItemsArray.optJSONObject(i));
        }
        return savedItemsList;
    }

    /**
     * A missing or non-array inventoryItemAttributes gives an empty list. Each element present
     * must be an object with inventoryItemAttributeType, or parsing throws.
     */
    private List<String> parseInventoryItemTypes(JSONObject inventoryItemJson) throws JSONException {
        JSONArray inventoryItemAttributesArray = inventoryItemJson.optJSONArray("inventoryItemAttributes");
        if (inventoryItemAttributesArray == null) {
            return new LinkedList<>();
        }
        List<String> typesList = new LinkedList<>();
        for (int i = 0; i < inventoryItemAttributesArray.length(); i++) {
            typesList.add(inventoryItemAttributesArray.getJSONObject(i).getString("inventoryItemAttributeType"));
        }
        return typesList;
    }


    /**
     * Set the category.
     *
     * @param String inventoryItemCategory
     * @return void
     */
    public void setInventoryItemCategory(String inventoryItemCategory) {
        this.inventoryItemCategory = inventoryItemCategory;
    }


    /**
     * Set the cost.
     *
     * @param String inventoryItemCost
     * @return void
     */
    public void setInventoryItemCost(String inventoryItemCost) {
        this.inventoryItemCost = inventoryItemCost;
    }


    /**
     * Set the description.
     *
     * @param String inventoryItemDescription
     * @return void
     */
    public void setInventoryItemDescription(String inventoryItemDescription) {
        this.inventoryItemDescription = inventoryItemDescription;
    }


    /**
     * Set the image.
     *
     * @param String inventoryItemImageName
     * @return void
     */
    public void setInventoryItemImage(String inventoryItemImageName) {
        this.inventoryItemImage = inventoryItemImageName;
    }


    /**
     * Set the name.
     *
     * @param String inventoryItemName
     * @return void
     */
    public void setInventoryItemName(String inventoryItemName) {
        this.inventoryItemName = inventoryItemName;
    }

    /**
     * Set isFavorite
     *
     * @param boolean isFavorite
     */
    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    /**
     * Set the item id.
     *
     * @param String inventoryItemID
     * @return void
     */
    public void setInventoryItemId(String inventoryItemID) {
        this.inventoryItemId = inventoryItemID;
    }

    /**
     * Set the item titleID.
     *
     * @param String inventoryTitleID
     * @return void
     */
    public void setInventoryItemTitleId(String inventoryTitleID) {
        this.inventoryItemTitleId = inventoryTitleID;
    }

    /**
     * Set the item title description.
     *
     * @param String inventoryTitleDescription
     * @return void
     */
    public void setInventoryItemTitleDescription(String inventoryTitleDescription) {
        this.inventoryItemTitleDescription = inventoryTitleDescription;
    }

    /**
     * Set the item waypointId.
     *
     * @param String inventoryItemStoreWaypointId
     * @return void
     */
    public void setInventoryItemStoreWaypointId(String inventoryItemStoreWaypointId) {
        this.inventoryItemStoreWaypointId = inventoryItemStoreWaypointId;
    }

    /**
     * Returns the live set, not a copy, so changes by the caller affect this item.
     */
    public HashSet<String> getInventoryItemAttributeTypes() {
        return inventoryItemAttributeTypes;
    }

    /**
     * Returns the image.
     *
     * @param void
     * @return String
     */
    public String getInventoryItemImage() {
        return inventoryItemImage;
    }

    /**
     * Returns the category.
     *
     * @param void
     * @return String
     */
    public String getInventoryItemCategory() {
        return inventoryItemCategory;
    }


    /**
     * Returns the cost.
     *
     * @param void
     * @return String
     */
    public String getInventoryItemCost() {
        return inventoryItemCost;
    }


    /**
     * Returns the description.
     *
     * @param void
     * @return String
     */
    public String getInventoryItemDescription() {
        return inventoryItemDescription;
    }


    /**
     * Returns the name.
     *
     * @param void
     * @return String
     */
    public String getInventoryItemName() {
        return inventoryItemName;
    }


    /**
     * Returns the item id.
     *
     * @param void
     * @return String
     */
    public String getInventoryItemId() {
        return inventoryItemId;
    }


    /**
     * Returns the favorite value.
     *
     * @param void
     * @return boolean
     */
    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Returns the title id
     *
     * @param void
     * @return String
     */
    public String getInventoryItemTitleId() {
        return inventoryItemTitleId;
    }


    /**
     * Returns the title description
     *
     * @param void
     * @return String
     */
    public String getInventoryItemTitleDescription() {
        return inventoryItemTitleDescription;
    }


    /**
     * Returns the waypoint ID
     *
     * @param void
     * @return String
     */
    public String getInventoryItemStoreWaypointId() {
        return inventoryItemStoreWaypointId;
    }


    /**
     * Replaces the set object itself, so later parses add into the caller's set.
     */
    public void setInventoryItemAttributeTypes(HashSet<String> inventoryItemTypes) {
        this.inventoryItemAttributeTypes = inventoryItemTypes;
    }

    /**
     * Each element is parsed into a new item. An element that throws JSONException is logged and
     * skipped, so the result can be shorter than the array. Example: of three elements, if the
     * second lacks inventoryItemName the list holds two items.
     */
    public static List<CursusInventoryItem> parseCursusItems(JSONArray itemsArray) {

        List<CursusInventoryItem> storeItemsList= new LinkedList<>();

        for (int i = 0; i < itemsArray.length(); i++) {
            try {
                CursusInventoryItem item = new CursusInventoryItem();
                item.parseFromJSONObject(itemsArray.getJSONObject(i), null);
                storeItemsList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return storeItemsList;
    }

}
