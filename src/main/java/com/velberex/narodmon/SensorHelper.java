/*
 * Collects readings from the phone's own hardware sensors, battery, Wi-Fi signal and screen state
 * into DeviceItem lists, merges server sensor lists into local ones, and keeps several reading
 * lists in SharedPreferences as JSON strings. Hardware items are built hidden by getDeviceSensors
 * and then filled by updateSensorValue from SensorEvents. Both paths store through
 * addOrReplaceSensor, which keys entries by itemId. Items built on the device use fixed itemIds
 * counted down from Integer.MAX_VALUE and carry mine == 2, which mergeSensors strips before
 * copying in server values. Timing helpers keep last-send times in preferences so callers can ask
 * whether an interval has passed and how long to wait.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so all state lives in the SharedPreferences or in the lists that callers pass
 * in.
 */
final class SensorHelper {
    /**
     * Treats the pairs L1/LIGHT and P1/HPA as the same key, in either order and ignoring case. Any
     * other pair returns false, including two equal strings, so callers must test plain equality
     * themselves, as mergeSensors does.
     */
    private static boolean isSameSensorKey(String key1, String key2) {
        boolean same = false;
        if (key1.equalsIgnoreCase("L1") && key2.equalsIgnoreCase("LIGHT")) return true;
        if (key2.equalsIgnoreCase("L1") && key1.equalsIgnoreCase("LIGHT")) return true;

        if (key1.equalsIgnoreCase("P1") && key2.equalsIgnoreCase("HPA")) return true;
        if (key2.equalsIgnoreCase("P1") && key1.equalsIgnoreCase("HPA")) return true;

        return same;
    }

    /**
     * Updates myList in place. It first drops every item with mine == 2, then copies value and
     * time from each server item into every matching local item and applies that item's
     * calibration. A local item matches when mine == 1, its mac equals the server gpio or is an
     * alias under isSameSensorKey, and its deviceId equals clientId; a clientId of 0 matches any
     * device. With addNew set, a server item that matched nothing is appended as a copy.
     */
    static void mergeSensors(List<DeviceItem> myList, List<DeviceItem> serverList, int clientId, boolean addNew, List<Calibration> sensorsSettings) {
        if(myList == null || serverList == null) return;
        // An empty server list returns before the mine == 2 items are removed, so myList is then
        // left exactly as given.
        if(serverList.size() <= 0) return;
        List<DeviceItem> myNewList = new ArrayList<>();
        for(DeviceItem item: myList) {
            // удаляем сенсоры, добавленные на устройстве
            if(item.mine != 2) myNewList.add(DeviceListParser.copy(item));
        }
        // Hands the filtered copies to copyList with myList as the destination. addOrReplaceSensor
        // and the RSSI removal use the same step to rebuild a caller's list after filtering.
        DeviceListParser.copyList(myNewList, myList, true);
        for(DeviceItem srvItem: serverList) {
            boolean isNew = true;
            // The inner loop does not stop at the first match, so one server item can update
            // several local items.
            for(DeviceItem myItem: myList) {
                if(myItem.mine == 1
                        && (myItem.mac.equalsIgnoreCase(srvItem.gpio) || isSameSensorKey(myItem.mac, srvItem.gpio))
                        && (myItem.deviceId == clientId || clientId == 0)) {
                    // A matched server item with liked == 10 leaves isNew true, but the append
                    // test below also excludes liked == 10, so such an item is neither copied nor
                    // appended.
                    if(srvItem.liked == 10) {
                        // невидимые сенсоры не обновляем
                    } else {
                        myItem.value = srvItem.value;
                        myItem.time = srvItem.time;
                        // Calibration is looked up by the local itemId. When no setting exists,
                        // findSensorSetting returns null and that null goes to applyCalibration as
                        // is.
                        Calibration calibration = SensorHelper.findSensorSetting(sensorsSettings, myItem.itemId);
                        CalibrationHelper.applyCalibration(calibration, myItem);
                        isNew = false;
                    }
                }
            }
            if(addNew && isNew && srvItem.liked != 10) {
                myList.add(DeviceListParser.copy(srvItem));
            }
        }
    }

