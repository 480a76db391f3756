/*
 * Runs a scheduled local-notification alarm as a job. The alarm id in the job extras goes to the
 * push provider, or, when that provider is not a PushProvider, the alarm is removed from the alarm
 * manager. All work is synchronous, and the job is marked finished before returning.
 */
package com.ad4screen.sdk.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.ad4screen.sdk.A4SService;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.service.modules.alarm.AlarmManagerHelper;
import com.ad4screen.sdk.service.modules.push.PushProvider;

@RequiresApi(api = Build.VERSION_CODES.O)
public class AlarmJobService extends JobService {

    private static final String TAG = AlarmJobService.class.getSimpleName()+"|";
    @Override
    public boolean onStartJob(JobParameters jobParameters){
        Log.debug(TAG+"onStartJob");
        // Without a running SDK context, the job ends at once with no retry.
        A4SService.A4SContext a4SContext =A4SService.getA4SContext();
        if (a4SContext != null)
        {
            // instanceof is also false for null, so a null provider takes the removal branch.
            if (a4SContext.getPushProvider() instanceof PushProvider) {
                a4SContext.getPushProvider().handleLocalNotification(jobParameters.getExtras().getString("alarmId"));
            }
            else {
                Log.error(TAG+"PushProvider is not implemented. Delete Alarm " + jobParameters.getExtras().getString("alarmId") + " from AlarmManager.");
                AlarmManagerHelper.getInstance(a4SContext).removeAlarm(jobParameters.getExtras().getString("alarmId"));
            }
        }
        else {
            Log.error(TAG + "A4SContext is null");
            this.jobFinished(jobParameters, false);
            return false;
        }

        // Passing false to jobFinished asks the scheduler not to reschedule the job.
        this.jobFinished(jobParameters, false);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.debug(TAG + "onStopJob");
        // Returning false means an interrupted job is not retried.
        return false;
    }
}
