/*
 * Scheduled job that passes its context to SendSensorsService.startIfDue and then ends the job.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSendSensors extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobSendSensors", "onStartJob");
        SendSensorsService.startIfDue(this);
        // The job is over as soon as startIfDue returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobSendSensors", "onStopJob");
        // Returning false means the job is not rescheduled when stopped.
        return false;
    }
}
