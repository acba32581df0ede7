/*
 * Persists every string-widget item for all widgets as one JSON array string under the
 * string_widgets preference key. toJson and fromJson map fields to short keys and leave out values
 * equal to the defaults the reader supplies, so the two must change together; invalid items are
 * dropped in both directions. load reads and optionally filters by widget, save writes either a
 * full replacement or one widget's items merged with the others, and the update helpers load,
 * modify and save the whole array.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StringWidgetStorage {
    static JSONObject toJson(StringWidgetItem item) {
        if (item.isValid()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("w", item.widgetId);
                obj.put("s", item.sensorId);
                obj.put("n", item.name);
                // Keys equal to their defaults are skipped to keep the string short; fromJson
                // restores those defaults for missing keys.
                if (item.value != 0) obj.put("v", item.value);
                if (item.type != 0xFF) obj.put("y", item.type);
                if (!item.unit.isEmpty()) obj.put("u", item.unit);
                if (item.time != 0) obj.put("t", item.time);
                if (item.color != 0xFFFFFFFF) obj.put("c", item.color);
                // bgColor is omitted when it equals opaque black, the value fromJson supplies when
                // the key is absent.
                if (item.bgColor != 0xFF000000) obj.put("b", item.bgColor);
                if (item.transparency != 10) obj.put("tr", item.transparency);
                if (!item.label.isEmpty()) obj.put("r", item.label);
                if (!item.description.isEmpty()) obj.put("d", item.description);
                if (item.displayIndex != 0) obj.put("di", item.displayIndex);
                if (!item.showPlus) obj.put("p", false);
            } catch (JSONException ignored) {
                return null;
            }
            return obj;
        } else {
            return null;
        }
    }

    static StringWidgetItem fromJson(JSONObject obj) {
        if (obj != null) {
            StringWidgetItem item = new StringWidgetItem();
            item.widgetId = obj.optInt("w", 0);
            item.sensorId = obj.optInt("s", 0);
            item.type = obj.optInt("y", 0xFF);
            item.name = obj.optString("n", "");
            item.value = obj.optDouble("v", 0);
            item.unit = obj.optString("u", "");
            item.time = obj.optLong("t", 0);
            item.color = obj.optInt("c", 0xFFFFFFFF);
            item.bgColor = obj.optInt("b", 0xFF000000);
            item.transparency = obj.optInt("tr", 10);
            item.label = obj.optString("r", "");
            item.description = obj.optString("d", "");
            item.displayIndex = obj.optInt("di", 0);
            item.showPlus = obj.optBoolean("p", true);
            // An entry lacking a nonzero sensor id or a non-empty name is discarded as null.
            return item.isValid() ? item : null;
        } else {
            return null;
        }
    }

    /**
     * except is the widget whose items itemsToSave replaces; zero means itemsToSave is the
     * complete set for every widget.
     */
    static void save(SharedPreferences prefs, List<StringWidgetItem> itemsToSave, int except) {
        SharedPreferences.Editor ed = prefs.edit();
        // An empty or null list clears the key for every widget when except is zero.
        if ((itemsToSave == null || itemsToSave.isEmpty()) && except == 0) {
            ed.putString("string_widgets", "");
        } else {
            // Copying keeps the caller's list from growing when other widgets' items are appended.
            List<StringWidgetItem> list = itemsToSave == null ? new ArrayList<StringWidgetItem>() : new ArrayList<>(itemsToSave);
            if (except != 0) {
                // Saving two items with except 7 over stored items of widgets 7 and 9 keeps the
                // two new items plus widget 9's, dropping widget 7's old ones.
                List<StringWidgetItem> others = load(prefs, 0);
                for (StringWidgetItem other : others) {
                    if (other.widgetId != except) list.add(other);
                }
            }
            JSONArray array = new JSONArray();
            for (StringWidgetItem item : list) {
                JSONObject obj = toJson(item);
                if (obj != null) array.put(obj);
            }
            // An empty result is written as the empty string, which load skips without parsing.
            if (array.length() > 0) {
                ed.putString("string_widgets", array.toString());
            } else {
                ed.putString("string_widgets", "");
            }
        }
        // apply writes to disk asynchronously, but later reads through the same preferences
        // already see the new string.
        ed.apply();
    }

    /**
     * A filter of zero returns items of every widget; a parse error is logged and the items
     * collected before it are still returned.
     */
    static List<StringWidgetItem> load(SharedPreferences prefs, int filterByWidget) {
        List<StringWidgetItem> result = new ArrayList<>();
        String str = prefs.getString("string_widgets", "");
        if (!str.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(str);
                for (int i = 0; i < arr.length(); i++) {
                    StringWidgetItem item = fromJson(arr.getJSONObject(i));
                    if (item != null && (item.widgetId == filterByWidget || filterByWidget == 0))
                        result.add(item);
                }
            } catch (JSONException e) {
                AppUtils.logMessage("StringWidgetHelper", "json error in getWidgets: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * If no items remain, save with except zero clears the key.
     */
    static void removeWidget(Context context, int widgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<StringWidgetItem> items = load(prefs, 0);
        List<StringWidgetItem> keep = new ArrayList<>();
        for (StringWidgetItem item : items) {
            if (item.widgetId != widgetId) keep.add(item);
        }
        save(prefs, keep, 0);
    }

    static void collectSensorIds(SharedPreferences prefs, JSONArray ids) {
        List<StringWidgetItem> items = load(prefs, 0);
        for (StringWidgetItem item : items) {
            // Only items bound to a nonzero widget contribute their sensor id to ids.
            if (item.widgetId != 0 && item.sensorId != 0) {
                AppUtils.addIfAbsent(ids, item.sensorId);
            }
        }
    }

    /**
     * Each item whose sensor id matches a DeviceItem id takes that sensor's reading and metadata;
     * if several sensors share the id, the last one in the list wins.
     */
    static void updateFromSensors(SharedPreferences prefs, List<DeviceItem> sensors) {
        List<StringWidgetItem> items = load(prefs, 0);
        for (StringWidgetItem upd : items) {
            for (DeviceItem sensor : sensors) {
                if (upd.sensorId == sensor.itemId) {
                    upd.time = sensor.time;
                    upd.value = sensor.value;
                    upd.unit = sensor.unit;
                    upd.name = sensor.name;
                    upd.type = sensor.type;
                    upd.description = sensor.deviceName;
                    upd.displayIndex = sensor.deviceId;
                }
            }
        }
        save(prefs, items, 0);
    }

    /**
     * Gives 0 for a null or empty list or when no time is positive.
     */
    static long latestTime(List<StringWidgetItem> items) {
        long latestTime = 0;
        if (items != null) {
            for (StringWidgetItem item : items) {
                if (item.time > latestTime) {
                    latestTime = item.time;
                }
            }
        }
        return latestTime;
    }

    /**
     * Changes only the passed list in memory; nothing is persisted until the list is given to
     * save.
     */
    static void updateValue(List<StringWidgetItem> items, int sensorId, double value, long time) {
        for (StringWidgetItem item : items) {
            if (item.sensorId == sensorId) {
                item.time = time;
                item.value = value;
            }
        }
    }

    /**
     * Has the same effect as save with an empty list and except zero: items of every widget are
     * removed.
     */
    static void clearAll(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("string_widgets", "");
        ed.apply();
    }
}
