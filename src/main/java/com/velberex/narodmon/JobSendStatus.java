/*
 * Scheduled job that sends an explicit broadcast with action "send_push_status" to
 * SimpleWidgetClass, then ends the job.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSendStatus extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobSendStatus", "onStartJob");
        Intent i = new Intent(this, SimpleWidgetClass.class);
        // SimpleWidgetClass also receives "transform_nearby" and "get_widgets_values" from sibling
        // jobs, so this action string is what sets this request apart.
        i.setAction("send_push_status");
        sendBroadcast(i);
        // The work continues elsewhere, so returning false ends the job here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobSendStatus", "onStopJob");
        // Returning false means the job is not rescheduled if the system stops it.
        return false;
    }
}
