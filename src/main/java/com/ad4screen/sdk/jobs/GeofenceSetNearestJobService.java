/*
 * Job that recomputes the nearest geofences through the SDK context and finishes synchronously.
 * Without a context, it finishes at once and does no work.
 */
package com.ad4screen.sdk.jobs;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.Log;

@TargetApi(Build.VERSION_CODES.O)
public class GeofenceSetNearestJobService extends JobService {

    private static final String TAG = GeofenceSetNearestJobService.class.getSimpleName()+"|";

    private A4SService.A4SContext a4sContext = null;

    public GeofenceSetNearestJobService() {
        super();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        Log.debug(TAG + "started");

        a4sContext = A4SService.getA4SContext();
        if(a4sContext != null){
            // Runs synchronously before jobFinished, so the refresh call has returned by the time
            // the job ends.
            setNearestGeofences();
            Log.debug(TAG+"finishing");
            this.jobFinished(jobParameters, false);
            return true;
        }
        else {
            Log.warn(TAG+"A4SContext is null. Cancelling job");
            this.jobFinished(jobParameters, false);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.debug(TAG+"stopped");
        // Returning true asks the scheduler to retry the job if it is stopped early.
        return true;
    }

    private void setNearestGeofences()
    {
        try
        {
            // Every exception is caught and only its message is logged, so the job still finishes
            // normally.
            a4sContext.getGeofenceManager().refreshNearestGeofences(true, false);
        }
        catch (Exception e)
        {
            Log.error(TAG + e.getMessage());
        }
    }

}
