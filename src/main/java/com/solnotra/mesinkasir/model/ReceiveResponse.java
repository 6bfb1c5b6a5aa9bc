/*
 * Read-only result holding a receive id, a status and a message; its fields have no setters.
 */
package com.solnotra.mesinkasir.model;

public class ReceiveResponse {
    int idRecv, status;
    String message;

    public int getIdRecv() {
        return idRecv;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
