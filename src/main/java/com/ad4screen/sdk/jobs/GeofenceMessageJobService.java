/*
 * Processes a geofence transition delivered as a job. It rebuilds the triggering device location
 * from a JSON string in the job's transient extras and records it, then updates each stored
 * geofence named in the event with distance, detection count, time and transition. Finally it
 * passes the location and extras to the location and geofence modules. The SDK context is fetched
 * at every start and kept in a field that handleGeofences reads, so onStartJob must set it first.
 * An exit involving the LIMIT marker triggers a refresh of the nearest geofences.
 */
package com.ad4screen.sdk.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.common.Clock;
import com.ad4screen.sdk.tracking.LocationTracker;
import com.ad4screen.sdk.plugins.model.Geofence;
import com.ad4screen.sdk.provider.A4SGeofenceResolver;
import com.ad4screen.sdk.service.modules.inapp.GeofenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.O)
public class GeofenceMessageJobService extends JobService
{

    private static final String TAG = GeofenceMessageJobService.class.getSimpleName()+"|";

    /**
     * Set at the start of each job and read later by handleGeofences.
     */
    private A4SService.A4SContext a4sContext = null;
    /**
     * Holds the job's transient extras; handleGeofences and the geofence module read ids and
     * transition from them, not from the payload bundle.
     */
    private Bundle transientExtras;

    public GeofenceMessageJobService() {
        super();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        Log.debug(TAG + "started");

        a4sContext = A4SService.getA4SContext();
        if(a4sContext == null){
            Log.warn(TAG+"A4SContext is null. Cancelling job");
            this.jobFinished(jobParameters, false);
            return false;
        }
        // the geofence data is passed in the transient extras
        transientExtras = jobParameters.getTransientExtras();
        Bundle geofencePayload = transientExtras.getBundle("com.ad4screen.sdk.extra.GEOFENCE_PAYLOAD");
        if (geofencePayload == null) {
            Log.warn(TAG + "Geofence bundle is null. Cannot process geofence message");
            Log.debug(TAG + "finishing");
            this.jobFinished(jobParameters, false);
        }
        // A payload without triggeringLocation skips all processing below and finishes the job.
        if (geofencePayload != null && geofencePayload.containsKey("triggeringLocation")) {
            try {
                // A malformed string or a field of the wrong type throws JSONException. It is only
                // logged in the catch below, and that path does not call jobFinished.
                JSONObject jsonLocation = new JSONObject(geofencePayload.getString("triggeringLocation"));
                // The provider starts as "fused" and is replaced only if the JSON provides one.
                // isNull is also true for absent keys, so every missing field keeps the Location
                // default.
                Location location = new Location("fused");

                if (! jsonLocation.isNull("provider")) {
                    location.setProvider(jsonLocation.getString("provider"));
                }
                if (! jsonLocation.isNull("latitude")) {
                    location.setLatitude(jsonLocation.getDouble("latitude"));
                }
                if (! jsonLocation.isNull("longitude")) {
                    location.setLongitude(jsonLocation.getDouble("longitude"));
                }
                if (! jsonLocation.isNull("altitude")) {
                    location.setAltitude(jsonLocation.getDouble("altitude"));
                }
                if (! jsonLocation.isNull("accuracy")) {
                    // Accuracy, bearing and speed are read as double and narrowed to float, the
                    // type Location stores.
                    location.setAccuracy((float) jsonLocation.getDouble("accuracy"));
                }
                if (! jsonLocation.isNull("bearing")) {
                    location.setBearing((float) jsonLocation.getDouble("bearing"));
                }
                if (! jsonLocation.isNull("speed")) {
                    location.setSpeed((float) jsonLocation.getDouble("speed"));
                }
                if (! jsonLocation.isNull("time")) {
                    location.setTime(jsonLocation.getLong("time"));
                }

                // The order matters: the tracker, then the stored geofences, then the location
                // module, then the geofence module.
                LocationTracker.getInstance(a4sContext.getContext()).setLocation(location);

                handleGeofences(transientExtras, location);

                a4sContext.getLocationModule().updateLocation(location);

                a4sContext.getGeofenceModule().handleGeofenceMessage(transientExtras);

                Log.debug(TAG + "finishing");
                this.jobFinished(jobParameters, false);
            } catch (JSONException e) {
                Log.error(TAG + "Error while parsing triggeringLocation information, aborting...");
            }
        } else if (geofencePayload != null) {
            Log.debug(TAG + "finishing");
            this.jobFinished(jobParameters, false);
        }

        // Returns true whenever the context exists, including the null-payload and JSON-error
        // paths.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.debug(TAG + "stopped");
        // Returning true asks the scheduler to retry the job if it is stopped early.
        return true;
    }

    private void handleGeofences(Bundle mainExtras, Location location)
    {
        String[] ids = mainExtras.getStringArray("ids");
        // A missing transition reads as 0 through getInt.
        int transition = mainExtras.getInt("transition");

        if (ids != null)
        {
            Date now = Clock.getInstance().getCurrentDate();

            // Sized to the id count, which is the upper bound on the number of updates.
            List<Geofence> updates = new ArrayList<>(ids.length);
            A4SGeofenceResolver geofenceResolver = new A4SGeofenceResolver(a4sContext.getContext());

            List<String> idList = Arrays.asList(ids);

            for (String id : idList)
            {
                if (id.equals("LIMIT"))
                {
                    // the LIMIT marker is not a stored geofence, it is handled after the loop
                    continue;
                }

                Log.debug(TAG + "handleGeofences id=" + id);

                // Ids that have no stored geofence are logged and left out of the updates.
                Geofence fence = geofenceResolver.getGeofenceByClientId(id);

                if (fence == null)
                {
                    Log.info(TAG + "handleGeofences geofence(" + id + ") is not yet in DB, ignore it");
                } else
                {
                    double distance = GeofenceUtils.computeDistance(location, fence);
                    Log.debug(TAG + "handleGeofences geofence(" + id + ") distance: " + String.format("%.02f", distance) + ", lat: " + location.getLatitude() + ", long: " + location.getLongitude());

                    // The detection count rises by one per event; for example, 2 becomes 3.
                    fence.setDetectedCount(fence.getDetectedCount()+1);

                    fence.setDeviceLatitude(location.getLatitude());
                    fence.setDeviceLongitude(location.getLongitude());
                    fence.setDistance(distance);
                    fence.setDetectedTime(now);

                    // Any other transition value leaves the stored last transition unchanged.
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER)
                    {
                        fence.setLastTransition("enter");
                    } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT)
                    {
                        fence.setLastTransition("exit");
                    }

                    updates.add(fence);
                }
            }

            // All collected fences are written in one call, even when the list is empty.
            geofenceResolver.updateGeofences(updates);

            Log.debug(TAG + "handleGeofences updated geofences: " + updates.size());

            // A refresh is triggered only by an exit transition whose id list contains LIMIT; an
            // enter on LIMIT does nothing.
            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT && idList.contains("LIMIT"))
            {
                Log.info(TAG + "LIMIT geofence has been reached, recalculate nearest geofences");
                a4sContext.getGeofenceManager().refreshNearestGeofences(true, false);
            }
        }
    }

}
