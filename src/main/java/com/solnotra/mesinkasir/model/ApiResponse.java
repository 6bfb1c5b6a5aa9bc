package com.solnotra.mesinkasir.model;

/**
 * Server reply carrying only a status code and a text message.
 */
public class ApiResponse {
    int status;
    String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
