/*
 * Stand-in for com.google.android.gms.location.LocationServices (play-services-location needs
 * Google Play services): clients backed by the platform LocationManager, so a location the
 * platform reports (under Robolectric, ShadowLocationManager) reaches the app.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
