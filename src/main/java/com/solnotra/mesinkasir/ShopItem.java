/*
 * Plain data record for a shop item. It converts to and from JSON with Gson, which uses the field
 * names as keys, and it can be copied field by field.
 */
package com.solnotra.mesinkasir;

import com.google.gson.Gson;

public class ShopItem {
    long id;
    int category;
    String code;
    String name;
    double price;
    double discount;
    double tax;
    double total;
    int stock;
    int minStock;
    String unit;
    double weight;
    int sortOrder;
    String note;
    double cost;
    double margin;
    int active;

    /**
     * No-argument constructor that Gson can use when building an instance from JSON.
     */
    public ShopItem(){

    }

    public static ShopItem fromJson(String jsonGson){
        Gson gson = new Gson();
        return gson.fromJson(jsonGson, ShopItem.class);
    }

    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Copies all 17 fields. A new field must be added here as well, or copies will hold its
     * default value.
     */
    public ShopItem(ShopItem fromCopyToObject) {
        this.id = fromCopyToObject.id;
        this.category = fromCopyToObject.category;
        this.code = fromCopyToObject.code;
        this.name = fromCopyToObject.name;
        this.price = fromCopyToObject.price;
        this.discount = fromCopyToObject.discount;
        this.tax = fromCopyToObject.tax;
        this.total = fromCopyToObject.total;
        this.stock = fromCopyToObject.stock;
        this.minStock = fromCopyToObject.minStock;
        this.unit = fromCopyToObject.unit;
        this.weight = fromCopyToObject.weight;
        this.sortOrder = fromCopyToObject.sortOrder;
        this.note = fromCopyToObject.note;
        this.cost = fromCopyToObject.cost;
        this.margin = fromCopyToObject.margin;
        this.active = fromCopyToObject.active;
    }
}
