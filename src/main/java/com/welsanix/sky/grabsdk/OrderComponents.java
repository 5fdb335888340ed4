/*
 * An immutable name and price pair; the price stays a String as given, so no parsing or rounding
 * happens here.
 */
package com.welsanix.sky.grabsdk;

/**
 * One choice, option or modifier of an ordered item, with its price as the order gives it.
 */
public class OrderComponents {
    private final String name;
    private final String price;

    public OrderComponents(String name, String price) {
        this.name = name;
        this.price = price;
    }

    public String getName() { return name; }

    public String getPrice() { return price; }
}
