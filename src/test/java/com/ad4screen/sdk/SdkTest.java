/*
 * Robolectric tests that drive the SDK through its Android entry points. Job services run
 * synchronously, broadcasts reach NotificationActionsReceiver after the main looper idles, and
 * results are checked in posted notifications, started activities, the geofence table and the
 * tracking queue. Each test starts A4SService and seeds two geofences, then destroys the service
 * afterwards.
 */
package com.ad4screen.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import com.ad4screen.sdk.jobs.AlarmJobService;
import com.ad4screen.sdk.jobs.GeofenceMessageJobService;
import com.ad4screen.sdk.jobs.GeofenceSetNearestJobService;
import com.ad4screen.sdk.plugins.model.Geofence;
import com.ad4screen.sdk.provider.A4SGeofenceResolver;
import com.ad4screen.sdk.tracking.LocationTracker;
import com.pritavia.bonprix.Manifest;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Geofences g1 and g2 lie 133 m and 111 m from the device at 48.851, 2.351. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    private static final String CLICK = "com.ad4screen.sdk.notification.action.CLICK";
    private static final String URL = "https://example.com/sale";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final A4SGeofenceResolver geofences = new A4SGeofenceResolver(app);
    private ServiceController<A4SService> service;

    @Before
    public void startService() {
        // The service is created first because, as the first test shows, the jobs return false
        // while it is not running.
        service = Robolectric.buildService(A4SService.class).create();
        // Called only for its side effect: open() creates the geofences table, which the raw
        // INSERT below needs.
        geofences.getGeofences();
        // g1 starts with three detections and g2 with none, so the tests can see a count rise by
        // one. From 48.851, 2.351, g1 is about 111 m of latitude and 73 m of longitude away, which
        // gives 133 m; g2 is 111 m due north.
        app.openOrCreateDatabase("a4s.db", 0, null).execSQL("INSERT INTO geofences (client_id, latitude, longitude, radius,"
                + " detected_count) VALUES ('g1', 48.85, 2.35, 100, 3), ('g2', 48.852, 2.351, 100, 0)");
    }

    @After
    public void stopService() {
        // Destroying the service clears getA4SContext(), so no SDK context carries into the next
        // test.
        service.destroy();
    }

    private boolean runJob(Class<? extends JobService> job, PersistableBundle extras, Bundle transientExtras) {
        JobService jobService = Robolectric.setupService(job);
        // Only the persistent extras and the transient extras carry input; the job id is 1 and the
        // remaining fields are null or false.
        boolean result = jobService.onStartJob(new JobParameters(null, null, 1, extras, transientExtras, null, 0, false, false, false, null, null, null));
        // Every job must call jobFinished before onStartJob returns, whatever it returns.
        assertTrue(shadowOf(jobService).getIsJobFinished());
        return result;
    }

    private JSONArray events() throws JSONException {
        // Reads the queue that EventTracker writes; with nothing queued, the "[]" default gives an
        // empty array.
        return new JSONArray(app.getSharedPreferences("com.ad4screen.sdk.tracking", 0).getString("events", "[]"));
    }

    @Test
    public void jobsFinishAndReturnFalseWhileServiceIsNotRunning() {
        // Stops the service early so that getA4SContext() is null for the jobs below.
        stopService();
        // With no context, each job must still finish and return false, even with empty extras.
        assertFalse(runJob(AlarmJobService.class, new PersistableBundle(), new Bundle()));
        assertFalse(runJob(GeofenceMessageJobService.class, new PersistableBundle(), new Bundle()));
        assertFalse(runJob(GeofenceSetNearestJobService.class, new PersistableBundle(), new Bundle()));
    }

    @Test
    public void manifestPermissionsAreDeclared() throws Exception {
        // Each public field of Manifest.permission holds a permission name. getPermissionInfo
        // throws for an undeclared name, which fails the test, and the equality check confirms the
        // lookup returned that permission.
        for (Field field : Manifest.permission.class.getFields()) {
            // The fields are static, so get(null) reads their values.
            String name = (String) field.get(null);
            assertEquals(name, app.getPackageManager().getPermissionInfo(name, 0).name);
        }
    }

    /**
     * The smallest valid payload: an a4sid, so PushMessage accepts it, and a URL, so a tap is
     * expected to open that URL rather than the launch intent.
     */
    private Bundle payload() {
        Bundle payload = new Bundle();
        payload.putString("a4sid", "m1");
        payload.putString("a4surl", URL);
        return payload;
    }

    private Notification posted() {
        // PushMessage.getSystemId() is the hashCode of a4sid, so this finds the notification for
        // message m1, or null if none is showing.
        return shadowOf(notifications).getNotification("m1".hashCode());
    }

    private void send(String action, Bundle payload) {
        // Sends to the receiver explicitly, with the payload under the same extra key PushProvider
        // puts on its click intent.
        app.sendBroadcast(new Intent(action).setClass(app, NotificationActionsReceiver.class).putExtra("com.ad4screen.sdk.extra.GCM_PAYLOAD", payload));
        // Broadcasts are delivered on the main looper, so it must idle before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickOpensUrlTracksAndRemovesNotification() throws Exception {
        // An empty notification is posted under m1's id so the test can see whether the click
        // removes it.
        notifications.notify("m1".hashCode(), new Notification());
        send(CLICK, payload());
        Intent opened = shadowOf(app).getNextStartedActivity();
        // A payload with a URL and no button target opens an ACTION_VIEW intent for that URL.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
        // The click is tracked with the messageId parameter that getTrackingParams builds.
        assertEquals("m1", events().getJSONObject(0).getJSONObject("params").getString("messageId"));
        // With no a4sdestructive key, the notification is cancelled after the tap.
        assertNull(posted());
    }

    @Test
    public void keepsNotificationWhenNotDestructiveOrIgnored() throws Exception {
        notifications.notify("m1".hashCode(), new Notification());
        Bundle payload = payload();
        // A false a4sdestructive keeps the notification after the tap while the URL still opens.
        // It is stored as a boolean, the type AlarmManagerHelper also keeps for JSON booleans.
        payload.putBoolean("a4sdestructive", false);
        send(CLICK, payload);
        // getNextStartedActivity also takes the activity off the queue, so the later null check
        // sees only what the next three sends start.
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // Three clicks that must be ignored: no payload, an action other than CLICK, and a payload
        // without a4sid, which PushMessage rejects.
        send(CLICK, null);
        send("com.ad4screen.sdk.notification.action.OTHER", payload());
        payload.remove("a4sid");
        send(CLICK, payload);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Only the first click was tracked, and the notification posted at the start is still
        // showing.
        assertEquals(1, events().length());
        assertNotNull(posted());
    }

    @Test
    public void alarmPostsItsNotificationAndIsRemoved() throws Exception {
        SharedPreferences alarms = app.getSharedPreferences("com.ad4screen.sdk.alarms", 0);
        // commit() writes synchronously, so the job can read the payload; the JSON holds the
        // fields PushMessage needs plus a title to check.
        alarms.edit().putString("a1", "{\"a4sid\":\"m1\",\"a4stitle\":\"Sale\",\"a4surl\":\"" + URL + "\"}").commit();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The job is scheduled under "a1".hashCode(), the id removeAlarm cancels, and delayed so
        // it stays pending until it is cancelled.
        scheduler.schedule(new JobInfo.Builder("a1".hashCode(), new ComponentName(app, AlarmJobService.class)).setMinimumLatency(1000).build());

        PersistableBundle extras = new PersistableBundle();
        extras.putString("alarmId", "a1");
        // The job reads the alarm id from its persistent extras.
        assertTrue(runJob(AlarmJobService.class, extras, new Bundle()));
        extras.putString("alarmId", "unknown");
        // An unknown id still returns true but posts nothing, so the count below stays at one.
        assertTrue(runJob(AlarmJobService.class, extras, new Bundle()));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Sale", posted().extras.getString(Notification.EXTRA_TITLE));
        // Posting the notification removed both the pending job and the stored payload.
        assertNull(scheduler.getPendingJob("a1".hashCode()));
        assertFalse(alarms.contains("a1"));

        // Sending the content intent broadcasts CLICK with the payload rebuilt from the stored
        // JSON, and that payload must still open the URL.
        posted().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL, shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Runs the geofence message job with its input as transient extras: the reported ids, the
     * transition code and a nested payload. When located is true, the payload's triggeringLocation
     * JSON puts the device at 48.851, 2.351.
     */
    private void runMessage(int transition, boolean located, String... ids) {
        Bundle extras = new Bundle();
        extras.putStringArray("ids", ids);
        extras.putInt("transition", transition);
        Bundle payload = new Bundle();
        if (located) {
            payload.putString("triggeringLocation", "{\"latitude\":48.851,\"longitude\":2.351}");
        }
        extras.putBundle("com.ad4screen.sdk.extra.GEOFENCE_PAYLOAD", payload);
        // The job must return true whether or not a location was given.
        assertTrue(runJob(GeofenceMessageJobService.class, new PersistableBundle(), extras));
    }

    private Geofence assertPosition(String clientId, double distance) {
        Geofence geofence = geofences.getGeofenceByClientId(clientId);
        // The distance is checked to within 1 m because it comes from Location.distanceBetween;
        // the device position must match exactly.
        assertEquals(distance, geofence.getDistance(), 1);
        assertEquals(48.851, geofence.getDeviceLatitude(), 0);
        assertEquals(2.351, geofence.getDeviceLongitude(), 0);
        return geofence;
    }

    @Test
    public void enterRecordsDetection() throws Exception {
        // g3 has no row, so this checks that an unknown id neither adds a row nor stops the other
        // ids from being recorded.
        runMessage(Geofence.GEOFENCE_TRANSITION_ENTER, true, "g1", "g2", "g3");
        Geofence first = assertPosition("g1", 133);
        // Enter raises g1's count from 3 to 4 and sets a time and "enter".
        assertEquals(4, first.getDetectedCount());
        assertNotNull(first.getDetectedTime());
        assertEquals("enter", first.getLastTransition());
        // g2 goes from 0 to 1 and gets its own 111 m distance.
        assertEquals(1, assertPosition("g2", 111).getDetectedCount());
        assertEquals(2, geofences.getGeofences().size());
        // The triggering location is also stored in LocationTracker and queued first as a location
        // event.
        assertEquals(48.851, LocationTracker.getInstance(app).getLocation().getLatitude(), 0);
        assertEquals(48.851, events().getJSONObject(0).getJSONObject("params").getDouble("latitude"), 0);
        // The geofence event comes second and keeps every reported id, g3 included; the exact
        // string fixes both the key order and the JSON form.
        assertEquals("{\"transition\":1,\"ids\":[\"g1\",\"g2\",\"g3\"]}", events().getJSONObject(1).getString("params"));
    }

    @Test
    public void exitThroughLimitRefreshesAndOtherTransitionsKeepTheLast() throws Exception {
        // Without a triggering location, the message changes no count and queues no event at all.
        runMessage(Geofence.GEOFENCE_TRANSITION_EXIT, false, "g1");
        assertEquals(3, geofences.getGeofenceByClientId("g1").getDetectedCount());
        assertEquals(0, events().length());

        // With a location and the LIMIT id, every geofence is refreshed: g2, which was not
        // reported, still gets the device position and its 111 m distance, while its count stays
        // 0.
        runMessage(Geofence.GEOFENCE_TRANSITION_EXIT, true, "g1", "LIMIT");
        assertEquals(0, assertPosition("g2", 111).getDetectedCount());
        // Event 0 is the location; the geofence event has lost LIMIT, which GeofenceModule
        // removes.
        assertEquals("{\"transition\":2,\"ids\":[\"g1\"]}", events().getJSONObject(1).getString("params"));

        // Code 4 is neither enter nor exit. g1 reaching 5 from 3 shows that both this message and
        // the located exit above counted it, while the last transition stays "exit".
        runMessage(4, true, "g1");
        assertEquals(5, geofences.getGeofenceByClientId("g1").getDetectedCount());
        assertEquals("exit", geofences.getGeofenceByClientId("g1").getLastTransition());
    }

    @Test
    public void nearestStoresDistancesFromLastLocation() {
        // With no location known yet, the job still returns true but stores nothing, so g1's
        // device latitude reads as the 0 of a NULL column.
        assertTrue(runJob(GeofenceSetNearestJobService.class, new PersistableBundle(), new Bundle()));
        assertEquals(0, geofences.getGeofenceByClientId("g1").getDeviceLatitude(), 0);

        Location location = new Location("fused");
        location.setLatitude(48.851);
        location.setLongitude(2.351);
        // The refresh reads its position from LocationTracker, so storing a location there is what
        // enables it.
        LocationTracker.getInstance(app).setLocation(location);
        assertTrue(runJob(GeofenceSetNearestJobService.class, new PersistableBundle(), new Bundle()));
        // Both geofences now hold the device position and their distances from it.
        assertPosition("g1", 133);
        assertPosition("g2", 111);
    }
}
