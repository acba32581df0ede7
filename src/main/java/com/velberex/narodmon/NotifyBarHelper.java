/*
 * Keeps a set of sensor readings shown as notifications, stored as a JSON array of serialized
 * DeviceItem entries under the "notifyBarValues" preference. addToBar appends an entry and then
 * calls updateBarValue to post its notification. updateBarValue and refreshBar write newer values
 * and times into the stored entries and re-post notifications: tapping opens ChartActivity, and
 * the remove action broadcasts to SimpleWidgetClass. removeFromBar cancels the notification and
 * drops matching entries. isInBar, exportAlerts, getBarSensorIds and getMissingIds only read the
 * stored array.
 */
package com.velberex.narodmon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotifyBarHelper {

    static void addToBar(Context context, DeviceItem item) {
        // Only itemType 0 is accepted; any other type returns without touching preferences or
        // notifications.
        if (item.itemType == 0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String NotifyBarValues = sharedPref.getString("notifyBarValues", "");
            try {
                JSONArray notifyBarValuesJson;
                // An empty string means nothing has been stored yet, so a new array is started
                // instead of parsing.
                if (NotifyBarValues.equals("")) {
                    notifyBarValuesJson = new JSONArray();
                } else {
                    notifyBarValuesJson = new JSONArray(NotifyBarValues);
                }
                JSONObject item_to_json = DeviceListParser.toJson(item);
                // A sensor already in the bar is appended again here; removeFromBar later drops
                // every entry with that id.
                if (item_to_json != null)
                    notifyBarValuesJson.put(item_to_json);
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString("notifyBarValues", notifyBarValuesJson.toString());
                sharedPrefEditor.apply();
                // apply updates the in-memory preferences at once, so updateBarValue reads the
                // array that includes the new entry and posts its notification.
                updateBarValue(context, item.itemId, item.value, item.time);
            } catch (JSONException e) {
                AppUtils.logMessage("NotifyBarHelper", "json error in addSensorToBar");
            }
        }
    }

    static void removeFromBar(Context context, int sensorId) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The notification is cancelled before the stored list is read, so it goes away even when
        // the list is empty or cannot be parsed.
        AlertHelper.cancelNotification(context, sensorId);

        String NotifyBarValues = sharedPref.getString("notifyBarValues", "");
        if (!NotifyBarValues.isEmpty()) {
            try {
                final JSONArray notifyBarValuesJson = new JSONArray(NotifyBarValues);
                final JSONArray newNotifyBarValuesJson = new JSONArray();

                JSONObject item_json;
                DeviceItem item;
                for (int i = 0; i < notifyBarValuesJson.length(); i++) {
                    item_json = notifyBarValuesJson.getJSONObject(i);
                    item = DeviceListParser.fromJson(item_json);
                    // Entries that fromJson cannot turn into an item are left out of the rewritten
                    // array, as are all entries whose itemId equals sensorId.
                    if (item != null) {
                        if (item.itemId != sensorId) {
                            newNotifyBarValuesJson.put(item_json);
                        }
                    }
                }
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString("notifyBarValues", newNotifyBarValuesJson.toString());
                sharedPrefEditor.apply();
            } catch (JSONException e) {
                AppUtils.logMessage("NotifyBarHelper", "json error in addSensorToBar");
            }
        }
    }

    static boolean isInBar(Context context, int sensorId) {
        // Stays false for an empty or unparseable list or when no entry matches; the loop stops at
        // the first match.
        boolean isInBar = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String NotifyBarValues = sharedPref.getString("notifyBarValues", "");
        if (!NotifyBarValues.isEmpty()) {
            try {
                final JSONArray notifyBarValuesJson = new JSONArray(NotifyBarValues);
                DeviceItem item;
                for (int i = 0; i < notifyBarValuesJson.length(); i++) {
                    item = DeviceListParser.fromJson(notifyBarValuesJson.getJSONObject(i));
                    if (item != null) {
                        if (item.itemId == sensorId) {
                            isInBar = true;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                AppUtils.logMessage("NotifyBarHelper", "json error in addSensorToBar");
            }
        }
        return isInBar;
    }

    /**
     * Rewrites the stored array, re-posting the notification for entries whose itemId equals
     * sensorId; value and time are replaced only when the stored time differs, but the
     * notification is posted either way.
     */
    static void updateBarValue(Context context, int sensorId, double value, long time) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String NotifyBarValues = sharedPref.getString("notifyBarValues", "");
        if (!NotifyBarValues.isEmpty()) {
            try {
                final JSONArray notifyBarValuesJson = new JSONArray(NotifyBarValues);
                final JSONArray newNotifyBarValuesJson = new JSONArray();

                JSONObject item_json;
                DeviceItem item;
                for (int i = 0; i < notifyBarValuesJson.length(); i++) {
                    item_json = notifyBarValuesJson.getJSONObject(i);
                    item = DeviceListParser.fromJson(item_json);
                    if (item != null) {
                        if (item.itemId == sensorId) {
                            if (item.time != time) {
                                item.value = value;
                                item.time = time;
                                item_json = DeviceListParser.toJson(item);
                            }
                            Intent chartIntent = new Intent(context, ChartActivity.class);
                            chartIntent.putExtra("sli", item_json.toString());
                            // The request code is the itemId with FLAG_UPDATE_CURRENT, so each
                            // sensor keeps one chart intent and one remove intent whose extras are
                            // replaced on every call.
                            PendingIntent chartPendingIntent = PendingIntent.getActivity(context,
                                    item.itemId,
                                    chartIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // The remove action is a broadcast to SimpleWidgetClass carrying the
                            // sensor id under "id".
                            Intent removeIntent = new Intent(context, SimpleWidgetClass.class);
                            removeIntent.setAction("delete_value_from_bar");
                            removeIntent.putExtra("id", item.itemId);
                            PendingIntent removePendingIntent = PendingIntent.getBroadcast(context,
                                    item.itemId,
                                    removeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // Day-first 24-hour pattern for "ru" and "uk", month-first 12-hour
                            // pattern for every other language.
                            String dateTimePattern = "MM/dd/yyyy h:mm a";
                            if (AppUtils.getAppLanguage(context).equals("ru") || AppUtils.getAppLanguage(context).equals("uk"))
                                dateTimePattern = "dd.MM.yyyy HH:mm";

                            AppUtils.logMessage("NotifyBarHelper", "try to show notify");

                            // time is in seconds and is multiplied by 1000 for Date; the
                            // notification id is sensorId.
                            AlertHelper.showValueNotification(context, chartPendingIntent, removePendingIntent, item.value , item.type, item.name,
                                    AppUtils.formatDate(new Date(time * 1000L), dateTimePattern), sensorId);
                        }
                        // Every parsed entry is written back, changed or not; only unparseable
                        // ones are lost.
                        newNotifyBarValuesJson.put(item_json);
                    }
                }
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString("notifyBarValues", newNotifyBarValuesJson.toString());
                sharedPrefEditor.apply();
            } catch (JSONException e) {
                AppUtils.logMessage("NotifyBarHelper", "json error in addSensorToBar");
            }
        }
    }

    /**
     * For each stored entry, scans all of itemsToCheck (which must not be null) and updates and
     * re-posts on every id match; two checked items with the same id cause two notifications, the
     * second compared against values already taken from the first.
     */
    static void refreshBar(Context context, List<DeviceItem> itemsToCheck) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String NotifyBarValues = sharedPref.getString("notifyBarValues", "");
        if (!NotifyBarValues.isEmpty()) {
            try {
                final JSONArray notifyBarValuesJson = new JSONArray(NotifyBarValues);
                final JSONArray newNotifyBarValuesJson = new JSONArray();

                JSONObject item_json;
                DeviceItem item;
                for (int i = 0; i < notifyBarValuesJson.length(); i++) {
                    item_json = notifyBarValuesJson.getJSONObject(i);
                    item = DeviceListParser.fromJson(item_json);
                    if (item != null) {
                        for (DeviceItem checkedItem : itemsToCheck) {
                            if (item.itemId == checkedItem.itemId) {
                                if (item.time != checkedItem.time) {
                                    item.value = checkedItem.value;
                                    item.time = checkedItem.time;
                                    item_json = DeviceListParser.toJson(item);
                                }
                                Intent chartIntent = new Intent(context, ChartActivity.class);
                                chartIntent.putExtra("sli", item_json.toString());
                                PendingIntent chartPendingIntent = PendingIntent.getActivity(context,
                                        item.itemId,
                                        chartIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Intent removeIntent = new Intent(context, SimpleWidgetClass.class);
                                removeIntent.setAction("delete_value_from_bar");
                                removeIntent.putExtra("id", item.itemId);
                                PendingIntent removePendingIntent = PendingIntent.getBroadcast(context,
                                        item.itemId,
                                        removeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                String dateTimePattern = "MM/dd/yyyy h:mm a";
                                if (AppUtils.getAppLanguage(context).equals("ru") || AppUtils.getAppLanguage(context).equals("uk"))
                                    dateTimePattern = "dd.MM.yyyy HH:mm";

                                AppUtils.logMessage("NotifyBarHelper", "try to show notify");

                                AlertHelper.showValueNotification(context, chartPendingIntent, removePendingIntent, item.value, item.type, item.name,
                                        AppUtils.formatTimestamp(checkedItem.time, dateTimePattern), checkedItem.itemId);
                            }
                        }
                        // Each parsed entry is kept, updated or not, so this pass never removes
                        // sensors from the bar.
                        newNotifyBarValuesJson.put(item_json);
                    }
                }
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                sharedPrefEditor.putString("notifyBarValues", newNotifyBarValuesJson.toString());
                sharedPrefEditor.apply();
            } catch (JSONException e) {
                AppUtils.logMessage("NotifyBarHelper", "json error in addSensorToBar");
            }
        }

    }

    /**
     * Adds each stored itemId to the caller's array through addIfAbsent; "[]" is skipped like the
     * empty string, and ids added before a JSON error stay in the array.
     */
    static void exportAlerts(Context context, JSONArray array) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String NotifyBarValues = sharedPref.getString("notifyBarValues", "");
        if (!NotifyBarValues.equals("") && !NotifyBarValues.equals("[]")) {
            try {
                JSONArray notifyBarValuesJson = new JSONArray(NotifyBarValues);
                DeviceItem item;
                for (int i = 0; i < notifyBarValuesJson.length(); i++) {
                    item = DeviceListParser.fromJson(notifyBarValuesJson.getJSONObject(i));
                    if (item != null)
                        AppUtils.addIfAbsent(array, item.itemId);
                }
            } catch (JSONException e) {
                AppUtils.logMessage("NotifyBarHelper", "json error in getAllAlerts");
            }
        }
    }

    /**
     * Same reading as exportAlerts but into a new list that keeps stored order and any repeated
     * ids.
     */
    private static List<Integer> getBarSensorIds(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        List<Integer> ids = new ArrayList<>();
        String NotifyBarValues = sharedPref.getString("notifyBarValues", "");
        if (!NotifyBarValues.equals("") && !NotifyBarValues.equals("[]")) {
            try {
                JSONArray notifyBarValuesJson = new JSONArray(NotifyBarValues);
                DeviceItem item;
                for (int i = 0; i < notifyBarValuesJson.length(); i++) {
                    item = DeviceListParser.fromJson(notifyBarValuesJson.getJSONObject(i));
                    if (item != null)
                        ids.add(item.itemId);
                }
            } catch (JSONException e) {
                AppUtils.logMessage("NotifyBarHelper", "json error in getAllAlerts");
            }
        }
        return ids;
    }

    /**
     * Returns bar ids that no item in items carries; sensorFound stays true until a match is seen.
     * Example: bar ids [3, 5] and item ids [5, 8] give [3], and a repeated bar id is reported once
     * per occurrence.
     */
    static List<Integer> getMissingIds(Context context, List<DeviceItem> items) {
        List<Integer> missingIds = new ArrayList<>();
        List<Integer> barSensorIds = getBarSensorIds(context);
        boolean sensorFound;
        for (int barId : barSensorIds) {
            sensorFound = true;
            for (DeviceItem item : items) {
                if (item.itemId == barId) {
                    sensorFound = false;
                }
            }
            if (sensorFound)
                missingIds.add(barId);
        }
        return missingIds;
    }
}
