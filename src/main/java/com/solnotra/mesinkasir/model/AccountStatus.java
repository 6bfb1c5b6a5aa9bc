/*
 * Holds an account's status code, integer balance, message text, active period string and the list
 * of sent MessageRecord entries. activePeriod has a getter but no setter or constructor argument,
 * so none of these methods can change it.
 */
package com.solnotra.mesinkasir.model;

import java.util.ArrayList;

public class AccountStatus {
    int status;
    int balance;
    ArrayList<MessageRecord> sent;
    String message,activePeriod;

    public AccountStatus() {

    }

    public String getActivePeriod() {
        return activePeriod;
    }

    public int getBalance() {
        return balance;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show in this object.
     */
    public ArrayList<MessageRecord> getSent() {
        return sent;
    }

    public int getStatus() {
        return status;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSent(ArrayList<MessageRecord> sent) {
        this.sent = sent;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets only the balance; status stays 0, and sent, message and activePeriod stay null.
     */
    public AccountStatus(int balance) {

        this.balance = balance;
    }
}