    /**
     * Stores the list as one JSON array string under internal_sensors_ids. An empty list writes an
     * empty string, and a null list leaves the stored value untouched; loadInternalSensors reads
     * the same key back.
     */
    static void saveInternalSensors(SharedPreferences prefs, List<DeviceItem> sensors) {
        if(sensors == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (sensors.size() > 0) {
            JSONArray jArray = DeviceListParser.toJsonArray(sensors);
            editor.putString("internal_sensors_ids", jArray.toString());
        } else {
            editor.putString("internal_sensors_ids", "");
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new value.
        editor.apply();
    }

    /**
     * Scans the whole list, then appends id only if it was absent and returns whether it did.
     * Example: ids [3, 7] with id 7 returns false and leaves the list as [3, 7].
     */
    static boolean addUniqueId(List<Integer> ids, int id) {
        boolean isUnique = true;
        for(Integer uId: ids) {
            if(uId == id) {
                isUnique = false;
                break;
            }
        }
        if(isUnique) ids.add(id);
        return isUnique;
    }

    static List<DeviceItem> loadInternalSensors(SharedPreferences prefs) {
        return DeviceListParser.listFromJson(prefs.getString("internal_sensors_ids", ""));
    }

    /**
     * Reads send_sensors_interval in minutes, default 15, so the default gives 900000 ms; anything
     * below 5 minutes is raised to 300000 ms. When that much time has passed since
     * last_send_internal and justAsk is false, the current time is stored, so later calls return
     * false until another interval elapses. With justAsk true nothing is written. A missing
     * timestamp reads as 0, which makes the first call return true.
     */
    static boolean isTimeToSendSensors(SharedPreferences prefs, boolean justAsk) {
        int sendInterval = prefs.getInt("send_sensors_interval", 15) * 60 * 1000;
        if(sendInterval < 300000) sendInterval = 300000; // минимум 5 минут
        long lastSendTime = prefs.getLong("last_send_internal", 0);
        if(System.currentTimeMillis() - lastSendTime >= sendInterval) {
            if(justAsk == false) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("last_send_internal", System.currentTimeMillis());
                editor.apply();
            }
            return true;
        } else return false;
    }

    /**
     * Returns the milliseconds left until the next send under the same interval rule, clamped to
     * between one minute and one full interval. Example: with a 15-minute interval and a last send
     * 14.5 minutes ago, 30000 ms remain and are raised to 60000. A last send time in the future
     * would exceed the interval and is cut to 900000.
     */
    static long getSensorsSendDelay(SharedPreferences prefs) {
        long sendInterval = prefs.getInt("send_sensors_interval", 15) * 60 * 1000;
        if(sendInterval < 300000) sendInterval = 300000; // минимум 5 минут
        long lastSendTime = prefs.getLong("last_send_internal", 0);
        long dur = sendInterval - (System.currentTimeMillis() - lastSendTime);
        if(dur > sendInterval) dur = sendInterval;
        if(dur < 60000) dur = 60000;
        return dur;
    }

    /**
     * With useOverridden set and a non-blank deviceName preference, returns that name trimmed.
     * Otherwise it builds a name from Build.MANUFACTURER and Build.MODEL. If the model already
     * starts with the manufacturer, ignoring case, only the capitalized model is used; if not, the
     * capitalized manufacturer, a space and the model as is. Example: manufacturer maker with
     * model Maker X1 gives Maker X1, and with model x1 gives Maker x1.
     */
    static String getDeviceName(SharedPreferences prefs, boolean useOverridden) {
        String def = prefs.getString("deviceName", "");
        if(!def.trim().isEmpty() && useOverridden) return def.trim();
        String mf = Build.MANUFACTURER;
        String md = Build.MODEL;
        // If either Build field is null, the fallback name is returned without any formatting.
        if(mf == null || md == null) return "My phone";
        md = md.toLowerCase().startsWith(mf.toLowerCase()) ? capitalize(md) : capitalize(mf)  + ' ' + md;
        return md;
    }

    /**
     * Uppercases only the first character and keeps the rest unchanged. An empty or null string
     * yields the same fallback name that getDeviceName uses.
     */
    private static String capitalize(String s) {
        if(s == null || s.isEmpty()) return "My phone";
        char first = s.charAt(0);
        if(Character.isUpperCase(first)) return s;
        else return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Uses the same check-and-mark pattern as isTimeToSendSensors, but with a fixed 60000 ms gap
     * and its own last_sensor_update key, so the two timers never affect each other.
     */
    static boolean isTimeToUpdateSensors(SharedPreferences prefs, boolean justAsk) {
        long lastUpdateTime = prefs.getLong("last_sensor_update", 0);
        if(System.currentTimeMillis() - lastUpdateTime >= 60000) {
            if(justAsk == false) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("last_sensor_update", System.currentTimeMillis());
                editor.apply();
            }
            return true;
        } else return false;
    }

    /**
     * Builds one hidden DeviceItem for a supported hardware sensor type and appends it to sensors.
     * A null sensor, a name already stored in some item's body, or an unsupported type adds
     * nothing. The sensor name goes into both address and body, and updateSensorValue later finds
     * the item by body.
     */
    private static void addDeviceSensor(Context context, List<DeviceItem> sensors, Sensor s) {
        if(s == null) return;
        // Duplicates are found by sensor name through containsSensor, which compares against each
        // item's body field.
        if(containsSensor(sensors, s.getName())) return;
        int type = s.getType();
        boolean found = false;
        // Each case sets a fixed itemId from MAX_VALUE-8 to MAX_VALUE-4. These stay clear of the
        // battery, RSSI and screen ids used in addSystemSensors and of the ids used in
        // saveMiBandOnlineSensors.
        DeviceItem item = new DeviceItem(0);
        switch(type) {
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                found = true; // датчик температуры
                item.type = 1;
                item.itemId = Integer.MAX_VALUE - 8;
                item.unit = "\u00B0"; // градус
                item.gpio = "T1";
                item.name = context.getResources().getString(R.string.ssSensorTemperature);
                break;
            case Sensor.TYPE_LIGHT:
                found = true; // датчик освещения
                item.type = 255;
                item.unit = "Lx"; // лукс
                // LIGHT is one of the keys that isSameSensorKey pairs, here with L1.
                item.gpio = "LIGHT";
                item.itemId = Integer.MAX_VALUE - 7;
                item.name = context.getResources().getString(R.string.ssSensorLight);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                found = true; // датчик магнитного поля
                item.type = 255;
                item.unit = "uT"; // микротесла
                item.gpio = "MAGNET";
                item.itemId = Integer.MAX_VALUE - 6;
                item.name = context.getResources().getString(R.string.ssSensorMagnetic);
                break;
            case Sensor.TYPE_PRESSURE:
                found = true; // датчик давления
                item.type = 255;
                // The unit is mmHg because updateSensorValue converts the hPa reading before
                // storing it. HPA is the key that isSameSensorKey pairs with P1.
                item.unit = "mmHg"; // миллиметры ртутного столба
                item.gpio = "HPA";
                item.itemId = Integer.MAX_VALUE - 5;
                item.name = context.getResources().getString(R.string.ssSensorPressure);
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                found = true; // датчик влажности
                item.type = 255;
                item.unit = "%"; // проценты
                item.gpio = "H1";
                item.itemId = Integer.MAX_VALUE - 4;
                item.name = context.getResources().getString(R.string.ssSensorHumidity);
                break;
        }
        // Sensor.isWakeUpSensor exists from API level 21, so the check runs only above 20. A
        // wake-up sensor is dropped even when its type is supported.
        if(Build.VERSION.SDK_INT > 20) {
            if(s.isWakeUpSensor()) found = false;
        }
        if(!found) return;
        item.address = s.getName();
        item.mine = 2; // вручную добавленные на устройстве 2
        item.read = false;
        // The value starts at 0 with liked set to 10. The first SensorEvent through
        // updateSensorValue sets a real value and liked 0.
        item.value = 0;
        item.liked = 10; // пока не пришли данные от датчика, делаем его невидимым;
        // Item times are in seconds, unlike the millisecond timestamps kept in preferences.
        item.time = System.currentTimeMillis() / 1000;
        item.body = s.getName();
        item.distance = 100;
        sensors.add(item);
    }

    /**
     * Probes the default sensor of each of five types in a fixed order, then adds battery, Wi-Fi
     * RSSI and screen items. A null SensorManager only skips the hardware sensors; the system
     * items are still added.
     */
    static List<DeviceItem> getDeviceSensors(Context context, SensorManager sm) {
        List<DeviceItem> result = new ArrayList<>();
        result.clear();
        if(sm != null) {
            addDeviceSensor(context, result, sm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE));
            addDeviceSensor(context, result, sm.getDefaultSensor(Sensor.TYPE_LIGHT));
            addDeviceSensor(context, result, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
            addDeviceSensor(context, result, sm.getDefaultSensor(Sensor.TYPE_PRESSURE));
            addDeviceSensor(context, result, sm.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY));
        } else AppUtils.logMessage("SensorHelper", "SensorManager is null");
        addSystemSensors(context, result);
        return result;
    }



    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * broadcast without leaving a registration. The method then adds or replaces battery level,
     * battery temperature, battery voltage, Wi-Fi RSSI and screen items in sensors. Each item is
     * replaced by its fixed itemId, so repeated calls refresh values instead of adding duplicates.
     */
    static void addSystemSensors(Context context, List<DeviceItem> sensors) {
        // +заряд, температура и напряжение батареи
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        long now = System.currentTimeMillis() / 1000;
        if(batteryIntent != null) {
            if(batteryIntent.hasExtra(BatteryManager.EXTRA_LEVEL) && batteryIntent.hasExtra(BatteryManager.EXTRA_SCALE)) {
                int batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level is scaled to a percentage: level 45 with scale 50 gives 90.0. A result
                // above 100 is capped just below.
                float batteryProgress = ((float)batteryLevel / (float)batteryScale) * 100.0f;
                DeviceItem battery = new DeviceItem(0);
                battery.name = context.getResources().getString(R.string.ssBatteryTemp);
                battery.unit = "%";
                battery.address = context.getResources().getString(R.string.ssBatteryDevice);
                battery.mine = 2; // вручную добавленные на устройстве 2
                battery.type = 255;
                battery.gpio = "BATCHARGE";
                battery.read = false;
                battery.time = now;
                battery.distance = 100;
                battery.liked = 0;
                battery.value = batteryProgress;
                if(battery.value > 100.0) battery.value = 100.0;
                battery.itemId = Integer.MAX_VALUE;
                addOrReplaceSensor(sensors, battery);
            }
            if(batteryIntent.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
                int batteryTemp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                DeviceItem btemp = new DeviceItem(0);
                btemp.name = context.getResources().getString(R.string.ssBatteryTemp);
                btemp.unit = "\u00B0"; // градус
                btemp.address = context.getResources().getString(R.string.ssBatteryDevice);
                btemp.mine = 2; // вручную добавленные на устройстве 2
                btemp.type = 255;
                btemp.gpio = "BATTEMP";
                btemp.read = false;
                btemp.time = now;
                btemp.distance = 100;
                btemp.liked = 0;
                btemp.itemId = Integer.MAX_VALUE - 1;
                // EXTRA_TEMPERATURE is in tenths of a degree, so 315 becomes 31.5; anything over
                // 100 is capped.
                btemp.value = batteryTemp / 10.0;
                if(btemp.value > 100.0) btemp.value = 100.0;
                addOrReplaceSensor(sensors, btemp);
            }
            if(batteryIntent.hasExtra(BatteryManager.EXTRA_VOLTAGE)) {
                int batteryVolt = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                DeviceItem bvolt = new DeviceItem(0);
                bvolt.name = context.getResources().getString(R.string.ssBatteryVoltage);
                bvolt.unit = "V";
                bvolt.address = context.getResources().getString(R.string.ssBatteryDevice);
                bvolt.mine = 2; // вручную добавленные на устройстве 2
                bvolt.type = 255;
                bvolt.gpio = "BATVOLT";
                bvolt.read = false;
                bvolt.time = now;
                bvolt.distance = 100;
                bvolt.liked = 0;
                bvolt.itemId = Integer.MAX_VALUE - 2;
                // The extra is divided by 1000 to give the value in V, so 4200 becomes 4.2. Unlike
                // charge and temperature, no upper cap is applied.
                bvolt.value = batteryVolt / 1000.0;
                addOrReplaceSensor(sensors, bvolt);
            }
        } else AppUtils.logMessage("SensorHelper", "BatteryManager is null");
        // +WiFi rssi
        int rssi = WifiCellScanner.getCurrentRssi(context);
        boolean rssiValid = true;
        // An RSSI of 0 or -127 is treated as no reading. In that case the Wi-Fi item is removed
        // from sensors, so a value left from an earlier call does not stay.
        if(rssi == 0 || rssi == -127) rssiValid = false;
        DeviceItem wrssi = new DeviceItem(0);
        wrssi.name = "Wi-Fi";
        wrssi.unit = "dB";
        wrssi.address = context.getResources().getString(R.string.ssWiFiModule);
        wrssi.mine = 2; // вручную добавленные на устройстве 2
        wrssi.type = 255;
        wrssi.gpio = "RSSI";
        wrssi.read = false;
        wrssi.time = now;
        wrssi.distance = 100;
        wrssi.liked = 0;
        wrssi.itemId = Integer.MAX_VALUE - 3;
        wrssi.value = rssi;
        if(rssiValid) addOrReplaceSensor(sensors, wrssi);
        else {
            // The removal filters by the RSSI itemId instead of calling addOrReplaceSensor,
            // because there is no new item to put in its place.
            List<DeviceItem> tmp = new ArrayList<>();
            for(DeviceItem sensor: sensors) {
                if(sensor.itemId != Integer.MAX_VALUE - 3) tmp.add(DeviceListParser.copy(sensor));
            }
            DeviceListParser.copyList(tmp, sensors, true);
            AppUtils.logMessage("SensorHelper", "rssi invalid");
        }
        // +состояние экрана
        DeviceItem screen = new DeviceItem(0);
        screen.name = context.getResources().getString(R.string.ssScreen);
        screen.unit = "";
        screen.address = context.getResources().getString(R.string.ssScreenDescription);
        screen.mine = 2; // вручную добавленные на устройстве 2
        screen.type = 10;
        screen.gpio = "SCREEN";
        screen.read = false;
        screen.time = now;
        screen.distance = 100;
        screen.liked = 0;
        screen.itemId = Integer.MAX_VALUE - 10;
        // The screen item stores 1.0 when AppUtils reports the screen as interactive and 0.0
        // otherwise. Its type 10 differs from the 255 used by the other system items.
        if(AppUtils.isScreenInteractive(context)) screen.value = 1.0;
        else screen.value = 0.0;
        addOrReplaceSensor(sensors, screen);
    }

