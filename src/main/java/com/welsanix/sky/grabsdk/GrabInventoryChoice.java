/*
 * Holds one inventory choice as plain get/set properties: id, order, name, price, selection and
 * group name. The setters store values exactly as given, with no checks, so nulls, duplicates and
 * any price are all kept.
 */
package com.welsanix.sky.grabsdk;

public class GrabInventoryChoice {

    private String inventoryChoiceId;
    /**
     * The order is held as text, not as a number.
     */
    private String inventoryChoiceOrder;
    private String inventoryChoiceName;
    /**
     * Price is a double that reads 0.0 until set; the string properties read null until set.
     */
    private double inventoryChoicePrice;
    private String inventoryChoiceSelection;
    private String inventoryChoiceGroupName;


    public String getInventoryChoiceId() {
        return inventoryChoiceId;
    }

    public void setInventoryChoiceId(String inventoryChoiceId) {
        this.inventoryChoiceId = inventoryChoiceId;
    }

    public String getInventoryChoiceOrder() {
        return inventoryChoiceOrder;
    }

    public void setInventoryChoiceOrder(String inventoryChoiceOrder) {
        this.inventoryChoiceOrder = inventoryChoiceOrder;
    }

    public String getInventoryChoiceName() {
        return inventoryChoiceName;
    }

    public void setInventoryChoiceName(String inventoryChoiceName) {
        this.inventoryChoiceName = inventoryChoiceName;
    }

    public double getInventoryChoicePrice() {
        return inventoryChoicePrice;
    }

    public void setInventoryChoicePrice(double inventoryChoicePrice) {
        this.inventoryChoicePrice = inventoryChoicePrice;
    }

    public String getInventoryChoiceSelection() {
        return inventoryChoiceSelection;
    }

    public void setInventoryChoiceSelection(String inventoryChoiceSelection) {
        this.inventoryChoiceSelection = inventoryChoiceSelection;
    }

    public String getInventoryChoiceGroupName() {
        return inventoryChoiceGroupName;
    }

    public void setInventoryChoiceGroupName(String inventoryChoiceGroupName) {
        this.inventoryChoiceGroupName = inventoryChoiceGroupName;
    }
}
