/*
 * Mutable data holder for one option inside a choice group. It keeps the group name, order, ID,
 * description and cost, all as strings, plus a selection flag and a public calorie count. It does
 * no parsing or validation: each setter stores exactly what it receives.
 */
package com.welsanix.sky.grabsdk;

public class InventoryChoiceOption {
    private String optionGroupName;
    /**
     * Order and cost are text, not numbers, so any numeric sorting or totalling must parse them
     * first.
     */
    private String optionOrder;
    private String optionID;
    private String optionDescription;
    private String optionCost;
    /**
     * Starts unselected and changes only through setSelected.
     */
    private boolean isSelected = false;

    /**
     * Public field with no accessor, read and written directly, starting at 0.
     */
    public int calorieCount = 0;

    public String getOptionGroupName() {
        return optionGroupName;
    }

    public void setOptionGroupName(String optionGroupName) {
        this.optionGroupName = optionGroupName;
    }

    public String getOptionOrder() {
        return optionOrder;
    }

    public void setOptionOrder(String optionOrder) {
        this.optionOrder = optionOrder;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getOptionCost() {
        return optionCost;
    }

    public void setOptionCost(String optionCost) {
        this.optionCost = optionCost;
    }

    public String getOptionDescription() {
        return optionDescription;
    }

    public void setOptionDescription(String optionDescription) {
        this.optionDescription = optionDescription;
    }

    public String getOptionID() {
        return optionID;
    }

    public void setOptionID(String optionID) {
        this.optionID = optionID;
    }


}
