/*
 * Mutable product record with a getter and setter for each of its five fields; numeric fields stay
 * 0 and string fields null until set.
 */
package com.solnotra.mesinkasir.model;

public class ProductItem {
    String itemCode, itemName;
    int productType, buyPrice, status;

    public int getBuyPrice() {
        return buyPrice;
    }

    public String getItemCode() {
        return itemCode;
    }

    public String getItemName() {
        return itemName;
    }

    public int getProductType() {
        return productType;
    }

    public int getStatus() {
        return status;
    }

    /**
     * No range check here, so zero or negative prices are stored as given.
     */
    public void setBuyPrice(int buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
