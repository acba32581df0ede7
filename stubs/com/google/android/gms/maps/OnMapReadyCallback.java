/*
 * Stand-in for OnMapReadyCallback of play-services-maps.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
