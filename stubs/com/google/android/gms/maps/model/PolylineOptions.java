/*
 * Stand-in for PolylineOptions of play-services-maps (the app sets the line up on the Polyline).
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {
}
