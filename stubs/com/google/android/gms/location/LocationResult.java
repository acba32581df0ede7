/*
 * Stand-in for LocationResult of play-services-location: one location delivered by the fused
 * client stand-in.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
