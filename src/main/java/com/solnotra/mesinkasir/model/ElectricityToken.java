/*
 * Stores five string fields (nama, token, tarif, daya, kwh) with getters and setters, and converts
 * the whole object to and from JSON with Gson.
 */
package com.solnotra.mesinkasir.model;

import com.google.gson.Gson;

public class ElectricityToken {
    /**
     * Every field starts as an empty string, so a new instance returns "" rather than null until a
     * setter stores something else.
     */
    String nama = "", token = "", tarif = "", daya = "", kwh = "";

    public String getDaya() {
        return daya;
    }

    public String getKwh() {
        return kwh;
    }

    public String getNama() {
        return nama;
    }

    public String getTarif() {
        return tarif;
    }

    public String getToken() {
        return token;
    }

    public void setDaya(String daya) {
        this.daya = daya;
    }

    public void setKwh(String kwh) {
        this.kwh = kwh;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public void setTarif(String tarif) {
        this.tarif = tarif;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Gson builds the object through the no-argument constructor, so keys missing from the JSON
     * keep their empty-string defaults.
     */
    public static ElectricityToken fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json,ElectricityToken.class);
    }
    /**
     * The JSON keys are the field names as written, so renaming a field changes the format that
     * fromJson expects.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
