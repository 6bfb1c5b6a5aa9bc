/*
 * Holds a read-only reply: a status code, a message and the single MessageRecord reported as sent.
 */
package com.solnotra.mesinkasir.model;

public class MessageResponse {
    MessageRecord sent;
    int status;
    String message;

    public String getMessage() {
        return message;
    }

    public MessageRecord getSent() {
        return sent;
    }

    public int getStatus() {
        return status;
    }
}
