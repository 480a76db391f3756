/*
 * Queues a reported device location as a "location" tracking event with its latitude, longitude
 * and fix time.
 */
package com.ad4screen.sdk.service.modules.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.ad4screen.sdk.tracking.EventTracker;

public class LocationModule {

    private final Context context;

    public LocationModule(Context context) {
        this.context = context;
    }

    public void updateLocation(Location location) {
        Bundle params = new Bundle();
        params.putDouble("latitude", location.getLatitude());
        params.putDouble("longitude", location.getLongitude());
        // The fix's own epoch milliseconds, separate from the queue time that EventTracker adds.
        params.putLong("time", location.getTime());
        EventTracker.getInstance(context).track("location", params);
    }
}
