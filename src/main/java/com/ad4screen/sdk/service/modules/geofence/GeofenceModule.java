/*
 * Turns a geofence transition message into a queued "geofence" tracking event that carries the
 * transition code and the reported ids.
 */
package com.ad4screen.sdk.service.modules.geofence;

import android.content.Context;
import android.os.Bundle;

import com.ad4screen.sdk.tracking.EventTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofenceModule {

    private final Context context;

    public GeofenceModule(Context context) {
        this.context = context;
    }

    /** Tracks the transition code, with the ids other than LIMIT, as a "geofence" event. */
    public void handleGeofenceMessage(Bundle extras) {
        String[] given = extras.getStringArray("ids");
        // A missing ids array counts as empty. The list is copied because the list from
        // Arrays.asList is fixed-size, and removeIf would throw on it once it found a match.
        List<String> ids = new ArrayList<>(Arrays.asList(given == null ? new String[0] : given));
        ids.removeIf("LIMIT"::equals);
        Bundle params = new Bundle();
        // A missing transition reads as 0.
        params.putInt("transition", extras.getInt("transition"));
        params.putStringArray("ids", ids.toArray(new String[0]));
        EventTracker.getInstance(context).track("geofence", params);
    }
}
