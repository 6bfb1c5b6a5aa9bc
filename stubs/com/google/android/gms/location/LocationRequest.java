/*
 * Stand-in for com.google.android.gms.location.LocationRequest (needs Google Play services):
 * the setters RegisterSeladaActivity calls. The client reads the interval and number of updates.
 */
package com.google.android.gms.location;

public class LocationRequest {
    private int numUpdates = Integer.MAX_VALUE;
    private long interval = 3600000;
    private long fastestInterval = 600000;
    /**
     * The fastest interval and the priority are stored but never read, so setting them changes
     * nothing here, unlike in the library.
     */
    private int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    public long getInterval() {
        return interval;
    }
}
