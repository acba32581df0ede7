/*
 * Stand-in for BitmapDescriptor of play-services-maps: the image a marker is drawn with, kept as
 * the bitmap, resource id or hue it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
