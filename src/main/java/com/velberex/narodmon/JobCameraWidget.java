/*
 * Scheduled job that sends a broadcast with action "camera_action" explicitly to CameraWidget,
 * then ends the job right away.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobCameraWidget extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobCameraWidget", "onStartJob");
        // Because the class is set, the intent is explicit and only CameraWidget receives it.
        Intent i = new Intent(this, CameraWidget.class);
        i.setAction("camera_action");
        sendBroadcast(i);
        // The work continues elsewhere, so returning false ends the job here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobCameraWidget", "onStopJob");
        // Returning false means the job is not rescheduled if the system stops it early.
        return false;
    }
}
