/*
 * Holds one order line item as strings and builds its list of OrderComponents, each a trimmed
 * description paired with a cost. One setOrderComponents overload reads choice and option arrays
 * and keeps only selected entries. The other reads a modifier array and keeps every entry. Each
 * call replaces any earlier list rather than appending to it, so the last overload called wins.
 */
package com.welsanix.sky.grabsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CursusOrderItem{

    private String orderItemName;
    private String orderItemPrice;
    /**
     * Stays null until a setOrderComponents overload runs.
     */
    private List<OrderComponents> orderComponents;
    private String orderType;
    private String inventoryId;
    private String orderItemQuantity;
    private String instructions;
    private String orderId;

    /**
     * Method to set a list of order components (choices, then options)
     */
    public void setOrderComponents(JSONArray options, JSONArray choices) {
        orderComponents = new ArrayList<>();

        int i,j;

        for (i=0;i<choices.length();i++) {
            try {
                // getBoolean throws when "selected" is missing or not a boolean, so such a choice
                // is skipped, as is a choice whose "selected" is false.
                boolean selected=choices.getJSONObject(i).getBoolean("selected");
                // getString throws when the description or cost key is missing or not a string, so
                // only that entry is skipped.
                if (selected) orderComponents.add(new OrderComponents(choices.getJSONObject(i).getString("choiceDescription").trim(), choices.getJSONObject(i).getString("choiceCost").trim()));
            } catch (JSONException e) {
                // Catching inside the loop lets the remaining entries still be read after a
                // malformed one.
                e.printStackTrace();
            }
        }
        // Options are appended after all selected choices: choices [A selected, B unselected] and
        // options [X selected] give [A, X].
        for (j=0;j<options.length();j++) {
            try {
                // Options follow the same skip rules as choices.
                boolean selected=options.getJSONObject(j).getBoolean("selected");
                if (selected) orderComponents.add(new OrderComponents(options.getJSONObject(j).getString("optionDescription").trim(), options.getJSONObject(j).getString("optionCost").trim()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setOrderComponents(JSONArray modifiers) {
        orderComponents = new ArrayList<>();

        int k;

        for (k=0;k<modifiers.length();k++) {
            try {
                // There is no selected check here, so every modifier with string modName and cost
                // values is added in array order.
                orderComponents.add(new OrderComponents(modifiers.getJSONObject(k).getString("modName").trim(),modifiers.getJSONObject(k).getString("cost").trim()));
            } catch (JSONException e) {
                // A modifier missing either key is skipped, and the loop goes on.
                e.printStackTrace();
            }

        }
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderItemName(String orderItemName) {
        this.orderItemName = orderItemName;
    }

    public void setOrderItemPrice(String orderItemPrice) {
        this.orderItemPrice = orderItemPrice;
    }

    public List<OrderComponents> getOrderComponents() {
        return orderComponents;
    }

    public String getOrderItemName() {
        return orderItemName;
    }

    public String getOrderItemPrice() {
        return orderItemPrice;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    public String getOrderItemQuantity() {
        return orderItemQuantity;
    }

    public void setOrderItemQuantity(String orderItemQuantity) {
        this.orderItemQuantity = orderItemQuantity;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }
}
