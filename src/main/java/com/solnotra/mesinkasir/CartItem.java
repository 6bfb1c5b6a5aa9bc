package com.solnotra.mesinkasir;

/**
 * The total is kept as buyPrice * quantity by every setter, e.g. 2.5 * 4000 = 10000.
 */
public class CartItem extends Item {
    private double quantity;
    private double totalPrice;

    CartItem(int id, String itemCode, String itemName, double buyPrice, double stock, int stockEnabled, double quantity, String unit) {
        this.id = id;
        this.itemCode = itemCode;
        this.itemName = itemName;
        this.buyPrice = buyPrice;
        this.stock = stock;
        this.stockEnabled = stockEnabled;
        this.quantity = quantity;
        this.unit = unit;
        recalculateTotal();
    }

    private void recalculateTotal(){
        this.totalPrice = this.buyPrice * this.quantity;
    }

    public double getQuantity(){
        return this.quantity;
    }

    public double getTotalPrice() {
        return  this.totalPrice;
    }

    /**
     * The sell price is stored in buyPrice, the field that the total is computed from.
     */
    public void setSellPrice(double price){
        this.buyPrice = price;
        recalculateTotal();
    }

    public void setQuantity(double quantity){
        this.quantity = quantity;
        recalculateTotal();
    }
}
