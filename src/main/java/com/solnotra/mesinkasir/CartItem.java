package com.solnotra.mesinkasir;

/**
 * The total is kept as buyPrice * quantity by every setter, e.g. 2.5 * 4000 = 10000.
 */
public class CartItem extends Item {
    private double quantity;
    private double totalPrice;
    /**
     * The register's extras for a sale line: the item's own buy price (trn_sell.buy_price_mst,
     * and the trn_buy price of a digital line), the server's receive id and the destination
     * number of a digital line.
     */
    public double buyPriceMst;
    public int idRecv;
    public String destNumber;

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
