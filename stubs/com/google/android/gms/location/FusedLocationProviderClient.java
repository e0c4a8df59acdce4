/*
 * Stand-in for the fused location client (see LocationServices): the last location and the
 * updates come from the platform LocationManager's fused provider.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fails, as the real client does when its location service is unavailable, without a fused provider. */
    public Task<Location> getLastLocation() {
        if (!locationManager.getAllProviders().contains(LocationManager.FUSED_PROVIDER)) {
            return Tasks.forException(new IllegalStateException("fused location is unavailable"));
        }
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER));
    }

    /** Each fix reaches the callback on the given looper, or on the main one when it is null. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        callback.listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.interval, 0, callback.listener,
                looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        if (callback.listener != null) {
            locationManager.removeUpdates(callback.listener);
            callback.listener = null;
        }
        return Tasks.forResult(null);
    }
}
