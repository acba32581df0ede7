/*
 * Decides whether a new location fix should be sent by comparing it with the stored prev_lat and
 * prev_lng and requiring a move of more than 50 metres.
 */
package com.velberex.narodmon;

import android.content.SharedPreferences;
import android.location.Location;

final class LocationHelper {

    /**
     * A null location returns false. Coordinates are narrowed to float before the distance call,
     * and with nothing stored the old point is 0,0. For a move of 50 m or less, last_loc_check is
     * set to now; prev_lat and prev_lng are not written here.
     */
    static boolean shouldSendLocation(SharedPreferences sharedPref, Location location) {
        if (location == null)
            return false;
        AppUtils.logMessage("LocationHelper", "prepare req");
        SharedPreferences.Editor editor = sharedPref.edit();
        float newLat = (float)location.getLatitude();
        float newLon = (float)location.getLongitude();
        float oldLat = (float) AppUtils.getDouble(sharedPref, "prev_lat", 0);
        float oldLon = (float) AppUtils.getDouble(sharedPref, "prev_lng", 0);
        float distance = AppUtils.distanceMeters(newLat, newLon, oldLat, oldLon);

        AppUtils.logMessage("LocationHelper", "loc distance is " + Float.toString(distance) + "m");

        if (distance > 50.0f) {
            AppUtils.logMessage("locationReady", "sending location");
            editor.apply();
            return true;
        }

        editor.putLong("last_loc_check", System.currentTimeMillis());
        editor.apply();

        return false;
    }

}
