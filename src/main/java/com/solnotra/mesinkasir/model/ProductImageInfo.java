/*
 * Holds a read-only picture number and a product image file path; nothing in the class sets
 * either.
 */
package com.solnotra.mesinkasir.model;

public class ProductImageInfo {
    int numPicture;
    String imageProductFilePath;

    public String getImageProductFilePath() {
        return imageProductFilePath;
    }

    public int getNumPicture() {
        return numPicture;
    }
}
