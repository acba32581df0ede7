/*
 * A home-screen widget with one button that starts or stops TrackService. The button sends the
 * extra ACTION, set to 1 to start or 0 to stop, and on API 26+ it goes through a
 * foreground-service PendingIntent. refreshWidget redraws every instance from
 * TrackService.isTracking and the GPS state, including a background color. onUpdate redraws only
 * the requested ids through updateWidgets, which sets no background.
 */
package com.velberex.narodmon;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.widget.RemoteViews;

public class TrackWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches update broadcasts to onUpdate. refreshWidget then redraws every
        // instance, so its views, with the background set, replace the ones onUpdate just pushed.
        super.onReceive(context, intent);

        if (intent != null){
            if (intent.getAction()!= null){
                refreshWidget(context);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
                               int[] appWidgetIds) {
        // Unlike refreshWidget, this does not check GPS and sets no background color.
        for (int appWidgetId : appWidgetIds) {
            // Get Layout for widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.track_widget);
            // Get pending intent
            if (TrackService.isTracking){
                views.setImageViewResource(R.id.trwStartButton, R.drawable.baseline_stop_white_48);
                Intent i = new Intent(context, TrackService.class);
                i.putExtra("ACTION", 0);
                // Extras are not part of PendingIntent identity, so the start and stop intents
                // share request code 0. FLAG_CANCEL_CURRENT drops the old PendingIntent so the new
                // ACTION value takes effect.
                final int flag = PendingIntent.FLAG_CANCEL_CURRENT;
                PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 26) ?
                        PendingIntent.getForegroundService(context,0,i,flag) :
                        PendingIntent.getService(context,0,i,flag);
                views.setOnClickPendingIntent(R.id.trwStartButton, pendingIntent);
            }
            else{
                views.setImageViewResource(R.id.trwStartButton, R.drawable.baseline_play_arrow_white_48);
                Intent i = new Intent(context, TrackService.class);
                i.putExtra("ACTION", 1);

                final int flag = PendingIntent.FLAG_CANCEL_CURRENT;
                PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 26) ?
                        PendingIntent.getForegroundService(context,0,i,flag) :
                        PendingIntent.getService(context,0,i,flag);
                views.setOnClickPendingIntent(R.id.trwStartButton, pendingIntent);
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);            
        }            
    }

    static void refreshWidget(Context context){
        ComponentName cn = new ComponentName(context, TrackWidget.class);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        final int[] ids = mgr.getAppWidgetIds(cn);
        // An empty array simply loops zero times.
        if (ids == null) return;

        for (int appWidgetId: ids) {
            // Get Layout for widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.track_widget);
            if (TrackService.isTracking){
                views.setImageViewResource(R.id.trwStartButton, R.drawable.baseline_stop_white_48);
                views.setInt(R.id.trwStartButton, "setBackgroundResource", R.drawable.round_red_widget);
                Intent i = new Intent(context, TrackService.class);
                i.putExtra("ACTION", 0);
                // FLAG_UPDATE_CURRENT keeps the shared PendingIntent but replaces its extras,
                // which switches ACTION between 0 and 1.
                final int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 26) ?
                        PendingIntent.getForegroundService(context,0,i,flag) :
                        PendingIntent.getService(context,0,i,flag);
                views.setOnClickPendingIntent(R.id.trwStartButton, pendingIntent);
            }
            else{
                views.setImageViewResource(R.id.trwStartButton, R.drawable.baseline_play_arrow_white_48);
                // When not tracking and GPS is off, the button turns gray. Tapping it then
                // broadcasts "no_gps_toast" and does not start the service.
                if (isGpsUnavailable(context)){
                    views.setInt(R.id.trwStartButton, "setBackgroundResource", R.drawable.round_gray_widget);
                    Intent i = new Intent("no_gps_toast");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,i,0);
                    views.setOnClickPendingIntent(R.id.trwStartButton, pendingIntent);
                }
                else{
                    views.setInt(R.id.trwStartButton, "setBackgroundResource", R.drawable.round_green_widget);
                    Intent i = new Intent(context, TrackService.class);
                    i.putExtra("ACTION", 1);
                    final int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= 26) ?
                            PendingIntent.getForegroundService(context,0,i,flag) :
                            PendingIntent.getService(context,0,i,flag);
                    views.setOnClickPendingIntent(R.id.trwStartButton, pendingIntent);
                }
            }
            mgr.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Returns true only when fine-location permission is granted and either the GPS provider is
     * disabled or there is no LocationManager. Without the permission it returns false, so the
     * button stays green and startable.
     */
    private static boolean isGpsUnavailable(Context context){
        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                return !manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            else return true;
        } else return false;
    }



}
