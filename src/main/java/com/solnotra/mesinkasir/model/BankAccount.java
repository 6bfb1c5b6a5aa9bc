/*
 * One bank account entry; its fields lack setters, so only package code or reflection fills them.
 */
package com.solnotra.mesinkasir.model;

public class BankAccount {
    String accountNumber;
    String bankNameInfo;
    int idBank;
    int onlineStatus;

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBankNameInfo() {
        return bankNameInfo;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }
}
