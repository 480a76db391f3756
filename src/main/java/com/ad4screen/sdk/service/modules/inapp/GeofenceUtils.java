/*
 * Straight-line distance in metres from a location to a geofence's center, measured to the center
 * without subtracting the radius; Location.distanceBetween writes it into the first slot of the
 * results array.
 */
package com.ad4screen.sdk.service.modules.inapp;

import android.location.Location;

import com.ad4screen.sdk.plugins.model.Geofence;

public final class GeofenceUtils {

    public static double computeDistance(Location location, Geofence geofence) {
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.getLatitude(), geofence.getLongitude(), results);
        return results[0];
    }
}
