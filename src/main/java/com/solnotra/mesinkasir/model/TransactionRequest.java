/*
 * Holds one transaction type code, set at construction and changeable later through setTrxType.
 */
package com.solnotra.mesinkasir.model;

public class TransactionRequest {
    int trxType;

    public TransactionRequest(int trxType) {
        this.trxType = trxType;
    }

    public int getTrxType() {
        return trxType;
    }

    public void setTrxType(int trxType) {
        this.trxType = trxType;
    }
}
