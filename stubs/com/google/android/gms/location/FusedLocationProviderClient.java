/*
 * Stand-in for FusedLocationProviderClient of play-services-location, over Android's
 * LocationManager: the last location is the newest one any provider knows, and updates come from
 * GPS and network for high accuracy, from network otherwise.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return Task.forResult(newest);
    }

    /** A null looper delivers on the calling thread's looper, as LocationManager does. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        List<String> providers = new ArrayList<>();
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
            providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        List<LocationListener> registered = new ArrayList<>();
        for (String provider : providers) {
            if (!locationManager.getAllProviders().contains(provider))
                continue;
            // Each provider gets its own listener: LocationManager ties a listener to one provider.
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(new LocationResult(location));
                }
            };
            locationManager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
            registered.add(listener);
        }
        listeners.put(callback, registered);
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> registered = listeners.remove(callback);
        if (registered != null)
            for (LocationListener listener : registered)
                locationManager.removeUpdates(listener);
        return Task.forResult(null);
    }
}
