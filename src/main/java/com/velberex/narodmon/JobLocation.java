/*
 * Scheduled job that hands its context to GoogleLocation.startLocationService and ends the job at
 * once.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobLocation extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobLocation", "onStartJob");
        GoogleLocation.startLocationService(this);
        // The work continues elsewhere, so returning false ends the job here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobLocation", "onStopJob");
        // Returning false means the job is not rescheduled if the system stops it early.
        return false;
    }
}
