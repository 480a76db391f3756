/*
 * Appends tracking events to a JSON array kept in SharedPreferences. Each track() call reads the
 * whole array, adds one event stamped by Clock and writes the array back. getInstance returns a
 * new tracker every time, but all trackers share the same preferences file, so events from every
 * module land in one queue in the order they were tracked.
 */
package com.ad4screen.sdk.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.common.Clock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues tracking events {"type", "params", "time"} for their upload, as a JSON array under
 * "events" in the SharedPreferences file "com.ad4screen.sdk.tracking".
 */
public final class EventTracker {

    private final SharedPreferences queue;

    private EventTracker(Context context) {
        queue = context.getSharedPreferences("com.ad4screen.sdk.tracking", Context.MODE_PRIVATE);
    }

    public static EventTracker getInstance(Context context) {
        return new EventTracker(context);
    }

    public void trackNotificationClick(Bundle params) {
        track("notificationClick", params);
    }

    public void track(String type, Bundle params) {
        try {
            JSONObject values = new JSONObject();
            for (String key : params.keySet()) {
                // JSONObject.wrap converts Bundle values, including string arrays such as the
                // geofence ids, into JSON types. A value it cannot convert comes back null, and
                // put then drops that key.
                values.put(key, JSONObject.wrap(params.get(key)));
            }
            // A missing queue starts from "[]". Stored text that is not a JSON array throws, and
            // the event is then logged and dropped.
            JSONArray events = new JSONArray(queue.getString("events", "[]"));
            events.put(new JSONObject().put("type", type).put("params", values).put("time", Clock.getInstance().getCurrentDate().getTime()));
            // apply() updates memory at once and persists later, so the next track() in the
            // process sees this event.
            queue.edit().putString("events", events.toString()).apply();
        } catch (JSONException e) {
            Log.internal("EventTracker|Cannot queue " + type + " event", e);
        }
    }
}
