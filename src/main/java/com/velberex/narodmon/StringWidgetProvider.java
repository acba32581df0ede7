package com.velberex.narodmon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Home-screen widget that lists the sensors stored for it in StringWidgetStorage. Its rows come
 * from StringWidgetService; a tapped row opens the chart of its sensor.
 */
public class StringWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            StringWidgetStorage.removeWidget(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        StringWidgetStorage.clearAll(context);
    }

    /**
     * The list is bound to StringWidgetService with this widget's id; the id also goes into the
     * data URI, so each widget gets its own factory. Rows fill in the extra "item_position".
     */
    static RemoteViews buildViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.string_widget);
        Intent service = new Intent(context, StringWidgetService.class);
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.swList, service);
        views.setEmptyView(R.id.swList, R.id.swEmpty);
        Intent chart = new Intent(context, ChartActivity.class);
        views.setPendingIntentTemplate(R.id.swList,
                PendingIntent.getActivity(context, appWidgetId, chart, PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /**
     * Every placed string widget reloads its rows from StringWidgetStorage.
     */
    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, StringWidgetProvider.class));
        if (ids != null && ids.length > 0) {
            manager.notifyAppWidgetViewDataChanged(ids, R.id.swList);
        }
    }

    /**
     * Called by the app after it stored new values; the same reload as refreshAll.
     */
    static void updateAll(Context context) {
        refreshAll(context);
    }
}
