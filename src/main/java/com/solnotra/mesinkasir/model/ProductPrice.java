/*
 * Holds one read-only price entry: an integer price, an integer activePeriod and an
 * activePeriodCode string. ProductPriceListResponse lists these.
 */
package com.solnotra.mesinkasir.model;

public class ProductPrice {
    int price;
    String activePeriodCode;
    int activePeriod;

    public int getPrice() {
        return price;
    }

    public String getActivePeriodCode() {
        return activePeriodCode;

    }

    public int getActivePeriod() {
        return activePeriod;
    }
}
