/*
 * Builds the label and price rows shown under a cart item, one for each inventory choice and one
 * for each inventory option. Choices are added first and options after, and the adapter places
 * them in that order on consecutive grid rows.
 */
package com.welsanix.sky.grabsdk;

import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import java.util.ArrayList;
import java.util.List;

public class CursusCartItemOptionsModel {

    /**
     * Both fields are set only inside getInstance and have no setters, so a built model does not
     * change.
     */
    private String itemOptionHeader;
    private String itemOptionValue;

    /**
     * Build a list of CursusCartItemOptionsModel, one for each choice and each option
     * @param choices The GrabInventoryChoice(s) of the item
     * @param options The GrabInventoryOption(s) of the item
     * @param quantity The item quantity the prices are multiplied by
     * @return List<CursusCartItemOptionsModel>
     */
    public static List<CursusCartItemOptionsModel> getInstance(Iterable<GrabInventoryChoice> choices,
                                                               Iterable<GrabInventoryOption> options,
                                                               int quantity) {
        // Each price is multiplied by quantity before formatting: a price of 0.5 with quantity 3
        // is formatted as 1.5 with the current airport's currency symbol.
        List<CursusCartItemOptionsModel> itemOptionsInstances = new ArrayList<>();

        for (GrabInventoryChoice choice: choices) {
            CursusCartItemOptionsModel itemOptionsInstance = new CursusCartItemOptionsModel();
            itemOptionsInstance.itemOptionHeader = choice.getInventoryChoiceName();
            // A price of exactly 0 leaves the value empty, so only the header text shows on that
            // row; the option loop below uses the same rule.
            itemOptionsInstance.itemOptionValue = (choice.getInventoryChoicePrice() == 0) ?
                    "" :
                    CurrencyFormatter.format(choice.getInventoryChoicePrice() * quantity,
                                                    CursusData.retrieveCurrencySymbolForCurrentAirport());
            itemOptionsInstances.add(itemOptionsInstance);
        }

        for (GrabInventoryOption option: options) {
            CursusCartItemOptionsModel itemOptionsInstance = new CursusCartItemOptionsModel();
            itemOptionsInstance.itemOptionHeader = option.getInventoryOptionName();
            itemOptionsInstance.itemOptionValue = (option.getInventoryOptionPrice() == 0) ?
                    "" :
                    CurrencyFormatter.format(option.getInventoryOptionPrice() * quantity,
                                                    CursusData.retrieveCurrencySymbolForCurrentAirport());
            itemOptionsInstances.add(itemOptionsInstance);
        }

        return itemOptionsInstances;
    }

    // Getters & Setters
    public String getItemOptionHeader(){
        return itemOptionHeader;
    }
    public String getItemOptionValue(){
        return itemOptionValue;
    }

}
