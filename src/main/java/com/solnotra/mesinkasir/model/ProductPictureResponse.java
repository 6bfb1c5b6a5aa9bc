/*
 * Parses a status, message and picture list from JSON with Gson and can serialize itself back,
 * with JSON keys matching the field names.
 */
package com.solnotra.mesinkasir.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ProductPictureResponse {
    int status;
    String message;
    ArrayList<ProductImageInfo> productPictures;

    public static ProductPictureResponse fromJson(String response) {
        Gson gson = new Gson();
        return gson.fromJson(response, ProductPictureResponse.class);
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<ProductImageInfo> getProductPictures() {
        return productPictures;
    }

    public int getStatus() {
        return status;
    }

    /**
     * A default Gson leaves out null fields, so an absent message or picture list is omitted from
     * the output.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
