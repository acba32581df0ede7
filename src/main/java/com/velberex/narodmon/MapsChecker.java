/*
 * Supports the map screen. It turns JSON replies into DeviceItem lists for devices, webcams and
 * the sensors of one device, keeps a marker list free of equal duplicates, and draws marker icons.
 * It also caches per-device sensor lists in shared preferences for one minute.
 * parseSensorsFromDevice returns the device itself as the first entry, followed by its sensors,
 * and pollFirstSensor removes and returns that first entry. putSensorsToCache and
 * getSensorsFromCache share the "device_cache" preference, a JSON object keyed by device id.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapsChecker {
    static boolean isGoogleMapInstalled(Context context) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so
            // reaching the return means the package is installed.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtils.logMessage("MapsHelper", "NameNotFound exception in isGoogleMapInstalled");
        }
        return false;
    }

    static Bitmap createMarkerIcon(Context context, String label, int type) {
        int fillColor;
        // Type 1 markers are filled green and every other type blue. The size comes from the
        // marker_size dimension, and black and white are passed to drawGauge as its other two
        // colours.
        if (type == 1) {
            fillColor = 0xFF008000;
        } else fillColor = 0xFF0000FF;

        int size = context.getResources().getDimensionPixelSize(R.dimen.marker_size);
        return AppUtils.drawGauge(size, 0xFF000000, 0xFFFFFFFF, fillColor, label);
    }

    static void addOrReplaceMarker(List<Marker> markers, Marker newMarker) {
        if (markers == null || newMarker == null) return;

        // Only the first equal marker is removed, and the new marker is always appended. A
        // replaced marker therefore moves to the end of the list.
        int indexToRemove = -1;
        for (int i = 0; i < markers.size(); i++) {
            if (newMarker.equals(markers.get(i))) {
                indexToRemove = i;
                break;
            }
        }

        if (indexToRemove != -1) {
            markers.remove(indexToRemove);
        }

        markers.add(newMarker);
    }

    /**
     * Id 0 counts as "no id" and returns null without scanning. Otherwise this returns the first
     * marker whose getTag() result is a DeviceItem with a matching deviceId.
     */
    static Marker findMarkerById(List<Marker> markers, int itemId) {
        if (markers == null || itemId == 0) return null;

        for (Marker marker : markers) {
            if (marker != null && marker.getTag() instanceof DeviceItem) {
                DeviceItem item = (DeviceItem) marker.getTag();
                if (item.deviceId == itemId) {
                    return marker;
                }
            }
        }

        return null;
    }

    static List<DeviceItem> parseDevices(String jsonText) {
        List<DeviceItem> result = new ArrayList<>();
        try {
            // A missing "devices" array or a non-object element throws JSONException, which ends
            // the loop. The items parsed before that point are still returned.
            JSONObject root = new JSONObject(jsonText);
            JSONArray devices = root.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                DeviceItem item = new DeviceItem(2);

                item.deviceId = device.optInt("id", 0);
                // Entries without an id, or with id 0, are dropped. For kept entries, itemId is
                // set equal to deviceId.
                if (item.deviceId == 0) continue;

                item.itemId = item.deviceId;
                item.name = device.optString("name", "");
                item.value = device.optDouble("value", 0.0);
                item.unit = device.optString("unit", "");
                // A missing type defaults to 255, which matches none of the special cases in
                // DeviceListAdapter (5, 10, 18).
                item.type = device.optInt("type", 255);
                item.mine = device.optInt("my", 0);
                item.latitude = device.optDouble("lat", 0.0);
                item.longitude = device.optDouble("lng", 0.0);
                result.add(item);
            }

        } catch (JSONException e) {
            AppUtils.logMessage("MapsHelper", "json error in getSensorsFromBounds");
        }
        return result;
    }

    static List<DeviceItem> parseWebcams(String jsonText) {
        List<DeviceItem> result = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonText);
            JSONArray webcams = root.getJSONArray("webcams");
            for (int i = 0; i < webcams.length(); i++) {
                JSONObject webcam = webcams.getJSONObject(i);
                // Webcams use DeviceItem(1) and carry an image string and a timestamp instead of a
                // value and unit. The same id-0 skip and partial result on error apply as in
                // parseDevices.
                DeviceItem item = new DeviceItem(1);
                item.deviceId = webcam.optInt("id", 0);
                if (item.deviceId == 0) continue;

                item.itemId = item.deviceId;
                item.image = webcam.optString("image", "");
                item.latitude = webcam.optDouble("lat", 0.0);
                item.longitude = webcam.optDouble("lng", 0.0);
                item.name = webcam.optString("name", "");
                item.time = webcam.optLong("time", 0L);
                result.add(item);
            }
        } catch (JSONException e) {
            AppUtils.logMessage("MapsHelper", "json error in getWebcamsFromBounds");
        }

        return result;
    }

    static List<DeviceItem> parseSensorsFromDevice(Context context, String json) {
        List<DeviceItem> items = new ArrayList<>();
        DeviceItem deviceItem = new DeviceItem(2);
        List<Calibration> settings =
                SensorHelper.loadSensorSettings(PreferenceManager.getDefaultSharedPreferences(context));

        deviceItem.name = context.getResources().getString(R.string.apAuthFailTitle);
        deviceItem.itemId = 0;

        try {
            // If the text is not a JSON object the result is empty. If "sensors" is missing or
            // malformed, only the device entry is returned.
            JSONObject deviceObj = new JSONObject(json);
            DeviceItem current = new DeviceItem(2);
            current.deviceId = deviceObj.optInt("id", 0);
            current.owner = deviceObj.optString("owner", "");
            current.mine = deviceObj.optInt("my", 0);
            current.name = deviceObj.optString("name", "");
            current.address = deviceObj.optString("location", "");
            current.distance = deviceObj.optDouble("distance", 0.0);
            current.time = deviceObj.optLong("time", 0L);
            current.liked = deviceObj.optInt("liked", 0);
            current.uptime = deviceObj.optInt("uptime", 0);
            current.latitude = deviceObj.optDouble("lat", 0.0);
            current.longitude = deviceObj.optDouble("lng", 0.0);
            items.clear();
            // The device's own entry goes first as a copy; pollFirstSensor takes the first entry,
            // which here is this device entry.
            items.add(DeviceListParser.copy(current));
            JSONArray sensors = deviceObj.getJSONArray("sensors");

            for (int i = 0; i < sensors.length(); i++) {
                JSONObject sensor = sensors.getJSONObject(i);

                DeviceItem item = new DeviceItem(0);
                item.deviceId = current.deviceId;
                // getInt throws when "fav" is present but not numeric. That stops the loop and
                // keeps only the sensors added so far.
                if (sensor.has("fav"))
                    item.favorite = sensor.getInt("fav");
                else item.favorite = 0;
                // Each sensor inherits the device's id, control, owner, mine flag, address,
                // distance and coordinates from current.
                item.control = current.control;
                item.owner = current.owner;
                item.mine = current.mine;
                item.publicFlag = sensor.optInt("pub", 0);
                item.address = current.address;
                item.distance = current.distance;
                item.latitude = current.latitude;
                item.longitude = current.longitude;
                item.itemId = sensor.optInt("id", 0);
                item.type = sensor.optInt("type", 0);
                item.name = sensor.optString("name", "");
                item.value = sensor.optDouble("value", 0.0);
                item.unit = sensor.optString("unit", "");
                item.time = sensor.optLong("time", 0L);
                item.gpio = sensor.optString("gpio", "");
                item.changedTime = sensor.optLong("changed", 0L);
                item.trend = sensor.optDouble("trend", 0.0);
                item.mac = sensor.optString("mac", "");
                // An empty gpio falls back to the sensor's mac string.
                if (item.gpio.isEmpty()) {
                    item.gpio = item.mac;
                }

                Calibration setting = SensorHelper.findSensorSetting(settings, item.itemId);
                if (setting != null) {
                    // A saved name replaces the sensor name unless it is "-". Scaling is linear: a
                    // value of 20 with multiplier 1.8 and offset 32 becomes 68.
                    if (setting.hasName() && !setting.name.equals("-"))
                        item.name = setting.name;
                    if (setting.hasScaling())
                        item.value = item.value * setting.multiplier + setting.offset;
                }
                items.add(item);
            }
        } catch (JSONException e) {
            AppUtils.logMessage("MapsHelper", "json error in getSensorsFromDevice");
        }

        return items;
    }


    static List<DeviceItem> getSensorsFromCache(SharedPreferences prefs, int deviceId) {
        List<DeviceItem> items = new ArrayList<>();
        if (deviceId == 0) return items;

        // The cache is one JSON object whose keys are device ids as strings. Each key holds "t",
        // the save time in milliseconds, and "s", the sensor array.
        String cache = prefs.getString("device_cache", "");
        if (cache.isEmpty()) return items;

        try {
            JSONObject root = new JSONObject(cache);
            String key = Integer.toString(deviceId);
            if (root.has(key)) {
                JSONObject cachedDevice = root.getJSONObject(key);
                // A missing "t" reads as 0, so such an entry counts as stale. An entry saved 45000
                // ms ago is used, while one saved 61000 ms ago yields an empty list.
                long timestamp = cachedDevice.optLong("t");
                // cached entries are only used for one minute
                if ((System.currentTimeMillis() - timestamp) < 60000) {
                    items = DeviceListParser.listFromJsonArray(cachedDevice.getJSONArray("s"));
                }
            }

        } catch (JSONException e) {
            AppUtils.logMessage("MapsHelper", "json error in getSensorsFromCache");
            // Any parse failure drops the whole cache, not only this device's entry, so the next
            // put starts from an empty object.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("device_cache");
            editor.apply();
        }

        return items;
    }

    static void putSensorsToCache(SharedPreferences prefs, int deviceId, List<DeviceItem> items) {
        if (deviceId == 0) return;
        String cache = prefs.getString("device_cache", "");

        try {
            JSONObject rootObj;
            // This is a read-modify-write: entries for other devices are kept, and only this
            // device's entry is replaced, with a fresh timestamp.
            if (cache.isEmpty()) {
                rootObj = new JSONObject();
            } else {
                rootObj = new JSONObject(cache);
            }

            JSONObject deviceObj = new JSONObject();
            // The time is stored in milliseconds to match the currentTimeMillis comparison in
            // getSensorsFromCache.
            deviceObj.put("t", System.currentTimeMillis());
            deviceObj.put("s", DeviceListParser.toJsonArray(items));
            rootObj.put(Integer.toString(deviceId), deviceObj);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_cache", rootObj.toString());
            editor.apply();
        } catch (JSONException e) {
            AppUtils.logMessage("MapsHelper", "json error in putSensorsToCache");
            // If the stored cache cannot be parsed it is removed and these items are not stored;
            // the next call starts a new cache.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("device_cache");
            editor.apply();
        }
    }

    static DeviceItem pollFirstSensor(Context context, List<DeviceItem> items) {
        // This placeholder, named with the apAuthFailTitle string, is returned when the list is
        // null or empty.
        DeviceItem item = new DeviceItem(2);
        item.name = context.getResources().getString(R.string.apAuthFailTitle);

        if (items != null && items.size() > 0) {
            // The caller's list is modified: its first entry is removed, so repeated calls walk
            // through the list in order.
            item = items.get(0);
            items.remove(0);
        }

        return item;
    }
}
