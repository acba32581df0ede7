/*
 * Keeps home-screen sensor widgets current. Nearly every broadcast ends in scheduleUpdates, which
 * decides whether to ask the server for sensor values or for nearby sensors, redraws the widgets
 * and then reschedules itself through a job or an alarm. Server replies come back as the
 * HttpSWCActivity broadcast, and handleServerAnswer dispatches them by resultType; its handlers
 * rewrite the simple_widgets JSON array in default SharedPreferences and redraw. All widget state
 * lives in that array and in nearby_widgets, keyed by app-widget id, and drawWidget renders each
 * entry to a bitmap. Nearby widgets pass through the static transformWidgets list:
 * loadNearbyWidgets fills it, a nearby answer resolves at most one template into pendingWidgets,
 * those are saved as simple widgets, and transform_nearby steps advance next_template until every
 * template is read.
 */
package com.velberex.narodmon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two static lists are shared by all receiver instances, which the system creates fresh for
 * each broadcast. The lists live only as long as the process, while everything else the class uses
 * is kept in SharedPreferences.
 */
public class SimpleWidgetClass extends AppWidgetProvider {
    /**
     * Templates for nearby widgets, filled by loadNearbyWidgets. deviceId holds the app-widget id,
     * type the wanted sensor type and name the caption. publicFlag, favorite, liked and uptime
     * carry kind, widget color, border color and text color. read marks a template that is
     * resolved or given up.
     */
    private static final List<DeviceItem> transformWidgets = new ArrayList<>();
    /**
     * Resolved nearby sensors waiting to be written as simple widgets. The list is filled and
     * emptied within one resultType 3 answer, and loadNearbyWidgets also clears it.
     */
    private static final List<DeviceItem> pendingWidgets = new ArrayList<>();

    /**
     * Cursor into transformWidgets where the next transform_nearby step starts searching. An unset
     * key gives -1, which that step treats as out of range and so finishes all templates.
     */
    private static int getNextTemplate(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt("next_template", -1);
    }

