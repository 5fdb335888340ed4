/*
 * Mutable data holder for one option within an InventoryOptionGroup. It keeps the group name,
 * order ID, option ID, description and cost as strings, plus a selection flag and a public calorie
 * count. No value is parsed or checked.
 */
package com.welsanix.sky.grabsdk;

public class InventoryOption {
    private String optionGroupName;
    private String optionOrderID;
    private String optionID;
    private String optionDescription;
    private String optionCost;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean isSelected = false;

    /**
     * Public field with no accessor, starting at 0.
     */
    public int calorieCount = 0;

    public String getOptionGroupName()
    {
        return optionGroupName;
    }

    public void setOptionGroupName(String groupName)
    {
        optionGroupName = groupName;
    }

    public void setSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    public void setOptionCost(String optionCost)
    {
        this.optionCost = optionCost;
    }

    public void setOptionDescription(String optionDescription)
    {
        this.optionDescription = optionDescription;
    }

    public void setOptionID(String optionID)
    {
        this.optionID = optionID;
    }

    public String getOptionCost()
    {
        return optionCost;
    }

    public String getOptionDescription()
    {
        return optionDescription;
    }

    public String getOptionID()
    {
        return optionID;
    }

    public String getOptionOrderID()
    {
        return optionOrderID;
    }

    /**
     * The parameter is named for a group, but the value is stored as this option's own order ID.
     */
    public void setOptionOrderID(String groupOrderID)
    {
        optionOrderID = groupOrderID;
    }

}
