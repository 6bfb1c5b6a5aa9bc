/*
 * Wraps a list of bank accounts; the getter returns the list itself, not a copy.
 */
package com.solnotra.mesinkasir.model;

import java.util.ArrayList;

public class BankListResponse {
    ArrayList<BankAccount> pulsaBank;

    public ArrayList<BankAccount> getPulsaBank() {
        return pulsaBank;
    }
}
