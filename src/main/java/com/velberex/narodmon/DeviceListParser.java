/*
 * Turns the nearby-devices JSON reply into a ScanBatch, adding each device item to cells and each
 * of its sensors to wifis, with every sensor inheriting its device's id, name, owner, location and
 * flags. parseNearbyCalibrated runs the same parse, then passes each sensor through
 * CalibrationHelper with the Calibration that SensorHelper finds for its id. toJson and fromJson
 * use a separate key set (dev_id, intType, item_type, dev_name and others) to store and restore
 * DeviceItem lists. The remaining methods copy lists and compare items field by field.
 */
package com.velberex.narodmon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceListParser {
    /**
     * Null or empty input returns an empty batch. Parsing stops at the first JSONException, which
     * is logged, and the batch keeps every item added before it, so a caller may get a partial
     * list with no error signalled.
     */
    static ScanBatch parseNearby(String json) {
        ScanBatch batch = new ScanBatch();
        if (json == null || json.equals("")) return batch;
        try {
            // The root must be an object holding a devices array; otherwise nothing is added.
            JSONArray devArray = new JSONObject(json).getJSONArray("devices");
            int length = devArray.length();
            for (int i = 0; i < length; i++) {
                // Devices are tagged itemType 2 and sensors 0; toJson and fromJson carry that tag
                // as item_type.
                DeviceItem device = new DeviceItem(2);
                JSONObject devJson = devArray.getJSONObject(i);
                device.deviceId = devJson.optInt("id", 0);
                device.owner = devJson.optString("owner", "");
                device.mine = devJson.optInt("my", 0);
                device.name = devJson.optString("name", "");
                device.address = devJson.optString("location", "");
                device.distance = devJson.optDouble("distance", 0.0d);
                device.time = devJson.optLong("time", 0L);
                device.liked = devJson.optInt("liked", 0);
                device.uptime = devJson.optInt("uptime", 0);
                device.latitude = devJson.optDouble("lat", 0.0d);
                device.longitude = devJson.optDouble("lng", 0.0d);
                device.mac = devJson.optString("mac", "");
                // deviceName mirrors name on the device item, as it does on each of its sensors
                // below.
                device.deviceName = device.name;
                device.itemType = 2;
                // cmd is read with getInt, so a cmd that is present but not numeric throws and
                // ends the whole parse, while a missing one gives 0.
                if (devJson.has("cmd")) {
                    device.control = devJson.getInt("cmd");
                } else {
                    device.control = 0;
                }
                // The device is added before its sensors are read, so an error inside its sensors
                // array still leaves the device in cells with only the sensors parsed so far.
                batch.cells.add(device);
                // sensors is required: a device without that array throws, which stops the parse
                // and drops every later device.
                JSONArray sensorArray = devJson.getJSONArray("sensors");
                int sensorLength = sensorArray.length();
                for (int j = 0; j < sensorLength; j++) {
                    JSONObject sensorJson = sensorArray.getJSONObject(j);
                    DeviceItem sensor = new DeviceItem(0);
                    // Each sensor copies its parent device's fields here, so sensor rows carry
                    // owner, location and distance without a lookup in cells.
                    sensor.deviceId = device.deviceId;
                    if (sensorJson.has("fav")) {
                        sensor.favorite = sensorJson.getInt("fav");
                    } else {
                        sensor.favorite = 0;
                    }
                    sensor.deviceName = device.name;
                    sensor.liked = device.liked;
                    sensor.control = device.control;
                    sensor.owner = device.owner;
                    sensor.mine = device.mine;
                    // pub is also required; unlike fav it has no fallback.
                    sensor.publicFlag = sensorJson.getInt("pub");
                    sensor.address = device.address;
                    sensor.distance = device.distance;
                    sensor.latitude = device.latitude;
                    sensor.longitude = device.longitude;
                    sensor.itemType = 0;
                    sensor.itemId = sensorJson.optInt("id", 0);
                    sensor.type = sensorJson.optInt("type", 0);
                    sensor.name = sensorJson.optString("name", "");
                    sensor.value = sensorJson.optDouble("value", 0.0d);
                    sensor.unit = sensorJson.optString("unit", "");
                    sensor.time = sensorJson.optLong("time", 0L);
                    sensor.gpio = sensorJson.optString("gpio", "");
                    sensor.changedTime = sensorJson.optLong("changed", 0L);
                    sensor.trend = sensorJson.optDouble("trend", 0.0d);
                    sensor.mac = sensorJson.optString("mac", "");
                    // A sensor without gpio takes its mac as gpio, so gpio is empty only when both
                    // are empty.
                    if (sensor.gpio.isEmpty()) {
                        sensor.gpio = sensor.mac;
                    }
                    batch.wifis.add(sensor);
                }
            }
        } catch (JSONException e) {
            AppUtils.logMessage("SLI", "json error in getNearbyList");
        }
        return batch;
    }

    /**
     * Parses and fails the same way as parseNearby, except that each sensor is calibrated before
     * it is stored.
     */
    static ScanBatch parseNearbyCalibrated(String json, List<Calibration> calibrations) {
        ScanBatch batch = new ScanBatch();
        if (json == null || json.equals("")) return batch;
        try {
            JSONArray devArray = new JSONObject(json).getJSONArray("devices");
            int length = devArray.length();
            for (int i = 0; i < length; i++) {
                DeviceItem device = new DeviceItem(2);
                JSONObject devJson = devArray.getJSONObject(i);
                device.deviceId = devJson.optInt("id", 0);
                device.owner = devJson.optString("owner", "");
                device.mine = devJson.optInt("my", 0);
                device.name = devJson.optString("name", "");
                device.address = devJson.optString("location", "");
                device.distance = devJson.optDouble("distance", 0.0d);
                device.time = devJson.optLong("time", 0L);
                device.liked = devJson.optInt("liked", 0);
                device.uptime = devJson.optInt("uptime", 0);
                device.latitude = devJson.optDouble("lat", 0.0d);
                device.longitude = devJson.optDouble("lng", 0.0d);
                device.mac = devJson.optString("mac", "");
                device.deviceName = device.name;
                device.itemType = 2;
                if (devJson.has("cmd")) {
                    device.control = devJson.getInt("cmd");
                } else {
                    device.control = 0;
                }
                batch.cells.add(device);
                JSONArray sensorArray = devJson.getJSONArray("sensors");
                int sensorLength = sensorArray.length();
                for (int j = 0; j < sensorLength; j++) {
                    JSONObject sensorJson = sensorArray.getJSONObject(j);
                    DeviceItem sensor = new DeviceItem(0);
                    sensor.deviceId = device.deviceId;
                    if (sensorJson.has("fav")) {
                        sensor.favorite = sensorJson.getInt("fav");
                    } else {
                        sensor.favorite = 0;
                    }
                    sensor.deviceName = device.name;
                    sensor.liked = device.liked;
                    sensor.control = device.control;
                    sensor.owner = device.owner;
                    sensor.mine = device.mine;
                    sensor.publicFlag = sensorJson.getInt("pub");
                    sensor.address = device.address;
                    sensor.distance = device.distance;
                    sensor.latitude = device.latitude;
                    sensor.longitude = device.longitude;
                    sensor.itemType = 0;
                    sensor.itemId = sensorJson.optInt("id", 0);
                    sensor.type = sensorJson.optInt("type", 0);
                    sensor.name = sensorJson.optString("name", "");
                    sensor.value = sensorJson.optDouble("value", 0.0d);
                    sensor.unit = sensorJson.optString("unit", "");
                    sensor.time = sensorJson.optLong("time", 0L);
                    sensor.gpio = sensorJson.optString("gpio", "");
                    sensor.changedTime = sensorJson.optLong("changed", 0L);
                    sensor.trend = sensorJson.optDouble("trend", 0.0d);
                    sensor.mac = sensorJson.optString("mac", "");
                    if (sensor.gpio.isEmpty()) {
                        sensor.gpio = sensor.mac;
                    }
                    // Calibration runs before the sensor is added, so the value, name and unit in
                    // the batch are already the adjusted ones; applying it again to these items
                    // would scale the value twice.
                    CalibrationHelper.applyCalibration(SensorHelper.findSensorSetting(calibrations, sensor.itemId), sensor);
                    batch.wifis.add(sensor);
                }
            }
        } catch (JSONException e) {
            AppUtils.logMessage("SLI", "json error in getNearbyList");
        }
        return batch;
    }

    /**
     * Writes only the fields that differ from the DeviceItem defaults, so a zero value or empty
     * string is omitted and fromJson restores it from the same default. For the same reason, read
     * is written only when false and checked only when true. A null item gives an empty object.
     * Throws JSONException when org.json rejects a value, for example a NaN value or trend.
     */
    static JSONObject toJson(DeviceItem item) throws JSONException {
        JSONObject json = new JSONObject();
        if (item != null) {
            if (item.itemId != 0) {
                json.put("id", item.itemId);
            }
            if (!(item.owner == null || item.owner.isEmpty())) {
                json.put("owner", item.owner);
            }
            if (!(item.name == null || item.name.isEmpty())) {
                json.put("name", item.name);
            }
            if (item.deviceId != 0) {
                json.put("dev_id", item.deviceId);
            }
            if (item.value != 0.0d) {
                json.put("value", item.value);
            }
            if (!(item.address == null || item.address.isEmpty())) {
                json.put("address", item.address);
            }
            if (item.type != 0) {
                json.put("intType", item.type);
            }
            if (item.time != 0) {
                json.put("time", item.time);
            }
            if (item.mine != 0) {
                json.put("my", item.mine);
            }
            if (!(item.image == null || item.image.isEmpty())) {
                json.put("image", item.image);
            }
            if (item.itemType != 0) {
                json.put("item_type", item.itemType);
            }
            if (item.distance != 0.0d) {
                json.put("distance", item.distance);
            }
            if (item.liked != 0) {
                json.put("liked", item.liked);
            }
            if (item.uptime != 0) {
                json.put("uptime", item.uptime);
            }
            if (!(item.unit == null || item.unit.isEmpty())) {
                json.put("unit", item.unit);
            }
            if (!item.read) {
                json.put("isRead", false);
            }
            if (!(item.body == null || item.body.isEmpty())) {
                json.put("body", item.body);
            }
            if (item.favorite != 0) {
                json.put("fav", item.favorite);
            }
            if (item.control != 0) {
                json.put("control", item.control);
            }
            if (item.publicFlag != 0) {
                json.put("pub", item.publicFlag);
            }
            if (item.changedTime != 0) {
                json.put("changed", item.changedTime);
            }
            if (item.latitude != 0.0d) {
                json.put("lat", item.latitude);
            }
            if (item.longitude != 0.0d) {
                json.put("lng", item.longitude);
            }
            if (item.trend != 0.0d) {
                json.put("trend", item.trend);
            }
            if (!(item.gpio == null || item.gpio.isEmpty())) {
                json.put("gpio", item.gpio);
            }
            if (!(item.mac == null || item.mac.isEmpty())) {
                json.put("mac", item.mac);
            }
            if (!(item.deviceName == null || item.deviceName.isEmpty())) {
                json.put("dev_name", item.deviceName);
            }
            if (item.checked) {
                json.put("checked", true);
            }
        }
        return json;
    }

    /**
     * Fills a fresh item with each key or its default, then takes itemType from item_type,
     * replacing the 0 passed to the constructor. A null object yields a blank item rather than
     * null.
     */
    static DeviceItem fromJson(JSONObject json) {
        DeviceItem item = new DeviceItem(0);
        if (json != null) {
            item.itemId = json.optInt("id", 0);
            item.owner = json.optString("owner", "");
            item.name = json.optString("name", "");
            item.deviceId = json.optInt("dev_id", 0);
            item.value = json.optDouble("value", 0.0d);
            item.address = json.optString("address", "");
            item.type = json.optInt("intType", 0);
            item.time = json.optLong("time", 0L);
            item.mine = json.optInt("my", 0);
            item.image = json.optString("image", "");
            item.itemType = json.optInt("item_type", 0);
            item.distance = json.optDouble("distance", 0.0d);
            item.liked = json.optInt("liked", 0);
            item.uptime = json.optInt("uptime", 0);
            item.unit = json.optString("unit", "");
            item.read = json.optBoolean("isRead", true);
            item.body = json.optString("body", "");
            item.favorite = json.optInt("fav", 0);
            item.control = json.optInt("control", 0);
            item.publicFlag = json.optInt("pub", 0);
            item.gpio = json.optString("gpio", "");
            item.changedTime = json.optLong("changed", 0L);
            item.latitude = json.optDouble("lat", 0.0d);
            item.longitude = json.optDouble("lng", 0.0d);
            item.trend = json.optDouble("trend", 0.0d);
            item.mac = json.optString("mac", "");
            item.deviceName = json.optString("dev_name", "");
            item.checked = json.optBoolean("checked", false);
        }
        return item;
    }

    /**
     * Converts item by item; an item whose conversion throws is logged and left out, so the array
     * can be shorter than the list. Null or empty input gives an empty array.
     */
    static JSONArray toJsonArray(List<DeviceItem> items) {
        JSONArray array = new JSONArray();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                try {
                    array.put(toJson(items.get(i)));
                } catch (JSONException e) {
                    AppUtils.logMessage("SLI", "json error in SaveListToJSON");
                }
            }
        }
        return array;
    }

    /**
     * Never returns null. Malformed text, or an element that is not an object, is logged and
     * yields only the items converted before the failure.
     */
    static List<DeviceItem> listFromJson(String json) {
        List<DeviceItem> items = new ArrayList<>();
        if (!(json == null || json.isEmpty())) {
            try {
                JSONArray array = new JSONArray(json);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        items.add(fromJson(array.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                AppUtils.logMessage("SLI", "json error in SaveListFromJson");
            }
        }
        return items;
    }

    /**
     * Unlike listFromJson, errors propagate to the caller; a null array gives an empty list.
     */
    static List<DeviceItem> listFromJsonArray(JSONArray array) throws JSONException {
        List<DeviceItem> items = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                items.add(fromJson(array.getJSONObject(i)));
            }
        }
        return items;
    }

    /**
     * Copies field by field into a new item. The strings are shared references, but since Java
     * strings are immutable, setting a field on the copy never changes the source. A null source
     * gives a blank item with itemType 0.
     */
    static DeviceItem copy(DeviceItem source) {
        DeviceItem item = new DeviceItem(0);
        if (source != null) {
            item.itemId = source.itemId;
            item.owner = source.owner;
            item.name = source.name;
            item.deviceId = source.deviceId;
            item.value = source.value;
            item.address = source.address;
            item.type = source.type;
            item.time = source.time;
            item.mine = source.mine;
            item.image = source.image;
            item.itemType = source.itemType;
            item.distance = source.distance;
            item.liked = source.liked;
            item.uptime = source.uptime;
            item.unit = source.unit;
            item.read = source.read;
            item.body = source.body;
            item.favorite = source.favorite;
            item.control = source.control;
            item.publicFlag = source.publicFlag;
            item.gpio = source.gpio;
            item.changedTime = source.changedTime;
            item.latitude = source.latitude;
            item.longitude = source.longitude;
            item.trend = source.trend;
            item.mac = source.mac;
            item.deviceName = source.deviceName;
            item.checked = source.checked;
        }
        return item;
    }

    /**
     * Appends a copy of each element of from to to, clearing to first when clear is true; a null
     * on either side does nothing, not even the clear. from and to must be different lists: with
     * clear set the loop would see an already emptied list, and without it the size check would
     * grow along with the list.
     */
    static void copyList(List<DeviceItem> from, List<DeviceItem> to, boolean clear) {
        if (from != null && to != null) {
            if (clear) {
                to.clear();
            }
            for (int i = 0; i < from.size(); i++) {
                to.add(copy(from.get(i)));
            }
        }
    }

    /**
     * Compares every field except deviceName and checked, using == for doubles, so items differing
     * only in those two count as equal, and a NaN value never matches even itself. A null argument
     * or a null string field in first raises an exception that is logged and treated as no match.
     */
    private static boolean isItemsMatch(DeviceItem first, DeviceItem second) {
        boolean equal = false;
        try {
            if (first.itemId == second.itemId && first.owner.equals(second.owner) && first.name.equals(second.name) && first.deviceId == second.deviceId && first.value == second.value && first.address.equals(second.address) && first.type == second.type && first.time == second.time && first.mine == second.mine && first.image.equals(second.image) && first.itemType == second.itemType && first.distance == second.distance && first.liked == second.liked && first.uptime == second.uptime && first.unit.equals(second.unit) && first.read == second.read && first.body.equals(second.body) && first.favorite == second.favorite && first.control == second.control && first.publicFlag == second.publicFlag && first.gpio.equals(second.gpio) && first.changedTime == second.changedTime && first.latitude == second.latitude && first.longitude == second.longitude && first.trend == second.trend && first.mac.equals(second.mac)) {
                equal = true;
            }
            return equal;
        } catch (Exception e) {
            AppUtils.logMessage("SLI", "exception in isItemsMatch");
            return false;
        }
    }

    /**
     * Returns true when both lists have the same size and every item of first equals, by
     * isItemsMatch, some item of second. One item of second can match any number of items of
     * first, so [A, A] against [A, B] still returns true. The cost is the product of the two sizes
     * in comparisons.
     */
    static boolean listsMatch(List<DeviceItem> first, List<DeviceItem> second) {
        if (first == null || second == null || first.size() != second.size()) {
            return false;
        }
        for (DeviceItem item : first) {
            // Despite its name, this stays true only while no match has been found for item;
            // finding one sets it false.
            boolean matched = true;
            for (DeviceItem other : second) {
                if (isItemsMatch(item, other)) {
                    matched = false;
                }
            }
            if (matched) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first index whose item matches target by isItemsMatch, or -1. list must not be
     * null, because size() is called on it directly.
     */
    static int indexOfItem(List<DeviceItem> list, DeviceItem target) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
            if (isItemsMatch(target, list.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
