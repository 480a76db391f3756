/*
 * Reads and writes geofence rows in a private SQLite database, opening it for each call and
 * creating the table on first use. Both read methods go through query(), which maps rows into
 * Geofence objects by column position. updateGeofences writes back only the detection columns,
 * keyed by client_id, so the center and radius are not changed here. An id that has no row matches
 * nothing in the UPDATE, so that geofence is not written.
 */
package com.ad4screen.sdk.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ad4screen.sdk.plugins.model.Geofence;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The app's geofences: table "geofences" of the SDK's database "a4s.db". */
public class A4SGeofenceResolver {

    private final Context context;

    public A4SGeofenceResolver(Context context) {
        this.context = context;
    }

    /**
     * Opens the database and makes sure the table exists on every operation. Callers close it with
     * try-with-resources, so no connection is kept between calls.
     */
    private SQLiteDatabase open() {
        SQLiteDatabase db = context.openOrCreateDatabase("a4s.db", Context.MODE_PRIVATE, null);
        // the columns in the order that query() reads them
        db.execSQL("CREATE TABLE IF NOT EXISTS geofences (client_id TEXT PRIMARY KEY, latitude REAL, longitude REAL,"
                + " radius REAL, detected_count INTEGER DEFAULT 0, device_latitude REAL, device_longitude REAL,"
                + " distance REAL, detected_time INTEGER, last_transition TEXT)");
        return db;
    }

    public Geofence getGeofenceByClientId(String clientId) {
        // client_id is the primary key, so at most one row matches; no match returns null.
        List<Geofence> geofences = query("client_id = ?", clientId);
        return geofences.isEmpty() ? null : geofences.get(0);
    }

    public List<Geofence> getGeofences() {
        // A null selection reads every row, in no requested order.
        return query(null);
    }

    private List<Geofence> query(String selection, String... selectionArgs) {
        List<Geofence> geofences = new ArrayList<>();
        // Null columns select all columns, so the indexes below depend on the CREATE TABLE column
        // order and must be changed with it. The cursor and the database both close when the loop
        // ends or throws.
        try (SQLiteDatabase db = open(); Cursor cursor = db.query("geofences", null, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                Geofence geofence = new Geofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3));
                geofence.setDetectedCount(cursor.getInt(4));
                geofence.setDeviceLatitude(cursor.getDouble(5));
                geofence.setDeviceLongitude(cursor.getDouble(6));
                geofence.setDistance(cursor.getDouble(7));
                // The time is stored as epoch milliseconds. Without the null check, getLong on a
                // NULL column would give 0, which is the 1970 epoch rather than null.
                geofence.setDetectedTime(cursor.isNull(8) ? null : new Date(cursor.getLong(8)));
                geofence.setLastTransition(cursor.getString(9));
                geofences.add(geofence);
            }
        }
        return geofences;
    }

    /** Writes each geofence's detection back, in one transaction. */
    public void updateGeofences(List<Geofence> geofences) {
        try (SQLiteDatabase db = open()) {
            // If any statement throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back, so either every row is updated or none is.
            db.beginTransaction();
            try {
                for (Geofence geofence : geofences) {
                    db.execSQL("UPDATE geofences SET detected_count = ?, device_latitude = ?, device_longitude = ?, distance = ?,"
                            + " detected_time = ?, last_transition = ? WHERE client_id = ?", new Object[]{geofence.getDetectedCount(),
                            geofence.getDeviceLatitude(), geofence.getDeviceLongitude(), geofence.getDistance(),
                            geofence.getDetectedTime() == null ? null : geofence.getDetectedTime().getTime(),
                            geofence.getLastTransition(), geofence.getClientId()});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
