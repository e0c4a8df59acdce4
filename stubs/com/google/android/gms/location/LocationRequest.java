/* Stand-in for the fused location API's request (see LocationServices). */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** The platform's fused provider chooses its own sources, so the priority is not handed on. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