    /**
     * Removes every item that shares the new sensor's itemId, then appends a copy of the sensor at
     * the end, leaving exactly one item with that id. A replaced item therefore moves to the last
     * position. The list is rebuilt from copies and handed to copyList with sensors as the
     * destination.
     */
    private static void addOrReplaceSensor(List<DeviceItem> sensors, DeviceItem sensor) {
        List<DeviceItem> tmp = new ArrayList<>();
        for(DeviceItem item: sensors) {
            if(item.itemId != sensor.itemId) tmp.add(DeviceListParser.copy(item));
        }
        tmp.add(DeviceListParser.copy(sensor));
        DeviceListParser.copyList(tmp, sensors, true);
    }

    /**
     * Finds each item whose body equals the event sensor's name and stores a converted value.
     * Pressure is multiplied by 0.750062, so 1013.25 hPa gives about 760.0. Magnetic field is the
     * length of the three-axis vector, so (30, 40, 0) gives 50. Any other type takes values[0]
     * unchanged.
     */
    static void updateSensorValue(SensorEvent event, List<DeviceItem> sensors) {
        // Returns early when no item's body holds this sensor's name; this also covers an empty
        // list and a nameless sensor.
        if(!containsSensor(sensors, event.sensor.getName())) return;
        for(int i = 0; i < sensors.size(); i++) {
            DeviceItem cur = sensors.get(i);
            if(event.sensor.getName().equals(cur.body)) {
                double val;
                switch(event.sensor.getType()) {
                    case Sensor.TYPE_PRESSURE:
                        val = event.values[0] * 0.750062; // гектопаскали в миллиметры ртутного столба (1 гПа = 0,750062 мм рт.ст.)
                        cur.value = val;
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD: // модуль вектора поля в микротеслах
                        val = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
                        cur.value = val;
                        break;
                    default:
                        cur.value = event.values[0];
                        break;
                }
                cur.liked = 0; // делаем сенсор видимым
                cur.time = System.currentTimeMillis() / 1000;
                cur.distance = 100;
                // Passes the updated item to addOrReplaceSensor, which keys on itemId and appends
                // the item last.
                addOrReplaceSensor(sensors, cur);
            }
        }
    }

