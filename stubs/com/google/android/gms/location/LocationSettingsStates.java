/*
 * Stand-in for com.google.android.gms.location.LocationSettingsStates (needs Google Play
 * services): whether a GPS or network provider is present, and whether one is on.
 */
package com.google.android.gms.location;

public class LocationSettingsStates {
    private final boolean present;
    private final boolean usable;

    LocationSettingsStates(boolean present, boolean usable) {
        this.present = present;
        this.usable = usable;
    }

    public boolean isLocationPresent() {
        return present;
    }

    public boolean isLocationUsable() {
        return usable;
    }
}
