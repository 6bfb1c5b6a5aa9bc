/*
 * Holds one product's fields as plain public members, reads and writes them as JSON through Gson
 * by field name, and carries the isPictureMode flag that ItemViewHolder sets before posting an
 * item on the event bus.
 */
package com.solnotra.mesinkasir;

import com.google.gson.Gson;

public class Item {
    public int id;
    public String itemCode;
    public String itemName;
    public double buyPrice;
    public double sellPrice;
    public double stock;
    public int status, stockEnabled, discountType;
    public double discount;

    public static Item fromJson(String jsonString){
        Gson g = new Gson();
        return g.fromJson(jsonString, Item.class);
    }

    public String toJson(){
        Gson g = new Gson();
        return g.toJson(this);
    }

    public int productType;

    public String unit;

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public boolean isPictureMode = false;
}
