/*
 * Stand-in for GoogleApiAvailability of play-services-base. The stand-ins in this folder are the
 * Play services host here, so they are always reported present.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Returns 0, the SUCCESS code of ConnectionResult. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
