/*
 * Immutable record pairing an id with a currency name and a price amount, marked deprecated.
 */
package com.lanmelin.model;

@Deprecated
public class Price {
    public final int id;
    public final String currencyName;
    public final double price;

    public Price(int id, String currencyName, double price) {
        this.id = id;
        this.currencyName = currencyName;
        this.price = price;
    }
}