    /**
     * loadNearbyWidgets resets the cursor to 0, each transform_nearby step advances it by one, and
     * compaction in the resultType 3 handler pulls it back.
     */
    private static void setNextTemplate(SharedPreferences sharedPreferences, int num) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("next_template", num);
        editor.apply();
    }

    /**
     * Time left until period ms have passed since last_widget_update. If no update was ever made, or it
     * is already overdue, this returns the full period rather than 0, so an overdue widget still waits
     * a whole period. A stamp in the future yields more than period. Example: period = 900,000 with the last
     * update 400,000 ms ago gives 500,000.
     */
    private static long getWidgetUpdateDelay(SharedPreferences sharedPreferences, long period) {
        long lastUpdate = sharedPreferences.getLong("last_widget_update", 0L);
        if (lastUpdate == 0L) {
            return period;
        }
        long remaining = period - (System.currentTimeMillis() - lastUpdate);
        if (remaining < 0L) {
            return period;
        }
        return remaining;
    }

    /**
     * Stamps the time of the last refresh in ms. isUpdatePlaned compares against this stamp, and
     * getWidgetUpdateDelay counts down from it.
     */
    private static void markWidgetUpdated(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("last_widget_update", System.currentTimeMillis());
        edit.apply();
    }

    /**
     * A zero stamp makes getWidgetUpdateDelay return a full period and makes isUpdatePlaned see
     * the period as passed. The next non-redraw scheduleUpdates pass therefore requests again.
     */
    private static void clearWidgetUpdated(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("last_widget_update", 0L);
        edit.apply();
    }

    /**
     * 0 means no update was ever recorded; isUpdatePlaned then always reports the period as
     * passed.
     */
    static long getLastWidgetUpdate(SharedPreferences sharedPreferences) {
        return sharedPreferences.getLong("last_widget_update", 0L);
    }

    /**
     * Asks for nearby sensors of a single type while resolving one nearby template. It differs
     * from rqNearbySensors in its types filter and in passing 0 where that method passes 1. The
     * resultType 3 handler sends a follow-up value request only when errorNumber is 1.
     */
    private void rqNearbySensor(Context context, int sensorType) {
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "sensorsNearby");
            request.put("uuid", AppUtils.getUuidHash(context));
            request.put("api_key", "API_KEY_PLACEHOLDER");
            request.put("lang", AppUtils.getAppLanguage(context));
            request.put("limit", AppUtils.getDeviceCountLimit(context));
            // Trend data is requested only while arrows are enabled. The trend value of each
            // sensor then becomes the up, down or flat arrow of its widget.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_arrow", false)) {
                request.put("trends", 1);
            }
            JSONArray types = new JSONArray();
            types.put(sensorType);
            if (types.length() > 0) {
                request.put("types", types);
            }
            ServerMessage serverMessage = new ServerMessage(request.toString(), "HttpSWCActivity", 22, 0, 3L, "");
            if (!serverMessage.request.isEmpty()) {
                RequestSender.sendRequest(context, serverMessage, true);
            }
        } catch (JSONException unused) {
            AppUtils.logMessage("SimpleWidget", "json error in rqNearbySensor");
        }
    }

    /**
     * Drops entries of simple_widgets and nearby_widgets whose id is not among the bound ids;
     * entries with id 0 or no id go too. Example: stored ids 5, 7 and 0 with bound ids {5, 9} keep
     * only 5. A null store or a null or empty id array does nothing. Each list that parses is
     * rewritten even when nothing was removed, and a list that fails to parse is left as it was.
     */
    private static void pruneWidgets(SharedPreferences sharedPreferences, int[] widgetIds) {
        if (sharedPreferences != null && widgetIds != null && widgetIds.length > 0) {
            String simpleJson = sharedPreferences.getString("simple_widgets", "");
            if (!simpleJson.isEmpty()) {
                try {
                    JSONArray simpleWidgets = new JSONArray(simpleJson);
                    JSONArray keptSimple = new JSONArray();
                    for (int i = 0; i < simpleWidgets.length(); i++) {
                        JSONObject widget = simpleWidgets.getJSONObject(i);
                        int widgetId = widget.optInt("id", 0);
                        if (widgetId != 0) {
                            for (int boundId : widgetIds) {
                                if (boundId == widgetId) {
                                    keptSimple.put(widget);
                                    break;
                                }
                            }
                        }
                    }
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("simple_widgets", keptSimple.toString());
                    edit.apply();
                } catch (JSONException unused) {
                    AppUtils.logMessage("SimpleWidget", "json error in checkWidgets: simple");
                }
            }
            String nearbyJson = sharedPreferences.getString("nearby_widgets", "");
            if (!nearbyJson.isEmpty()) {
                try {
                    JSONArray nearbyWidgets = new JSONArray(nearbyJson);
                    JSONArray keptNearby = new JSONArray();
                    for (int i = 0; i < nearbyWidgets.length(); i++) {
                        JSONObject widget = nearbyWidgets.getJSONObject(i);
                        int widgetId = widget.optInt("id", 0);
                        if (widgetId != 0) {
                            for (int boundId : widgetIds) {
                                if (boundId == widgetId) {
                                    keptNearby.put(widget);
                                    break;
                                }
                            }
                        }
                    }
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("nearby_widgets", keptNearby.toString());
                    edit.apply();
                } catch (JSONException unused) {
                    AppUtils.logMessage("SimpleWidget", "json error in checkWidgets: nearby");
                }
            }
        }
    }

    /**
     * Requests nearby sensors of all types, up to the app's device count limit, as one call. It
     * passes 1 where rqNearbySensor passes 0. A nearby answer with errorNumber 1 is followed by a
     * sensorsValues request for widgets, commands, alerts and the notification bar.
     */
    private static void rqNearbySensors(Context context) {
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "sensorsNearby");
            request.put("uuid", AppUtils.getUuidHash(context));
            request.put("api_key", "API_KEY_PLACEHOLDER");
            request.put("lang", AppUtils.getAppLanguage(context));
            request.put("limit", AppUtils.getDeviceCountLimit(context));
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_arrow", false)) {
                request.put("trends", 1);
            }
            ServerMessage serverMessage = new ServerMessage(request.toString(), "HttpSWCActivity", 22, 1, 3L, "");
            if (!serverMessage.request.isEmpty()) {
                RequestSender.sendRequest(context, serverMessage, true);
            }
        } catch (JSONException unused) {
            AppUtils.logMessage("SimpleWidget", "json error in rqNearbySensors");
        }
    }

    /**
     * Gathers every sensor id whose current value is needed and sends one sensorsValues request.
     * The request is tagged 8L, matching the resultType 8 branch of handleServerAnswer. Explicit
     * ids are used as given, skipping zeros, with addIfAbsent keeping each id once. With null or
     * an empty list, the ids come from the simple_widgets entries that are still bound.
     */
    private static void rqSensorsValues(Context context, java.util.List<Integer> sensorIds) {
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "sensorsValues");
            request.put("uuid", AppUtils.getUuidHash(context));
            request.put("api_key", "API_KEY_PLACEHOLDER");
            JSONArray sensors = new JSONArray();
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (defaultSharedPreferences.getBoolean("show_arrow", false)) {
                request.put("trends", 1);
            }
            if (sensorIds != null && sensorIds.size() > 0) {
                for (Integer id : sensorIds) {
                    int sensorId = id;
                    if (sensorId != 0) {
                        AppUtils.addIfAbsent(sensors, sensorId);
                    }
                }
            } else {
                String simpleJson = defaultSharedPreferences.getString("simple_widgets", "");
                // A literal empty array is skipped the same way as a missing store.
                if (!simpleJson.isEmpty() && !simpleJson.equals("[]")) {
                    JSONArray simpleWidgets = new JSONArray(simpleJson);
                    for (int i = 0; i < simpleWidgets.length(); i++) {
                        JSONObject widget = simpleWidgets.getJSONObject(i);
                        // An entry without sensor_id or id throws here, and the catch at the end
                        // then abandons the whole request, including the ids the helpers would
                        // add.
                        int sensorId = widget.getInt("sensor_id");
                        int widgetId = widget.getInt("id");
                        // Entries of widgets no longer bound are removed from both stores on the
                        // way, through removeNearbyWidget. The loop keeps reading the parsed copy,
                        // so the removal does not disturb it.
                        if (isWidgetPresent(context, widgetId)) {
                            if (sensorId != 0) {
                                AppUtils.addIfAbsent(sensors, sensorId);
                            }
                        } else {
                            removeNearbyWidget(defaultSharedPreferences, widgetId);
                        }
                    }
                }
            }
            // The three helpers add their own ids to the same array, so one request serves alerts,
            // the notification bar and string widgets as well. When the array is still empty after
            // them, nothing is sent.
            AlertHelper.collectSensorIds(defaultSharedPreferences, sensors);
            NotifyBarHelper.exportAlerts(context, sensors);
            StringWidgetStorage.collectSensorIds(defaultSharedPreferences, sensors);
            if (sensors.length() != 0) {
                request.put("sensors", sensors);
                ServerMessage serverMessage = new ServerMessage(request.toString(), "HttpSWCActivity", 22, 0, 8L, "");
                if (!serverMessage.request.isEmpty()) {
                    RequestSender.sendRequest(context, serverMessage, true);
                }
            }
        } catch (JSONException unused) {
            AppUtils.logMessage("SimpleWidget", "json error in rqSensorsValues");
        }
    }

    /**
     * Announces the app and device to the server when AppUtils.shouldSendAppInit allows it.
     * scheduleUpdates calls this first on every pass. The image cache is cleared whenever that
     * check passes, even without network. The request is tagged 2L; case 2 of handleServerAnswer
     * breaks into the appInit parsing, which stores appInit_send among other fields.
     */
    private static void sendAppInit(Context context) {
        if (AppUtils.shouldSendAppInit(context)) {
            AppUtils.clearPicassoCache(context);
            if (AppUtils.isNetworkConnected(context)) {
                try {
                    JSONObject request = new JSONObject();
                    request.put("cmd", "appInit");
                    request.put("platform", Build.VERSION.RELEASE);
                    request.put("lang", AppUtils.getAppLanguage(context));
                    request.put("version", "1.74");
                    request.put("uuid", AppUtils.getUuidHash(context));
                    request.put("api_key", "API_KEY_PLACEHOLDER");
                    request.put("model", SensorHelper.getDeviceName(PreferenceManager.getDefaultSharedPreferences(context), false));
                    // utc is the device's timezone offset in hours as AppUtils computes it.
                    request.put("utc", AppUtils.getTimezoneOffsetHours());
                    ServerMessage serverMessage = new ServerMessage(request.toString(), "HttpSWCActivity", 22, 0, 2L, "");
                    if (!serverMessage.request.isEmpty()) {
                        RequestSender.sendRequest(context, serverMessage, true);
                    }
                } catch (JSONException unused) {
                }
            }
        }
    }

    /**
     * Uploads the queued push states stored as a JSON array under status; an empty or "[]" store
     * sends nothing. The number of states is passed when the message is built. Case 14 of
     * handleServerAnswer removes errorNumber states from the front, so states appended during the
     * request stay queued. If the request fails, the error branch schedules send_push_status again
     * one minute later.
     */
    private static void sendPushStatus(Context context) {
        String statusJson = PreferenceManager.getDefaultSharedPreferences(context).getString("status", "");
        if (!statusJson.isEmpty() && !statusJson.equals("[]")) {
            try {
                JSONArray states = new JSONArray(statusJson);
                if (states.length() > 0) {
                    JSONObject request = new JSONObject();
                    request.put("cmd", "setPushStatus");
                    request.put("uuid", AppUtils.getUuidHash(context));
                    request.put("api_key", "API_KEY_PLACEHOLDER");
                    request.put("states", states);
                    ServerMessage serverMessage = new ServerMessage(request.toString(), "HttpSWCActivity", 22, states.length(), 14L, "push");
                    if (!serverMessage.request.isEmpty()) {
                        RequestSender.sendRequest(context, serverMessage, true);
                    }
                }
            } catch (JSONException unused) {
                AppUtils.logMessage("SimpleWidget", "SendPushStatus json error");
            }
        }
    }

    /**
     * lastUpdate is the last update in ms. The result tells whether the configured period has passed since
     * then. hourlyOnly selects the one-hour rule, which applies only from API 26.
     */
    private static boolean isUpdatePlaned(SharedPreferences sharedPreferences, long lastUpdate, boolean hourlyOnly) {
        long updatePeriod = getUpdatePeriod(sharedPreferences) * 1000L;
        // On Android 8+ in sleep economy mode the widgets are refreshed at most once an hour
        if (Build.VERSION.SDK_INT >= 26 && hourlyOnly) {
            return System.currentTimeMillis() - lastUpdate > 3600000L;
        }
        // The comparison is strict, so exactly one period after the stamp is not yet due. Example:
        // a 15-minute period (900,000 ms) with the last update 16 minutes ago returns true.
        return System.currentTimeMillis() - lastUpdate > updatePeriod;
    }

    /**
     * Period in seconds from the int_updateWidgetPeriod minutes, default 15, never below 5
     * minutes. For example, 3 gives 300, 15 gives 900 and 60 gives 3600. Callers multiply by 1000
     * to get ms.
     */
    private static long getUpdatePeriod(SharedPreferences sharedPreferences) {
        int minutes = sharedPreferences.getInt("int_updateWidgetPeriod", 15);
        if (minutes < 5) {
            return 300L;
        }
        return minutes * 60;
    }

    /**
     * Staleness threshold in ms: the configured period, but never under 3,900,000 ms (65 minutes).
     * The default 15 minutes gives 65 minutes; a 120-minute period gives 7,200,000 ms. time is a
     * timestamp in ms. Stale answers are skipped and stale values drawn in the fallback color by
     * this test.
     */
    static boolean isPeriodicUpdateDue(SharedPreferences sharedPreferences, long time) {
        long updatePeriod = getUpdatePeriod(sharedPreferences) * 1000L;
        if (updatePeriod <= 3900000L) {
            updatePeriod = 3900000L;
        }
        // A time of 0, which drawWidget uses for a missing update_time, is always stale.
        return System.currentTimeMillis() - time > updatePeriod;
    }

    /**
     * Runs when the first widget of this provider is placed, and starts a full, non-redraw
     * planning pass.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        refreshOnFirstWidget(context);
    }

    /**
     * After the last widget is gone both stores are emptied. Any later pass then finds no entries,
     * and a new widget starts from its placeholder.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        clearGlobal(context);
    }

    /**
     * The given ids are not used. scheduleUpdates decides what to request and what to redraw
     * across all bound widgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        scheduleUpdates(context, PreferenceManager.getDefaultSharedPreferences(context), "onUpdate", false);
    }

    /**
     * removeNearbyWidget also calls removeSimpleWidget, so each deleted id leaves both stores.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (int widgetId : appWidgetIds) {
            removeNearbyWidget(defaultSharedPreferences, widgetId);
        }
    }

    /**
     * Dispatches on the action string. The checks are separate ifs rather than else-ifs, so one
     * broadcast can reach several branches. get_widgets_values, new_widget and a sent command
     * rewrite action to widget_pressed, so the tapped widget is also redrawn at the end.
     * super.onReceive runs first, so the standard widget callbacks still fire for system widget
     * actions.
     */
    @Override // android.appwidget.AppWidgetProvider
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent == null) {
            return;
        }
        if (context == null) {
            return;
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // The debug flag is read again on every broadcast, so switching it takes effect with the
        // next broadcast.
        AppUtils.debugLogging = defaultSharedPreferences.getBoolean("debug", false);
        AppUtils.logMessage("SimpleWidget", "onReceive receive " + action);
        // One step of resolving nearby templates. Starting at next_template, a typed nearby
        // request goes out for the first unread template, and the cursor advances by one from
        // where it was. Example: with templates [read, unread] and cursor 0, the request is for
        // index 1 and the cursor becomes 1. If no unread template is left from the cursor on, or
        // the cursor is out of range, the remaining unread templates are given up and a
        // redraw-only pass follows.
        if (action.equalsIgnoreCase("transform_nearby")) {
            int nextTemplate = getNextTemplate(defaultSharedPreferences);
            if (nextTemplate >= 0 && nextTemplate < transformWidgets.size()) {
                int i = nextTemplate;
                boolean templateRequested = false;
                while (true) {
                    if (i >= transformWidgets.size()) {
                        break;
                    } else if (!transformWidgets.get(i).read) {
                        rqNearbySensor(context, transformWidgets.get(i).type);
                        templateRequested = true;
                        break;
                    } else {
                        i++;
                    }
                }
                setNextTemplate(defaultSharedPreferences, nextTemplate + 1);
                if (!templateRequested) {
                    markTransformsDone(context);
                    scheduleUpdates(context, defaultSharedPreferences, "NEW_WIDGET", true);
                }
            } else {
                markTransformsDone(context);
                scheduleUpdates(context, defaultSharedPreferences, "NEW_WIDGET", true);
            }
        }
        if (action.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
            scheduleUpdates(context, defaultSharedPreferences, action, false);
        }
        if (action.equalsIgnoreCase("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            // redrawOnly is true, so the widget is redrawn at its new size without a server request.
            scheduleUpdates(context, defaultSharedPreferences, "get_widgets_values", true);
        }
        if (action.equalsIgnoreCase("update_all_widgets") || action.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            scheduleUpdates(context, defaultSharedPreferences, action, false);
        }
        // Both actions reload the templates from nearby_widgets and request all nearby types at
        // once, skipping the period check in scheduleUpdates.
        if (action.equalsIgnoreCase("new_nearby") || action.equalsIgnoreCase("new_location_ready")) {
            refreshNearby(context);
        }
        // The custom SCREEN_ON string, matched case-sensitively, and USER_PRESENT both plan with
        // USER_PRESENT. That action is one of the reasons exempt from the screen-off shortcut in
        // scheduleUpdates.
        if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT) || action.equals("SCREEN_ON")) {
            scheduleUpdates(context, defaultSharedPreferences, Intent.ACTION_USER_PRESENT, false);
        }

        // Connectivity changes plan a full, non-redraw pass under the get_widgets_values action.
        if (action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
            scheduleUpdates(context, defaultSharedPreferences, "get_widgets_values", false);
        }

        if (action.equalsIgnoreCase("android.intent.action.MY_PACKAGE_REPLACED")) {
            defaultSharedPreferences.edit().putLong("appInit_send", 0L).apply();
            scheduleUpdates(context, defaultSharedPreferences, "get_widgets_values", false);
        }
        // new_widget is the one action that forces a request even when the period has not passed.
        // After the pass, the widget named in the widgetID extra is redrawn by the widget_pressed
        // branch below.
        if (action.equalsIgnoreCase("get_widgets_values") || action.equalsIgnoreCase("new_widget")) {
            scheduleUpdates(context, defaultSharedPreferences, action, false);
            action = "widget_pressed";
        }
        if (action.equalsIgnoreCase("simple_update_widgets")) {
            scheduleUpdates(context, defaultSharedPreferences, action, true);
        }

        // After boot the planning pass restores the get_widgets_values schedule. BOOT_COMPLETED is
        // exempt from the screen-off shortcut, and location and sensor sending are restarted when
        // due.
        if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
            scheduleUpdates(context, defaultSharedPreferences, action, false);
            AppUtils.requestLocationIfDue(context, true);
            SendSensorsService.startIfDue(context);
        }
        if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            scheduleUpdates(context, defaultSharedPreferences, action, false);
        }

        if (action.equalsIgnoreCase("send_push_status")) {
            sendPushStatus(context);
        }
        if (action.equalsIgnoreCase("delete_value_from_bar")) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("id")) {
                NotifyBarHelper.removeFromBar(context, extras.getInt("id", 0));
            }
        }
        // Runs a stored command from a widget tap, with a short vibration for every tap on a known
        // command. Type-2 commands and commands whose text contains the filtered substring are not
        // sent from here. A sent command switches action to widget_pressed, so the widget shows
        // the refresh icon and is redrawn again afterwards.
        if (action.equalsIgnoreCase("execute_command")) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("cmd_id")) {
                Command commandById = CommandHelper.getCommandById(defaultSharedPreferences, extras.getInt("cmd_id"));
                if (commandById != null) {
                    AppUtils.vibrateShort(context);
                    if (commandById.cmdType != 2 && commandById.command != null && !commandById.command.contains("narodmon")) {
                        // a command is not repeated earlier than 30 seconds after the previous one
                        if (System.currentTimeMillis() - commandById.sendTime > 30000L) {
                            sendCommand(context, CommandHelper.commandText(commandById), commandById.devId, commandById.id);
                            action = "widget_pressed";
                        } else {
                            // A tap inside the 30-second window only shows a wait message and
                            // changes nothing.
                            AppUtils.showToast(context, context.getResources().getString(R.string.mpCmdWait));
                        }
                    }
                }
            }
        }
        // Draws the tapped widget at once with the refresh icon, then again without it 1500 ms
        // later. new Handler() binds to the calling thread's looper, which for onReceive is the
        // main thread. The delayed draw reads the store again, so it shows any values an answer
        // wrote in between.
        if (action.equalsIgnoreCase("widget_pressed")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Widget ids are positive, so a missing or zero widgetID extra draws nothing.
                final int widgetId = extras.getInt("widgetID", 0);
                if (widgetId > 0) {
                    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    drawWidget(context, appWidgetManager, defaultSharedPreferences, widgetId, true);
                    Handler handler = new Handler();
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawWidget(context, appWidgetManager, sharedPreferences, widgetId, false);
                        }
                    }, 1500L);
                }
            }
        }
        // Server replies arrive as this action with the serialized message in extra_result.
        // ServerMessage rebuilds the message from that string before dispatch.
        if (action.equals("HttpSWCActivity")) {
            handleServerAnswer(context, new ServerMessage(intent.getStringExtra("extra_result")));
        }
        // Target of the registration retry alarm set in the resultType 13 error path, which puts
        // the stored device MAC in the mac extra.
        if (action.equals("REG_DEVICE") && intent.hasExtra("mac")) {
            String mac = intent.getStringExtra("mac");
            if (!mac.isEmpty()) {
                MainActivity.registerDevice(context, "HttpSWCActivity", mac);
            }
        }
        if (action.equals("no_gps_toast")) {
            AppUtils.showToast(context, context.getResources().getString(R.string.srvTrackPermission));
        }
        if (action.equals("SEND_SENSORS_ACTION")) {
            SendSensorsService.startIfDue(context);
        }
        if (action.equals("get_miband_values")) {
            Intent serviceIntent = new Intent(context, BluetoothService.class);
            // From API 26 a service started from the background must be started with
            // startForegroundService. The same split appears for the sensor service below.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
                AppUtils.logMessage("SimpleWidget", "start BluetoothService_F");
            } else {
                context.startService(serviceIntent);
                AppUtils.logMessage("SimpleWidget", "start BluetoothService");
            }
        }
        if (action.equals("get_sensors_values")) {
            Intent serviceIntent = new Intent(context, SensorService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
                AppUtils.logMessage("SimpleWidget", "start SendService_F");
            } else {
                context.startService(serviceIntent);
                AppUtils.logMessage("SimpleWidget", "start SensorService");
            }
        }
    }

    /**
     * Good-morning notice: within the two hours from morning_hour, sends the sensorsHistory
     * request (result type 21) for the sensor stored in morning_id. HttpService turns the reply
     * into the notification and clears morning_lock; morning_time marks a shown notice, so no
     * second request goes out in the same window.
     */
    private static void requestMorningTemperature(Context context, SharedPreferences sharedPreferences) {
        String sensor = sharedPreferences.getString("morning_id", "");
        if (sensor.isEmpty() || sharedPreferences.getBoolean("morning_lock", false)) {
            return;
        }
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // (hour - morning_hour + 24) % 24 is the number of hours since the morning hour, wrapped
        // past midnight. With morning_hour 7, hours 7 and 8 give 0 and 1 and go on, while 9 gives
        // 2 and returns. With morning_hour 23, hour 0 gives (0 - 23 + 24) % 24 = 1 and still goes
        // on. A notice shown less than two hours ago also returns.
        if ((hour - sharedPreferences.getInt("morning_hour", 7) + 24) % 24 >= 2
                || System.currentTimeMillis() - sharedPreferences.getLong("morning_time", 0L) < 7200000L) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "sensorsHistory");
            request.put("uuid", AppUtils.getUuidHash(context));
            request.put("api_key", "API_KEY_PLACEHOLDER");
            // morning_id holds a serialized sensor item, and only its itemId is sent. Invalid JSON
            // throws here, before the lock is set, so the next pass tries again.
            request.put("id", DeviceListParser.fromJson(new JSONObject(sensor)).itemId);
            request.put("period", "day");
            ServerMessage serverMessage = new ServerMessage(request.toString(), "HttpSWCActivity", 21, 0, 0L, "");
            // The lock is set before sending, so further scheduleUpdates passes in the same window
            // do not send a second request while this one is pending.
            sharedPreferences.edit().putBoolean("morning_lock", true).apply();
            RequestSender.sendRequest(context, serverMessage, true);
        } catch (JSONException unused) {
            AppUtils.logMessage("SimpleWidget", "json error in rqMorning");
        }
    }

    /**
     * While ask_weather is on, shows a notice asking for weather input once next_weather_time has
     * passed, then moves that time to AppUtils.nextUpdateTime(). A stored 0 is first replaced by
     * that next time, so the first check shows nothing unless the computed time is already past.
     */
    private static void showWeatherQuestion(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.getBoolean("ask_weather", false)) {
            long nextTime = defaultSharedPreferences.getLong("next_weather_time", 0L);
            if (nextTime == 0L) {
                nextTime = AppUtils.nextUpdateTime();
                defaultSharedPreferences.edit().putLong("next_weather_time", nextTime).apply();
            }
            if (nextTime - System.currentTimeMillis() < 0L) {
                // Tapping opens WeatherActivity, and auto-cancel removes the notice at the same
                // time.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 3593, new Intent(context, WeatherActivity.class), 0);
                AppUtils.ensureNotificationChannel(context, "narodmon_send_weather");
                android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, "narodmon_send_weather")
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(context.getResources().getString(R.string.waAskUser)).setAutoCancel(true).setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.outline_wb_cloudy_white_24);

                if (Build.VERSION.SDK_INT > 15) {
                    builder.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_MAX);
                }

                builder.setLights(Color.GREEN, 1000, 5000);
                builder.setVibrate(new long[]{200L, 200L, 200L, 200L});
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                // The next prompt time is advanced as soon as the notice is built, so the prompt
                // appears once per slot however often scheduleUpdates runs.
                defaultSharedPreferences.edit().putLong("next_weather_time", AppUtils.nextUpdateTime()).apply();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.notify(3593, notification);
                }
            }
        }
    }

    /**
     * Applies one server reply. A null or empty answer counts as a failed request. Otherwise
     * resultType picks the handler: 0 is an error report identified by resultValue, 8 sensor
     * values, 25 a rename result, 3 nearby sensors, 12 a command acknowledgement, 13 a device
     * registration and 14 push status. Type 2 breaks out of the switch into the appInit parsing at
     * the end, which the type 0 branch also reaches after its own handling. Each branch that
     * writes to the shared editor applies it.
     */
    static void handleServerAnswer(final Context context, ServerMessage serverMessage) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        if (serverMessage.answer != null && !serverMessage.answer.isEmpty()) {
            int resultType = serverMessage.resultType;
            if (resultType != 0) {
                if (resultType == 8) {
                    try {
                        // Every entry of sensors needs id, value and time, and the widget loop
                        // below also reads changed. A missing field throws, and the catch ends the
                        // branch without rewriting simple_widgets or stamping the update time.
                        // Side effects for entries handled before the failing one remain.
                        JSONArray sensors = new JSONObject(serverMessage.answer).getJSONArray("sensors");
                        List<Calibration> sensorSettings = SensorHelper.loadSensorSettings(defaultSharedPreferences);
                        List<StringWidgetItem> stringWidgets = StringWidgetStorage.load(defaultSharedPreferences, 0);
                        for (int i = 0; i < sensors.length(); i++) {
                            int sensorId = sensors.getJSONObject(i).getInt("id");
                            Calibration calibration = SensorHelper.findSensorSetting(sensorSettings, sensorId);
                            double value = sensors.getJSONObject(i).getDouble("value");
                            // Calibration scales the raw value. For example, multiplier 2 and
                            // offset -1 turn a raw 10.5 into 20.0. The scaled value feeds command
                            // state, alerts, the notification bar and string widgets.
                            if (calibration != null && calibration.hasScaling()) {
                                value = (value * calibration.multiplier) + calibration.offset;
                            }
                            long time = sensors.getJSONObject(i).getLong("time");
                            // The int cast truncates toward zero, so 1.9 is stored as 1 and -0.5
                            // as 0.
                            CommandHelper.setSensorState(defaultSharedPreferences, sensorId, (int) value);
                            AlertHelper.checkSensorAlerts(context, defaultSharedPreferences, sensorId, value);
                            NotifyBarHelper.updateBarValue(context, sensorId, value, time);
                            StringWidgetStorage.updateValue(stringWidgets, sensorId, value, time);
                        }
                        // String widgets are saved once after the loop and redrawn before the
                        // simple widgets are handled. An empty simple_widgets store returns at
                        // this point, without stamping the update time or redrawing simple
                        // widgets.
                        StringWidgetStorage.save(defaultSharedPreferences, stringWidgets, 0);
                        StringWidgetProvider.refreshAll(context);
                        String simpleJson = defaultSharedPreferences.getString("simple_widgets", "");
                        if (simpleJson.isEmpty()) {
                            return;
                        }
                        JSONArray simpleWidgets = new JSONArray(simpleJson);
                        JSONArray updatedWidgets = new JSONArray();
                        // Rebuilds the array by matching every stored widget against every entry
                        // of the answer. A matched widget is replaced by a freshly built object,
                        // and an unmatched one is copied as it was.
                        for (int i = 0; i < simpleWidgets.length(); i++) {
                            JSONObject widget = simpleWidgets.getJSONObject(i);
                            String unit = widget.optString("unit", "");
                            // a widget without a fresh value from the answer is kept as it was
                            boolean notUpdated = true;
                            for (int j = 0; j < sensors.length(); j++) {
                                int sensorId = sensors.getJSONObject(j).getInt("id");
                                double value = sensors.getJSONObject(j).getDouble("value");
                                long time = sensors.getJSONObject(j).getLong("time");
                                long changed = sensors.getJSONObject(j).getLong("changed");
                                boolean isStatic = widget.optBoolean("is_static", false);
                                // Times in the answer are Unix seconds. update_time is stored in
                                // ms so that drawWidget can test it with isPeriodicUpdateDue.
                                long timeMillis = time * 1000L;
                                boolean outdated = isPeriodicUpdateDue(defaultSharedPreferences, timeMillis) && !isStatic;
                                if (widget.getInt("sensor_id") != sensorId || outdated) {
                                    continue;
                                }
                                int type = widget.optInt("type", 0);
                                JSONObject updated = new JSONObject();
                                String valueText;
                                // Degree units get the configured rounding and, by default, a
                                // leading plus sign. Type 10 is shown as the on or off label, and
                                // only exactly 0.0 counts as off. Every other value is rounded
                                // without a plus.
                                if (unit != null && unit.equals("°")) {
                                    valueText = AppUtils.formatRoundedValue(value, defaultSharedPreferences.getString("round_value_widget", "0"),
                                            defaultSharedPreferences.getBoolean("widget_need_plus", true));
                                } else if (type == 10) {
                                    if (value == 0.0d) {
                                        valueText = context.getResources().getString(R.string.swOff);
                                    } else {
                                        valueText = " " + context.getResources().getString(R.string.swOn) + " ";
                                    }
                                } else {
                                    valueText = AppUtils.formatRoundedValue(value, defaultSharedPreferences.getString("round_value_widget", "0"), false);
                                }
                                // An empty result or a lone plus sign is stored as the text "null"
                                // rather than left blank.
                                if (valueText == null || valueText.isEmpty() || valueText.equals("+")) {
                                    AppUtils.logMessage("SimpleWidget", "WARNING! Value is empty or null!");
                                    valueText = "null";
                                }
                                updated.put("value", valueText);
                                updated.put("unit", unit);
                                // A matched widget must have sli, or getJSONObject throws and the
                                // whole rebuild is dropped. sli is updated in place with the new
                                // reading and then stored, so a chart opened from a tap gets the
                                // current values.
                                JSONObject sli = widget.getJSONObject("sli");
                                sli.put("value", value);
                                sli.put("time", time);
                                sli.put("intType", type);
                                sli.put("changed", changed);
                                sli.put("id", sensorId);
                                updated.put("sli", sli);
                                // Only the sign of trend counts: any positive trend stores 1, any
                                // negative stores -1, and zero or a missing trend stores 0.
                                if (defaultSharedPreferences.getBoolean("show_arrow", false) && sensors.getJSONObject(j).has("trend")) {
                                    double trend = sensors.getJSONObject(j).getDouble("trend");
                                    if (trend > 0.0d) {
                                        updated.put("trend", 1);
                                    } else if (trend < 0.0d) {
                                        updated.put("trend", -1);
                                    } else {
                                        updated.put("trend", 0);
                                    }
                                } else {
                                    updated.put("trend", 0);
                                }
                                // The new entry is built field by field, so keys of the old entry
                                // that are not copied here are not carried over.
                                updated.put("is_static", isStatic);
                                updated.put("caption", widget.optString("caption", ""));
                                updated.put("type", widget.optInt("type", 0));
                                if (widget.has("cmd_id")) {
                                    updated.put("cmd_id", widget.optInt("cmd_id", 0));
                                }
                                if (widget.has("colorOff")) {
                                    updated.put("colorOff", widget.getInt("colorOff"));
                                }
                                if (widget.has("colorOn")) {
                                    updated.put("colorOn", widget.getInt("colorOn"));
                                }
                                if (widget.has("img_kind")) {
                                    updated.put("img_kind", widget.getInt("img_kind"));
                                }
                                // id is copied with getString, so a numeric id becomes a string in
                                // the rewritten array. Readers that use getInt still accept it,
                                // because org.json converts numeric strings.
                                updated.put("id", widget.getString("id"));
                                String appLanguage = AppUtils.getAppLanguage(context);
                                String timeFormat;
                                String dateFormat;
                                String dateTimeFormat;
                                // ru and uk use 24-hour, day-first formats; every other language
                                // gets 12-hour, month-first ones.
                                if (!appLanguage.equals("ru") && !appLanguage.equals("uk")) {
                                    timeFormat = "h:mm a";
                                    dateFormat = "MM/dd";
                                    dateTimeFormat = "MM/dd h:mm a";
                                } else {
                                    timeFormat = "HH:mm";
                                    dateTimeFormat = "dd.MM HH:mm";
                                    dateFormat = "dd.MM";
                                }
                                Date date = new Date(timeMillis);
                                long currentTimeMillis = System.currentTimeMillis();
                                long changedMillis = changed * 1000L;
                                // 82,800,000 ms is 23 hours. A change older than that shows a
                                // date: only the date for kind 2, which is also the default when
                                // kind is absent, or date and time for other kinds. Newer changes
                                // show just the time. Example: a change 30 hours ago on a kind-2
                                // widget in ru is shown as dd.MM.
                                if (currentTimeMillis - changedMillis > 82800000L) {
                                    if (widget.optInt("kind", 2) == 2) {
                                        updated.put("changed", AppUtils.formatDate(new Date(changedMillis), dateFormat));
                                    } else {
                                        updated.put("changed", AppUtils.formatDate(new Date(changedMillis), dateTimeFormat));
                                    }
                                } else {
                                    updated.put("changed", AppUtils.formatDate(new Date(changedMillis), timeFormat));
                                }
                                // The reading time follows the same 23-hour rule as the change
                                // time above.
                                if (System.currentTimeMillis() - timeMillis > 82800000L) {
                                    if (widget.optInt("kind", 2) == 2) {
                                        updated.put("time", AppUtils.formatDate(date, dateFormat));
                                    } else {
                                        updated.put("time", AppUtils.formatDate(date, dateTimeFormat));
                                    }
                                } else {
                                    updated.put("time", AppUtils.formatDate(date, timeFormat));
                                }
                                updated.put("update_time", timeMillis);
                                updated.put("sensor_id", sensorId);
                                // Any transparency still stored is folded into the colors before
                                // they are copied, so the new entry carries no transparency key.
                                widget = removeTransparency(widget);
                                if (widget.has("colorWidget")) {
                                    updated.put("colorWidget", widget.getInt("colorWidget"));
                                } else {
                                    updated.put("colorWidget", 16777215);
                                }
                                if (widget.has("kind")) {
                                    updated.put("kind", widget.optInt("kind", 1));
                                } else {
                                    updated.put("kind", 1);
                                }
                                if (widget.has("colorBorder")) {
                                    updated.put("colorBorder", widget.getInt("colorBorder"));
                                } else {
                                    updated.put("colorBorder", 16777215);
                                }
                                if (widget.has("colorText")) {
                                    updated.put("colorText", widget.getInt("colorText"));
                                } else {
                                    updated.put("colorText", 0);
                                }
                                updatedWidgets.put(updated);
                                notUpdated = false;
                            }
                            if (notUpdated) {
                                updatedWidgets.put(widget);
                            }
                        }
                        edit.putString("simple_widgets", updatedWidgets.toString());
                        edit.apply();
                        // Records the refresh time and redraws through scheduleUpdates with redrawOnly
                        // true, which reschedules without a new request.
                        markWidgetUpdated(defaultSharedPreferences);
                        scheduleUpdates(context, defaultSharedPreferences, "wfSensorsValues", true);
                    } catch (JSONException unused) {
                        AppUtils.logMessage("SimpleWidget", "json error in wfSensorsValues");
                    }
                    return;
                }
                // A nonzero errorNumber is taken as a sensor id, and the matching calibration name
                // is blanked. checkSensorNames no longer renames that sensor. errorNumber 0
                // changes nothing.
                if (resultType == 25) {
                    if (serverMessage.errorNumber != 0) {
                        List<Calibration> sensorSettings = SensorHelper.loadSensorSettings(defaultSharedPreferences);
                        for (Calibration calibration : sensorSettings) {
                            if (calibration.id == serverMessage.errorNumber) {
                                calibration.name = "";
                            }
                        }
                        SensorHelper.saveSensorSettings(defaultSharedPreferences, sensorSettings);
                    }
                    return;
                }
                switch (resultType) {
                    // An appInit reply leaves the switch and continues to the appInit parsing
                    // after the outer if.
                    case 2:
                        break;
                    // Nearby answer. The invalidation stamp is set first. For the next three hours
                    // isWidgetOutdated is false, so scheduleUpdates sends plain value requests
                    // while loc_updated is false.
                    case 3: {
                        markWidgetInvalidated(defaultSharedPreferences);
                        List<Calibration> sensorSettings = SensorHelper.loadSensorSettings(defaultSharedPreferences);
                        ScanBatch nearbyResult = DeviceListParser.parseNearbyCalibrated(serverMessage.answer, sensorSettings);
                        List<AlertItem> allAlerts = AlertHelper.getAllAlerts(defaultSharedPreferences);
                        // Each parsed sensor updates command state and is checked against all
                        // alerts, which are loaded once for the whole loop.
                        for (DeviceItem deviceItem : nearbyResult.wifis) {
                            CommandHelper.setSensorState(defaultSharedPreferences, deviceItem.itemId, (int) deviceItem.value);
                            AlertHelper.checkAlertsForSensor(context, defaultSharedPreferences, allAlerts, deviceItem.itemId, deviceItem.value);
                        }
                        NotifyBarHelper.refreshBar(context, nearbyResult.wifis);
                        StringWidgetStorage.updateFromSensors(defaultSharedPreferences, nearbyResult.wifis);
                        StringWidgetProvider.refreshAll(context);
                        // the first unresolved template of the requested type takes over the found sensor
                        for (int i = 0; i < transformWidgets.size(); i++) {
                            DeviceItem template = transformWidgets.get(i);
                            if (!template.read) {
                                // At most one template is resolved per answer: the first unread
                                // one for which pickNearestDevice returns a sensor.
                                DeviceItem candidate = AppUtils.pickNearestDevice(defaultSharedPreferences, nearbyResult.wifis, template.type);
                                if (candidate != null) {
                                    template.read = true;
                                    transformWidgets.set(i, template);
                                    candidate.read = true;
                                    // The found sensor takes the template's caption, kind, colors
                                    // and widget id, and its own name moves to body.
                                    // saveDynamicWidget later puts body back as the name stored in
                                    // sli.
                                    candidate.body = candidate.name;
                                    candidate.publicFlag = template.publicFlag;
                                    candidate.name = template.name;
                                    candidate.favorite = template.favorite;
                                    candidate.liked = template.liked;
                                    candidate.uptime = template.uptime;
                                    candidate.deviceId = template.deviceId;
                                    candidate.mine = template.mine;
                                    pendingWidgets.add(candidate);
                                    break;
                                }
                            }
                        }
                        boolean allRead = true;
                        for (int i = 0; i < transformWidgets.size(); i++) {
                            if (!transformWidgets.get(i).read) {
                                allRead = false;
                            }
                        }
                        // Every resolved widget is saved and the list is then emptied, so pending
                        // entries never outlive one answer.
                        for (int i = 0; i < pendingWidgets.size(); i++) {
                            saveDynamicWidget(context, pendingWidgets.get(i));
                        }
                        pendingWidgets.clear();
                        markWidgetUpdated(defaultSharedPreferences);
                        // The follow-up value request is sent only for the all-types request,
                        // which passes 1. Ids from the four helpers are merged into one
                        // sensorsValues request, and nothing is sent when they are all empty.
                        if (serverMessage.errorNumber == 1) {
                            List<Integer> sensorIds = AppUtils.updateWidgetsFromResult(context, nearbyResult, true);
                            sensorIds.addAll(CommandHelper.getUnboundSensorIds(nearbyResult.wifis, defaultSharedPreferences));
                            sensorIds.addAll(AlertHelper.getSensorIdsWithoutNotify(defaultSharedPreferences, nearbyResult.wifis));
                            sensorIds.addAll(NotifyBarHelper.getMissingIds(context, nearbyResult.wifis));
                            if (sensorIds.size() > 0) {
                                rqSensorsValues(context, sensorIds);
                            }
                        }
                        // Read templates are dropped, and the cursor is reduced by the number of
                        // read templates before it, so it lands on the first unread template at or
                        // after its old position. Example: [read, unread, read, unread] with
                        // next_template 2 has one read template before position 2. The list
                        // becomes [unread, unread] with cursor 1, which is the old index 3.
                        if (!allRead) {
                            List<DeviceItem> remaining = new ArrayList<>();
                            int nextTemplate = getNextTemplate(defaultSharedPreferences);
                            int position = 0;
                            int shift = 0;
                            for (DeviceItem template : transformWidgets) {
                                if (!template.read) {
                                    remaining.add(template);
                                } else if (position < nextTemplate) {
                                    shift++;
                                }
                                position++;
                            }
                            transformWidgets.clear();
                            transformWidgets.addAll(remaining);
                            setNextTemplate(defaultSharedPreferences, nextTemplate - shift);
                            // While templates remain, the next step is scheduled 10 s later. A job
                            // replaces any transform step already pending.
                            if (transformWidgets.size() > 0) {
                                scheduleAlarm(context, "transform_nearby", 10000L, false, false);
                            }
                        }
                        refreshAllWidgets(context);
                        return;
                    }
                    // Command acknowledgement. updateSendStatus marks command errorNumber with
                    // status 1 and returns its text for the toast; an empty text gives the short
                    // toast. Status 0 is set before sending and 2 on an error.
                    case 12: {
                        String commandText = CommandHelper.updateSendStatus(PreferenceManager.getDefaultSharedPreferences(context), serverMessage.errorNumber, 1);
                        if (commandText.isEmpty()) {
                            AppUtils.showToast(context, context.getResources().getString(R.string.scSended));
                            return;
                        }
                        AppUtils.showToast(context, context.getResources().getString(R.string.scSended) + " \"" + commandText + "\" " + context.getResources().getString(R.string.scSended2));
                        return;
                    }
                    // Successful device registration. A local message names the device from topic,
                    // and lastRegDevice is cleared.
                    case 13: {
                        addNotification(context, defaultSharedPreferences, edit, context.getResources().getString(R.string.mpRegTitleSuccess),
                                context.getResources().getString(R.string.msgRegDeviceSuccessMsg,
                                        SensorHelper.getDisplayName(context, defaultSharedPreferences, serverMessage.topic)));
                        edit.putString("lastRegDevice", "");
                        edit.apply();
                        return;
                    }
                    case 14: {
                        String statusJson = defaultSharedPreferences.getString("status", "");
                        if (!statusJson.isEmpty()) {
                            try {
                                JSONArray states = new JSONArray(statusJson);
                                int sentCount = serverMessage.errorNumber;
                                if (states.length() > 0) {
                                    // Example: with 5 stored states and errorNumber 3, indices 3
                                    // to 4 are kept. An errorNumber of at least the array length
                                    // clears the list.
                                    if (states.length() > sentCount) {
                                        JSONArray remaining = new JSONArray();
                                        for (int i = sentCount; i < states.length(); i++) {
                                            remaining.put(states.getJSONObject(i));
                                        }
                                        edit.putString("status", remaining.toString());
                                    } else {
                                        edit.putString("status", "");
                                    }
                                    edit.apply();
                                }
                            } catch (JSONException unused) {
                                AppUtils.logMessage("SimpleWidget", "json error then delete status");
                            }
                        }
                        return;
                    }
                    default:
                        return;
                }
            } else {
                AppUtils.logMessage("SimpleWidget", "wfError");
                if (serverMessage.topic != null && serverMessage.resultValue == 12) {
                    CommandHelper.updateSendStatus(defaultSharedPreferences, serverMessage.errorNumber, 2);
                    AppUtils.showToast(context, serverMessage.error);
                }
                if (serverMessage.topic != null && serverMessage.resultValue == 14) {
                    scheduleAlarm(context, "send_push_status", 60000L, true, true);
                }
                if (serverMessage.topic != null && serverMessage.resultValue == 13) {
                    if (serverMessage.errorNumber != 404 && serverMessage.errorNumber <= 500) {
                        addNotification(context, defaultSharedPreferences, edit, context.getResources().getString(R.string.mpRegTitleFail),
                                context.getResources().getString(R.string.blRegDeviceFailTitle,
                                        SensorHelper.getDisplayName(context, defaultSharedPreferences, serverMessage.topic)) + serverMessage.error);
                        edit.putString("lastRegDevice", serverMessage.topic);
                    } else {
                        int regCount = defaultSharedPreferences.getInt("reg_count", 0);
                        // Up to five retries: reg_count goes from 0 up to 5, one step per
                        // scheduled retry. Once it reaches 5, the failure notice is shown instead.
                        if (regCount < 5) {
                            edit.putInt("reg_count", regCount + 1);
                            Intent intent = new Intent(context, SimpleWidgetClass.class);
                            intent.setAction("REG_DEVICE");
                            intent.putExtra("mac", defaultSharedPreferences.getString("miband2_device", ""));
                            PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, 0);
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            if (alarmManager != null) {
                                long triggerTime = System.currentTimeMillis() + 60000L;
                                // Above API 22, setAndAllowWhileIdle lets the retry fire while the
                                // device idles. This alarm bypasses scheduleAlarm and its job
                                // path.
                                if (Build.VERSION.SDK_INT > 22) {
                                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, broadcast);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, broadcast);
                                }
                                AppUtils.logMessage("SimpleWidget", "SetWake 60000 ms to REG_DEVICE");
                            } else {
                                AppUtils.logMessage("BlueScan", "alarmManager is null!");
                            }
                        } else {
                            addNotification(context, defaultSharedPreferences, edit, context.getResources().getString(R.string.mpRegTitleFail),
                                    context.getResources().getString(R.string.blRegDeviceFailTitle,
                                            SensorHelper.getDisplayName(context, defaultSharedPreferences, serverMessage.topic)) + serverMessage.error);
                            edit.putString("lastRegDevice", serverMessage.topic);
                        }
                    }
                    edit.apply();
                }
            }
            // Stores the appInit fields: appInit_send, uid, login state, address, VIP flag, sensor
            // types and favorites. It also asks Firebase for the push token and sends it unless
            // AppUtils reports it was sent recently. The token callback runs asynchronously, after
            // this method returns. An answer that is not a JSON object is only logged.
            try {
                AppUtils.logMessage("SimpleWidget", "wfAppInit answer");
                JSONObject jSONObject4 = new JSONObject(serverMessage.answer);
                edit.putLong("appInit_send", System.currentTimeMillis());
                edit.putInt("my_uid", jSONObject4.optInt("uid", 0));
                String login = jSONObject4.optString("login", "");
                if (jSONObject4.has("addr")) {
                    edit.putString("location_adr", jSONObject4.optString("addr", ""));
                }
                // vip is stored as true only for the exact value 1.
                edit.putBoolean("vip", jSONObject4.optInt("vip", 0) == 1);
                if (FirebaseInstanceId.getInstance() != null) {
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {
                        @Override
                        public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult) {
                            String refreshedToken = instanceIdResult.getToken();
                            if (!refreshedToken.isEmpty() && !AppUtils.isTokenRecentlySent(context, refreshedToken)) {
                                AppUtils.sendPushToken(context, refreshedToken);
                            }
                        }
                    });
                }
                // A missing or empty login stores logged false and an empty login.
                if (login != null && !login.isEmpty()) {
                    edit.putBoolean("logged", true);
                    edit.putString("login", login);
                } else {
                    edit.putBoolean("logged", false);
                    edit.putString("login", "");
                }
                if (jSONObject4.has("types")) {
                    edit.putString("sensorsTypes", jSONObject4.getJSONArray("types").toString());
                }
                if (jSONObject4.has("favorites")) {
                    edit.putString("favorite_list", jSONObject4.getJSONArray("favorites").toString());
                }
                edit.apply();
            } catch (JSONException unused) {
                AppUtils.logMessage("SimpleWidget", "json error in wfAppInit swc");
            }
        } else {
            // A null or empty answer. The last-sent location is reset, and clearing the stamp
            // makes the next pass request again. get_widgets_values is retried in a minute, which
            // the job path can delay further until a network is present.
            AppUtils.resetLastSentLocation(defaultSharedPreferences);
            clearWidgetUpdated(defaultSharedPreferences);
            scheduleAlarm(context, "get_widgets_values", 60000L, false, true);
        }
    }

    /**
     * Appends a local message to the notify_1 list and tells the main screen and the message list
     * to refresh through local broadcasts, then shows pending notifications. The item has the
     * fixed id 999999, a time in seconds, and the formatted creation time in address.
     */
    private static void addNotification(Context context, SharedPreferences sharedPreferences, SharedPreferences.Editor editor, String title,
            String message) {
        DeviceItem deviceItem = new DeviceItem(3);
        deviceItem.itemId = 999999;
        deviceItem.time = System.currentTimeMillis() / 1000L;
        deviceItem.name = title;
        deviceItem.body = message;
        deviceItem.publicFlag = 1;
        deviceItem.deviceId = 0;
        deviceItem.mine = 1;
        deviceItem.control = 2;
        deviceItem.address = AppUtils.formatDate(new Date(deviceItem.time * 1000L), "dd.MM.yyyy HH:mm");
        String messages = sharedPreferences.getString("notify_1", "");
        try {
            // Applying here also commits anything the caller already put on the shared editor. The
            // callers apply again after adding lastRegDevice.
            editor.putString("notify_1", AppUtils.appendItemJson(deviceItem, messages));
            editor.apply();
        } catch (JSONException unused) {
            AppUtils.logMessage("Message", "json error when add notify");
        }
        android.support.v4.content.LocalBroadcastManager broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent("update_main_activity");
        Intent messageIntent = new Intent("new_message_received");
        broadcastManager.sendBroadcast(intent);
        broadcastManager.sendBroadcast(messageIntent);
        AlertHelper.showNotifications(context);
    }

    /**
     * Templates are reloaded and next_template reset to 0 before the request, so the answer
     * resolves against the widgets bound now.
     */
    private static void refreshNearby(Context context) {
        loadNearbyWidgets(context);
        rqNearbySensors(context);
    }

    /**
     * Sends a command to device deviceId and records status 0 for it first. For type-1 commands
     * wait_cmd is set to 10 and a values poll is scheduled in 5 s. On the alarm path the minute
     * floor raises that to 60 s.
     */
    private static void sendCommand(Context context, String command, int deviceId, int commandId) {
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "sendCommand");
            request.put("uuid", AppUtils.getUuidHash(context));
            request.put("api_key", "API_KEY_PLACEHOLDER");
            request.put("command", command);
            request.put("id", deviceId);
            ServerMessage serverMessage = new ServerMessage(request.toString(), "HttpSWCActivity", 22, commandId, 12L, "cmd");
            if (!serverMessage.request.isEmpty()) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                CommandHelper.updateSendStatus(defaultSharedPreferences, commandId, 0);
                Command commandById = CommandHelper.getCommandById(defaultSharedPreferences, commandId);
                if (commandById != null && commandById.cmdType == 1) {
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    editor.putInt("wait_cmd", 10);
                    editor.apply();
                    scheduleAlarm(context, "get_widgets_values", 5000L, false, true);
                }
                RequestSender.sendRequest(context, serverMessage, true);
            }
        } catch (JSONException unused) {
            AppUtils.logMessage("SimpleWidget", "json error in send CMD");
        }
    }

    /**
     * Linear search of the ids bound to this provider, queried from AppWidgetManager on every
     * call.
     */
    private static boolean isWidgetPresent(Context context, int widgetId) {
        for (int boundId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SimpleWidgetClass.class))) {
            if (boundId == widgetId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retry delay while offline, doubling from 2 s. A stored 0 gives 2,000, and each later call
     * doubles the stored value: 4,000, 8,000, 16,000, 32,000. Once the stored value is above
     * 30,000, it returns 30,000 without writing. The delays are therefore 2, 4, 8, 16, 32 s and
     * then 30 s until clearConnectTimer resets the value.
     */
    private static long getConnectDelay(SharedPreferences sharedPreferences) {
        long interval = sharedPreferences.getLong("check_conn_interval", 0L);
        if (interval > 30000L) {
            return 30000L;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (interval < 2000L) {
            edit.putLong("check_conn_interval", 2000L);
            edit.apply();
            return 2000L;
        }
        long doubled = interval * 2L;
        edit.putLong("check_conn_interval", doubled);
        edit.apply();
        return doubled;
    }

    /**
     * Resets the offline backoff. This happens when a request actually goes out and when the
     * screen-off shortcut skips requesting.
     */
    private static void clearConnectTimer(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("check_conn_interval", 0L);
        edit.apply();
    }

    /**
     * Central planner behind almost every broadcast. The class-level lock serialises concurrent
     * calls. Each call may send appInit, start the sensor and Bluetooth services, retry sensor
     * renames and show the weather prompt, and it always ends by scheduling the next
     * get_widgets_values run. A true redrawOnly means redraw and reschedule only: neither the screen-off
     * shortcut nor the request branch runs, so no values are fetched.
     */
    private static synchronized void scheduleUpdates(Context context, SharedPreferences sharedPreferences, String action, boolean redrawOnly) {
        sendAppInit(context);
        // Period in ms; the default 900 s gives 900,000 ms. The offline and not-yet-due paths
        // below replace it before it is scheduled.
        long updatePeriod = (int) getUpdatePeriod(sharedPreferences) * 1000;
        boolean isScreenInteractive = AppUtils.isScreenInteractive(context);
        boolean fromApi26 = Build.VERSION.SDK_INT >= 26;
        boolean sleepEconomy = sharedPreferences.getBoolean("sleep_economy", false);
        // Below API 26 the screen control service is started on every pass.
        if (Build.VERSION.SDK_INT < 26) {
            context.startService(new Intent(context, ScreenControlService.class));
            AppUtils.logMessage("SimpleWidget", "start ScreenService");
        }
        if (sharedPreferences.getBoolean("send_internal_sensors", false) && SensorHelper.isTimeToSendSensors(sharedPreferences, true)) {
            Intent intent = new Intent(context, SensorService.class);
            if (Build.VERSION.SDK_INT < 26) {
                context.startService(intent);
                AppUtils.logMessage("SimpleWidget", "start SensorService");
            } else {
                context.startForegroundService(intent);
                AppUtils.logMessage("SimpleWidget", "start SensorService_F");
            }
        }
        boolean mibandEnabled = sharedPreferences.getBoolean("miband_enabled", false);
        boolean mibandShowSensors = sharedPreferences.getBoolean("mb2_show_sensors", false);
        boolean isTimeToSendMiBand = SensorHelper.isTimeToSendMiBand(sharedPreferences, true);
        // The Bluetooth service starts only when it is enabled, its sensors are not in show mode,
        // and SensorHelper reports that sending is due.
        if (mibandEnabled && !mibandShowSensors && isTimeToSendMiBand) {
            AppUtils.logMessage("SimpleWidget", "update mi sensors");
            Intent bluetoothIntent = new Intent(context, BluetoothService.class);
            if (Build.VERSION.SDK_INT < 26) {
                context.startService(bluetoothIntent);
                AppUtils.logMessage("SimpleWidget", "start BluetoothService");
            } else {
                context.startForegroundService(bluetoothIntent);
                AppUtils.logMessage("SimpleWidget", "start BluetoothService_F");
            }
        }
        // These three calls run on every pass, redraw-only ones included. Each is guarded by its
        // own timing keys.
        checkSensorNames(context, sharedPreferences);
        showWeatherQuestion(context);
        requestMorningTemperature(context, sharedPreferences);
        boolean isNewWidget = action.equalsIgnoreCase("new_widget");
        // with the screen off and no forced reason only the next update is planned
        if (!isScreenInteractive && !fromApi26 && !redrawOnly && !sharedPreferences.getBoolean("wake_for_update", false)
                && !action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE") && !action.equalsIgnoreCase("new_nearby")
                && !action.equalsIgnoreCase("android.intent.action.MY_PACKAGE_REPLACED")
                && !action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")
                && !action.equalsIgnoreCase("android.intent.action.USER_PRESENT")) {
            // Reached only below API 26, because fromApi26 is true from API 26 on. The backoff is reset
            // since no request is attempted.
            clearConnectTimer(sharedPreferences);
            // With sleep economy on, the screen-off shortcut waits a fixed hour; otherwise it
            // waits for the rest of the current period.
            if (sleepEconomy) {
                scheduleAlarm(context, "get_widgets_values", 3600000L, false, true);
            } else {
                scheduleAlarm(context, "get_widgets_values", getWidgetUpdateDelay(sharedPreferences, updatePeriod), false, true);
            }
        } else {
            // A request goes out only when redrawOnly is false and either the period since the last update
            // has passed or the action is new_widget, which forces one regardless of timing.
            // Screen off with sleep_economy selects the one-hour rule of isUpdatePlaned.
            if (!redrawOnly && (isUpdatePlaned(sharedPreferences, getLastWidgetUpdate(sharedPreferences), !isScreenInteractive && sleepEconomy) || isNewWidget)) {
                if (AppUtils.isNetworkConnected(context)) {
                    TrackHelper.sendPendingTracks(context, sharedPreferences);
                    AppUtils.requestLocationIfDue(context, false);
                    // The stamp is written before the request goes out, so a later pass treats the
                    // period as not yet passed. An empty reply clears the stamp again through
                    // handleServerAnswer.
                    markWidgetUpdated(sharedPreferences);
                    clearConnectTimer(sharedPreferences);
                    // By Java precedence this reads (not outdated and loc_updated false) or no
                    // nearby widgets, which sends a value request. Otherwise a nearby request goes
                    // out and loc_updated is cleared. So a nearby request needs nearby widgets and
                    // either three hours since the last nearby answer or loc_updated true, which
                    // is also its default.
                    if (!isWidgetOutdated(sharedPreferences) && !sharedPreferences.getBoolean("loc_updated", true) || !isNearbyPresent(sharedPreferences)) {
                        AppUtils.logMessage("SimpleWidget", "rqSensorsValues");
                        rqSensorsValues(context, null);
                    } else {
                        sharedPreferences.edit().putBoolean("loc_updated", false).apply();
                        AppUtils.logMessage("SimpleWidget", "rqNearbySensors");
                        refreshNearby(context);
                    }
                    // From API 26 camera widgets are refreshed directly; below that a
                    // camera_action broadcast asks for the refresh.
                    if (Build.VERSION.SDK_INT >= 26) {
                        CameraWidget.updateAllWidgets(context, false);
                    } else {
                        context.sendBroadcast(new Intent("camera_action"));
                    }
                } else {
                    // Offline: the widgets are redrawn with stored values, and the backoff delay
                    // replaces the period as the time to the next try.
                    refreshAllWidgets(context);
                    updatePeriod = getConnectDelay(sharedPreferences);
                    StringWidgetProvider.refreshAll(context);
                }
            } else {
                // Redraw-only, or not due yet: redraw and wait for the remaining part of the
                // period.
                refreshAllWidgets(context);
                updatePeriod = getWidgetUpdateDelay(sharedPreferences, updatePeriod);
                refreshAllWidgets(context);
            }
            // Every path of this branch ends here. The job path cancels and reuses one job id, and
            // the alarm path reuses one PendingIntent per action, so the new delay replaces the
            // previous one.
            scheduleAlarm(context, "get_widgets_values", updatePeriod, false, true);
        }
    }

    /**
     * Prunes the stores of unbound widgets, then redraws every bound widget without the refresh
     * icon. With no bound ids pruning is skipped, so the stores keep their entries.
     */
    static void refreshAllWidgets(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ComponentName componentName = new ComponentName(context, SimpleWidgetClass.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        if (appWidgetIds != null) {
            if (appWidgetIds.length > 0) {
                pruneWidgets(defaultSharedPreferences, appWidgetIds);
            }
            for (int widgetId : appWidgetIds) {
                drawWidget(context, appWidgetManager, defaultSharedPreferences, widgetId, false);
            }
        }
    }

    /**
     * Delivers action back to this receiver after delay ms. From API 21 on, a job is scheduled instead,
     * and wakeup and minuteFloor are ignored, including the 60-second floor. On the alarm path each action is
     * its own PendingIntent, so setting it again replaces the pending alarm for that action.
     */
    public static void scheduleAlarm(Context context, String action, long delay, boolean wakeup, boolean minuteFloor) {
        if (Build.VERSION.SDK_INT > 20) {
            scheduleJob(context, action, delay);
        } else {
            Intent intent = new Intent(context, SimpleWidgetClass.class);
            intent.setAction(action);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // minuteFloor enforces a 60-second minimum. For example, the 5-second poll after a command
            // becomes 60 s before API 21.
            if (minuteFloor && delay < 60000L) {
                delay = 60000L;
            }
            long triggerTime = System.currentTimeMillis() + delay;
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A wakeup alarm is used when wakeup is set, or when wake_for_update is on and alerts
            // exist. Otherwise a plain RTC alarm waits until the device is awake.
            if (!wakeup && (!defaultSharedPreferences.getBoolean("wake_for_update", false)
                    || !AlertHelper.hasAlerts(defaultSharedPreferences))) {
                if (alarmManager != null) {
                    alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);
                    AppUtils.logMessage("SimpleWidget", "SetAlarm " + Long.toString(delay) + "ms to " + action);
                } else {
                    AppUtils.logMessage("SimpleWidget", "alarmManager is null!");
                }
            } else if (alarmManager != null) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                AppUtils.logMessage("SimpleWidget", "SetWake " + Long.toString(delay) + "ms to " + action);
            } else {
                AppUtils.logMessage("SimpleWidget", "alarmManager is null!");
            }
        }
    }

    /**
     * Maps the action to a JobService and a fixed job id. transform_nearby and send_push_status
     * get their own jobs, and any other action, null included, goes to JobWidgets under the
     * default id. Cancelling the id first means only the latest delay counts for each job. Every
     * job requires a network of any type, so it does not run while offline.
     */
    private static void scheduleJob(Context context, String action, long delay) {
        if (Build.VERSION.SDK_INT > 20) {
            int jobId = 2381;
            ComponentName componentName;
            String jobName;
            if (action != null) {
                if (action.equalsIgnoreCase("transform_nearby")) {
                    componentName = new ComponentName(context, JobTransformNearby.class);
                    jobId = 2583;
                    jobName = "JobTransformNearby";
                } else if (action.equalsIgnoreCase("send_push_status")) {
                    componentName = new ComponentName(context, JobSendStatus.class);
                    jobId = 2482;
                    jobName = "JobSendStatus";
                } else {
                    componentName = new ComponentName(context, JobWidgets.class);
                    jobName = "JobWidgets";
                }
            } else {
                componentName = new ComponentName(context, JobWidgets.class);
                jobName = "JobWidgets";
            }
            JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
            // Minimum latency is only a lower bound; the system may start the job later than
            // delay.
            builder.setMinimumLatency(delay);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                try {
                    jobScheduler.cancel(jobId);
                } catch (Exception e) {
                    AppUtils.logMessage("SimpleWidget", "error removing job");
                }
                jobScheduler.schedule(builder.build());
                AppUtils.logMessage("SimpleWidget", "job " + jobName + " planned to " + delay / 1000L + "s");
            } else {
                AppUtils.logMessage("SimpleWidget", "jobScheduler is null");
            }
        }
    }

    /**
     * Gives up on every unread template. Each is saved with sensor id 0 and time 0, which
     * drawWidget shows as sensor not found, and is marked read.
     */
    private static void markTransformsDone(Context context) {
        for (int i = 0; i < transformWidgets.size(); i++) {
            if (!transformWidgets.get(i).read) {
                DeviceItem templateItem = transformWidgets.get(i);
                templateItem.itemId = 0;
                templateItem.read = true;
                templateItem.time = 0L;
                saveDynamicWidget(context, templateItem);
            }
        }
    }

    /**
     * Rebuilds transformWidgets from nearby_widgets and resets the cursor to 0. Entries for
     * widgets that are no longer bound are removed from both stores and do not become templates.
     * Both lists are cleared only when the store is non-empty and parses as an array.
     */
    private static void loadNearbyWidgets(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        setNextTemplate(defaultSharedPreferences, 0);
        String nearbyJson = defaultSharedPreferences.getString("nearby_widgets", "");
        if (!nearbyJson.isEmpty()) {
            try {
                JSONArray nearbyWidgets = new JSONArray(nearbyJson);
                transformWidgets.clear();
                pendingWidgets.clear();
                for (int i = 0; i < nearbyWidgets.length(); i++) {
                    JSONObject widget = nearbyWidgets.getJSONObject(i);
                    int type = widget.getInt("type");
                    int widgetId = widget.getInt("id");
                    if (isWidgetPresent(context, widgetId)) {
                        DeviceItem deviceItem = new DeviceItem(0);
                        deviceItem.type = type;
                        deviceItem.name = widget.optString("caption", "");
                        deviceItem.read = false;
                        deviceItem.deviceId = widgetId;
                        // Transparency is folded into the colors on the parsed copy only, before
                        // they are copied. Missing colors default to black border and widget with
                        // white text, and a missing kind defaults to 1.
                        JSONObject withoutTransparency = removeTransparency(widget);
                        deviceItem.publicFlag = withoutTransparency.optInt("kind", 1);
                        deviceItem.liked = withoutTransparency.optInt("colorBorder", Color.BLACK);
                        deviceItem.uptime = withoutTransparency.optInt("colorText", Color.WHITE);
                        deviceItem.favorite = withoutTransparency.optInt("colorWidget", Color.BLACK);
                        transformWidgets.add(deviceItem);
                    } else {
                        removeNearbyWidget(defaultSharedPreferences, widgetId);
                    }
                }
            } catch (JSONException unused) {
                AppUtils.logMessage("SimpleWidget", "json error in transform widgets");
            }
        }
    }

    /**
     * Rewrites simple_widgets without any entry for widgetId, removing duplicates as well. An
     * entry without id throws and leaves the store unchanged.
     */
    private static void removeSimpleWidget(SharedPreferences sharedPreferences, int widgetId) {
        String simpleJson = sharedPreferences.getString("simple_widgets", "");
        if (!simpleJson.isEmpty()) {
            try {
                JSONArray simpleWidgets = new JSONArray(simpleJson);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < simpleWidgets.length(); i++) {
                    JSONObject widget = simpleWidgets.getJSONObject(i);
                    if (widget.getInt("id") != widgetId) {
                        kept.put(widget);
                    }
                }
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("simple_widgets", kept.toString());
                edit.apply();
            } catch (JSONException unused) {
                AppUtils.logMessage("SimpleWidget", "json error in delete simple widget");
            }
        }
    }

    /**
     * Writes a resolved nearby sensor as the simple_widgets entry for widget deviceId, replacing
     * any earlier entry for that widget. The caption comes from name, and name is then overwritten
     * with body before sli is serialized. The caller's item is changed by this. is_static is
     * false, so drawWidget may show the sensor's own name.
     */
    private static void saveDynamicWidget(Context context, DeviceItem deviceItem) {
        String valueText;
        String timeFormat;
        String dateFormat;
        String dateTimeFormat;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        removeSimpleWidget(defaultSharedPreferences, deviceItem.deviceId);
        String simpleJson = defaultSharedPreferences.getString("simple_widgets", "");
        try {
            JSONArray simpleWidgets;
            if (!simpleJson.isEmpty()) {
                simpleWidgets = new JSONArray(simpleJson);
            } else {
                simpleWidgets = new JSONArray();
            }
            JSONObject widget = new JSONObject();
            widget.put("id", deviceItem.deviceId);
            widget.put("sensor_id", deviceItem.itemId);
            widget.put("caption", deviceItem.name);
            widget.put("type", deviceItem.type);
            // trend is stored by sign only: 0.0 stores 0, positive 1, negative -1.
            if (deviceItem.trend == 0.0d) {
                widget.put("trend", 0);
            } else if (deviceItem.trend > 0.0d) {
                widget.put("trend", 1);
            } else {
                widget.put("trend", -1);
            }
            deviceItem.name = deviceItem.body;
            widget.put("sli", DeviceListParser.toJson(deviceItem));
            if (deviceItem.unit != null && deviceItem.unit.equals("°")) {
                valueText = AppUtils.formatRoundedValue(deviceItem.value, defaultSharedPreferences.getString("round_value_widget", "0"), defaultSharedPreferences.getBoolean("widget_need_plus", true));
            } else if (deviceItem.type == 10) {
                if (deviceItem.value == 0.0d) {
                    valueText = context.getResources().getString(R.string.swOff);
                } else {
                    valueText = " " + context.getResources().getString(R.string.swOn) + " ";
                }
            } else {
                valueText = AppUtils.formatRoundedValue(deviceItem.value, defaultSharedPreferences.getString("round_value_widget", "0"), false);
            }
            widget.put("value", valueText == null || valueText.isEmpty() || valueText.equals("+") ? "null" : valueText);
            widget.put("unit", deviceItem.unit);
            String appLanguage = AppUtils.getAppLanguage(context);
            if (!appLanguage.equals("ru") && !appLanguage.equals("uk")) {
                timeFormat = "h:mm a";
                dateFormat = "MM/dd";
                dateTimeFormat = "MM/dd h:mm a";
            } else {
                timeFormat = "HH:mm";
                dateFormat = "dd.MM";
                dateTimeFormat = "dd.MM HH:mm";
            }
            // The same 23-hour rule as in the sensorsValues handler, with publicFlag standing for
            // kind. A time of 0, as in a given-up template, is far older than 23 hours and shows a
            // date.
            if (System.currentTimeMillis() - deviceItem.changedTime * 1000L > 82800000L) {
                if (deviceItem.publicFlag == 2) {
                    widget.put("changed", AppUtils.formatDate(new Date(deviceItem.changedTime * 1000L), dateFormat));
                } else {
                    widget.put("changed", AppUtils.formatDate(new Date(deviceItem.changedTime * 1000L), dateTimeFormat));
                }
            } else {
                widget.put("changed", AppUtils.formatDate(new Date(deviceItem.changedTime * 1000L), timeFormat));
            }
            if (System.currentTimeMillis() - deviceItem.time * 1000L > 82800000L) {
                if (deviceItem.publicFlag == 2) {
                    widget.put("time", AppUtils.formatDate(new Date(deviceItem.time * 1000L), dateFormat));
                } else {
                    widget.put("time", AppUtils.formatDate(new Date(deviceItem.time * 1000L), dateTimeFormat));
                }
            } else {
                widget.put("time", AppUtils.formatDate(new Date(deviceItem.time * 1000L), timeFormat));
            }
            // update_time is the save time here, whereas the sensorsValues handler stores the
            // reading time.
            widget.put("update_time", System.currentTimeMillis());
            widget.put("is_static", false);
            widget.put("kind", deviceItem.publicFlag);
            widget.put("colorWidget", deviceItem.favorite);
            widget.put("colorBorder", deviceItem.liked);
            widget.put("colorText", deviceItem.uptime);
            simpleWidgets.put(widget);
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putString("simple_widgets", simpleWidgets.toString());
            edit.apply();
        } catch (JSONException unused) {
            AppUtils.logMessage("SimpleWidget", "json error in add dynamic");
        }
    }

    // Folds the stored transparency into the widget and border colors
    private static JSONObject removeTransparency(JSONObject entry) {
        // Changes and returns the same object. The transparency key is removed, so the folding
        // happens only once. Defaults of black colors and alpha 255 apply to missing keys.
        if (entry.has("transparency")) {
            int colorWidget = entry.optInt("colorWidget", Color.BLACK);
            int colorBorder = entry.optInt("colorBorder", Color.BLACK);
            int transparency = entry.optInt("transparency", 255);
            int border = AppUtils.withAlpha(colorBorder, transparency);
            int widget = AppUtils.withAlpha(colorWidget, transparency);
            entry.remove("transparency");
            try {
                entry.put("colorWidget", widget);
                entry.put("colorBorder", border);
            } catch (JSONException unused) {
                AppUtils.logMessage("SimpleWidget", "json error in removeTransparency");
            }
        }
        return entry;
    }

    private static void refreshOnFirstWidget(Context context) {
        scheduleUpdates(context, PreferenceManager.getDefaultSharedPreferences(context), "FirstWidget", false);
    }

    /**
     * Empty strings are what every reader treats as having no widgets.
     */
    private static void clearGlobal(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("simple_widgets", "");
        edit.putString("nearby_widgets", "");
        edit.apply();
    }

    /**
     * Removes widgetId from both stores, simple_widgets first. An entry without id makes the
     * nearby rewrite throw and leaves that store unchanged.
     */
    private static void removeNearbyWidget(SharedPreferences sharedPreferences, int widgetId) {
        removeSimpleWidget(sharedPreferences, widgetId);
        String nearbyJson = sharedPreferences.getString("nearby_widgets", "");
        if (!nearbyJson.isEmpty()) {
            try {
                JSONArray nearbyWidgets = new JSONArray(nearbyJson);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < nearbyWidgets.length(); i++) {
                    JSONObject widget = nearbyWidgets.getJSONObject(i);
                    if (widgetId != widget.getInt("id")) {
                        kept.put(widget);
                    }
                }
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("nearby_widgets", kept.toString());
                edit.apply();
            } catch (JSONException unused) {
                AppUtils.logMessage("SimpleWidget", "json error in delete nearby widget");
            }
        }
    }

    /**
     * True only when nearby_widgets parses as a non-empty array; a parse error counts as none.
     */
    private static boolean isNearbyPresent(SharedPreferences sharedPreferences) {
        String nearbyJson = sharedPreferences.getString("nearby_widgets", "");
        boolean present = false;
        if (!nearbyJson.isEmpty()) {
            try {
                if (new JSONArray(nearbyJson).length() > 0) {
                    present = true;
                }
            } catch (JSONException unused) {
                AppUtils.logMessage("SimpleWidget", "json error in delete nearby widget");
            }
        }
        return present;
    }

    /**
     * True when the last nearby answer is more than three hours (10,800,000 ms) old. It is also
     * true when no answer was ever stamped, since 0 gives a huge age, and when the stamp lies in
     * the future, for example after a clock change.
     */
    private static boolean isWidgetOutdated(SharedPreferences sharedPreferences) {
        long invalidated = sharedPreferences.getLong("widget_invalidate", 0L);
        long age = System.currentTimeMillis() - invalidated;
        return age > 10800000L || age < 0L;
    }

    private static void markWidgetInvalidated(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putLong("widget_invalidate", System.currentTimeMillis()).apply();
    }

    /**
     * Draws widget widgetId from its simple_widgets entry. No entry, or a store that does not parse,
     * gives the empty placeholder, which sends new_widget on tap. Once the entry is found, a JSON
     * error while drawing leaves the widget as it was. The last argument goes straight to the
     * drawing helper.
     */
    private static void drawWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sharedPreferences, int widgetId, boolean showRefreshIcon) {
        String simpleJson = sharedPreferences.getString("simple_widgets", "");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.simple_widget_new);
        boolean widgetFound = false;
        if (!simpleJson.isEmpty()) {
            JSONObject widget = null;
            try {
                JSONArray simpleWidgets = new JSONArray(simpleJson);
                for (int i = 0; i < simpleWidgets.length(); i++) {
                    JSONObject item = simpleWidgets.getJSONObject(i);
                    if (item.getInt("id") == widgetId) {
                        widget = item;
                        break;
                    }
                }
            } catch (JSONException unused) {
                AppUtils.logMessage("SimpleWidget", "json error in update widgets");
            }
            if (widget != null) {
                widgetFound = true;
                try {
                    int textColor = Color.WHITE;
                    if (widget.has("colorText")) {
                        textColor = widget.getInt("colorText");
                    }
                    // Folding changes only this parsed copy; the stored entry keeps its key until
                    // handleServerAnswer rewrites it.
                    if (widget.has("transparency")) {
                        widget = removeTransparency(widget);
                    }
                    int colorWidget = Color.BLACK;
                    int colorBorder = Color.BLACK;
                    // Both colors must be present; if either is missing, both stay black.
                    if (widget.has("colorWidget") && widget.has("colorBorder")) {
                        colorWidget = widget.getInt("colorWidget");
                        colorBorder = widget.getInt("colorBorder");
                    }
                    int kind = widget.optInt("kind", 1);
                    int colorOn = Color.GRAY;
                    Bitmap bitmap;
                    // Command widget: a tap sends execute_command with the command id. Using
                    // widgetId as the request code keeps each widget's PendingIntent separate.
                    if (widget.has("cmd_id")) {
                        Command command = CommandHelper.getCommandById(sharedPreferences, widget.getInt("cmd_id"));
                        String caption;
                        String time;
                        int colorOff;
                        int state;
                        // A command that no longer exists is drawn as a gray invalid entry with no
                        // tap action.
                        if (command == null) {
                            time = "";
                            textColor = Color.GRAY;
                            colorOff = Color.GRAY;
                            state = 1;
                            caption = "invalid command";
                        } else {
                            Intent commandIntent = new Intent(context, SimpleWidgetClass.class);
                            commandIntent.setAction("execute_command");
                            commandIntent.putExtra("cmd_id", command.id);
                            commandIntent.putExtra("widgetID", widgetId);
                            remoteViews.setOnClickPendingIntent(R.id.widgetLayout_new, PendingIntent.getBroadcast(context, widgetId, commandIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            String storedCaption = widget.optString("caption", "");
                            colorOn = widget.optInt("colorOn", Color.GREEN);
                            colorOff = widget.optInt("colorOff", -6381922);
                            // Type-1 commands show the caption and the time, or the change time
                            // when show_changed_time is on and one is stored. Any stored value
                            // other than the off label counts as on. Other command types draw no
                            // caption and put the stored caption in the time slot.
                            if (command.cmdType == 1) {
                                time = !sharedPreferences.getBoolean("show_changed_time", false)
                                        ? widget.optString("time", "")
                                        : widget.optString("changed", "").isEmpty()
                                        ? widget.optString("time", "")
                                        : widget.optString("changed", "");
                                state = !widget.getString("value").equals(context.getResources().getString(R.string.swOff)) ? 1 : 0;
                                caption = storedCaption;
                            } else {
                                caption = "";
                                time = storedCaption;
                                state = 1;
                            }
                        }
                        bitmap = AppUtils.drawSimpleWidget(context, kind, textColor, colorWidget, colorBorder, caption, time, colorOn, colorOff, state,
                                widget.optInt("img_kind", 0), showRefreshIcon, false);
                    } else {
                        boolean dynamic = false;
                        if (widget.has("is_static")) {
                            dynamic = !widget.getBoolean("is_static");
                        }
                        JSONObject sli = new JSONObject();
                        // Without sli a tap opens the main screen. With sli the widget opens the
                        // chart when sli has a nonzero id, and the setup label opens the config
                        // activity. The time label always sends new_widget for this widget, which
                        // forces a request.
                        if (!widget.has("sli")) {
                            remoteViews.setOnClickPendingIntent(R.id.widgetLayout_new,
                                    PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
                        } else {
                            sli = widget.getJSONObject("sli");
                            if (sli.optInt("id", 0) != 0) {
                                Intent chartIntent = new Intent(context, ChartActivity.class);
                                chartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                chartIntent.putExtra("sli", sli.toString());
                                remoteViews.setOnClickPendingIntent(R.id.widgetLayout_new, PendingIntent.getActivity(context, widgetId, chartIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT));
                            } else {
                                AppUtils.logMessage("SimpleWidget", "test");
                            }
                            Intent setupIntent = new Intent(context, SimpleWidgetConfigActivity.class);
                            setupIntent.putExtra("from_widget", widgetId);
                            setupIntent.putExtra("sli", sli.toString());
                            remoteViews.setOnClickPendingIntent(R.id.tvSetup, PendingIntent.getActivity(context, widgetId, setupIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                        Intent refreshIntent = new Intent(context, SimpleWidgetClass.class);
                        refreshIntent.setAction("new_widget");
                        refreshIntent.putExtra("widgetID", widgetId);
                        remoteViews.setOnClickPendingIntent(R.id.tvTime, PendingIntent.getBroadcast(context, widgetId, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT));
                        String caption;
                        // Dynamic widgets show the sensor's own name from sli while dyn_name is
                        // on, which is the default; static widgets keep the stored caption.
                        if (sli.has("name") && sharedPreferences.getBoolean("dyn_name", true) && dynamic) {
                            caption = sli.getString("name");
                        } else {
                            caption = widget.getString("caption");
                        }
                        // sensor_id 0, as saved by markTransformsDone, or a missing value shows
                        // the not-found text. The widget then gets the current time, gray text and
                        // no arrow.
                        boolean sensorFound = !widget.has("sensor_id") || widget.getInt("sensor_id") != 0;
                        String value;
                        if (!widget.has("value") || !sensorFound) {
                            value = context.getResources().getString(R.string.swSensorNotFound);
                            sensorFound = false;
                        } else {
                            value = "" + widget.getString("value");
                            // widget_no_caption, when present, takes precedence over
                            // widget_yes_caption. A caption can be hidden only when a value was
                            // found.
                            if (sharedPreferences.contains("widget_no_caption")) {
                                if (sharedPreferences.getBoolean("widget_no_caption", false)) {
                                    caption = "";
                                }
                            } else if (!sharedPreferences.getBoolean("widget_yes_caption", true)) {
                                caption = "";
                            }
                        }
                        String valueText = value.replace(',', '.');
                        String unit = widget.optString("unit", "");
                        boolean mainUnit = unit.equals("°") || unit.equals("%");
                        // degrees, percent and other one-letter units except "W" are glued to the value
                        if (!sharedPreferences.getBoolean("widget_show_units", false) && !mainUnit) {
                            unit = "";
                        } else if (mainUnit || (unit.length() <= 1 && !unit.equals("W"))) {
                            valueText = valueText + unit;
                            unit = "";
                        }
                        int trend = sharedPreferences.getBoolean("show_arrow", false) && sensorFound ? widget.optInt("trend", 0) : 0;
                        // The text turns gray once update_time is older than the staleness
                        // threshold. A missing update_time is read as 0 and is always stale.
                        int color = !isPeriodicUpdateDue(sharedPreferences, widget.optLong("update_time", 0L)) && sensorFound ? textColor : Color.GRAY;
                        String time;
                        if (!sensorFound) {
                            time = AppUtils.formatDate(new Date(), "HH:mm");
                        } else if (sharedPreferences.getBoolean("show_changed_time", false)) {
                            time = !widget.optString("changed", "").isEmpty() ? widget.optString("changed") : widget.optString("time");
                        } else {
                            time = widget.optString("time");
                        }
                        bitmap = AppUtils.drawDetailedWidget(context, kind, color, colorWidget, colorBorder, caption, valueText, time, unit, trend,
                                !sharedPreferences.getBoolean("bool_limitWidgetFont", true), showRefreshIcon);
                    }
                    // A null bitmap leaves the widget showing its previous picture.
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.ivSimpleWidget, bitmap);
                        appWidgetManager.updateAppWidget(widgetId, remoteViews);
                    }
                } catch (JSONException unused) {
                    AppUtils.logMessage("SimpleWidget", "json error in update widgets");
                }
            }
        }
        // All placeholders share request code 0 with no flags. A tap sends new_widget without
        // widgetID, which forces a request but no single-widget redraw.
        if (!widgetFound) {
            Intent intent = new Intent(context, SimpleWidgetClass.class);
            intent.setAction("new_widget");
            remoteViews.setOnClickPendingIntent(R.id.widgetLayout_new, PendingIntent.getBroadcast(context, 0, intent, 0));
            Bitmap emptyBitmap = AppUtils.drawDetailedWidget(context, 2, Color.GRAY, Color.BLACK, Color.BLACK, "",
                    context.getResources().getString(R.string.swEmptyText), "", "", 0, false, false);
            if (emptyBitmap != null) {
                remoteViews.setImageViewBitmap(R.id.ivSimpleWidget, emptyBitmap);
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
    }

    /**
     * At most every five minutes (300,000 ms), sends setName again for every calibration that
     * still has a name. A check that finds every name empty, or no calibrations at all, sets
     * sensors_name_checked and ends further checks. The check time is stored before the requests
     * go out, so a failing send still waits five minutes.
     */
    static void checkSensorNames(Context context, SharedPreferences sharedPreferences) {
        long currentTimeMillis = System.currentTimeMillis();
        if (!sharedPreferences.getBoolean("sensors_name_checked", false)
                && currentTimeMillis - sharedPreferences.getLong("sensors_time_checked", 0L) > 300000L) {
            List<Calibration> sensorSettings = SensorHelper.loadSensorSettings(sharedPreferences);
            sharedPreferences.edit().putLong("sensors_time_checked", currentTimeMillis).apply();
            boolean allEmpty = true;
            for (Calibration calibration : sensorSettings) {
                if (!calibration.name.isEmpty()) {
                    renameDevice(context, calibration.name, calibration.id);
                    allEmpty = false;
                }
            }
            sharedPreferences.edit().putBoolean("sensors_name_checked", allEmpty).apply();
        }
    }

    /**
     * setName request for one sensor, built with 25 and the sensor id. The resultType 25 handler
     * matches errorNumber against calibration ids. Unlike the other requests here, it passes false
     * as the last sendRequest argument.
     */
    static void renameDevice(Context context, String name, int sensorId) {
        try {
            JSONObject request = new JSONObject();
            request.put("cmd", "setName");
            request.put("uuid", AppUtils.getUuidHash(context));
            request.put("api_key", "API_KEY_PLACEHOLDER");
            request.put("id", sensorId);
            request.put("name", name);
            ServerMessage serverMessage = new ServerMessage(request.toString(), "HttpSWCActivity", 25, sensorId, 0L, "");
            if (!serverMessage.request.isEmpty()) {
                RequestSender.sendRequest(context, serverMessage, false);
            }
        } catch (JSONException unused) {
            AppUtils.logMessage("SimpleWidget", "json error in rename device");
        }
    }
}
