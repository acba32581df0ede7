/*
 * Scheduled job that starts BluetoothService, as a foreground service from Android 8.0 (O) on and
 * as a plain service before that, then ends the job at once.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobBluetooth extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobBluetooth", "onStartJob");
        Intent i = new Intent(this, BluetoothService.class);
        // From O on, a service started from the background must use startForegroundService, and
        // the service must then call startForeground itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(i);
            AppUtils.logMessage("JobBluetooth", "start BluetoothService");
        } else {
            startForegroundService(i);
            AppUtils.logMessage("JobBluetooth", "start BluetoothService_F");
        }
        // The work continues in BluetoothService, so returning false ends the job here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppUtils.logMessage("JobBluetooth", "onStopJob");
        // Returning false means the job is not rescheduled if the system stops it early.
        return false;
    }
}
