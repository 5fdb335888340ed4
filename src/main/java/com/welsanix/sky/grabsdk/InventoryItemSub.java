/*
 * Mutable data holder for one sub item of an inventory entry. It keeps identifiers, order, name
 * and description, cost as text, a numeric tax rate, an image name, an upsell flag, and two UI
 * flags for selection and favourite. MenuOption.setOption reads isSelected and getProportion from
 * it to decide how its radio circle is drawn. The two UI flags change through select and favorize
 * rather than set-style setters.
 */
package com.welsanix.sky.grabsdk;

public class InventoryItemSub {
    private String inventoryID;
    private String inventorySubID;
    private String inventoryOrder;
    private String cost;
    private String name;
    /**
     * The only numeric price-related field; cost itself stays a string.
     */
    private double taxRate;
    private String description;
    private boolean inventoryUpsell;
    private String imageName;
    private boolean isSelected = false;
    private boolean isFavorite = false;
    /**
     * Divisor MenuOption applies to its outer radius to size the inner dot. The default 2 gives a
     * dot half the outer radius, and the value must be non-zero for that division to give a finite
     * radius.
     */
    private int proportion = 2;

    /**
     * Public field with no accessor, starting at 0.
     */
    public int calorieCount = 0;

    public void setCost(String cost)
    {
        this.cost = cost;
    }

    public String getCost()
    {
        return cost;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }


    public String getInventoryID() {
        return inventoryID;
    }

    public void setInventoryID(String inventoryID) {
        this.inventoryID = inventoryID;
    }

    public String getInventorySubID() {
        return inventorySubID;
    }

    public void setInventorySubID(String inventorySubID) {
        this.inventorySubID = inventorySubID;
    }

    public String getInventoryOrder() {
        return inventoryOrder;
    }

    public void setInventoryOrder(String inventoryOrder) {
        this.inventoryOrder = inventoryOrder;
    }

    /**
     * Setter for the selection flag under a different name; MenuOption picks the value up only on
     * its next setOption call.
     */
    public void select(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setProportion(int proportion){
        this.proportion = proportion;
    }

    public int getProportion() {
        return proportion;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void favorize(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isFavorite() {
        return this.isFavorite;

    }
    public void setInventoryUpsell(boolean inventoryUpsell) {
        this.inventoryUpsell = inventoryUpsell;
    }

    public boolean getInventoryUpsell() {
        return this.inventoryUpsell;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public double getTaxRate() {
        return taxRate;
    }
}
