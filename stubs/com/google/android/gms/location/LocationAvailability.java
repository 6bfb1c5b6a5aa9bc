/*
 * Stand-in for com.google.android.gms.location.LocationAvailability (needs Google Play services).
 */
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
