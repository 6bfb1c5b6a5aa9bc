/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (needs Google Play
 * services): updates come from the platform LocationManager's GPS provider, or the network one
 * when GPS is off. A last known location of that provider is delivered first; the updates stop
 * after the request's number of updates. With neither provider on, the task fails.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) return Tasks.forException(new ApiException(new Status(8, "Location is off")));
        removeLocationUpdates(callback);
        // Only onLocationResult is ever called. The library's client also reports changes through
        // onLocationAvailability, which this stub never calls.
        LocationListener listener = new LocationListener() {
            private int count;

            @Override
            public void onLocationChanged(Location location) {
                if (listeners.get(callback) != this) return;
                if (++count >= request.getNumUpdates()) removeLocationUpdates(callback);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        try {
            // Only the request's interval is passed on, with a minimum distance of 0. Its fastest
            // interval and priority play no part here, though the library's client honours both.
            manager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
            listeners.put(callback, listener);
            final Location last = manager.getLastKnownLocation(provider);
            if (last != null) new Handler(looper).post(() -> listener.onLocationChanged(last));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
