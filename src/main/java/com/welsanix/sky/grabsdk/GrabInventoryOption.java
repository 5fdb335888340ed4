/*
 * Holds one inventory option as plain get/set properties: id, name, price, selection, group name
 * and order. The setters store values exactly as given, with no checks, so nulls, duplicates and
 * any price are all kept.
 */
package com.welsanix.sky.grabsdk;

public class GrabInventoryOption {
    private String inventoryOptionId;

    private String inventoryOptionName;
    /**
     * Price is a double that reads 0.0 until set; the string properties read null until set.
     */
    private double inventoryOptionPrice;
    private String inventoryOptionSelection;
    private String inventoryOptionGroupName;
    /**
     * The order is held as text, not as a number.
     */
    private String inventoryOptionOrder;

    public String getInventoryOptionId() {
        return inventoryOptionId;
    }

    public void setInventoryOptionId(String inventoryOptionId) {
        this.inventoryOptionId = inventoryOptionId;
    }


    public String getInventoryOptionName() {
        return inventoryOptionName;
    }

    public void setInventoryOptionName(String inventoryOptionName) {
        this.inventoryOptionName = inventoryOptionName;
    }

    public double getInventoryOptionPrice() {
        return inventoryOptionPrice;
    }

    public void setInventoryOptionPrice(double inventoryOptionPrice) {
        this.inventoryOptionPrice = inventoryOptionPrice;
    }

    public String getInventoryOptionSelection() {
        return inventoryOptionSelection;
    }

    public void setInventoryOptionSelection(String inventoryOptionSelection) {
        this.inventoryOptionSelection = inventoryOptionSelection;
    }

    public String getInventoryOptionGroupName() {
        return inventoryOptionGroupName;
    }

    public void setInventoryOptionGroupName(String inventoryOptionGroupName) {
        this.inventoryOptionGroupName = inventoryOptionGroupName;
    }

    public String getInventoryOptionOrder() {
        return inventoryOptionOrder;
    }

    public void setInventoryOptionOrder(String inventoryOptionOrder) {
        this.inventoryOptionOrder = inventoryOptionOrder;
    }
}
