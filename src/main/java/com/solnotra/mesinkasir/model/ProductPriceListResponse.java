/*
 * Holds a read-only response: a status code, a message and a list of ProductPrice entries.
 */
package com.solnotra.mesinkasir.model;

import java.util.ArrayList;

public class ProductPriceListResponse {
    int status;
    String message;
    ArrayList<ProductPrice> data;

    /**
     * Returns the list itself, not a copy, and may return null when no data was filled in.
     */
    public ArrayList<ProductPrice> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
