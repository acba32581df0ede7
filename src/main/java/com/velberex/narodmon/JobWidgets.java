/*
 * Scheduled job that sends an explicit broadcast with action "get_widgets_values" to
 * SimpleWidgetClass, then ends the job.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobWidgets extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobWidgets", "onStartJob");
        Intent i = new Intent(this, SimpleWidgetClass.class);
        // SimpleWidgetClass also receives "send_push_status" and "transform_nearby" from sibling
        // jobs, so this action string is what sets this request apart.
        i.setAction("get_widgets_values");
        sendBroadcast(i);
        // The work continues elsewhere, so returning false ends the job here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobWidgets", "onStopJob");
        // Returning false means the job is not rescheduled if the system stops it.
        return false;
    }
}
