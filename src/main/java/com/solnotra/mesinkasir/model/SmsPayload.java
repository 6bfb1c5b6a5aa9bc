/*
 * Holds a destination number and a sell data string, both null until their setters run; neither
 * setter checks its input.
 */
package com.solnotra.mesinkasir.model;

public class SmsPayload {
    String destNumber;
    String sellData;

    public String getDestNumber() {
        return destNumber;
    }

    public String getSellData() {
        return sellData;
    }

    public void setDestNumber(String destNumber) {
        this.destNumber = destNumber;
    }

    public void setSellData(String sellData) {
        this.sellData = sellData;
    }
}