    /**
     * A null or empty name, or a null or empty list, returns false. Otherwise the name is compared
     * with each item's body exactly, case included.
     */
    private static boolean containsSensor(List<DeviceItem> sensors, String name) {
        if(name == null || name.isEmpty()) return false;
        if(sensors == null || sensors.size() == 0) return false;
        for(DeviceItem item: sensors) {
            if(item.body.equals(name)) return true;
        }
        return false;
    }

    /**
     * Maps a Reading to the short keys that every stored reading list uses: m text, v amount, t
     * timestamp, n note, q enabled. Returns null on a JSONException, and every caller skips a null
     * object instead of storing it.
     */
    private static JSONObject savedSensorToJson(Reading sensor) {
        try {
            JSONObject file = new JSONObject();
            file.put("m", sensor.text);
            file.put("v", sensor.amount);
            file.put("t", sensor.timestamp);
            file.put("n", sensor.note);
            file.put("q", sensor.enabled);
            return file;
        } catch (JSONException ex) {
            AppUtils.logMessage("SensorHelper", "json error in sensorToJson");
            return null;
        }
    }

    /**
     * Reverses savedSensorToJson, with defaults for missing keys: empty text and note, amount 0,
     * timestamp 0, enabled false. The opt getters do not throw, so a partial record still yields a
     * Reading.
     */
    private static Reading savedSensorFromJson(JSONObject file) {
        Reading s = new Reading();
        s.text = file.optString("m", "");
        s.note = file.optString("n", "");
        s.amount = file.optDouble("v", 0d);
        s.timestamp = file.optLong("t", 0);
        s.enabled = file.optBoolean("q", false);
        return s;
    }

