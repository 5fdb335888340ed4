/*
 * Builds one order line from a cart entry and its catalog entry, then totals it. The two-argument
 * constructor copies IDs, instructions and quantity from the cart object and reads name, order and
 * tax rate from the catalog object. It finds the catalog sub-item whose ID matches the cart's to
 * set basePrice. It then matches each available cart modifier against the catalog's main option
 * groups by ID and order, building the choice and option arrays. calculateItemTotal adds each
 * matched price times quantity on top of calculateItemBaseTotal. Parse failures are caught, so a
 * bad entry drops only its own piece.
 */
package com.welsanix.sky.grabsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrabOrderItem {
    private String inventoryItemID;
    /**
     * Unit price of the matched sub-item; stays 0.0 when no sub-item matches or its cost cannot be
     * read.
     */
    private double basePrice = 0.0;
    private String instructions;
    private String inventoryItemName;
    private String inventorySubID;
    private String inventorySubName;
    private String inventoryOrder;
    private boolean inventoryUpsellItem;
    /**
     * True only once a matching sub-item's cost and name have both been read.
     */
    private boolean singleSubItem;
    private int quantity;

    private GrabInventoryChoice[] inventoryChoices;
    private GrabInventoryOption[] inventoryOptions;

    private double taxRate = 0.0;


    /**
     * Leaves the choice and option arrays null, so setInventoryOptions and setInventoryChoices
     * must be called before calculateItemTotal.
     */
    public GrabOrderItem() {
    }

    /**
     * Both objects are dereferenced at once, so neither may be null.
     */
    public GrabOrderItem(JSONObject cartItem, JSONObject inventoryItem) {
        inventoryItemID = cartItem.optString("inventoryItemID");
        instructions = cartItem.optString("additionalInstructions");
        inventorySubID = cartItem.optString("inventoryItemSubID");
        quantity = cartItem.optInt("quantity");
        // optDouble with no default yields NaN when taxRate is missing or not numeric.
        taxRate = inventoryItem.optDouble("taxRate");
        inventoryItemName = inventoryItem.optString("inventoryItemName", "");
        inventoryOrder = inventoryItem.optString("inventoryOrder", "");
        JSONArray subItems = inventoryItem.optJSONArray("inventoryItemSubs");
        JSONObject matchingSub = null;
        // Without a sub-item array, basePrice stays 0.0 and the sub name stays null.
        if (subItems != null){
            for (int i = 0; i < subItems.length(); i++){
                try {
                    JSONObject subSubObj = subItems.getJSONObject(i);
                    // A sub-item without an ID throws here and is skipped by the catch below.
                    String subItemID = subSubObj.getString("inventoryItemSubID");
                    // IDs compare case-insensitively and the first match wins.
                    if (subItemID.equalsIgnoreCase(inventorySubID)){
                        matchingSub = subItems.getJSONObject(i);
                        break;
                    }
                }catch (JSONException e) {
                    continue;
                }
            }

            if (matchingSub != null){
                try {
                    // Order matters: if cost reads but the name is missing, basePrice is kept
                    // while singleSubItem stays false and the cart's sub ID is kept.
                    basePrice = matchingSub.getDouble("cost");
                    inventorySubName = matchingSub.getString("inventoryItemSubName");
                    singleSubItem = true;
                    // Takes the catalog's spelling of the ID, e.g. cart "ab12" matched to catalog
                    // "AB12" becomes "AB12".
                    inventorySubID = matchingSub.getString("inventoryItemSubID");
                }catch (JSONException e){
                }
            }
        }

        JSONArray itemModifiers = cartItem.optJSONArray("modifiers");
        // Choices and options come only from this one main option object; with none, no modifiers
        // are matched.
        JSONObject mainOption = inventoryItem.optJSONObject("inventoryMainOptionChoice");
        JSONArray choices = null;
        JSONArray options = null;

        List<GrabInventoryChoice> finChoices = new ArrayList<>();
        List<GrabInventoryOption> finOptions = new ArrayList<>();

        if (mainOption != null){
            choices = mainOption.optJSONArray("choices");
            options = mainOption.optJSONArray("options");
        }

        // Modifiers are resolved when a choices or options array exists; a missing array only
        // leaves that kind of modifier unmatched.
        if (itemModifiers != null && itemModifiers.length() > 0 && (choices != null || options != null)){
            try{
                for (int i = 0; i < itemModifiers.length(); i++) {
                    try{
                        // getBoolean throws when modAvailable is missing, so such a modifier is
                        // skipped like an unavailable one.
                        boolean modAvailable = itemModifiers.getJSONObject(i).getBoolean("modAvailable");
                        if (!modAvailable){continue;}
                        JSONObject modifier = itemModifiers.optJSONObject(i);
                        if (modifier == null){continue;}
                        String modifierChoiceID = modifier.optString("choiceID", "");
                        String modifierOptionID = modifier.optString("optionID", "");

                        // An empty choiceID skips choice matching for this modifier but not option
                        // matching.
                        if (choices != null && !StringHelpers.isNullOrEmpty(modifierChoiceID)){
                            // Every group and entry is scanned without stopping, so a choice
                            // listed in two groups is added twice.
                            for (int a = 0; a < choices.length(); a++) {
                                JSONObject inventChoices = choices.optJSONObject(a);
                                if (inventChoices == null){continue;}
                                JSONArray invChoice = inventChoices.optJSONArray("inventoryChoices");
                                if (invChoice == null){continue;}
                                if (invChoice.length() <= 0) {continue;}
                                for (int b = 0; b < invChoice.length(); b++) {
                                    JSONObject inventItemChoice = invChoice.optJSONObject(b);
                                    if (inventItemChoice == null){continue;}
                                    String inventoryChoiceID = inventItemChoice.optString("choiceID");
                                    if (modifierChoiceID.equalsIgnoreCase(inventoryChoiceID)) {
                                        String modifierOrder = modifier.optString("choiceOrder", "");
                                        String choiceOrder = inventItemChoice.optString("choiceOrder");
                                        // Both ID and order must match, e.g. modifier choiceID
                                        // "c1" with choiceOrder "2" matches catalog "C1" with
                                        // order "2" but not with order "1"; when both sides lack
                                        // an order, both read as "" and match.
                                        if (modifierOrder.equalsIgnoreCase(choiceOrder)) {
                                            GrabInventoryChoice grabInventoryChoice = new GrabInventoryChoice();
                                            grabInventoryChoice.setInventoryChoiceId(inventItemChoice.optString("choiceID"));
                                            // A missing or non-numeric choiceCost makes
                                            // Double.valueOf throw, ending this modifier at the
                                            // per-modifier catch, so its remaining choices and its
                                            // options are not added.
                                            grabInventoryChoice.setInventoryChoicePrice(Double.valueOf(inventItemChoice.optString("choiceCost")));
                                            grabInventoryChoice.setInventoryChoiceName(inventItemChoice.optString("choiceDescription"));
                                            grabInventoryChoice.setInventoryChoiceOrder(inventItemChoice.optString("choiceOrder"));
                                            // Group name and selection come from the enclosing
                                            // group, not the choice entry.
                                            grabInventoryChoice.setInventoryChoiceGroupName(inventChoices.optString("choiceGroupName"));
                                            grabInventoryChoice.setInventoryChoiceSelection(inventChoices.optString("choiceSelection"));
                                            finChoices.add(grabInventoryChoice);
                                        }
                                    }
                                }
                            }
                        }
                        // Mirrors the choice matching with optionID and optionOrder.
                        if (options != null && !StringHelpers.isNullOrEmpty(modifierOptionID)){
                            for (int a = 0; a < options.length(); a++) {
                                JSONObject inventOptions = options.optJSONObject(a);
                                if (inventOptions == null){continue;}
                                JSONArray inventOptions1 = inventOptions.optJSONArray("inventoryOptions");
                                if (inventOptions1 == null){continue;}
                                if (inventOptions1.length() <= 0) {continue;}
                                for (int b = 0; b < inventOptions1.length(); b++) {
                                    JSONObject inventItemOption = inventOptions1.optJSONObject(b);
                                    if (inventItemOption == null){continue;}
                                    if (modifierOptionID.equalsIgnoreCase(inventItemOption.optString("optionID"))){
                                        if (modifier.optString("optionOrder", "").equalsIgnoreCase(inventItemOption.optString("optionOrder"))) {
                                            GrabInventoryOption grabInventoryOption = new GrabInventoryOption();
                                            grabInventoryOption.setInventoryOptionId(inventItemOption.optString("optionID"));
                                            // As with choiceCost, an unreadable optionCost ends
                                            // this modifier's matching.
                                            grabInventoryOption.setInventoryOptionPrice(Double.valueOf(inventItemOption.optString("optionCost")));
                                            grabInventoryOption.setInventoryOptionName(inventItemOption.optString("optionDescription"));
                                            grabInventoryOption.setInventoryOptionOrder(inventItemOption.optString("optionOrder"));
                                            grabInventoryOption.setInventoryOptionGroupName(inventOptions.optString("optionGroupName"));
                                            grabInventoryOption.setInventoryOptionSelection(inventOptions.optString("optionSelection"));
                                            finOptions.add(grabInventoryOption);
                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception ex) {
                        // Only the failing modifier is dropped; later modifiers are still matched.
                        continue;
                    }
                }

            }catch (Exception ex){
            }
        }
        // Arrays are always set here, empty when nothing matched, so calculateItemTotal can
        // iterate them after this constructor.
        setInventoryOptions(finOptions.toArray(new GrabInventoryOption[finOptions.size()]));
        setInventoryChoices(finChoices.toArray(new GrabInventoryChoice[finChoices.size()]));

    }

    public GrabInventoryOption[] getInventoryOptions() {
        return inventoryOptions;
    }

    public void setInventoryOptions(GrabInventoryOption[] inventoryOptions) {
        this.inventoryOptions = inventoryOptions;
    }

    public String getInventoryItemID() {
        return inventoryItemID;
    }

    public void setInventoryItemID(String inventoryItemID) {
        this.inventoryItemID = inventoryItemID;
    }

    public String getInventoryOrder() {
        return inventoryOrder;
    }

    public void setInventoryOrder(String inventoryOrder) {
        this.inventoryOrder = inventoryOrder;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getInventorySubID() {
        return inventorySubID;
    }

    public void setInventorySubID(String inventorySubID) {
        this.inventorySubID = inventorySubID;
    }

    /**
     * Never returns null; null can only come from the setter or the no-argument constructor, since
     * optString in the main constructor gives "" for a missing key.
     */
    public String getInstructions() {
        if(instructions!=null){
            return instructions;
        }else{
            return "";
        }
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }


    public String getInventoryItemName() {
        return inventoryItemName;
    }

    public void setInventoryItemName(String inventoryItemName) {
        this.inventoryItemName = inventoryItemName;
    }

    public GrabInventoryChoice[] getInventoryChoices() {
        return inventoryChoices;
    }

    public void setInventoryChoices(JSONArray multipleChoiceArray) {

    }

    public void setInventoryChoices(GrabInventoryChoice[] inventoryChoices) {
        this.inventoryChoices = inventoryChoices;
    }

    public String getInventorySubName() {
        return inventorySubName;
    }

    public void setInventorySubName(String inventorySubName) {
        this.inventorySubName = inventorySubName;
    }

    public boolean getInventoryUpsellItem() {
        return inventoryUpsellItem;
    }

    public boolean isSingleSubItem() {
        return singleSubItem;
    }

    public void setSingleSubItem(boolean singleSubItem) {
        this.singleSubItem = singleSubItem;
    }

    public void setInventoryUpsellItem(boolean inventoryUpsellItem) {
        this.inventoryUpsellItem = inventoryUpsellItem;
    }

    /**
     * Example: basePrice 2.50, quantity 2, one option at 0.50 and one choice at 1.00 gives 5.00 +
     * 1.00 + 2.00 = 8.00.
     */
    public double calculateItemTotal() {
        double itemTotal = calculateItemBaseTotal();
        for (GrabInventoryOption option : getInventoryOptions()) {
            // Modifier prices are per unit, so each is multiplied by quantity.
            itemTotal += option.getInventoryOptionPrice() * getQuantity();
        }
        for (GrabInventoryChoice choice : getInventoryChoices()) {
            itemTotal += choice.getInventoryChoicePrice() * getQuantity();
        }
        return itemTotal;
    }

    /**
     * Unit price times quantity, e.g. 3.25 × 2 = 6.50; modifiers are not included.
     */
    public double calculateItemBaseTotal() {
        double itemBase = basePrice;
        itemBase = itemBase * quantity;
        return itemBase;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public void logItemAddToAnswers(boolean inMenu, String values){


    }

}
