/*
 * A foreground service that sends one weather report. onStartCommand takes the JSON from the "req"
 * extra, sends it through RequestSender, and starts a 15-second timer. The reply comes back as a
 * local broadcast with the action "WeatherService" and is shown as a toast. Either the reply or
 * the timeout calls stopWork, which resets state and stops the service. While state is non-empty,
 * further start requests are ignored.
 */
package com.velberex.narodmon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherService extends Service {

    /**
     * "run" while a request is in flight, and "" or null when idle.
     */
    private String state;

    CountDownTimer timeoutTimer;
    BroadcastReceiver resultReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification id 8 is also used in onStartCommand, so the second call updates the same
        // notification and does not add another.
        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.ensureNotificationChannel(this, "narodmon_send_weather");
            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,"narodmon_send_weather")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.waSendingData))
                .setSmallIcon(R.drawable.outline_wb_cloudy_white_24);

                startForeground(8, builder.build());
        }

        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null){
                    if (action.equals("WeatherService")){
                        // The answer is parsed as JSON. An "error" key shows that text; otherwise
                        // "result" is shown, or a default message if "result" is missing.
                        ServerMessage sm = new ServerMessage(intent.getStringExtra("extra_result"));
                        try {
                            JSONObject reply = new JSONObject(sm.answer);
                            if(!reply.has("error"))
                                AppUtils.showLongToast(context,reply.optString("result",context.getResources().getString(R.string.waDataSend)));
                            else
                                AppUtils.showToast(context,reply.optString("error","ERROR"));
                        } catch (JSONException e) {
                            AppUtils.logMessage("WeatherService", "reply is not JSON: " + e.getMessage());
                            AppUtils.showToast(context, "ERROR");
                        }
                        // Runs after success, after a server error and after a parse failure, so
                        // every reply ends the service.
                        stopWork();
                    }
                }
            }
        };

        IntentFilter inf = new IntentFilter();
        inf.addAction("WeatherService");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,inf);

        // With the interval equal to the 15000 ms total, the timer effectively fires only
        // onFinish. That ends the service if no reply arrived in 15 seconds.
        timeoutTimer = new CountDownTimer(15000, 15000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                stopWork();
            }
        };
    }

    @Override
    public void onDestroy() {
        // Unregistered here so the receiver does not outlive the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on each start because every startForegroundService call needs a matching
        // startForeground, while onCreate runs only once per instance.
        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.ensureNotificationChannel(this, "narodmon_send_weather");
            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,"narodmon_send_weather")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.waSendingData))
                .setSmallIcon(R.drawable.outline_wb_cloudy_white_24);
            startForeground(8, builder.build());
        }

        // A second report sent while one is in flight is dropped, not queued; it is only logged.
        if ((state != null) && (!state.isEmpty())){
            AppUtils.logMessage("WeatherService","service already run");
            return START_STICKY;
        } else state = "run";

        // Cancelling first restarts the full 15-second window.
        timeoutTimer.cancel();
        timeoutTimer.start();

        // A missing or empty "req" ends the service at once. This also covers a sticky restart
        // that delivers a null intent.
        if ((intent != null) && (intent.hasExtra("req"))){
            String encString = intent.getStringExtra("req");
            if ((encString != null) && !encString.isEmpty()){
                // The second argument matches the action the receiver filters on, which lets the
                // reply reach resultReceiver.
                ServerMessage sm = new ServerMessage(encString,"WeatherService", 26, 0, 0L, "");
                RequestSender.sendRequest(this,sm, true);
            } else stopWork();
        } else stopWork();

        return Service.START_STICKY;
    }

    private void stopWork(){
        // Cancelling the timer stops a later onFinish from calling stopWork again after a reply.
        timeoutTimer.cancel();

        if (Build.VERSION.SDK_INT >= 26) {
            // Passing true also removes the notification.
            stopForeground(true);
        }
        // Resetting state lets the next onStartCommand send a new report.
        state = "";
        stopSelf();
    }

}
