/*
 * Holds a read-only country string; no setter or constructor assigns it.
 */
package com.solnotra.mesinkasir.model;

public class CountryInfo {
    String country;

    public String getCountry() {
        return country;
    }
}
