/*
 * Stores user alert rules as one JSON array string under the "alerts" key in SharedPreferences and
 * tests incoming sensor readings against them. Each read or change parses that string again, and
 * each change rebuilds a new array and writes it back with apply(), so the string is the only
 * state the methods share. New ids are the lowest unused ones, found by scanning. When a reading
 * crosses a rule that has not fired yet, the stored fired flag and value are updated, a message
 * item is appended to the "notify_1" list, and one summary notification with the fixed id 9 can be
 * shown. A separate path posts an ongoing notification whose small icon is a drawable chosen by
 * name from a reading's type and value.
 */
package com.velberex.narodmon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no fields, so callers pass in the SharedPreferences or the
 * Context to work on.
 */
final class AlertHelper {

    // --- JSON conversion ---

    private static JSONObject alertToJson(AlertItem alert) {
        if (alert == null) return null;
        // These fallbacks write into the caller's own AlertItem, not a copy, so after serialising,
        // the item passed in has "" where it had null.
        if (alert.name == null) alert.name = "";
        if (alert.sensorName == null) alert.sensorName = "";
        if (alert.sensorUnit == null) alert.sensorUnit = "";
        if (alert.sound == null) alert.sound = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", alert.id);
            obj.put("sensorId", alert.sensorId);
            obj.put("sensorName", alert.sensorName);
            obj.put("sensorUnit", alert.sensorUnit);
            obj.put("name", alert.name);
            obj.put("alertType", alert.alertType);
            obj.put("upLevel", alert.upLevel);
            obj.put("lowLevel", alert.lowLevel);
            obj.put("lastCheck", alert.lastCheck);
            obj.put("showNotify", alert.showNotify);
            obj.put("isFire", alert.isFire);
            obj.put("value", alert.value);
            obj.put("sound", alert.sound);
            return obj;
        } catch (JSONException e) {
            AppUtils.logMessage("AlertHelper", "json error in alertToJson");
            return null;
        }
    }

    private static AlertItem alertFromJson(JSONObject obj) {
        if (obj == null) return null;
        AlertItem alert = new AlertItem();
        // A missing or negative id makes the entry unreadable here, so every reader below skips
        // it. removeAlert, removeAlertsForSensor and updateAlertState also leave such entries out
        // of the array they rebuild, so any of those calls deletes them from storage.
        alert.id = obj.optInt("id", -1);
        if (alert.id < 0) return null;
        alert.sensorId = obj.optInt("sensorId", 0);
        alert.sensorName = obj.optString("sensorName", "");
        alert.sensorUnit = obj.optString("sensorUnit", "");
        alert.name = obj.optString("name", "");
        alert.alertType = obj.optInt("alertType", 0);
        alert.upLevel = obj.optDouble("upLevel", 0.0);
        alert.lowLevel = obj.optDouble("lowLevel", 0.0);
        alert.lastCheck = obj.optLong("lastCheck", 0L);
        // A stored alert with no "showNotify" key still shows a system notification when it fires.
        alert.showNotify = obj.optBoolean("showNotify", true);
        alert.isFire = obj.optBoolean("isFire", false);
        alert.value = obj.optDouble("value", 0.0);
        alert.sound = obj.optString("sound", "");
        return alert;
    }

    // --- CRUD ---

    static boolean addAlert(SharedPreferences sp, AlertItem item) {
        // An id of -1 marks a new alert and gets the lowest free id. Any other id is treated as an
        // edit: the stored entry with that id is removed first and the item is then appended
        // again, so an edited alert moves to the end of the array.
        if (item.id == -1) {
            item.id = nextAlertId(sp);
        } else {
            removeAlert(sp, item.id);
        }
        if (item.id >= 0) {
            // This read sees the removal done just above, because apply() updates the in-memory
            // preference values at once and only writes to disk later.
            String commands_string = sp.getString("alerts", "");
            // Saving always clears the fired flag, so a new or edited rule fires again on the next
            // reading that breaks it, even if it was firing before.
            item.isFire = false; // fired state

            try {
                JSONArray commands_array;
                if (commands_string.equals(""))
                    commands_array = new JSONArray();
                else
                    commands_array = new JSONArray(commands_string);
                // An empty name is replaced by the generated rule text from buildAlertTitle, for
                // example the sensor name, " > " and the upper level with its unit for type 0.
                if (item.name.equals(""))
                    item.name = buildAlertTitle(item);
                JSONObject obj = alertToJson(item);
                if (obj != null) {
                    commands_array.put(obj);
                    SharedPreferences.Editor ed = sp.edit();
                    // The whole array, old entries plus the new one, replaces the stored string in
                    // a single write.
                    ed.putString("alerts", "" + commands_array.toString());
                    ed.apply();
                    return true;
                }
            } catch (JSONException e) {
                AppUtils.logMessage("AlertHelper", "json error in addCheck");
            }

        }
        return false;
    }

    /**
     * Deletes every entry with the given id by copying all other readable entries into a new
     * array. A parse error logs and leaves storage unchanged.
     */
    static void removeAlert(SharedPreferences sp, int id) {
        String commands_string = sp.getString("alerts", "");
        if (commands_string.equals(""))
            return;

        try {
            JSONArray commands_array = new JSONArray(commands_string);

            JSONArray comm_new = new JSONArray();
            for (int i = 0; i < commands_array.length(); i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                AlertItem g_item = alertFromJson(obj);
                if (g_item != null)
                    if (g_item.id != id) comm_new.put(obj);
            }
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("alerts", comm_new.toString());
            ed.apply();
        } catch (JSONException e) {
            AppUtils.logMessage("AlertHelper", "json error in removeAlert");
        }
    }

    /**
     * Looks only at the raw string and does not parse it, so any text other than "" or "[]" counts
     * as having alerts.
     */
    static boolean hasAlerts(SharedPreferences sp) {
        String commands_string = sp.getString("alerts", "");
        if (commands_string.isEmpty() || commands_string.equals("[]"))
            return false;
        else
            return true;
    }

    /**
     * Same rebuild as removeAlert, but it drops every alert bound to the sensor, however many
     * there are.
     */
    static void removeAlertsForSensor(SharedPreferences sp, int sensor_id) {
        String commands_string = sp.getString("alerts", "");
        if (commands_string.equals("")) {
            AppUtils.logMessage("AlertHelper", "RemoveCommand json is empty");
            return;
        }

        try {
            JSONArray commands_array = new JSONArray(commands_string);

            JSONArray comm_new = new JSONArray();
            for (int i = 0; i < commands_array.length(); i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                AlertItem g_item = alertFromJson(obj);
                if (g_item != null)
                    if (g_item.sensorId != sensor_id) comm_new.put(obj);
            }
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("alerts", comm_new.toString());
            ed.apply();
        } catch (JSONException e) {
            AppUtils.logMessage("AlertHelper", "json error in removeAlert");
        }
    }

    /**
     * Rewrites only the fired flag and last value of the alert with this id; all other readable
     * entries are copied unchanged, in the same order.
     */
    private static void updateAlertState(SharedPreferences sp, int alert_id, boolean new_fired_state, double new_value) {
        String commands_string = sp.getString("alerts", "");
        if (commands_string.equals("")) {
            AppUtils.logMessage("AlertHelper", "RemoveCommand json is empty");
            return;
        }

        try {
            JSONArray commands_array = new JSONArray(commands_string);

            JSONArray comm_new = new JSONArray();
            int size = commands_array.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                AlertItem g_item = alertFromJson(obj);
                if (g_item != null)
                    if (g_item.id == alert_id) {
                        g_item.isFire = new_fired_state;
                        g_item.value = new_value;
                        // Serialising again also turns null strings on this entry into "", as
                        // alertToJson does for every item.
                        obj = alertToJson(g_item);
                        comm_new.put(obj);
                    } else
                        comm_new.put(obj);
            }
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("alerts", comm_new.toString());
            ed.apply();
        } catch (JSONException e) {
            AppUtils.logMessage("AlertHelper", "json error in removeAlert");
        }
    }

    /**
     * Returns a new list every time, in stored order. If parsing fails partway, the alerts read
     * before the error are still returned.
     */
    static List<AlertItem> getAllAlerts(SharedPreferences sp) {
        List<AlertItem> list = new ArrayList<>();
        list.clear();
        String commands_string = sp.getString("alerts", "");
        if (commands_string.equals(""))
            return list;

        try {

            JSONArray commands_array = new JSONArray(commands_string);
            for (int i = 0; i < commands_array.length(); i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                AlertItem g_item = alertFromJson(obj);
                if (g_item != null) list.add(g_item);
            }
        } catch (JSONException e) {
            AppUtils.logMessage("AlertHelper", "json error in getAllAlerts");
        }
        return list;
    }

    /**
     * Adds each readable alert's sensor id to the caller's array through AppUtils.addIfAbsent.
     * Nothing is returned; the caller's array is the result.
     */
    static void collectSensorIds(SharedPreferences sp, JSONArray idsArray) {
        String commands_string = sp.getString("alerts", "");
        if (commands_string.equals("") || commands_string.equals("[]"))
            return;
        try {
            JSONArray commands_array = new JSONArray(commands_string);
            for (int i = 0; i < commands_array.length(); i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                AlertItem g_item = alertFromJson(obj);
                if (g_item != null) AppUtils.addIfAbsent(idsArray, g_item.sensorId);
            }
        } catch (JSONException e) {
            AppUtils.logMessage("AlertHelper", "json error in getAllAlerts");
        }
    }

    /**
     * Reads "sensorId" straight from the JSON and does not use alertFromJson, so entries without a
     * valid id are included too. Duplicates are kept, and a missing sensorId gives 0.
     */
    static List<Integer> getAlertSensorIds(SharedPreferences sp) {
        String commands_string = sp.getString("alerts", "");
        List<Integer> list = new ArrayList<>();
        if (commands_string.equals("") || commands_string.equals("[]"))
            return list;
        try {
            JSONArray commands_array = new JSONArray(commands_string);
            for (int i = 0; i < commands_array.length(); i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                int sensor_id = obj.optInt("sensorId", 0);
                list.add(sensor_id);
            }
        } catch (JSONException e) {
            AppUtils.logMessage("AlertHelper", "json error in getAllAlerts");
        }
        return list;
    }

    /**
     * Returns sensor ids that have an alert but match no itemId in notify_data. Example: alerts on
     * sensors 5, 7 and 5, with notify_data itemIds {7}, give [5, 5]. Here "found" is true when
     * there is no match.
     */
    static List<Integer> getSensorIdsWithoutNotify(SharedPreferences sp, List<DeviceItem> notify_data) {
        List<Integer> list = new ArrayList<>();

        List<Integer> arr = getAlertSensorIds(sp);
        for (int sens_id : arr) {
            boolean found = true;
            for (DeviceItem notify_item : notify_data) {
                if (notify_item.itemId == sens_id) found = false;
            }
            if (found) list.add(sens_id);
        }
        return list;
    }

    /**
     * Stops at the first readable alert bound to the sensor. A parse error is treated as having no
     * alert.
     */
    static boolean hasAlertForSensor(SharedPreferences sp, int sensor_id) {
        String commands_string = sp.getString("alerts", "");
        if (commands_string.equals(""))
            return false;

        try {
            JSONArray commands_array = new JSONArray(commands_string);
            for (int i = 0; i < commands_array.length(); i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                AlertItem g_item = alertFromJson(obj);
                if (g_item != null)
                    if (g_item.sensorId == sensor_id)
                        return true;
            }
        } catch (JSONException e) {
            AppUtils.logMessage("AlertHelper", "json error in isSensorHasAlert");
            return false;
        }

        return false;
    }

    /**
     * Unlike the other readers, a parse error here erases the whole stored alert list by writing
     * "" under "alerts".
     */
    static AlertItem getAlertById(SharedPreferences sp, int alert_id) {
        String commands_string = sp.getString("alerts", "");
        if (commands_string.equals(""))
            return null;

        try {
            JSONArray commands_array = new JSONArray(commands_string);
            for (int i = 0; i < commands_array.length(); i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                AlertItem g_item = alertFromJson(obj);
                if (g_item != null)
                    if (g_item.id == alert_id)
                        return g_item;
            }
        } catch (JSONException e) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("alerts", "");
            ed.apply();
            AppUtils.logMessage("AlertHelper", "json error in getAlert");
            return null;
        }

        return null;
    }

    /**
     * Returns the first alert in stored order for the sensor, even when several exist. A parse
     * error also erases the stored list.
     */
    static AlertItem getAlertForSensor(SharedPreferences sp, int sensor_id) {
        String commands_string = sp.getString("alerts", "");
        if (commands_string.equals(""))
            return null;

        try {
            JSONArray commands_array = new JSONArray(commands_string);
            for (int i = 0; i < commands_array.length(); i++) {
                JSONObject obj = commands_array.getJSONObject(i);
                AlertItem g_item = alertFromJson(obj);
                if (g_item != null)
                    if (g_item.sensorId == sensor_id)
                        return g_item;
            }
        } catch (JSONException e) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("alerts", "");
            ed.apply();
            AppUtils.logMessage("AlertHelper", "json error in getAlert");
            return null;
        }

        return null;
    }

    /**
     * Returns the lowest non-negative id that getAlertById cannot find. Each probe parses the
     * whole array again. Example: stored ids 0, 1 and 3 give 2. If the stored string cannot be
     * parsed, the first probe erases it and 0 is returned.
     */
    private static int nextAlertId(SharedPreferences sp) {
        for (int i = 0; i < Integer.MAX_VALUE; i++)
            if (getAlertById(sp, i) == null) return i;
        return -1;
    }

    // --- Alert checking ---

    static void checkSensorAlerts(Context mContext, SharedPreferences sp, int sensor_id, double value) {
        List<AlertItem> all_alerts = getAllAlerts(sp);
        if (all_alerts.size() == 0) return;

        for (int j = 0; j < all_alerts.size(); j++) {
            AlertItem alert = all_alerts.get(j);
            // This test depends only on sensor_id, not on the current alert, so it gives the same
            // answer on every pass of the loop.
            if (hasAlertForSensor(sp, sensor_id)) {
                int event = evaluateAlert(alert, sensor_id, value);

                if (event != -1) {
                    // Fires only on the change from not fired to fired. Readings that stay out of
                    // bounds after that add no more notifications until the alert recovers.
                    if (event == 1 && !alert.isFire) { // alert exec with this sensor
                        // add alert
                        AppUtils.logMessage("AlertHelper", "event fired!");
                        updateAlertState(sp, alert.id, true, value);
                        // The local copy gets the reading so that the notification text built from
                        // it shows the value that triggered the alert.
                        alert.value = value;

                        fireAlertNotification(mContext, sp, alert);
                    }

                } else {
                    // A result of -1 means the rule's own sensor is back within bounds. Clearing
                    // the flag allows the next crossing to fire again, and the recovery value is
                    // stored as well.
                    if (alert.isFire) { // event recovered
                        // reset alert
                        AppUtils.logMessage("AlertHelper", "event return to bounds");
                        updateAlertState(sp, alert.id, false, value);
                    }
                }
            }
        }
    }

    /**
     * Same logic as checkSensorAlerts, but it uses the list the caller passes in and does not read
     * storage. Only alerts bound to this sensor are checked. State changes go to storage; on the
     * list item only the value is set on firing.
     */
    static void checkAlertsForSensor(Context mContext, SharedPreferences sp, List<AlertItem> all_alerts, int sensor_id, double value) {
        if (all_alerts.size() == 0) return;

        final int len = all_alerts.size();
        for (int j = 0; j < len; j++) {
            AlertItem alert = all_alerts.get(j);
            if (alert.sensorId == sensor_id) {
                int event = evaluateAlert(alert, sensor_id, value);

                if (event != -1) {
                    if (event == 1 && !alert.isFire) { // alert exec with this sensor
                        // add alert
                        AppUtils.logMessage("AlertHelper", "event fired!");
                        updateAlertState(sp, alert.id, true, value);
                        alert.value = value;

                        fireAlertNotification(mContext, sp, alert);
                    }

                } else {
                    if (alert.isFire) { // event recovered
                        // reset alert
                        AppUtils.logMessage("AlertHelper", "event return to bounds");
                        updateAlertState(sp, alert.id, false, value);
                    }
                }
            }
        }
    }

    /**
     * Comparisons are strict, so a reading equal to a level never triggers. Example: type 0 with
     * upLevel 30 gives 1 for 30.5 and -1 for 30. Type 3 with levels 10 and 20 gives 1 for 15.
     * Types 2 and 3 use both levels; an unknown type always gives -1.
     */
    private static int evaluateAlert(AlertItem alert, int sensorId, double value) {
        // 1 -- it's alert, -1 -- it's not, 0 -- other sensor
        if (alert.sensorId == sensorId)
            switch (alert.alertType) {
                case 0:    // top type
                    if (alert.upLevel < value) return 1;
                    break;
                case 1:    // low type
                    if (alert.lowLevel > value) return 1;
                    break;
                case 2:    // out range type
                    if (alert.lowLevel > value || alert.upLevel < value) return 1;
                    break;
                case 3:    // in range type
                    if (alert.lowLevel < value && alert.upLevel > value) return 1;
                    break;
            }
        else
            return 0;

        return -1;
    }

    // --- Notifications ---

    static List<DeviceItem> toNotifyItems(List<AlertItem> l) {
        // Each alert maps to an item carrying its id and its generated rule as address.
        List<DeviceItem> res = new ArrayList<>();
        // Each alert maps to its own new DeviceItem, in the same order as the input list.
        res.clear();
        for (int i = 0; i < l.size(); i++) {
            DeviceItem item = new DeviceItem(8);
            AlertItem alert = l.get(i);
            item.name = alert.name;
            // The rule text is rebuilt from the levels every time, even when the alert has a
            // custom name.
            item.address = buildAlertTitle(alert);
            item.itemId = alert.id;

            res.add(item);
        }
        return res;
    }

    /**
     * Levels are formatted by AppUtils.formatRoundedValue with "1" as the rounding argument, and
     * the unit is appended directly. Example for type 1: sensor "Temp", lowLevel -5 and unit "°C"
     * give "Temp < ", the formatted -5, then "°C". Types 2 and 3 put upLevel before the sensor
     * name and lowLevel after it. Unknown types use the type 0 form.
     */
    private static String buildAlertTitle(AlertItem a) {
        String res;
        String unit = a.sensorUnit;
        if (unit == null) unit = "";

        switch (a.alertType) {
            case 0:
                res = a.sensorName + " > " + AppUtils.formatRoundedValue(a.upLevel, "1", false) + unit;
                break;
            case 1:
                res = a.sensorName + " < " + AppUtils.formatRoundedValue(a.lowLevel, "1", false) + unit;
                break;
            case 2:
                res = AppUtils.formatRoundedValue(a.upLevel, "1", false) + unit + " < " + a.sensorName + " < " + AppUtils.formatRoundedValue(a.lowLevel, "1", false) + unit;
                break;
            case 3:
                res = AppUtils.formatRoundedValue(a.upLevel, "1", false) + unit + " > " + a.sensorName + " > " + AppUtils.formatRoundedValue(a.lowLevel, "1", false) + unit;
                break;
            default:
                res = a.sensorName + " > " + AppUtils.formatRoundedValue(a.upLevel, "1", false) + unit;
                break;
        }
        return res;
    }

    /**
     * Turns a fired alert into a message item, appends it to the "notify_1" list, and then may
     * refresh the summary notification. Nothing happens if nextNotifyId returns -1.
     */
    private static void fireAlertNotification(Context mContext, SharedPreferences sp, AlertItem a) {
        AppUtils.logMessage("AlertHelper", "add event");
        int uniq_id = nextNotifyId(sp);
        if (uniq_id != -1) {
            String notify_text = buildNotifyText(mContext, a);

            DeviceItem msg_notify = new DeviceItem(3);
            msg_notify.itemId = uniq_id;
            // Time is kept in whole seconds and multiplied back to milliseconds below to build the
            // date text stored in address.
            msg_notify.time = System.currentTimeMillis() / 1000;
            msg_notify.name = a.name;
            if (msg_notify.name.equals("")) msg_notify.name = buildAlertTitle(a);
            msg_notify.body = notify_text;
            // mine = 1 makes buildNotifyIntents pick this item. control becomes the m_type of
            // showNotification, where 1 selects the warning icon and the trigger sound.
            msg_notify.mine = 1;
            msg_notify.control = 1;
            msg_notify.address = AppUtils.formatDate(new Date(msg_notify.time * 1000), "dd.MM.yyyy HH:mm");
            // The alert's own sound is kept in unit. showNotification uses it as the sound URI and
            // falls back to a preference only when it is empty.
            msg_notify.unit = a.sound;

            String commands_string = sp.getString("notify_1", "");
            try {
                String new_notify;
                // If the append throws, "notify_1" is not rewritten, but the notification below
                // can still be shown from the old list.
                new_notify = AppUtils.appendItemJson(msg_notify, commands_string);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("notify_1", new_notify);
                ed.apply();
            } catch (JSONException e) {
                AppUtils.logMessage("Message", "json error when add notify");
            }

            // The shown notification summarises the whole "notify_1" list, not just this alert.
            if (a.showNotify) showNotifications(mContext);
        }
    }

    /**
     * Returns the lowest non-negative itemId not used in the "notify_1" list; an empty list gives
     * 0. Example: ids 0 and 2 give 1.
     */
    private static int nextNotifyId(SharedPreferences sp) {
        List<DeviceItem> items = AppUtils.parseDeviceList(sp.getString("notify_1", ""));
        if (items.size() == 0) return 0;
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            boolean ok = true;
            for (int j = 0; j < items.size(); j++)
                if (items.get(j).itemId == i) ok = false;
            if (ok) return i;
        }
        return -1;
    }

    private static String buildNotifyText(Context mContext, AlertItem a) {
        Resources res = mContext.getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Levels use the user's "round_value_list" preference (default "4"), while the reading in
        // notify_add is always formatted with "1".
        String high_val = AppUtils.formatRoundedValue(a.upLevel, sp.getString("round_value_list", "4"), false);
        String lower_val = AppUtils.formatRoundedValue(a.lowLevel, sp.getString("round_value_list", "4"), false);
        // The text is built as prefix, sensor name, rule wording with levels and units, and then
        // the ending with the reading.
        String notification_buff = res.getString(R.string.alCommon1) + a.sensorName;
        String unit = a.sensorUnit;
        String notify_add = ". " + res.getString(R.string.alEnding) + " " + AppUtils.formatRoundedValue(a.value, "1", false) + a.sensorUnit + ".";
        if (unit == null) unit = "";

        switch (a.alertType) {
            case 0:
                notification_buff = notification_buff + res.getString(R.string.alUpLevel) + " " + high_val + unit + notify_add;
                break;
            case 1:
                notification_buff = notification_buff + res.getString(R.string.alLowLevel) + " " + lower_val + unit + notify_add;
                break;
            case 2:
                // Both range types print the lower level first and the upper level second; only
                // the wording string differs.
                notification_buff = notification_buff + res.getString(R.string.alOutRange) + " " + lower_val + unit + " " + res.getString(R.string.alCommonRangeTo) + " " + high_val + unit + notify_add;
                break;
            case 3:
                notification_buff = notification_buff + res.getString(R.string.alInRange) + " " + lower_val + unit + " " + res.getString(R.string.alCommonRangeTo) + " " + high_val + unit + notify_add;
                break;
            default:
                notification_buff = notification_buff + res.getString(R.string.alUpLevel) + " " + high_val + unit + notify_add;
                break;
        }
        return notification_buff;
    }

    // --- Notifications show ---

    static void showNotifications(Context context) {
        // Reads "notify_1" from the default SharedPreferences. Only a non-empty list leads to a
        // notification.
        List<DeviceItem> notify_items = AppUtils.parseDeviceList(PreferenceManager.getDefaultSharedPreferences(context).getString("notify_1", ""));
        if (notify_items.size() > 0) { // show notify (from show command)
            AppUtils.AlertCounts counts = AppUtils.countUnread(notify_items);
            NotifyIntents intents = buildNotifyIntents(context, notify_items);
            if (intents.item.unit == null) intents.item.unit = "";
            // The title comes from the item chosen by buildNotifyIntents, its control value sets
            // the icon and sound type, and the badge number is the sum of both unread counts from
            // countUnread. If that item has no name, showNotification returns without posting.
            showNotification(context, intents.contentIntent, null, null, intents.item.name, intents.item.control, counts.myUnreadCount + counts.unreadCount, intents.item.unit);
        }
    }

    private static void showNotification(Context mContext, PendingIntent contentIntent, PendingIntent okIntent, PendingIntent delIntent, String content, int m_type, int msg_count, String notify_sound) {
        // Posts nothing when there is no tap intent, no text or no context.
        if (contentIntent == null || content == null || content.equals("") || mContext == null)
            return;
        if (notify_sound == null) notify_sound = "";
        try {
            Bitmap m_icon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.deficon1);

            AppUtils.ensureNotificationChannel(mContext, "narodmon_notification");

            android.support.v4.app.NotificationCompat.Builder builder;
            builder = new android.support.v4.app.NotificationCompat.Builder(mContext, "narodmon_notification")
                    .setLargeIcon(m_icon)
                    .setContentTitle(mContext.getResources().getString(R.string.app_name))
                    .setContentText(content)
                    .setAutoCancel(true)
                    .setStyle((new android.support.v4.app.NotificationCompat.BigTextStyle()).bigText(content))
                    .setContentIntent(contentIntent);

            Boolean play_sound = false;

            // A badge number is set only for more than one message.
            if (msg_count > 1) builder.setNumber(msg_count);

            // The OK and delete actions are added only for message type 0 and only when the
            // intents are given; showNotifications always passes null for both.
            if (okIntent != null && m_type == 0) {
                builder.setDeleteIntent(okIntent);
                builder.addAction(R.drawable.ic_done_white_24dp,
                        mContext.getResources().getString(R.string.btnOKreal),
                        okIntent);
            }
            if (delIntent != null && m_type == 0) {
                builder.addAction(R.drawable.ic_delete_white_24dp,
                        mContext.getResources().getString(R.string.imDelete),
                        delIntent);
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Maximum priority is set only on SDK versions above 15.
            if (Build.VERSION.SDK_INT > 15) {

                builder.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_MAX);


            }

            switch (m_type) {
                case 0: // message
                    builder.setSmallIcon(R.drawable.ic_message_white_24dp);
                    play_sound = true;
                    // An empty sound means no alert-specific sound, so the sound set for the type
                    // in preferences is used instead.
                    if ("".equals(notify_sound)) // not playing alarm sound, by default play message sound
                        notify_sound = sp.getString("sound_message", "");
                    break;
                case 1: // trigger
                    builder.setSmallIcon(R.drawable.ic_warning_white_24dp);
                    play_sound = true;
                    if ("".equals(notify_sound))
                        notify_sound = sp.getString("sound_trigger", "");
                    break;
                case 2: // info, no sound
                    builder.setSmallIcon(R.drawable.ic_info_outline_white_24dp);
                    play_sound = false;
                    break;
                default:
                    builder.setSmallIcon(R.drawable.ic_message_white_24dp);
                    play_sound = true;
                    if ("".equals(notify_sound))
                        notify_sound = sp.getString("sound_message", "");
            }
            // shouldPlaySound is checked first, so it records a new timestamp whenever ten seconds
            // have passed, even for info notifications that then play no sound.
            if (shouldPlaySound(sp) && play_sound)
                builder.setSound(Uri.parse(notify_sound));


            // Green light, on for 1000 ms and off for 5000 ms, with a vibration pattern of four
            // 200 ms steps.
            builder.setLights(0xFF00FF00, 1000, 5000);
            builder.setVibrate(new long[]{200, 200, 200, 200});


            Notification notification;
            notification = builder.build();

            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.notify(9, notification);
        } catch (Exception e) {
            AppUtils.logMessage("AlertHelper", "error in show notify");
        }
    }

    // --- Value notification ---

    static void showValueNotification(Context mContext, PendingIntent contentIntent, PendingIntent delIntent, double value, int m_type, String header, String description, int msg_id) {
        if (contentIntent == null || delIntent == null || header == null || header.equals("") || description == null || mContext == null) {
            AppUtils.logMessage("AlertHelper", "showValueNotification null input");
            return;
        }
        try {
            AppUtils.logMessage("AlertHelper", "showValueNotification start");

            String icon_name = "undefined";
            int res_color;
            String add_unit = "";

            boolean val_positive;
            if (value >= 0)
                val_positive = true;
            else
                val_positive = false;
            // Rounds half away from zero and drops the sign, which is kept in val_positive
            // instead. Examples: 2.5 gives 3; -3.6 gives |-4.1| cast to 4; -0.3 gives 0.
            int icon_value;
            if (val_positive)
                icon_value = (int) Math.abs(value + 0.5);
            else
                icon_value = (int) Math.abs(value - 0.5);

            switch (m_type) {

                case 1: // temperature
                    AppUtils.logMessage("AlertHelper", "showValueNotification type_temp");
                    res_color = 0xFFF58559;
                    icon_name = "temp_";
                    if (value < 0) icon_name = icon_name + "minus_";
                    // icon_value is never negative, so only the upper bound matters: 100 or more
                    // uses the "99" icon. Example: -12.4 gives "temp_minus_12".
                    if (icon_value > -100 && icon_value < 100)
                        icon_name = icon_name + Integer.toString(icon_value);
                    else
                        icon_name = icon_name + "99";

                    add_unit = "°";
                    break;

                case 3: // pressure
                    AppUtils.logMessage("AlertHelper", "showValueNotification type_press");
                    res_color = 0xFFAD62A7;
                    // Pressure icons cover 650 to 800 one by one. Below that the 650 icon is used,
                    // and above 800 the value is rounded to the grid 800, 810, 820 and so on; for
                    // example, 803 gives "press_810".
                    if (icon_value < 650)
                        icon_name = "press_" + Integer.toString(650);
                    else if (icon_value > 800) {
                        icon_value = roundToStep(icon_value, 800, 10, val_positive);
                        icon_name = "press_" + Integer.toString(icon_value);
                    } else
                        icon_name = "press_" + Integer.toString(icon_value);
                    break;

                case 2: // humidity
                    AppUtils.logMessage("AlertHelper", "showValueNotification type_humid");
                    res_color = 0xFFF9A43E;
                    // Humidity icons are capped at 100; there is no lower clamp.
                    if (icon_value > 100)
                        icon_name = "humid_" + Integer.toString(100);
                    else
                        icon_name = "humid_" + Integer.toString(icon_value);
                    add_unit = "%";
                    break;

                case 5: // wind azimuth
                    AppUtils.logMessage("AlertHelper", "showValueNotification type_az");
                    res_color = 0xFF59A2BE;
                    // The language is checked for "en"; any other language uses the "ru" azimuth
                    // icons. With no language, icon_name stays "undefined".
                    if (AppUtils.getAppLanguage(mContext) != null) {
                        boolean isENG = AppUtils.getAppLanguage(mContext).equals("en");
                        if (isENG)
                            icon_name = "en_azimut_" + AppUtils.windDirection(value, true);
                        else
                            icon_name = "ru_azimut_" + AppUtils.windDirection(value, false);
                    }
                    break;

                case 10: // switch
                    AppUtils.logMessage("AlertHelper", "showValueNotification type_switch");
                    res_color = 0xFF67BF74;
                    String lang_ex = AppUtils.getAppLanguage(mContext) + "_";
                    // Any value other than exactly 0 counts as on. The icon name is prefixed with
                    // the language code, for example "en_on".
                    if (value == 0) {
                        icon_name = lang_ex + "off";
                        break;
                    } else {
                        icon_name = lang_ex + "on";
                        break;
                    }

                default:
                    AppUtils.logMessage("AlertHelper", "showValueNotification type_common");
                    res_color = 0xFF2093CD;
                    double val = Math.abs(value);

                    // Below 10 the icon shows tenths: 3.47 becomes (int)(34.7 + 0.5) = 35, and
                    // roundToStep with step 1 from 0 keeps 35, giving "num_ten_35". 9.97 gives
                    // "num_ten_100".
                    if (val < 10) {
                        int valu = (int) (val * 10 + 0.5);
                        valu = roundToStep(valu, 0, 1, true);

                        icon_name = "num_ten_" + Integer.toString(valu);
                    } else if (val <= 100)
                        icon_name = "num_" + Integer.toString(icon_value);
                    else if (val <= 1000) {
                        icon_value = roundToStep(icon_value, 100, 10, val_positive);
                        icon_name = "num_" + Integer.toString(icon_value);
                    } else if (val < 10000) {
                        icon_value = roundToStep(icon_value, 1000, 100, val_positive);
                        icon_name = "num_" + Integer.toString(icon_value);
                    }
                    break;
            }

            // getIdentifier returns 0 when no drawable has that name; in that case the method only
            // logs and posts nothing.
            int imageResource = mContext.getResources().getIdentifier(icon_name, "drawable", mContext.getPackageName());
            if (imageResource != 0) {
                AppUtils.logMessage("AlertHelper", "showValueNotification mipmap found");

                AppUtils.ensureNotificationChannel(mContext, "narodmon_value");

                android.support.v4.app.NotificationCompat.Builder builder;
                // Ongoing notifications cannot be swiped away. They use their own "narodmon_value"
                // channel, apart from the alert channel.
                builder = new android.support.v4.app.NotificationCompat.Builder(mContext, "narodmon_value")
                        .setOngoing(true)
                        .setSmallIcon(imageResource)
                        .setContentTitle(header)
                        .setContentText(description)
                        .setContentIntent(contentIntent);

                if (Build.VERSION.SDK_INT > 15) {
                    AppUtils.logMessage("AlertHelper", "showValueNotification set priority and action");
                    builder.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_MAX);
                    // The delete action, like the priority, is added only on SDK versions above
                    // 15.
                    builder.addAction(R.drawable.ic_clear_white_24dp, mContext.getResources().getString(R.string.mpBarBtnDelete), delIntent);
                }


                // Switch readings show the on or off string; all other readings are formatted with
                // "3" as the rounding argument. The unit suffix is added when the text is drawn.
                String fut = (m_type == 10) ? ((value == 0) ? mContext.getResources().getString(R.string.swOff) : mContext.getResources().getString(R.string.swOn)) : AppUtils.formatRoundedValue(value, "3", false);
                // The text size is measured from the sample "565" and reused for every value, so
                // all large icons are drawn at that same size.
                float s = AppUtils.measureTextSize(mContext, "565", false);
                Bitmap bk = AppUtils.renderTextBitmap(mContext, fut + add_unit, false, s, res_color);
                if (bk != null)
                    builder.setLargeIcon(AppUtils.makeCircleBitmap(bk));
                else
                    AppUtils.logMessage("AlertHelper", "showValueNotification bitmap error!");
                AppUtils.logMessage("AlertHelper", "showValueNotification build");
                Notification notification;
                notification = builder.build();
                AppUtils.logMessage("AlertHelper", "showValueNotification get manager");
                NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                AppUtils.logMessage("AlertHelper", "showValueNotification send");

                // On MIUI, a MiuiNotification object with customizedIcon set to true is attached
                // through reflection to the notification's extraNotification field. Class.forName
                // throws when the class is absent, and any such error is caught here, so the
                // notification is still posted without the extra.
                if (AppUtils.isMiui()) {
                    try {
                        AppUtils.logMessage("AlertHelper", "try put Extra for miui");
                        Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                        if (miuiNotificationClass != null) {
                            AppUtils.logMessage("AlertHelper", "miui class present");
                            Object miuiNotification = miuiNotificationClass.newInstance();
                            if (miuiNotification != null) {
                                AppUtils.logMessage("AlertHelper", "miui object is present");
                                Field field = miuiNotification.getClass().getDeclaredField("customizedIcon");
                                if (field != null) {
                                    AppUtils.logMessage("AlertHelper", "customizedIcon field is present");
                                    field.setAccessible(true);
                                    field.set(miuiNotification, true);
                                    field = notification.getClass().getDeclaredField("extraNotification");
                                    if (field != null) {
                                        AppUtils.logMessage("AlertHelper", "extraNotification field is present");
                                        field.setAccessible(true);
                                        field.set(notification, miuiNotification);
                                    } else
                                        AppUtils.logMessage("AlertHelper", "field extraNotification is null");
                                } else
                                    AppUtils.logMessage("AlertHelper", "field customizedIcon is null");
                            } else
                                AppUtils.logMessage("AlertHelper", "object miuiNotification is null");
                        } else
                            AppUtils.logMessage("AlertHelper", "class miuiNotification is null");
                    } catch (Exception e) {
                        AppUtils.logMessage("AlertHelper", "exception then try miui extra injection");
                    }
                } else AppUtils.logMessage("AlertHelper", "its not MIUI");

                // The caller's msg_id keeps value notifications apart from the fixed id 9 used for
                // alert summaries.
                if (manager != null) manager.notify(msg_id, notification);
            } else
                AppUtils.logMessage("AlertHelper", "mipmap not found!");
        } catch (Exception e) {
            AppUtils.logMessage("AlertHelper", "error in show value notify");
        }
    }

    // --- Sound throttle ---

    private static boolean shouldPlaySound(SharedPreferences sp) {
        long now = System.currentTimeMillis();
        long last = sp.getLong("last_notify_sound", 0);
        if (now - last > 10 * 1000) {
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("last_notify_sound", now);
            ed.apply();
            return true;
        }
        return false;
    }

    // --- Notification intents ---

    private static class NotifyIntents {
        /**
         * Tap action for the summary notification, built by buildNotifyIntents.
         */
        PendingIntent contentIntent;
        /**
         * A copy of the list item the summary shows, or a blank DeviceItem if none was chosen.
         */
        DeviceItem item;
    }

    private static NotifyIntents buildNotifyIntents(Context context, List<DeviceItem> notify_items) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // content intent
        NotifyIntents result = new NotifyIntents();
        // This blank item is returned when no list item has mine 1.
        result.item = new DeviceItem(3);
        Intent contentIntent;

        contentIntent = new Intent(context, NotifyViewActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Scans from the end for the last item with mine 1 and copies it, with its JSON passed
        // as "sli". With no such item the intent has no extra and the item stays a blank
        // DeviceItem.
        for (int i = notify_items.size() - 1; i >= 0; i--) {
            if (notify_items.get(i).mine == 1) {
                contentIntent = new Intent(context, NotifyViewActivity.class);
                contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    JSONObject obj;
                    obj = DeviceListParser.toJson(notify_items.get(i));
                    contentIntent.putExtra("sli", obj.toString());
                } catch (JSONException e) {
                    AppUtils.logMessage("AlertHelper", "json error then save SLI");
                }
                result.item = DeviceListParser.copy(notify_items.get(i));

                break;
            }
        }

        // Items with a deviceId open MessageActivity instead, but only when my_uid is above 0.
        if (result.item.deviceId != 0 && sp.getInt("my_uid", 0) > 0) {
            Intent restartIntent = new Intent(context, MessageActivity.class);
            restartIntent.putExtra("from_notify", true);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses an earlier matching pending intent
            // and replaces its extras, so the tap always carries the latest data.
            result.contentIntent = PendingIntent.getActivity(context, 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            result.contentIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return result;
    }

    // --- Cancel notifications ---

    static void cancelAllNotifications(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the summary notification with id 9. Value notifications need
        // cancelNotification with their own id.
        if (mNotificationManager != null) mNotificationManager.cancel(9);
    }

    static void cancelNotification(Context context, int notifyId) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) mNotificationManager.cancel(notifyId);
    }

    // --- Rounding helper ---

    private static int roundToStep(int value, int start_kind, int step, boolean val_positive) {
        int i = start_kind;
        if (value == i) return value;
        if (value > i) {
            while (value > i && i < 100000) {
                i = i + step;
            }
            if (val_positive)
                return i;
            else
                return i - step;
        } else {
            while (value < i && i > -100000) {
                i = i - step;
            }
            if (val_positive)
                return i;
            else
                return i + step;
        }
    }
}