    /**
     * Drops entries with empty text, so a record without m disappears on load. A JSONException,
     * thrown when an element is not an object, ends the loop but keeps the readings parsed before
     * it.
     */
    private static List<Reading> savedSensorsFromJson(JSONArray jsSensor) {
        List<Reading> sensors = new ArrayList<>();
        sensors.clear();
        if(jsSensor != null && jsSensor.length() > 0) {
            try {
                for (int i = 0; i < jsSensor.length(); i++) {
                    Reading p = savedSensorFromJson(jsSensor.getJSONObject(i));
                    if (!p.text.equals("")) sensors.add(p);
                }
            } catch (JSONException ex) {
                AppUtils.logMessage("SensorHelper", "json error in sensorsFromJson");
            }
        }
        return sensors;
    }

    /**
     * Writes the list under saved_sensors. An empty list writes an empty string, which
     * loadSavedSensors treats as no readings; a null list or null prefs leaves storage unchanged.
     */
    static void saveSavedSensors(SharedPreferences prefs, List<Reading> sensors) {
        if(prefs == null || sensors == null) return;
        String jsonStr = "";
        if (sensors.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Reading sensor : sensors) {
                JSONObject jsonObject = savedSensorToJson(sensor);
                if(jsonObject != null) jsonArray.put(jsonObject);
            }
            jsonStr = jsonArray.toString();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("saved_sensors", jsonStr);
        editor.apply();
    }

    /**
     * Uses the same encoding as saveSavedSensors under loc_sensors. Within this class only
     * collectLocationSensors writes it.
     */
    private static void saveLocationSensors(SharedPreferences prefs, List<Reading> sensors) {
        if(prefs == null || sensors == null) return;
        String jsonStr = "";
        if (sensors.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Reading sensor : sensors) {
                JSONObject jsonObject = savedSensorToJson(sensor);
                if(jsonObject != null) jsonArray.put(jsonObject);
            }
            jsonStr = jsonArray.toString();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loc_sensors", jsonStr);
        editor.apply();
    }

    /**
     * Always returns a new list. It is empty when prefs is null, the key is empty, or the string
     * is not a JSON array; an array that fails partway keeps the entries read before the failure.
     */
    static List<Reading> loadSavedSensors(SharedPreferences prefs) {
        List<Reading> sensors = new ArrayList<>();
        sensors.clear();
        if(prefs == null) return sensors;
        String jsonStr = prefs.getString("saved_sensors", "");
        try {
            if(!jsonStr.isEmpty()) {
                JSONArray sensorsArray = new JSONArray(jsonStr);
                sensors.addAll(savedSensorsFromJson(sensorsArray));
            }
        } catch (JSONException ex2) {
            AppUtils.logMessage("SensorHelper", "json error in saveSensor");
        }
        return sensors;
    }

    /**
     * Mirrors loadSavedSensors for the loc_sensors key written by collectLocationSensors.
     */
    static List<Reading> loadLocationSensors(SharedPreferences prefs) {
        List<Reading> sensors = new ArrayList<>();
        sensors.clear();
        if(prefs == null) return sensors;
        String jsonStr = prefs.getString("loc_sensors", "");
        try {
            if(!jsonStr.isEmpty()) {
                JSONArray sensorsArray = new JSONArray(jsonStr);
                sensors.addAll(savedSensorsFromJson(sensorsArray));
            }
        } catch (JSONException ex2) {
            AppUtils.logMessage("SensorHelper", "json error in saveSensor");
        }
        return sensors;
    }

