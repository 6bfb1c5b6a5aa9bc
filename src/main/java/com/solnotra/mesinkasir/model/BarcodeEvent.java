/*
 * Carries one scanned barcode string; CustomerInputDialog puts it into its search box.
 */
package com.solnotra.mesinkasir.model;

public class BarcodeEvent {
    String barcode;

    public BarcodeEvent(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return barcode;
    }
}
