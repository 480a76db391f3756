/*
 * Looks up and removes scheduled local-notification alarms. getAlarmPayload turns an alarm's
 * stored JSON into a Bundle that PushMessage can read. removeAlarm cancels the matching
 * JobScheduler job and deletes the stored payload, so the alarm neither fires nor is found again.
 * Each getInstance call builds a new helper over the same preferences file, so helpers hold no
 * state of their own.
 */
package com.ad4screen.sdk.service.modules.alarm;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Each alarm id holds its notification's payload as JSON in the SharedPreferences file
 * "com.ad4screen.sdk.alarms"; its AlarmJobService job has the id alarmId.hashCode().
 */
public final class AlarmManagerHelper {

    private final Context context;
    private final SharedPreferences alarms;

    private AlarmManagerHelper(Context context) {
        this.context = context;
        alarms = context.getSharedPreferences("com.ad4screen.sdk.alarms", Context.MODE_PRIVATE);
    }

    public static AlarmManagerHelper getInstance(A4SService.A4SContext a4sContext) {
        return new AlarmManagerHelper(a4sContext.getContext());
    }

    /** The alarm's payload, or null when the alarm is unknown or its payload is not JSON. */
    public Bundle getAlarmPayload(String alarmId) {
        String stored = alarms.getString(alarmId, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Bundle payload = new Bundle();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                // Booleans keep their type, so flags such as a4sdestructive stay booleans. Every
                // other value becomes its string form: {"n":5} gives "5", and a JSON null gives
                // the string "null".
                if (value instanceof Boolean) {
                    payload.putBoolean(key, (Boolean) value);
                } else {
                    payload.putString(key, String.valueOf(value));
                }
            }
            return payload;
        } catch (JSONException e) {
            Log.internal("AlarmManagerHelper|Payload of alarm " + alarmId + " is not JSON", e);
            return null;
        }
    }

    public void removeAlarm(String alarmId) {
        // The id must be the one the alarm's job was scheduled with, alarmId.hashCode(); for "a1"
        // that is "a1".hashCode(), as in the tests.
        context.getSystemService(JobScheduler.class).cancel(alarmId.hashCode());
        // apply() persists asynchronously, but reads through these preferences see the removal at
        // once.
        alarms.edit().remove(alarmId).apply();
    }
}
