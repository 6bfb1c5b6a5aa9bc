package com.solnotra.mesinkasir.model;

/**
 * The customer chosen in CustomerInputDialog, posted on the EventBus for the sale.
 */
public class CustomerEvent {
    String name;
    String email;
    String phone;

    public CustomerEvent(String name, String email, String phone) {
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
