/*
 * Scheduled job that starts DonatService, in the foreground from Android 8.0 (O) on and as a plain
 * service before that.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobDonat extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobDonat", "onStartJob");
        Intent i = new Intent(this, DonatService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }
        // Unlike the sibling jobs, this returns true, which tells JobScheduler the work goes on
        // after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobDonat", "onStopJob");
        // Returning false means the job is not rescheduled if the system stops it.
        return false;
    }
}
