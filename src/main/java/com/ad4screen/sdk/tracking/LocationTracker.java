/*
 * Process-wide holder of the device's last known location, which GeofenceManager reads; it stores
 * only what setLocation is given.
 */
package com.ad4screen.sdk.tracking;

import android.content.Context;
import android.location.Location;

public final class LocationTracker {

    private static LocationTracker instance;

    private final Context context;
    private Location location;

    private LocationTracker(Context context) {
        this.context = context;
    }

    public static synchronized LocationTracker getInstance(Context context) {
        Context application = context.getApplicationContext();
        // The instance is tied to the application context: a different application object replaces
        // it, and the stored location is lost with it.
        if (instance == null || instance.context != application) {
            instance = new LocationTracker(application);
        }
        return instance;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
