/*
 * Stand-in for Google Play services' fused location API (play-services-location needs Google Play
 * services, which can't run here). The client hands on to the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
