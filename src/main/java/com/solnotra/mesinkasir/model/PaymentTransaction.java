/*
 * Pairs a payment id with a transaction type code, both set only by the constructor.
 */
package com.solnotra.mesinkasir.model;

public class PaymentTransaction {
    int payId;
    int trxType;

    public PaymentTransaction(int payId, int trxType) {
        this.payId = payId;
        this.trxType = trxType;
    }

    public int getPayId() {
        return payId;
    }

    public int getTrxType() {
        return trxType;
    }
}
