/*
 * Describes one wholesale price: a record id, the minimum quantity at which it applies, a double
 * sell price and an int item id.
 */
package com.solnotra.mesinkasir.model;

public class WholesalePrice {
    int id;
    /**
     * A double, so a fractional threshold such as 2.5 can be stored.
     */
    double minimumQuantity;
    double itemSellPrice;
    int itemId;

    public WholesalePrice() {

    }

    public int getId() {
        return id;
    }

    public int getItemId() {
        return itemId;
    }

    public double getItemSellPrice() {
        return itemSellPrice;
    }

    public double getMinimumQuantity() {
        return minimumQuantity;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setItemSellPrice(double itemSellPrice) {
        this.itemSellPrice = itemSellPrice;
    }

    public void setMinimumQuantity(double minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
    }

    /**
     * Leaves id at 0 until setId is called.
     */
    public WholesalePrice(double minimumQuantity, double itemSellPrice, int itemId) {

        this.minimumQuantity = minimumQuantity;
        this.itemSellPrice = itemSellPrice;
        this.itemId = itemId;
    }
}
