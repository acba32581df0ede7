package com.velberex.narodmon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Started by SimpleWidgetClass on every widget refresh below Android 8. Screen-on reaches only
 * receivers registered at run time, so this service keeps one and passes each screen-on to
 * SimpleWidgetClass as the "SCREEN_ON" action, which refreshes the widgets.
 */
public class ScreenControlService extends Service {
    private BroadcastReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppUtils.logMessage("ScreenService", "screen on");
                Intent i = new Intent(context, SimpleWidgetClass.class);
                i.setAction("SCREEN_ON");
                context.sendBroadcast(i);
            }
        };
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * Repeated starts reuse the receiver registered in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
