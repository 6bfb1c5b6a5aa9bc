/*
 * Describes one named sell price for an item: a record id, a description, a double sell price and
 * the item's id.
 */
package com.solnotra.mesinkasir.model;

public class ItemPrice {
    int id;
    String priceDescription;
    double itemSellPrice;
    /**
     * The field is a long, while setItemId accepts only an int.
     */
    long itemId;

    public ItemPrice() {

    }

    public int getId() {
        return id;
    }

    public long getItemId() {
        return itemId;
    }

    public double getItemSellPrice() {
        return itemSellPrice;
    }

    public String getPriceDescription() {
        return priceDescription;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The int argument widens to long, so ids beyond the int range can be set only through the
     * constructor.
     */
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setItemSellPrice(double itemSellPrice) {
        this.itemSellPrice = itemSellPrice;
    }

    public void setPriceDescription(String priceDescription) {
        this.priceDescription = priceDescription;
    }

    /**
     * Leaves id at 0, so a price built here has no record id until setId is called.
     */
    public ItemPrice(String priceDescription, double itemSellPrice, long itemId) {

        this.priceDescription = priceDescription;
        this.itemSellPrice = itemSellPrice;
        this.itemId = itemId;
    }
}
