/*
 * Holds one message record: insert date, message, reply, extra text, product type, buy price,
 * record id, email and a receive id. Gson converts it to and from JSON. AccountStatus keeps a list
 * of these and MessageResponse holds one.
 */
package com.solnotra.mesinkasir.model;

import com.google.gson.Gson;

public class MessageRecord {
    String dateInsert;
    String message;
    String reply;
    String additional;
    /**
     * productType, email and idRecv are not set by the six-argument constructor, so a record built
     * there keeps 0 or null in them.
     */
    int productType;
    int buyPrice;
    int id;
    /**
     * Has a getter but no setter, so only deserialisation or direct field access in this package
     * can fill it.
     */
    String email;
    int idRecv;

    public String getAdditional() {
        return additional;
    }

    public int getBuyPrice() {
        return buyPrice;
    }

    public String getDateInsert() {
        return dateInsert;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public int getIdRecv() {
        return idRecv;
    }

    public String getMessage() {
        return message;
    }

    public int getProductType() {
        return productType;
    }

    public String getReply() {
        return reply;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    public void setBuyPrice(int buyPrice) {
        this.buyPrice = buyPrice;
    }

    public void setDateInsert(String dateInsert) {
        this.dateInsert = dateInsert;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdRecv(int idRecv) {
        this.idRecv = idRecv;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    /**
     * Field names are the JSON keys; keys absent from the input leave their fields at 0 or null.
     */
    public static MessageRecord fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json,MessageRecord.class);
    }

    /**
     * Gives Gson and callers a way to start from an empty record alongside the six-argument
     * constructor.
     */
    public MessageRecord() {

    }
    /**
     * Writes all nine fields under their field names; by Gson's default, null string fields are
     * left out of the output.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    /**
     * Sets six of the nine fields; productType, email and idRecv stay 0, null and 0.
     */
    public MessageRecord(int id, String dateInsert, String message,
                         String reply, String additional, int buyPrice) {
        this.id = id;
        this.dateInsert = dateInsert;
        this.message = message;
        this.reply = reply;
        this.additional = additional;
        this.buyPrice = buyPrice;
    }
}