    /**
     * Appends a batch of readings to the stored location list and saves it back, so readings pile
     * up across calls until loc_sensors is rewritten. Wi-Fi entries become AP: plus the bssid and
     * cells become BS: plus the bssid, both with rssi as the amount. A usable location adds LAT
     * and LNG, plus ELE when altitude is non-zero. All new readings share one timestamp in seconds
     * and have enabled false.
     */
    static void collectLocationSensors(SharedPreferences prefs, JSONArray cells, JSONArray wifis, Location location) {
        List<Reading> sensors = loadLocationSensors(prefs);
        long curTime = System.currentTimeMillis() / 1000;
        // точки Wi-Fi
        if(wifis != null && wifis.length() > 0) {
            // For Wi-Fi, one try block wraps the whole loop, so a non-object element stops the
            // remaining access points. The cell loop below catches per element and skips only the
            // bad one.
            try {
                for (int i = 0; i < wifis.length(); i++) {
                    Reading s = new Reading();
                    JSONObject jsonObject = wifis.getJSONObject(i);
                    int rssi = jsonObject.optInt("rssi");
                    String bssid = jsonObject.optString("bssid", "");
                    // Skips entries with rssi 0, which optInt also returns when the key is
                    // missing, entries with rssi at or below -127, and entries without a bssid.
                    if(rssi == 0 || rssi <= -127 || bssid.isEmpty()) continue;
                    s.text = "AP:" + bssid;
                    s.amount = rssi;
                    s.timestamp = curTime;
                    s.enabled = false;
                    sensors.add(s);
                }
            } catch (JSONException ex) {
                AppUtils.logMessage("SensorHelper", "json error when parse wifis");
            }
        }
        // сотовые станции
        if(cells != null && cells.length() > 0) {
            for (int i = 0; i < cells.length(); i++) {
                try {
                    Reading s = new Reading();
                    JSONObject jsonObject = cells.getJSONObject(i);
                    int rssi = jsonObject.optInt("rssi");
                    // optString without a fallback gives an empty string for a missing key, so the
                    // isEmpty test is what filters those out. Unlike Wi-Fi, cells have no lower
                    // rssi bound.
                    String bssid = jsonObject.optString("bssid");
                    if(rssi == 0 || bssid == null || bssid.isEmpty()) continue;
                    s.text = "BS:" + bssid;
                    s.amount = rssi;
                    s.timestamp = curTime;
                    s.enabled = false;
                    sensors.add(s);
                } catch (JSONException ex) {
                    AppUtils.logMessage("SensorHelper", "json error when parse cells");
                }
            }
        }
        // GPS
        if(location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            Reading s1 = new Reading();
            s1.text = "LAT";
            s1.amount = location.getLatitude();
            s1.timestamp = curTime;
            s1.enabled = false;
            sensors.add(s1);

            s1 = new Reading();
            s1.text = "LNG";
            s1.amount = location.getLongitude();
            s1.timestamp = curTime;
            s1.enabled = false;
            sensors.add(s1);


            if(location.getAltitude() != 0.0) {
                s1 = new Reading();
                s1.text = "ELE";
                s1.amount = location.getAltitude();
                s1.timestamp = curTime;
                s1.enabled = false;
                sensors.add(s1);
            }
        }
        saveLocationSensors(prefs, sensors);
    }

    /**
     * Formats four ints as uppercase hex fields of 3, 3, 4 and 7 digits joined by colons, masking
     * each value to its field width so higher bits are dropped. Example: u1 1, u2 255, u3 4096, u4
     * 10 gives 001:0FF:1000:000000A, and u1 0x1001 still gives 001.
     */
    static String buildSensorId(int u1, int u2, int u3, int u4) {
        String hex4 = String.format("%07X", u4 & 0xFFFFFFF);
        String hex2 = String.format("%03X", u2 & 0xFFF);
        String hex1 = String.format("%03X", u1 & 0xFFF);
        String hex3 = String.format("%04X", u3 & 0xFFFF);
        return hex1 +':'+hex2+':'+hex3+':'+hex4;
    }

