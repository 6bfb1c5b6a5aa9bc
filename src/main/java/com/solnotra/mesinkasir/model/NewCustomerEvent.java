package com.solnotra.mesinkasir.model;

/**
 * Carries no data; posting it asks for a new customer to be created.
 */
public class NewCustomerEvent {
    public NewCustomerEvent() {
        // just an empty class
    }
}
