package com.solnotra.mesinkasir.model;

/**
 * Carries no data; posting it asks for a barcode scan.
 */
public class BarcodeScanRequest {
    public BarcodeScanRequest() {
        //an empty constructor
    }
}
