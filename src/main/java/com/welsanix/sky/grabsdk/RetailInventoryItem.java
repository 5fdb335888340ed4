/*
 * Builds a retail product from a JSON inventory record on top of the base item parse, then serves
 * it to display and ordering code. parseFromJSONObject runs the base parse, reads flat flags, and
 * derives three views of the "inventoryItemSubs" array: a price from the first entry, first-sub
 * id, name and cost fields, and a synthetic required "Select Size" group whose choices are sorted
 * by order. Option groups from "inventoryMainOptionChoice" become MainOptionChoiceGroup objects.
 * Their choices carry a runtime choiceSelected flag that getSelectedChoices later gathers into
 * GrabInventoryChoice objects. The inner classes are non-static, so each choice can fall back to
 * its owning item's retailPrice.
 */
package com.welsanix.sky.grabsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailInventoryItem extends CursusInventoryItem {
    /**
     * The three firstSubItem fields are filled only when "inventoryItemSubs" has at least one
     * entry; otherwise they keep what they held before, which is null on a fresh object.
     */
    public String firstSubItemId; // id of the first inventory sub item
    public String firstSubItemName; // name of the first inventory sub item
    public String firstSubItemCost; // the cost of the first sub item in the list

    public boolean retailInStock;
    public boolean retailIsFeatured;
    public double retailFeaturedCost;
    public String retailFeaturedDescription;
    public List<String> retailImageUrls;
    public int retailQuantity;
    public boolean retailIsPurchasable;
    public boolean retailItemLimitation;
    public double retailPrice;
    public boolean retailTaxFree;
    public String retailPromotionTitle;
    public String retailPromotionDetail;
    /**
     * Set only when "inventoryItemSubs" is non-empty, so it stays null for items without sizes;
     * hasSelectSizeOption checks for that.
     */
    public MainOptionChoiceGroup inventoryItemSubs;
    /**
     * Never null after parseFromJSONObject, because parseMainOptionChoiceGroups assigns a new list
     * before any of its early returns.
     */
    public List<MainOptionChoiceGroup> mainOptionChoiceGroups;
    public String retailBrandImage; // "brandLogoImage"

    @Override
    public void parseFromJSONObject(JSONObject jsonObject, JSONArray inventoryCategoryItemSubsBackup) throws JSONException {
        super.parseFromJSONObject(jsonObject, inventoryCategoryItemSubsBackup);
        // Defaults matter here and below: a record without these keys counts as in stock, tax
        // free, not purchasable and limited, since each opt call falls back to the value given.
        retailInStock = jsonObject.optBoolean("bRetailInStock", true);
        retailQuantity = jsonObject.optInt("quantity", 0);
        retailBrandImage = jsonObject.optString("brandLogoImage");
        // Price comes from the first size entry's cost string, e.g. cost "4.50" gives 4.5; no
        // sizes, an empty cost or an unparsable one gives 0.
        retailPrice = parsePrice(jsonObject);

        retailTaxFree = jsonObject.optBoolean("bTaxFree", true);

        retailPromotionTitle = jsonObject.optString("retailPromotionTitle");
        retailPromotionDetail = jsonObject.optString("retailPromotionDetail");

        retailIsPurchasable = jsonObject.optBoolean("bRetailPurchasable", false);
        retailItemLimitation = jsonObject.optBoolean("bRetailItemLimitation", true);

        // These three steps each read the raw JSON and write separate fields, so their relative
        // order does not change the result.
        parseInventoryItemSubs(jsonObject);
        parseMainOptionChoiceGroups(jsonObject);

        setupFirstSubItemValues(jsonObject);

        JSONObject jsonFeature = jsonObject.optJSONObject("inventoryFeature");
        // Without an "inventoryFeature" object the featured fields are not touched and keep their
        // previous values, which are false, 0 and null on a fresh object.
        if (jsonFeature != null) {
            retailIsFeatured = jsonFeature.optBoolean("bRetailBanner", false);
            // Featured follows the banner flag only.
            retailFeaturedCost = jsonFeature.optDouble("featureUpsaleCost", 0.);
            retailFeaturedDescription = jsonFeature.optString("featureUpsaleDescription", "");
            if (retailFeaturedDescription == null) retailFeaturedDescription = "";
        }

        // The list is created before the early return below, so a record without "retailImages"
        // leaves it empty rather than null; thumbnailImageUrl and the slideshow adapter call
        // size() on it.
        retailImageUrls = new LinkedList<>();
        JSONArray jsonImages = jsonObject.optJSONArray("retailImages");
        if (jsonImages == null) return;

        for (int i = 0; i < jsonImages.length(); i++) {
            // getJSONObject throws if an entry is not an object, and that JSONException leaves
            // this method; entries with an empty "imageName" are skipped.
            JSONObject jsonImage = jsonImages.getJSONObject(i);
            String name = jsonImage.optString("imageName");
            if (!StringHelpers.isNullOrEmpty(name)) retailImageUrls.add(name);
        }
    }

    /**
     * Copies the first size entry's id, name and cost as strings. getString throws on a missing
     * key; the exception is caught, so fields assigned before the failing key keep their new
     * values and later ones keep their old values.
     */
    private void setupFirstSubItemValues(JSONObject jsonObject) {
        try {
            JSONArray jsonSubItem = jsonObject.optJSONArray("inventoryItemSubs");
            if (jsonSubItem!=null && (jsonSubItem.length() > 0)) {
                JSONObject jsonFirstSubItem = jsonSubItem.getJSONObject(0);
                firstSubItemId = jsonFirstSubItem.getString("inventoryItemSubID");
                firstSubItemName = jsonFirstSubItem.getString("inventoryItemSubName");
                firstSubItemCost = jsonFirstSubItem.getString("cost");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every JSON or number-format failure is logged and yields 0, so 0 stands both for a zero
     * price and for a missing or unreadable one.
     */
    private double parsePrice(JSONObject jsonObject) {
        try {
            JSONArray jsonInventoryItemSubs = jsonObject.optJSONArray("inventoryItemSubs");
            if (jsonInventoryItemSubs == null || jsonInventoryItemSubs.length() <= 0) return 0;
            JSONObject jsonPrice = jsonInventoryItemSubs.getJSONObject(0);
            String strPrice = jsonPrice.optString("cost");
            if (StringHelpers.isNullOrEmpty(strPrice)) return 0;
            return Double.parseDouble(strPrice);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Turns each size entry into a choice of a synthetic group that is always required and has no
     * JSON of its own. Its choiceDescription joins name and cost with a literal dollar sign, e.g.
     * name "Large" and cost "4.50" give "Large $4.50". Order comes from "inventoryOrder", which
     * yields "" when absent and so sorts as 0.
     */
    private void parseInventoryItemSubs(JSONObject jsonObject) {
        JSONArray jsonInventoryItemSubs = jsonObject.optJSONArray("inventoryItemSubs");
        if (jsonInventoryItemSubs == null || jsonInventoryItemSubs.length() <= 0) return;

        inventoryItemSubs = new MainOptionChoiceGroup(null);
        inventoryItemSubs.groupName = "Select Size";
        inventoryItemSubs.requiredToBeSelected = true;
        JSONObject jsonChoice;

        for (int i = 0; i < jsonInventoryItemSubs.length(); i++) {
            jsonChoice = jsonInventoryItemSubs.optJSONObject(i);

            MainOptionChoice choice = new MainOptionChoice(null);
            choice.choiceDescription = String.format("%1$s $%2$s", jsonChoice.optString("inventoryItemSubName", ""), jsonChoice.optString("cost", ""));
            choice.choiceOrder = jsonChoice.optString("inventoryOrder");
            // Spaces in the image path become %20 so the string can be requested as a URL; no
            // other characters are encoded.
            choice.choiceImage = jsonChoice.optString("retailImageSub", "").replace(" ", "%20");
            choice.choiceCost = jsonChoice.optString("cost");

            inventoryItemSubs.optionChoices.add(choice);
        }

        inventoryItemSubs.sortChoices();
    }

    /**
     * Groups are kept in JSON order and entries of "choices" that are not objects are skipped. The
     * list is replaced on every call, so a re-parse drops earlier groups along with their
     * selections.
     */
    private void parseMainOptionChoiceGroups(JSONObject jsonObject) {
        mainOptionChoiceGroups = new ArrayList<>();
        if (jsonObject == null) return;

        JSONObject jsonInventoryItemMainChoices = jsonObject.optJSONObject("inventoryMainOptionChoice");
        if (jsonInventoryItemMainChoices == null) return;

        JSONArray jsonGroups = jsonInventoryItemMainChoices.optJSONArray("choices");
        if (jsonGroups == null) return;

        JSONObject jsonChoiceGroup;
        for (int i = 0; i < jsonGroups.length(); i++) {
            jsonChoiceGroup = jsonGroups.optJSONObject(i);
            if (jsonChoiceGroup == null) continue;

            MainOptionChoiceGroup choiceGroup = new MainOptionChoiceGroup(jsonChoiceGroup);
            mainOptionChoiceGroups.add(choiceGroup);
        }
    }

    /**
     * The first image doubles as the thumbnail; null when the record had no usable image names.
     */
    public String thumbnailImageUrl() {
        if (retailImageUrls.size() > 0) {
            return retailImageUrls.get(0);
        } else {
            return null;
        }
    }

    /**
     * A single size offers nothing to pick, so only two or more entries count as a size option.
     */
    public boolean hasSelectSizeOption() {
        return (inventoryItemSubs != null && inventoryItemSubs.optionChoices.size() > 1);
    }

    /**
     * Walks groups in list order and each group's choices in sorted order, and the result keeps
     * that order. The size group in inventoryItemSubs is not included. choiceSelected is never set
     * inside this class, so right after parsing the result is an empty array.
     */
    public GrabInventoryChoice[] getSelectedChoices() {
        List<GrabInventoryChoice> selectedChoices = new ArrayList<>();

        for (MainOptionChoiceGroup choiceGroup : mainOptionChoiceGroups) {
            for (MainOptionChoice choice : choiceGroup.optionChoices) {
                if (choice.choiceSelected) {
                    // add this choice to the selected choices array.
                    GrabInventoryChoice selectedChoice = new GrabInventoryChoice();
                    selectedChoice.setInventoryChoiceId(choice.choiceId);
                    // A null, empty or non-numeric choiceCost counts as 0.
                    double choicePrice = 0.;
                    try {
                        if (!StringHelpers.isNullOrEmpty(choice.choiceCost)) choicePrice = Double.parseDouble(choice.choiceCost);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    selectedChoice.setInventoryChoicePrice(choicePrice);
                    selectedChoice.setInventoryChoiceName(choice.choiceDescription);
                    selectedChoice.setInventoryChoiceGroupName(choiceGroup.groupName);
                    selectedChoice.setInventoryChoiceSelection(choiceGroup.groupSelection);
                    selectedChoices.add(selectedChoice);
                }
            }
        }

        GrabInventoryChoice[] selectedChoicesArray = new GrabInventoryChoice[selectedChoices.size()];
        return selectedChoices.toArray(selectedChoicesArray);
    }

    /**
     * A non-static inner class, so it can only be created through an item instance, as
     * parseInventoryItemSubs does with null JSON to get an empty group.
     */
    public class MainOptionChoiceGroup {
        public String groupId;
        public String groupName; // "choiceGroupName"
        public String groupSelection; // "choiceSelection"
        public boolean requiredToBeSelected;
        public List<MainOptionChoice> optionChoices;

        public MainOptionChoiceGroup(JSONObject jsonObject) {
            optionChoices = new ArrayList<>();
            if (jsonObject == null) return;

            groupId = jsonObject.optString("");
            groupName = jsonObject.optString("choiceGroupName", "");
            groupSelection = jsonObject.optString("choiceSelection");
            requiredToBeSelected = jsonObject.optInt("choiceGroupDisplayOrder", 0) > 0; // only required to be chosen if this is positive.
            JSONArray jsonChoices = jsonObject.optJSONArray("inventoryChoices");

            if (jsonChoices != null) {
                for (int i=0; i<jsonChoices.length(); i++) {
                    JSONObject jsonChoice = jsonChoices.optJSONObject(i);
                    // A null entry still yields a MainOptionChoice, with every field null except
                    // choiceSelected.
                    MainOptionChoice choice = new MainOptionChoice(jsonChoice);
                    optionChoices.add(choice);
                }
            }

            sortChoices();
        }

        /**
         * Sorts in place by choiceOrder read as an integer; a value that is not an integer,
         * including "" or null, counts as 0. Collections.sort is stable, so choices with equal
         * order keep their JSON order. For example, orders "2", "x", "1" become 2, 0, 1 and sort
         * as "x", "1", "2".
         */
        public void sortChoices() {
            Collections.sort(optionChoices, new Comparator<MainOptionChoice>(){
                @Override
                public int compare(MainOptionChoice choiceA, MainOptionChoice choiceB) {
                    int orderA = 0, orderB =0;
                    try {
                        orderA = Integer.parseInt(choiceA.choiceOrder);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        orderB = Integer.parseInt(choiceB.choiceOrder);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (orderA < orderB) {
                        return -1;
                    } else if (orderA == orderB) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    public class MainOptionChoice {
        public String choiceId; // "choiceID"
        public String choiceCost; // "choiceCost"
        public String choiceDescription; // "choiceDescription"
        public String choiceOrder;
        public String choiceImage; // "retailImageChoice" // url strings. space characters ' ' replaced with '%20'.
        public boolean choiceSelected = false; // a runtime value, so default to false

        public MainOptionChoice(JSONObject jsonChoice) {
            if (jsonChoice == null) return;

            choiceId = jsonChoice.optString("choiceID");
            choiceDescription = jsonChoice.optString("choiceDescription");
            choiceOrder = jsonChoice.optString("choiceOrder", "1");// choiceOrder default value is 1
            choiceImage = jsonChoice.optString("retailImageChoice", "").replace(" ", "%20");
            choiceCost = jsonChoice.optString("choiceCost");
        }

        /**
         * Falls back to the owning item's retailPrice when choiceCost is not a number, e.g. "abc"
         * with retailPrice 4.5 gives 4.5.
         */
        public double getParsedPrice() {
            double price = retailPrice;
            try {
                price = Double.parseDouble(choiceCost);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return price;
        }
    }
}
