/*
 * Groups InventoryOption entries under one name and keeps the current selection as a separate
 * string. The list reference is stored and returned as is, so callers share the same list.
 */
package com.welsanix.sky.grabsdk;

import java.util.List;

public class InventoryOptionGroup {
    private String optionGroupName;
    /**
     * This class does not tie it to optionList or to any option's isSelected flag.
     */
    private String optionSelection;

    private List<InventoryOption> optionList;

    public String getOptionGroupName()
    {
        return optionGroupName;
    }

    public void setOptionGroupName(String groupName)
    {
        optionGroupName = groupName;
    }

    public List<InventoryOption> getOptionList()
    {
        return optionList;
    }

    public void setOptionList(List<InventoryOption> optionList)
    {
        this.optionList = optionList;
    }

    public String getOptionSelection()
    {
        return optionSelection;
    }

    public void setOptionSelection(String optionSelection)
    {
        this.optionSelection = optionSelection;
    }
}
