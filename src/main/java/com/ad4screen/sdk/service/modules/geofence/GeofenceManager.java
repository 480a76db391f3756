/*
 * Recomputes each stored geofence's distance from the device's last known location and records
 * that position on it, then writes all rows back in one transaction. The location comes from
 * LocationTracker, so nothing changes until a location has been stored there; with none, it logs a
 * warning and returns.
 */
package com.ad4screen.sdk.service.modules.geofence;

import android.content.Context;
import android.location.Location;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.model.Geofence;
import com.ad4screen.sdk.provider.A4SGeofenceResolver;
import com.ad4screen.sdk.service.modules.inapp.GeofenceUtils;
import com.ad4screen.sdk.tracking.LocationTracker;

import java.util.List;

public class GeofenceManager {

    private final Context context;

    public GeofenceManager(Context context) {
        this.context = context;
    }

    /**
     * Stores each geofence's distance from the last known location. The callers pass (true, false):
     * what the flags switch is not known, and they change nothing.
     */
    public void refreshNearestGeofences(boolean firstFlag, boolean secondFlag) {
        Location location = LocationTracker.getInstance(context).getLocation();
        if (location == null) {
            Log.warn("GeofenceManager|No location known, nearest geofences not refreshed");
            return;
        }
        A4SGeofenceResolver geofenceResolver = new A4SGeofenceResolver(context);
        // All rows are read, so every geofence is refreshed. Count, time and last transition are
        // read here and written back unchanged.
        List<Geofence> geofences = geofenceResolver.getGeofences();
        for (Geofence geofence : geofences) {
            geofence.setDistance(GeofenceUtils.computeDistance(location, geofence));
            geofence.setDeviceLatitude(location.getLatitude());
            geofence.setDeviceLongitude(location.getLongitude());
        }
        geofenceResolver.updateGeofences(geofences);
    }
}