    /**
     * Reads mb2_send_interval in minutes, default 55, raises it to at least 5 and converts it to
     * ms. Returns false only while the time since mb2_last_send is between 0 and the interval
     * inclusive, so a last send time in the future also counts as due. When the send is due and
     * justAsk is false, the current time is stored.
     */
    static boolean isTimeToSendMiBand(SharedPreferences prefs, boolean justAsk) {
        long lastSendTime = prefs.getLong("mb2_last_send", 0);
        long sendInterval = prefs.getInt("mb2_send_interval", 55);
        if(sendInterval < 5) sendInterval = 5;
        sendInterval *= 60000;
        long curTime = System.currentTimeMillis();
        long dur = curTime - lastSendTime;
        if(dur <= sendInterval && dur >= 0) return false;
        if(justAsk == false) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("mb2_last_send", curTime);
            editor.apply();
        }
        return true;
    }

    /**
     * Moves mb2_last_send five minutes into the past. With the 5-minute minimum interval the send
     * becomes due almost at once; with the default 55 minutes, about 50 minutes still remain.
     */
    static void resetMiBandSendTime(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("mb2_last_send", System.currentTimeMillis() - 300000);
        editor.apply();
    }

    /**
     * Replaces every comma with a dot, so 12,5 becomes 12.5. Null and empty input both return an
     * empty string.
     */
    static String replaceCommaWithDot(String strVal) {
        if(strVal == null || strVal.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strVal.length(); i++) {
            char c = strVal.charAt(i);
            if(c == ',') sb.append('.');
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Appends one reading to the JSON array under mb2_saved_sensors by reading the stored string,
     * parsing it, adding the reading and writing it back. Nothing is stored unless miband_enabled
     * is true and the reading's text is non-empty. If the stored string does not parse, the
     * exception is logged, this reading is not saved and the old string stays as it was.
     */
    static void saveMiBandSensor(SharedPreferences prefs, Reading sensor) {
        if(prefs == null) return;
        boolean enabled = prefs.getBoolean("miband_enabled", false);
        if(!enabled) return;
        if(sensor == null || sensor.text.isEmpty()) return;
        String jsonStr = prefs.getString("mb2_saved_sensors", "");
        JSONArray sensorsArray;
        try {
            if(jsonStr.isEmpty()) sensorsArray = new JSONArray();
            else sensorsArray = new JSONArray(jsonStr);
            JSONObject jsText = savedSensorToJson(sensor);
            if(jsText != null) sensorsArray.put(jsText);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mb2_saved_sensors", sensorsArray.toString());
            editor.apply();
        } catch (JSONException ex2) {
            AppUtils.logMessage("SensorHelper", "json error in saveSensor");
        }
    }

    /**
     * Reads mb2_saved_sensors by the same rules as loadSavedSensors, dropping entries with empty
     * text.
     */
    static List<Reading> loadMiBandSensors(SharedPreferences prefs) {
        List<Reading> sensors = new ArrayList<>();
        sensors.clear();
        if(prefs == null) return sensors;
        String jsonStr = prefs.getString("mb2_saved_sensors", "");
        try {
            if(!jsonStr.isEmpty()) {
                JSONArray sensorsArray = new JSONArray(jsonStr);
                sensors.addAll(savedSensorsFromJson(sensorsArray));
            }
        } catch (JSONException ex2) {
            AppUtils.logMessage("SensorHelper", "json error in saveSensor");
        }
        return sensors;
    }

    /**
     * Loads the list under sensors_query; saveSensorsQuery, clearSensorsQuery and
     * resetSensorsQueryFlags write the same key.
     */
    static List<Reading> loadSensorsQuery(SharedPreferences prefs) {
        List<Reading> query = new ArrayList<>();
        query.clear();
        if(prefs == null) return query;
        String jsonStr = prefs.getString("sensors_query", "");
        try {
            if(!jsonStr.isEmpty()) {
                JSONArray queryArray = new JSONArray(jsonStr);
                query.addAll(savedSensorsFromJson(queryArray));
            }
        } catch (JSONException ex2) {
            AppUtils.logMessage("SensorHelper", "json error in loadSavedQuery");
        }
        return query;
    }

    /**
     * Takes an editor rather than prefs and applies it, so any other edits the caller already put
     * on that editor are applied with this one.
     */
    static void clearSensorsQuery(SharedPreferences.Editor editor) {
        editor.putString("sensors_query", "");
        editor.apply();
    }

    /**
     * Does a load-modify-save round trip. Every entry keeps its text, amount, time and note but
     * gets enabled false. Entries with empty text are dropped on load and so are gone after the
     * save.
     */
    static void resetSensorsQueryFlags(SharedPreferences prefs) {
        List<Reading> query = loadSensorsQuery(prefs);
        for (Reading aQuery : query) aQuery.enabled = false;
        saveSensorsQuery(prefs, query);
    }

    /**
     * Encodes the query like saveSavedSensors under sensors_query. An empty list stores an empty
     * string, and a null list or null prefs writes nothing.
     */
    static void saveSensorsQuery(SharedPreferences prefs, List<Reading> query) {
        if(prefs == null || query == null) return;
        String jsonStr = "";
        if (query.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Reading sensor : query) {
                JSONObject jsonObject = savedSensorToJson(sensor);
                if(jsonObject != null) jsonArray.put(jsonObject);
            }
            jsonStr = jsonArray.toString();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sensors_query", jsonStr);
        editor.apply();
    }

    /**
     * Clamps like getSensorsSendDelay, but on the band interval. With the default 55 minutes and a
     * last send 50 minutes ago, the delay is 300000 ms. A stored time of 0 gives a large negative
     * remainder, which is raised to 60000.
     */
    static long getMiBandSendDelay(SharedPreferences prefs) {
        long lastSendTime = prefs.getLong("mb2_last_send", 0);
        long sendInterval = prefs.getInt("mb2_send_interval", 55);
        if(sendInterval < 5) sendInterval = 5;
        sendInterval *= 60000;
        long dur = sendInterval - (System.currentTimeMillis() - lastSendTime);
        if(dur > sendInterval) dur = sendInterval;
        if(dur < 60000) dur = 60000;
        return dur;
    }

    /**
     * Turns readings into DeviceItems and stores them as one JSON array under mb2_online_sensors,
     * replacing what was stored before. The texts MB2STEP, MB2BAT, MB2HEART and MB2DIST get their
     * own names and itemIds from MAX_VALUE-14 down to MAX_VALUE-11. Any other text keeps
     * MAX_VALUE-15 with no name set here, so several unknown readings share that id. A null list
     * returns without writing.
     */
    static void saveMiBandOnlineSensors(Context context, SharedPreferences prefs, List<Reading> sensors) {
        if(sensors == null) return;
        List<DeviceItem> result = new ArrayList<>();
        for(Reading sensor: sensors) {
            DeviceItem d = new DeviceItem(0);
            d.unit = "";
            d.itemId = Integer.MAX_VALUE - 15;
            if(sensor.text.equals("MB2STEP")) {
                d.name = context.getResources().getString(R.string.btMB2step_name);
                d.itemId = Integer.MAX_VALUE - 14;
            }
            if(sensor.text.equals("MB2BAT")) {
                d.name = context.getResources().getString(R.string.ssBatteryTemp);
                d.itemId = Integer.MAX_VALUE - 13;
            }
            if(sensor.text.equals("MB2HEART")) {
                d.name = context.getResources().getString(R.string.btMB2heart_name);
                d.itemId = Integer.MAX_VALUE - 12;
            }
            if(sensor.text.equals("MB2DIST")) {
                d.name = context.getResources().getString(R.string.blCheckDistance);
                d.itemId = Integer.MAX_VALUE - 11;
            }
            d.address = "Mi Band 2";
            d.mine = 2; // вручную добавленные на устройстве 2
            d.type = 255;
            d.gpio = sensor.text;
            d.read = false;
            d.time = sensor.timestamp;
            d.distance = 100;
            d.liked = 0;
            d.value = sensor.amount;
            result.add(d);
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (result.size() > 0) {
            JSONArray jsonArray = DeviceListParser.toJsonArray(result);
            editor.putString("mb2_online_sensors", jsonArray.toString());
        } else {
            editor.putString("mb2_online_sensors", "");
        }
        editor.apply();
    }

    static List<DeviceItem> loadMiBandOnlineSensors(SharedPreferences prefs) {
        return DeviceListParser.listFromJson(prefs.getString("mb2_online_sensors", ""));
    }

    /**
     * Maps a mac to a label. The client's own hash gets the device name with the override allowed,
     * the stored miband2_device address gets a fixed label, and anything else comes back
     * unchanged. mac must not be null, because equals is called on it.
     */
    static String getDisplayName(Context context, SharedPreferences prefs, String mac) {
        String result = mac;
        // клиент
        String clientMac = AppUtils.getUuidHash(context);
        if(mac.equals(clientMac)) return getDeviceName(prefs, true);
        // Mi Band
        String mb2Mac = prefs.getString("miband2_device", "");
        if(mac.equals(mb2Mac)) result = "Mi Band 2";
        return result;
    }

    /**
     * Returns false only when the my_macs JSON array holds a string equal to mac. An empty key, an
     * array that does not parse, or no match all return true.
     */
    static boolean isNewMac(SharedPreferences prefs, String mac) {
        String macsArrayString = prefs.getString("my_macs", "");
        if(!macsArrayString.isEmpty()) {
            try {
                JSONArray macsArray = new JSONArray(macsArrayString);
                for(int i = 0; i < macsArray.length(); i++) {
                    String s = macsArray.getString(i);
                    if(s != null && s.equals(mac)) return false;
                }
            } catch (JSONException ex) {
                AppUtils.logMessage("SensorHelper", "json error in isNeedSendNames");
            }
        }
        return true;
    }

    /**
     * Builds Calibration objects from the sensor_settings array and keeps only those with an id
     * above 0. A JSONException stops the loop but keeps the settings read before it.
     */
    static List<Calibration> loadSensorSettings(SharedPreferences prefs) {
        List<Calibration> result = new ArrayList<>();
        try {
            String str = prefs.getString("sensor_settings", "");
            if(!str.isEmpty()) {
                JSONArray array = new JSONArray(str);
                for(int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Calibration s = new Calibration(item);
                    if(s.id > 0) result.add(s);
                }
            }
        } catch (JSONException ex) {
            AppUtils.logMessage("SensorHelper", "json error in getSensorsSettings");
        }
        return result;
    }

    /**
     * Always writes a JSON array string, so a null or empty list stores [] rather than an empty
     * string; loadSensorSettings reads either back as an empty list.
     */
    static void saveSensorSettings(SharedPreferences prefs, List<Calibration> settings) {
        JSONArray array = new JSONArray();
        if(settings != null) {
            for(Calibration item: settings) {
                JSONObject obj = item.toJson();
                if(obj != null) array.put(obj);
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sensor_settings", array.toString());
        editor.apply();
    }

    /**
     * The first entry with a matching id wins, and null means no match; settings must not be null.
     */
    static Calibration findSensorSetting(List<Calibration> settings, int itemId) {
        for(Calibration item: settings) {
            if(item.id == itemId) return item;
        }
        return null;
    }

    /**
     * Removes every entry with the same id, then adds s only if isDefault is false, so putting a
     * default Calibration deletes that sensor's entry. An id of 0 changes nothing.
     */
    static void putSensorSetting(List<Calibration> settings, Calibration s) {
        if(s.id == 0) return;
        // очищаем все данные об этом сенсоре из списка
        List<Calibration> tmp = new ArrayList<>();
        for(Calibration cur: settings) {
            if(cur.id != s.id) tmp.add(cur);
        }
        // Clears and refills the same list object, so the caller's reference sees the change.
        settings.clear();
        settings.addAll(tmp);
        // и добавляем его, если данные не пустые
        if(!s.isDefault()) settings.add(s);
    }

    /**
     * Returns the string unchanged, or an empty string for null.
     */
    static String nullToEmpty(String str) {
        if(str == null) return "";
        else return str;
    }
}
