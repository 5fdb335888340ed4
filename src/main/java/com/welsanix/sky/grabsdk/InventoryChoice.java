/*
 * Plain data holder for one named choice group. It keeps the group name, the list of
 * InventoryChoiceOption entries offered in it, and a selection string stored as given.
 */
package com.welsanix.sky.grabsdk;

import java.util.List;

public class InventoryChoice {
    private String choiceGroupName;
    /**
     * Kept as plain text. Nothing here checks it against the option list or the options' selected
     * flags.
     */
    private String choiceSelection;
    private List<InventoryChoiceOption> choiceOptionList;

    public String getChoiceGroupName() {
        return choiceGroupName;
    }

    public void setChoiceGroupName(String choiceGroupName) {
        this.choiceGroupName = choiceGroupName;
    }

    public List<InventoryChoiceOption> getChoiceOptionList() {
        return choiceOptionList;
    }

    public void setChoiceOptionList(List<InventoryChoiceOption> choiceOptionList) {
        this.choiceOptionList = choiceOptionList;
    }

    public String getChoiceSelection() {
        return choiceSelection;
    }

    public void setChoiceSelection(String choiceSelection) {
        this.choiceSelection = choiceSelection;
    }
}
