/*
 * Turns the order items of a cart into display-ready rows for the cart list: each model holds
 * preformatted text, a quantity and the option rows built by CursusCartItemOptionsModel.
 * getInstance does all the conversion at once, and the adapter only reads the results through the
 * getters.
 */
package com.welsanix.sky.grabsdk;

import com.welsanix.sky.grabsdk.util.format.CurrencyFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CursusCartItemModel {
    private String 					itemTitle;
    private String					itemSubTitle;
    private int						itemQuantity;
    private String 					itemInstructions;
    private String					itemPrice;
    private List<CursusCartItemOptionsModel> 	itemOptionsList;

    /**
     * Build a list of CursusCartItemModel(s), one for each order item in the cart.
     * @param cartItems the order items of the cart
     * @return List<CursusCartItemModel>
     */
    public static List<CursusCartItemModel> getInstance(List<GrabOrderItem> cartItems) {
        // A new list is returned on each call. The input list is only read and must not be null,
        // because the for-each loop dereferences it.
        List<CursusCartItemModel> itemInstances = new ArrayList<>();

        for (GrabOrderItem cartItem: cartItems) {
            CursusCartItemModel itemInstance = new CursusCartItemModel();

            itemInstance.setItemTitle(cartItem.getInventoryItemName());

            // For a single sub item the subtitle is null, so the adapter adds no bracketed suffix
            // to the title.
            if (cartItem.isSingleSubItem()) {
                itemInstance.setItemSubTitle(null);
            } else {
                itemInstance.setItemSubTitle(cartItem.getInventorySubName());
            }

            itemInstance.setItemQuantity(cartItem.getQuantity());
            // The price is the line total, not the unit price: base price 4.5 and quantity 2 give
            // 9.0, formatted with the current airport's currency symbol. A base price of exactly 0
            // gives "", so free items show no price.
            itemInstance.setItemPrice((cartItem.getBasePrice() == 0) ?
                    "" :
                    CurrencyFormatter.format(cartItem.getBasePrice() * cartItem.getQuantity(),
                    CursusData.retrieveCurrencySymbolForCurrentAirport()));
            itemInstance.setItemInstructions(cartItem.getInstructions());
            // Option prices are scaled by the same quantity as the item price, so every amount on
            // the row is for the whole line.
            itemInstance.setItemOptionsList(
                    CursusCartItemOptionsModel.getInstance(
                            Arrays.asList(cartItem.getInventoryChoices()),
                            Arrays.asList(cartItem.getInventoryOptions()),
                            cartItem.getQuantity()));
            itemInstances.add(itemInstance);
        }

        return itemInstances;
    }

    // Getters & Setters
    public String getItemTitle() {
        return itemTitle;
    }
    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getItemSubTitle() {
        return itemSubTitle;
    }
    public void setItemSubTitle(String itemSubTitle) {
        this.itemSubTitle = itemSubTitle;
    }

    public int getItemQuantity() {
        return itemQuantity;
    }
    public void setItemQuantity(int itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public String getItemPrice() {
        return itemPrice;
    }
    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public List<CursusCartItemOptionsModel> getItemOptionsList() {
        return itemOptionsList;
    }
    public void setItemOptionsList(List<CursusCartItemOptionsModel> itemOptionsList) {
        this.itemOptionsList = itemOptionsList;
    }

    public String getItemInstructions() {
        return itemInstructions;
    }
    public void setItemInstructions(String itemInstructions) {
        this.itemInstructions = itemInstructions;
    }

}
