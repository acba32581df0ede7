/*
 * Collects the app's static helpers around one shared store, the default SharedPreferences, where
 * much of the state lives as JSON strings under fixed keys: blacklists, favorites, custom cameras,
 * notifications, queued statuses, widget records and a short event log. List helpers filter and
 * stably reorder DeviceItem lists in place according to stored sort settings. Formatting helpers
 * turn values, times and wind angles into display text. Drawing helpers paint widget faces, gauges
 * and text icons on a Canvas, all sizing text through fitTextSize and drawFittedText. The only
 * HTTP request, postApiRequest, runs inside PushTokenTask, and its outcome feeds the timestamps
 * that isTokenRecentlySent uses to throttle token uploads.
 */
package com.velberex.narodmon;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, including the nested helper types, so callers use the class without
 * creating an instance.
 */
final class AppUtils {

    // When set, log messages are also written to logcat.
    public static boolean debugLogging = false;

    /**
     * Play services counts as available only on API levels above 15, when the singleton is
     * non-null and the availability check returns 0, the success result.
     */
    static boolean isPlayServicesAvailable(Context context) {
        com.google.android.gms.common.GoogleApiAvailability av = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        return (android.os.Build.VERSION.SDK_INT > 15) && (av != null) && (av.isGooglePlayServicesAvailable(context) == 0);
    }

    /**
     * Starts the location service at most once per interval unless forceNow is set; a disabled
     * "location_enable" switch wins even over forceNow.
     */
    static void requestLocationIfDue(Context context, boolean forceNow) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("location_enable", true)) {
            return;
        }
        // The interval is stored in minutes and converted to milliseconds, so the default 60 gives
        // 3,600,000 ms. This method reads "last_loc_check" but never writes it, so it only
        // throttles when that timestamp is updated by some other component.
        if ((System.currentTimeMillis() - preferences.getLong("last_loc_check", 0))
                <= (preferences.getInt("int_updateLocationTime", 60) * 1000 * 60)
                && !forceNow) {
            return;
        }
        GoogleLocation.startLocationService(context);
    }

    static boolean isCustomCamerasUnlocked(SharedPreferences preferences) {
        return preferences.getBoolean("unlock_custom_cameras", false);
    }

    /**
     * Appends one DeviceItem per stored camera to the caller's list and leaves existing entries
     * untouched. Each entry gets mine = 2 and itemId -1, so the mine != 1 filter in
     * sortAndFilterList keeps it in the general view, while the mine != 0 test lifts it with the
     * user's own devices when "sortMyUp" is set.
     */
    static void addCustomCameras(List<DeviceItem> deviceList, SharedPreferences preferences) {
        if (!isCustomCamerasUnlocked(preferences)) {
            return;
        }
        String customCameras = preferences.getString("custom_cameras", "");
        if (customCameras.isEmpty()) {
            return;
        }
        // A malformed element stops the loop there, and cameras appended before the failure stay
        // in the list because the exception is swallowed.
        try {
            JSONArray jsonCameras = new JSONArray(customCameras);
            for (int index = 0; index < jsonCameras.length(); index++) {
                DeviceItem deviceItem = new DeviceItem(1);
                JSONObject jsonDevice = jsonCameras.getJSONObject(index);
                deviceItem.name = jsonDevice.getString("name");
                deviceItem.address = "custom camera";
                deviceItem.image = jsonDevice.getString("url");
                deviceItem.mine = 2;
                deviceItem.itemId = -1;
                deviceItem.value = 0.0;
                deviceItem.distance = 0.0;
                deviceItem.body = "custom";
                deviceItem.time = System.currentTimeMillis();
                deviceList.add(deviceItem);
            }
        } catch (org.json.JSONException e) {
        }
    }

    /**
     * Appends a name/url pair to the "custom_cameras" array, creating the array when the key is
     * empty. Duplicates are not checked, so saving the same camera twice stores two entries. If
     * the stored value cannot be parsed, the constructor throws and nothing is written.
     */
    static void saveCustomCamera(SharedPreferences preferences, String name, String url) {
        String customCameras = preferences.getString("custom_cameras", "");
        try {
            JSONArray jsonCameras = customCameras.isEmpty()
                    ? new JSONArray()
                    : new JSONArray(customCameras);
            JSONObject jsonDevice = new JSONObject();
            jsonDevice.put("name", name);
            jsonDevice.put("url", url);
            jsonCameras.put(jsonDevice);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("custom_cameras", jsonCameras.toString());
            editor.apply();
        } catch (org.json.JSONException e) {
        }
    }

    /**
     * Rebuilds the array without every entry whose name and url both match, so a pair saved twice
     * is removed in one call; an entry that differs in either field is kept.
     */
    static void removeCustomCamera(SharedPreferences preferences, String name, String url) {
        String customCameras = preferences.getString("custom_cameras", "");
        if (customCameras.isEmpty()) {
            return;
        }
        try {
            JSONArray updatedCameras = new JSONArray();
            JSONArray existingCameras = new JSONArray(customCameras);
            for (int index = 0; index < existingCameras.length(); index++) {
                JSONObject camera = existingCameras.getJSONObject(index);
                if (!camera.getString("name").equals(name) || !camera.getString("url").equals(url)) {
                    updatedCameras.put(camera);
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("custom_cameras", updatedCameras.toString());
            editor.apply();
        } catch (org.json.JSONException e) {
        }
    }

    /**
     * Hides the soft keyboard for the view that currently has focus; when nothing is focused there
     * is no window token to pass, so nothing happens.
     */
    static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputManager == null) {
            return;
        }
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Turns a magnitude into whole-number text followed by the unit. Anything below 1, negatives
     * included, becomes "<1" plus the unit, e.g. 0.4 with "m" gives "<1m", while 12.6 gives "13m".
     * Each width equals the digit count of its range, so values in range get no padding, and
     * Locale.US fixes the digits.
     */
    static String formatValueWithUnit(String unit, double value) {
        if (value < 1.0) {
            return "<1" + unit;
        }
        if (value < 10.0) {
            return String.format(Locale.US, "%1.0f", value) + unit;
        }
        if (value < 100.0) {
            return String.format(Locale.US, "%2.0f", value) + unit;
        }
        if (value < 1000.0) {
            return String.format(Locale.US, "%3.0f", value) + unit;
        }
        if (value < 10000.0) {
            return String.format(Locale.US, "%4.0f", value) + unit;
        }
        return String.format(Locale.US, "%5.0f", value) + unit;
    }

    /**
     * An empty pattern returns "" instead of reaching SimpleDateFormat. A new formatter is built
     * per call, so no formatter instance is shared between threads.
     */
    static String formatDate(Date date, String formatString) {
        if (formatString.isEmpty()) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.US);
        return formatter.format(date);
    }

    /**
     * Takes Unix seconds and multiplies by 1000 before formatting, e.g. 1000 becomes 1,000,000 ms;
     * a null Long throws on unboxing.
     */
    static String formatTimestamp(Long timestamp, String formatString) {
        if (formatString.isEmpty()) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.US);
        return formatter.format(new Date(timestamp * 1000));
    }

    /**
     * Resolution order: an explicit "set_lang" other than "def" or "0", then the AppLang string
     * resource when non-empty, then "ru". Any exception also yields "ru". Callers compare the
     * result with "ru" and "uk" to pick date patterns and localized paths.
     */
    static String getAppLanguage(Context context) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String lang = preferences.getString("set_lang", "def");
            return !lang.equals("def") && !lang.equals("0") ? lang
                    : !context.getResources().getString(R.string.AppLang).isEmpty()
                    ? context.getResources().getString(R.string.AppLang)
                    : "ru";
        } catch (Exception e) {
            return "ru";
        }
    }

    /**
     * Every message goes to the Crashlytics breadcrumb log and to LogBuffer, joined as "tag:
     * message"; logcat output under one fixed tag happens only while debugLogging is true.
     */
    static void logMessage(String tag, String message) {
        String logMsg = tag + ": " + message;
        com.crashlytics.android.Crashlytics.log(logMsg);
        com.logger.memory.LogBuffer.log(tag, message);
        if (debugLogging) {
            android.util.Log.i("NarodmonApp", logMsg);
        }
    }

    /**
     * Builds a newline-separated "key = value" report using defaults chosen here. They are this
     * method's own: dyn_name reads false here, while updateWidgetsFromResult reads it with default
     * true, so an unset key is reported as false although the widget code treats it as on.
     */
    static String settingsDump(SharedPreferences preferences) {
        return "location_enable = "
                + preferences.getBoolean("location_enable", true)
                + "\ngps_priority = "
                + preferences.getBoolean("gps_priority", false)
                + "\nuse_Yandex = "
                + preferences.getBoolean("use_Yandex", false)
                + "\nint_updateLocationTime = "
                + preferences.getInt("int_updateLocationTime", 60)
                + "\nint_updateWidgetPeriod = "
                + preferences.getInt("int_updateWidgetPeriod", 15)
                + "\nbool_limitWidgetFont = "
                + preferences.getBoolean("bool_limitWidgetFont", false)
                + "\nshow_arrow = "
                + preferences.getBoolean("show_arrow", false)
                + "\nwidget_yes_caption = "
                + preferences.getBoolean("widget_yes_caption", false)
                + "\nwidget_show_units = "
                + preferences.getBoolean("widget_show_units", false)
                + "\nshow_changed_time = "
                + preferences.getBoolean("show_changed_time", false)
                + "\ndyn_name = "
                + preferences.getBoolean("dyn_name", false)
                + "\nint_device_count = "
                + preferences.getInt("int_device_count", 20)
                + "\nshow_internal_sensors = "
                + preferences.getBoolean("show_internal_sensors", true)
                + "\nsend_internal_sensors = "
                + preferences.getBoolean("send_internal_sensors", false)
                + "\nsend_sensors_interval = "
                + preferences.getInt("send_sensors_interval", 15)
                + "\ndeviceName = "
                + preferences.getString("deviceName", "")
                + "\nshow_icons = "
                + preferences.getBoolean("show_icons", false)
                + "\nshow_dev_names = "
                + preferences.getBoolean("show_dev_names", false)
                + "\nwake_for_update = "
                + preferences.getBoolean("wake_for_update", false)
                + "\nvip = "
                + preferences.getBoolean("vip", false)
                + "\n";
    }

    /**
     * Returns -1 when "gps_version" holds 1. Otherwise it returns the installed Play services
     * versionCode, or 0 when the package lookup throws, for example because the package is absent.
     */
    static int getGmsVersionCode(Context context, SharedPreferences preferences) {
        int versionCode = 0;
        if (preferences.getInt("gps_version", 0) != 1) {
            try {
                versionCode = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
            } catch (Exception e) {
                logMessage("Func", "no google");
            }
        } else {
            versionCode = -1;
        }
        return versionCode;
    }

    /**
     * Creates the installation id lazily: the first call stores a random UUID under "uuid" and its
     * MD5 hex under "md5uuid", and later calls return the stored hash. If md5Hex returns "", that
     * empty hash is stored and the next call generates a new UUID.
     */
    static String getUuidHash(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuidHash = preferences.getString("md5uuid", "");
        if (uuidHash.isEmpty()) {
            String uuid = java.util.UUID.randomUUID().toString();
            uuidHash = md5Hex(uuid);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("md5uuid", uuidHash);
            editor.putString("uuid", uuid);
            editor.apply();
        }
        return uuidHash;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters.
     */
    static String md5Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] digestBytes = digest.digest();
            StringBuilder hexBuilder = new StringBuilder();
            for (byte digestByte : digestBytes) {
                // Masking with 0xFF turns the signed byte into 0..255. Values below 16 get a
                // leading zero, e.g. byte 0x0A becomes "0a" rather than "a", so every byte
                // contributes exactly two characters.
                int value = digestByte & 0xFF;
                hexBuilder.append(
                        value < 16
                                ? "0" + Integer.toString(value, 16)
                                : Integer.toString(value, 16));
            }
            return hexBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            logMessage("Func", "md5 exeption");
            return "";
        }
    }

    /**
     * Returns a JSON array string that holds the pruned existing items with the new item appended
     * last. An existing entry is dropped when it has the same itemId and time as the new one, so
     * re-adding the same event replaces it rather than duplicating it.
     */
    static String appendItemJson(DeviceItem newItem, String existingJson) throws org.json.JSONException {
        JSONArray outputItems = new JSONArray();
        if (!existingJson.isEmpty()) {
            // An unparsable existing string throws JSONException to the caller instead of being
            // discarded.
            JSONArray existingItems = new JSONArray(existingJson);
            int existingLength = existingItems.length();
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            for (int index = 0; index < existingLength; index++) {
                JSONObject existingItemJson = existingItems.getJSONObject(index);
                DeviceItem existingItem = DeviceListParser.fromJson(existingItemJson);
                if (existingItem.itemId != newItem.itemId || existingItem.time != newItem.time) {
                    // Times here are seconds: 86400 * 30 = 2,592,000, so an entry 2,592,000
                    // seconds or more older than now is dropped, e.g. one 31 days old.
                    if (currentTimeSeconds - existingItem.time < (86400 * 30)) {
                        outputItems.put(existingItemJson);
                    }
                }
            }
        }
        outputItems.put(DeviceListParser.toJson(newItem));
        return outputItems.toString();
    }

    // Haversine distance, returned in meters.
    static float distanceMeters(float startLatitude, float startLongitude, float endLatitude, float endLongitude) {
        // Inputs are degrees; the deltas are converted to radians before the haversine terms are
        // formed.
        double deltaLatitude = Math.toRadians(endLatitude - startLatitude);
        double deltaLongitude = Math.toRadians(endLongitude - startLongitude);
        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
                + (Math.cos(Math.toRadians(startLatitude)) * Math.cos(Math.toRadians(endLatitude)))
                * Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        double angle = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Multiplying the central angle by 3958.75, the earth radius in miles, and by 1609 meters
        // per mile gives meters; the product is narrowed to float before the second
        // multiplication.
        return (float) (3958.75 * angle) * 1609;
    }

    /**
     * Sorts ascending by distance. Collections.sort is stable, so items at equal distance keep
     * their previous order.
     */
    static void sortByDistance(List<DeviceItem> deviceItems) {
        Collections.sort(deviceItems, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem leftItem, DeviceItem rightItem) {
                return compareItems(leftItem, rightItem);
            }

            public int compareItems(DeviceItem leftItem, DeviceItem rightItem) {
                return Double.compare(leftItem.distance, rightItem.distance);
            }
        });
    }

    /**
     * Returns true when the id is absent, and also when the array is null or empty. It also
     * returns true when an element that cannot be read as an int is reached before a match,
     * because the JSON exception is treated as "not contained".
     */
    static boolean notContainsId(JSONArray jsonIds, int targetId) {
        if (jsonIds == null || jsonIds.length() == 0) {
            return true;
        }
        try {
            for (int index = 0; index < jsonIds.length(); index++) {
                if (targetId == jsonIds.getInt(index)) {
                    return false;
                }
            }
            return true;
        } catch (org.json.JSONException e) {
            return true;
        }
    }

    /**
     * Operator precedence groups this as (showTypes non-empty and not "[]") or sortDev non-zero,
     * so either an active type filter or any non-default sortDev yields true.
     */
    static boolean hasTypeFilter(SharedPreferences preferences) {
        String showTypes = preferences.getString("showTypes", "");
        return !showTypes.isEmpty()
                && !showTypes.equals("[]") || preferences.getInt("sortDev", 0) != 0;
    }

    /**
     * Filters and sorts deviceItems in place and returns how many items the type filter removed;
     * items dropped by the ownership filter are not counted. The steps run in a fixed order: hide
     * listed types, drop own devices unless allowed, sort by "sortKind" and "sortInv", then
     * optionally lift favorites and own items. An empty list returns 0 before any preference is
     * read.
     */
    static int sortAndFilterList(List<DeviceItem> deviceItems, SharedPreferences sharedPreferences, boolean isOpenedMyFragment) {
        if (deviceItems.size() == 0) {
            return 0;
        }
        int hiddenItems = 0;
        int sortKind = sharedPreferences.getInt("sortKind", 0);
        final boolean needReverse = sharedPreferences.getBoolean("sortInv", false);
        String showTypesJson = sharedPreferences.getString("showTypes", "");
        List<DeviceItem> sortedItems = new ArrayList<>();
        // Each type id listed in "showTypes" is removed; an item stays only when notContainsId
        // does not find its type. Example: "[1,2]" applied to items of types 1, 3 and 2 keeps only
        // the type 3 item and returns 2.
        if (!showTypesJson.isEmpty()) {
            try {
                JSONArray hiddenTypes = new JSONArray(showTypesJson);
                sortedItems.clear();
                for (int index = 0; index < deviceItems.size(); index++) {
                    if (notContainsId(hiddenTypes, deviceItems.get(index).type)) {
                        sortedItems.add(deviceItems.get(index));
                    } else {
                        hiddenItems++;
                    }
                }
                deviceItems.clear();
                deviceItems.addAll(sortedItems);
            } catch (org.json.JSONException e) {
                logMessage("Func", "json error in sortList");
            }
        }
        final int currentSortKind = sortKind;
        // Own devices (mine == 1) are dropped unless the caller shows the own-devices screen or
        // "my_in_all" is on; custom cameras (mine 2) and other items survive.
        if (!isOpenedMyFragment && !sharedPreferences.getBoolean("my_in_all", false)) {
            sortedItems.clear();
            for (DeviceItem currentItem : deviceItems) {
                if (currentItem.mine != 1) {
                    sortedItems.add(currentItem);
                }
            }
            deviceItems.clear();
            deviceItems.addAll(sortedItems);
        }
        // Sort kinds: 0 and any unknown value sort by distance ascending, 1 by time newest first,
        // 2 by type ascending, 3 by value ascending, 4 by name ignoring case. "sortInv" reverses
        // each of them. Example: times 100, 300 and 200 under kind 1 come out as 300, 200, 100.
        Collections.sort(deviceItems, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem leftItem, DeviceItem rightItem) {
                return compareItems(leftItem, rightItem);
            }

            public int compareItems(DeviceItem leftItem, DeviceItem rightItem) {
                switch (currentSortKind) {
                    case 0: {
                        double leftDistance = leftItem.distance;
                        double rightDistance = rightItem.distance;
                        return !needReverse
                                ? Double.compare(leftDistance, rightDistance)
                                : Double.compare(rightDistance, leftDistance);
                    }
                    case 1: {
                        long leftTime = leftItem.time;
                        long rightTime = rightItem.time;
                        // A larger right-hand time returns 1 and places the newer item first, the
                        // opposite of the ascending default used by the other kinds.
                        if (rightTime > leftTime) {
                            return !needReverse ? 1 : -1;
                        }
                        if (rightTime < leftTime) {
                            return !needReverse ? -1 : 1;
                        }
                        return 0;
                    }
                    case 2: {
                        int leftType = leftItem.type;
                        int rightType = rightItem.type;
                        if (rightType > leftType) {
                            return !needReverse ? -1 : 1;
                        }
                        if (rightType < leftType) {
                            return !needReverse ? 1 : -1;
                        }
                        return 0;
                    }
                    case 3: {
                        double leftValue = leftItem.value;
                        double rightValue = rightItem.value;
                        return !needReverse
                                ? Double.compare(leftValue, rightValue)
                                : Double.compare(rightValue, leftValue);
                    }
                    case 4: {
                        String leftName = leftItem.name;
                        String rightName = rightItem.name;
                        // A null name on either side makes the pair compare as equal.
                        if (leftName != null && rightName != null) {
                            return !needReverse
                                    ? leftName.compareToIgnoreCase(rightName)
                                    : rightName.compareToIgnoreCase(leftName);
                        }
                        return 0;
                    }
                    default: {
                        double leftDistance = leftItem.distance;
                        double rightDistance = rightItem.distance;
                        return !needReverse
                                ? Double.compare(leftDistance, rightDistance)
                                : Double.compare(rightDistance, leftDistance);
                    }
                }
            }
        });
        // Two stable partitions run in sequence: favorites first, then items with mine != 0 first.
        // Because the ownership pass runs last it dominates, so with both flags the order becomes
        // own favorites, other own items, other favorites, then the rest, each group keeping its
        // sorted order.
        if (sharedPreferences.getBoolean("sortFavUp", false)) {
            sortedItems.clear();
            for (int index = 0; index < deviceItems.size(); index++) {
                if (deviceItems.get(index).favorite == 1) {
                    sortedItems.add(deviceItems.get(index));
                }
            }
            for (int index = 0; index < deviceItems.size(); index++) {
                if (deviceItems.get(index).favorite != 1) {
                    sortedItems.add(deviceItems.get(index));
                }
            }
            deviceItems.clear();
            deviceItems.addAll(sortedItems);
        }
        if (sharedPreferences.getBoolean("sortMyUp", false)) {
            sortedItems.clear();
            for (int index = 0; index < deviceItems.size(); index++) {
                if (deviceItems.get(index).mine != 0) {
                    sortedItems.add(deviceItems.get(index));
                }
            }
            for (int index = 0; index < deviceItems.size(); index++) {
                if (deviceItems.get(index).mine == 0) {
                    sortedItems.add(deviceItems.get(index));
                }
            }
            deviceItems.clear();
            deviceItems.addAll(sortedItems);
        }
        return hiddenItems;
    }

    /**
     * Variant of sortAndFilterList for callers that need no hidden count. It applies the same type
     * filter and comparator, never drops own devices, and always lifts favorites and then items
     * with mine != 0, regardless of "sortFavUp" and "sortMyUp". An empty list returns at once.
     */
    static void sortListByPreferences(List<DeviceItem> deviceItems, SharedPreferences sharedPreferences) {
        if (deviceItems.size() == 0) {
            return;
        }
        int sortKind = sharedPreferences.getInt("sortKind", 0);
        final boolean needReverse = sharedPreferences.getBoolean("sortInv", false);
        String showTypesJson = sharedPreferences.getString("showTypes", "");
        List<DeviceItem> sortedItems = new ArrayList<>();
        if (!showTypesJson.isEmpty()) {
            try {
                JSONArray hiddenTypes = new JSONArray(showTypesJson);
                sortedItems.clear();
                for (int index = 0; index < deviceItems.size(); index++) {
                    if (notContainsId(hiddenTypes, deviceItems.get(index).type)) {
                        sortedItems.add(deviceItems.get(index));
                    }
                }
                deviceItems.clear();
                deviceItems.addAll(sortedItems);
            } catch (org.json.JSONException e) {
                logMessage("Func", "json error in sortList");
            }
        }
        // The comparator duplicates the one in sortAndFilterList case by case, including the
        // newest-first default for kind 1 and the null-name rule for kind 4.
        final int currentSortKind = sortKind;
        Collections.sort(deviceItems, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem leftItem, DeviceItem rightItem) {
                return compareItems(leftItem, rightItem);
            }

            public int compareItems(DeviceItem leftItem, DeviceItem rightItem) {
                switch (currentSortKind) {
                    case 0: {
                        double leftDistance = leftItem.distance;
                        double rightDistance = rightItem.distance;
                        return !needReverse
                                ? Double.compare(leftDistance, rightDistance)
                                : Double.compare(rightDistance, leftDistance);
                    }
                    case 1: {
                        long leftTime = leftItem.time;
                        long rightTime = rightItem.time;
                        if (rightTime > leftTime) {
                            return !needReverse ? 1 : -1;
                        }
                        if (rightTime < leftTime) {
                            return !needReverse ? -1 : 1;
                        }
                        return 0;
                    }
                    case 2: {
                        int leftType = leftItem.type;
                        int rightType = rightItem.type;
                        if (rightType > leftType) {
                            return !needReverse ? -1 : 1;
                        }
                        if (rightType < leftType) {
                            return !needReverse ? 1 : -1;
                        }
                        return 0;
                    }
                    case 3: {
                        double leftValue = leftItem.value;
                        double rightValue = rightItem.value;
                        return !needReverse
                                ? Double.compare(leftValue, rightValue)
                                : Double.compare(rightValue, leftValue);
                    }
                    case 4: {
                        String leftName = leftItem.name;
                        String rightName = rightItem.name;
                        if (leftName != null && rightName != null) {
                            return !needReverse
                                    ? leftName.compareToIgnoreCase(rightName)
                                    : rightName.compareToIgnoreCase(leftName);
                        }
                        return 0;
                    }
                    default: {
                        double leftDistance = leftItem.distance;
                        double rightDistance = rightItem.distance;
                        return !needReverse
                                ? Double.compare(leftDistance, rightDistance)
                                : Double.compare(rightDistance, leftDistance);
                    }
                }
            }
        });
        // Favorites go first and then items with mine != 0 go first. Since the second partition is
        // stable and runs last, own items lead the list and favorites lead within each group.
        sortedItems.clear();
        for (int index = 0; index < deviceItems.size(); index++) {
            if (deviceItems.get(index).favorite == 1) {
                sortedItems.add(deviceItems.get(index));
            }
        }
        for (int index = 0; index < deviceItems.size(); index++) {
            if (deviceItems.get(index).favorite != 1) {
                sortedItems.add(deviceItems.get(index));
            }
        }
        deviceItems.clear();
        deviceItems.addAll(sortedItems);
        sortedItems.clear();
        for (int index = 0; index < deviceItems.size(); index++) {
            if (deviceItems.get(index).mine != 0) {
                sortedItems.add(deviceItems.get(index));
            }
        }
        for (int index = 0; index < deviceItems.size(); index++) {
            if (deviceItems.get(index).mine == 0) {
                sortedItems.add(deviceItems.get(index));
            }
        }
        deviceItems.clear();
        deviceItems.addAll(sortedItems);
    }

    /**
     * Newest first: a larger right-hand time returns 1 so that item sorts ahead; equal times
     * return 0 and keep their order under the stable sort.
     */
    static void sortByTimeDesc(List<DeviceItem> deviceItems) {
        Collections.sort(deviceItems, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem leftItem, DeviceItem rightItem) {
                return compareItems(leftItem, rightItem);
            }

            public int compareItems(DeviceItem leftItem, DeviceItem rightItem) {
                long leftTime = leftItem.time;
                long rightTime = rightItem.time;
                if (rightTime > leftTime) {
                    return 1;
                }
                return rightTime >= leftTime ? 0 : -1;
            }
        });
    }

    /**
     * Oldest first, the mirror of sortByTimeDesc; equal times keep their order.
     */
    static void sortByTimeAsc(List<DeviceItem> deviceItems) {
        Collections.sort(deviceItems, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem leftItem, DeviceItem rightItem) {
                return compareItems(leftItem, rightItem);
            }

            public int compareItems(DeviceItem leftItem, DeviceItem rightItem) {
                long leftTime = leftItem.time;
                long rightTime = rightItem.time;
                if (rightTime < leftTime) {
                    return 1;
                }
                return rightTime <= leftTime ? 0 : -1;
            }
        });
    }

    /**
     * Returns true only when the stored token equals the incoming one and the last confirmed
     * upload, stamped by saveTokenSentTime, is at most 7 days old (7 * 86,400,000 = 604,800,000
     * ms, still within int range). Any first or changed token is stored and reported as not sent.
     */
    static boolean isTokenRecentlySent(Context context, String incomingToken) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        long lastTokenSent = preferences.getLong("token_send", 0);
        boolean recentlySent = System.currentTimeMillis() - lastTokenSent <= (7 * 86400000);
        String lastToken = preferences.getString("last_token", "");
        // An empty stored token counts as never sent. PushTokenTask writes "" through this method
        // after a failed upload, so the next call with the real token lands here and returns false
        // even inside the 7-day window.
        if (lastToken.isEmpty()) {
            editor.putString("last_token", incomingToken);
            editor.apply();
            return false;
        }
        if (lastToken.equals(incomingToken)) {
            return recentlySent;
        }
        editor.putString("last_token", incomingToken);
        editor.apply();
        return false;
    }

    /**
     * SharedPreferences has no double type, so the value's IEEE bit pattern is stored as a long.
     */
    static void putDouble(SharedPreferences.Editor editor, String key, double value) {
        editor.putLong(key, Double.doubleToRawLongBits(value));
    }

    /**
     * The default is encoded the same way, so an absent key decodes back to defaultValue exactly.
     */
    static double getDouble(SharedPreferences preferences, String key, double defaultValue) {
        return Double.longBitsToDouble(
                preferences.getLong(key, Double.doubleToRawLongBits(defaultValue)));
    }

    /**
     * Both coordinates become 0.0, stored as the bit pattern 0L.
     */
    static void resetLastSentLocation(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        putDouble(editor, "last_sended_latitude", 0);
        putDouble(editor, "last_sended_longitude", 0);
        editor.apply();
    }

    /**
     * Returns true when more than one day (86,400,000 ms) has passed since the previous call of
     * this method, not since the previous send, because the timestamp is rewritten on every call,
     * even one that returns false. Example: calls at hours 0, 20 and 30 return true, false, false.
     */
    static boolean shouldSendAppInit(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        long lastAppInitSent = preferences.getLong("appInit_send", 0);
        editor.putLong("appInit_send", System.currentTimeMillis());
        editor.apply();
        return System.currentTimeMillis() - lastAppInitSent > (1 * 86400000);
    }

    /**
     * Records the time of a confirmed token upload; isTokenRecentlySent measures its 7-day window
     * from this value.
     */
    private static void saveTokenSentTime(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("token_send", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns false when the service, the active network info or the isConnected call is
     * unavailable, logging which case occurred; true only for an active connected network.
     */
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            logMessage("Func", "connMgr is null");
            return false;
        }
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            logMessage("Func", "networkInfo is null");
            return false;
        }
        try {
            return networkInfo.isConnected();
        } catch (Exception e) {
            logMessage("Func", "exception on isConnected");
            return false;
        }
    }

    // Posts the request body to the API and returns the first response line in label.
    private static SettingsHolder postApiRequest(SettingsHolder settingsHolder) {
        // Always returns a fresh holder, and label "" with count 0 means failure. The request body
        // is the caller's label, and only the first line of a 200 response is kept.
        SettingsHolder resultHolder = new SettingsHolder();
        if (settingsHolder != null) {
            resultHolder.label = "";
            resultHolder.count = settingsHolder.count;
            // Context and host are copied so the completion handler can reach them; on success
            // count keeps the caller's value.
            resultHolder.appContext = settingsHolder.appContext;
            resultHolder.host = settingsHolder.host;
            if (isNetworkConnected(settingsHolder.appContext)) {
                HttpURLConnection connection = null;
                try {
                    // The endpoint comes from the "api_url" preference, with a built-in default
                    // when the key is absent.
                    connection = (HttpURLConnection) new java.net.URL(PreferenceManager.getDefaultSharedPreferences(settingsHolder.appContext)
                            .getString("api_url", "https://narodmon.ru/api")).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("User-Agent", "Android_narodmon");
                    connection.setUseCaches(false);
                    // Connect and read each time out after 10 seconds; a timeout raises
                    // IOException, which is handled below as a failure.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                    writer.write(settingsHolder.label);
                    writer.flush();
                    // The body must be written and the stream closed before getResponseCode, which
                    // completes the request.
                    writer.close();
                    if (connection.getResponseCode() != 200) {
                        resultHolder.label = "";
                        resultHolder.count = 0;
                    } else {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(
                                        connection.getInputStream(),
                                        "utf-8"));
                        String response = reader.readLine();
                        reader.close();
                        // An empty body makes readLine return null; label then stays "" while
                        // count keeps the caller's value.
                        if (response != null) {
                            try {
                                // A JSON object with an "error" key zeroes count but keeps the
                                // text in label, so callers see the error body. A first line that
                                // is not a JSON object also zeroes count.
                                if (new JSONObject(response).has("error")) {
                                    resultHolder.count = 0;
                                }
                            } catch (JSONException e) {
                                resultHolder.count = 0;
                            }
                            // An empty JSON array counts as no data and clears label as well.
                            if (response.equals("[]")) {
                                resultHolder.label = "";
                                resultHolder.count = 0;
                            } else {
                                resultHolder.label = response;
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    resultHolder.label = "";
                    resultHolder.count = 0;
                } catch (IOException e) {
                    resultHolder.label = "";
                    resultHolder.count = 0;
                } finally {
                    // disconnect in finally releases the connection on every path, including the
                    // exception branches.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } else {
                resultHolder.label = "";
                resultHolder.count = 0;
            }
        } else {
            // A null request gives an empty holder with a null context.
            resultHolder.count = 0;
            resultHolder.label = "";
            resultHolder.appContext = null;
        }
        return resultHolder;
    }

    static List<DeviceItem> parseDeviceList(String json) {
        return DeviceListParser.listFromJson(json);
    }

    /**
     * Counts entries whose "my" is 1 and whose "dev_id" is 0 or missing, or whose name starts with
     * one of two fixed prefixes. Empty input gives 0, and so does malformed JSON, even if some
     * entries were already counted.
     */
    static int countMyDevices(String jsonInput) {
        int myDeviceCount = 0;
        if (!jsonInput.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(jsonInput);
                if (jsonArray.length() > 0) {
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        int deviceId = jsonObject.optInt("dev_id", 0);
                        String deviceName = jsonObject.optString("name", "");
                        if (jsonObject.optInt("my", 0) == 1 && (deviceId == 0
                                || deviceName.startsWith("Сообщение о неверном показании")
                                || deviceName.startsWith("Нарушение условий размещения"))) {
                            myDeviceCount++;
                        }
                    }
                }
            } catch (org.json.JSONException e) {
                return 0;
            }
        }
        return myDeviceCount;
    }

    static int getDeviceCountLimit(Context context) {
        // Falls back to 20 devices when the preference is unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("int_device_count", 20);
    }

    /**
     * listType 0 selects "black_list" and any other value "cam_black_list"; malformed JSON is
     * logged and treated as not listed.
     */
    private static boolean isBlacklisted(SharedPreferences preferences, int itemId, int listType) {
        String blacklistJson = preferences.getString(listType == 0 ?
                        "black_list" : "cam_black_list",
                "");
        if (!blacklistJson.isEmpty()) {
            try {
                JSONArray blacklistArray = new JSONArray(blacklistJson);
                for (int index = 0; index < blacklistArray.length(); index++) {
                    if (itemId == blacklistArray.getInt(index)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                logMessage("isHide error", blacklistJson);
            }
            return false;
        }
        return false;
    }

    /**
     * Appends to result, without clearing it, the input items whose itemId is not in "black_list".
     * An unset or empty list appends every input item, while one that cannot be parsed appends
     * nothing. Null or empty input, or a null result, does nothing.
     */
    static void filterBlacklist(SharedPreferences sharedPreferences, List<DeviceItem> result, List<DeviceItem> input) {
        boolean addItem = true;
        if (input != null && input.size() > 0 && result != null) {
            String blacklistJson = sharedPreferences.getString("black_list", "");
            if (!blacklistJson.isEmpty()) {
                try {
                    JSONArray blacklistArray = new JSONArray(blacklistJson);
                    if (blacklistArray.length() > 0) {
                        for (DeviceItem currentItem : input) {
                            addItem = true;
                            for (int i = 0; i < blacklistArray.length(); i++) {
                                if (currentItem.itemId == blacklistArray.getInt(i)) {
                                    addItem = false;
                                    break;
                                }
                            }
                            if (addItem) {
                                result.add(currentItem);
                            }
                        }
                    } else {
                        result.addAll(input);
                    }
                } catch (JSONException e) {
                    logMessage("isHide error", blacklistJson);
                }
            } else {
                result.addAll(input);
            }
        }
    }

    /**
     * In-place version of filterBlacklist. The list is replaced only after the whole array has
     * been parsed and scanned, so an unset, empty or malformed blacklist leaves it unchanged.
     */
    static void applyBlacklistFilter(SharedPreferences preferences, List<DeviceItem> deviceList) {
        boolean addItem = true;
        if (deviceList != null) {
            List<DeviceItem> filteredList = new ArrayList();
            String blacklistJson = preferences.getString("black_list", "");
            if (!blacklistJson.isEmpty()) {
                try {
                    JSONArray blacklistArray = new JSONArray(blacklistJson);
                    if (blacklistArray.length() > 0) {
                        for (DeviceItem currentItem : deviceList) {
                            addItem = true;
                            for (int i = 0; i < blacklistArray.length(); i++) {
                                if (currentItem.itemId == blacklistArray.getInt(i)) {
                                    addItem = false;
                                    break;
                                }
                            }
                            if (addItem) {
                                filteredList.add(currentItem);
                            }
                        }
                        deviceList.clear();
                        deviceList.addAll(filteredList);
                    }
                } catch (JSONException e) {
                    logMessage("isHide error", blacklistJson);
                }
            }
        }
    }

    /**
     * Same contract as filterBlacklist, but it reads the camera list "cam_black_list".
     */
    static void filterCamBlacklist(SharedPreferences sharedPreferences, List<DeviceItem> result, List<DeviceItem> input) {
        boolean addItem = true;
        if (input != null && input.size() > 0 && result != null) {
            String camBlacklistJson = sharedPreferences.getString("cam_black_list", "");
            if (!camBlacklistJson.isEmpty()) {
                try {
                    JSONArray camBlacklistArray = new JSONArray(camBlacklistJson);
                    if (camBlacklistArray.length() > 0) {
                        for (DeviceItem currentItem : input) {
                            addItem = true;
                            for (int i = 0; i < camBlacklistArray.length(); i++) {
                                if (currentItem.itemId == camBlacklistArray.getInt(i)) {
                                    addItem = false;
                                    break;
                                }
                            }
                            if (addItem) {
                                result.add(currentItem);
                            }
                        }
                    } else {
                        result.addAll(input);
                    }
                } catch (JSONException e) {
                    logMessage("isHide error", camBlacklistJson);
                }
            } else {
                result.addAll(input);
            }
        }
    }

    /**
     * Adds "+" only when requested and the value is strictly positive, so zero stays "0" and
     * negatives keep their own "-".
     */
    private static String addPlusSign(String formatted, double value, boolean needPlus) {
        return (!needPlus || !(value > 0.0)) ? formatted : "+" + formatted;
    }

    /**
     * Rounds with Math.round after scaling: roundTo(12.345, 1) scales by 10, rounds 123.45 to 123
     * and returns 12.3. Halves round toward positive infinity, so -0.25 at one place becomes -0.2.
     * Negative place counts round to an integer.
     */
    private static double roundTo(double value, int decimalPlaces) {
        if (decimalPlaces < 0) {
            return Math.round(value);
        }
        double scale = (long) Math.pow(10, decimalPlaces);
        return Math.round(value * scale) / scale;
    }

    /**
     * Mode strings: "3" gives whole numbers, "2" one decimal, "1" two decimals, and "0" one
     * decimal below 10 and whole numbers from 10. Any other string uses whole numbers from 100,
     * one decimal from 10 and two decimals below 10. Magnitude tests use the absolute value, and
     * DecimalFormat follows the default locale, so the separator may be a comma.
     */
    static String formatRoundedValue(double value, String roundModeString, boolean needPlus) {
        // Starts as Double.toString(value), which is returned unchanged if formatting throws.
        String result = Double.toString(value);
        try {
            if (roundModeString.equals("3")) {
                value = roundTo(value, 0);
                result = new DecimalFormat("#").format(value);
                result = addPlusSign(result, value, needPlus);
            } else if (roundModeString.equals("2")) {
                value = roundTo(value, 1);
                result = new DecimalFormat("#.#").format(value);
                result = addPlusSign(result, value, needPlus);
            } else if (roundModeString.equals("1")) {
                value = roundTo(value, 2);
                result = new DecimalFormat("#.##").format(value);
                result = addPlusSign(result, value, needPlus);
            } else if (roundModeString.equals("0")) {
                if (Math.abs(value) >= 10.0) {
                    value = roundTo(value, 0);
                    result = new DecimalFormat("#").format(value);
                    result = addPlusSign(result, value, needPlus);
                } else {
                    value = roundTo(value, 1);
                    result = new DecimalFormat("#.#").format(value);
                    result = addPlusSign(result, value, needPlus);
                }
            } else if (Math.abs(value) >= 10.0) {
                if (Math.abs(value) >= 100.0) {
                    value = roundTo(value, 0);
                    result = new DecimalFormat("#").format(value);
                    result = addPlusSign(result, value, needPlus);
                } else {
                    value = roundTo(value, 1);
                    result = new DecimalFormat("#.#").format(value);
                    result = addPlusSign(result, value, needPlus);
                }
            } else {
                value = roundTo(value, 2);
                result = new DecimalFormat("#.##").format(value);
                result = addPlusSign(result, value, needPlus);
            }
        } catch (Exception e) {
            logMessage("Func", "exception in FormatValue: " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Appends the id without checking for an existing entry, so repeated hides store duplicates
     * that lookups still match; malformed stored JSON is logged and left as it is.
     */
    static void addToBlacklist(SharedPreferences preferences, int itemId, int listType) {
        String prefKey = listType == 0 ? "black_list" : "cam_black_list";
        String blacklistJson = preferences.getString(prefKey, "");
        try {
            JSONArray blacklistArray = !blacklistJson.isEmpty() ? new JSONArray(blacklistJson) : new JSONArray();
            blacklistArray.put(itemId);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefKey, blacklistArray.toString());
            editor.apply();
        } catch (JSONException e) {
            logMessage("HideSensor json error", blacklistJson);
        }
    }

    /**
     * Stores "" instead of removing the key; every reader in this class treats "" as no list.
     */
    static void clearBlacklist(SharedPreferences preferences, int listType) {
        SharedPreferences.Editor editor = preferences.edit();
        if (listType == 0) {
            editor.putString("black_list", "");
        } else {
            editor.putString("cam_black_list", "");
        }
        editor.apply();
    }

    /**
     * True only when the selected list parses and holds at least one entry.
     */
    static boolean hasBlacklist(SharedPreferences preferences, int listType) {
        String blacklistJson = listType == 0 ?
                preferences.getString("black_list", "") :
                preferences.getString("cam_black_list", "");
        if (!blacklistJson.isEmpty()) {
            try {
                return new JSONArray(blacklistJson).length() > 0;
            } catch (JSONException e) {
                logMessage("isHided error", blacklistJson);
            }
            return false;
        }
        return false;
    }

    /**
     * Marks the first stored notification with the same time and itemId as read by setting mine to
     * 0, then saves the whole list back to "notify_1" even when nothing matched. Status 202 is
     * queued only if that entry had mine == 1 and the target's control is not 1. An empty or
     * missing list returns before anything is written.
     */
    static void markNotifyItemRead(Context context, DeviceItem targetItem) {
        boolean wasMyItem = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<DeviceItem> notifyItems = parseDeviceList(preferences.getString("notify_1", ""));
        if (notifyItems == null || notifyItems.size() <= 0) {
            return;
        }
        for (int i = 0; i < notifyItems.size(); i++) {
            DeviceItem currentItem = notifyItems.get(i);
            if (currentItem.time == targetItem.time && currentItem.itemId == targetItem.itemId) {
                wasMyItem = currentItem.mine == 1;
                currentItem.mine = 0;
                notifyItems.set(i, currentItem);
                break;
            }
        }
        String updatedJson = DeviceListParser.toJsonArray(notifyItems).toString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("notify_1", updatedJson);
        editor.apply();
        if (targetItem.control == 1) {
            wasMyItem = false;
        }
        if (wasMyItem) {
            saveSendStatus(context, 202, targetItem.itemId, targetItem.time);
        }
    }

    /**
     * Same rule as markNotifyItemRead, but it changes the caller's in-memory list and writes
     * nothing to "notify_1".
     */
    static void markListItemRead(Context context, List<DeviceItem> deviceList, DeviceItem targetItem) {
        boolean wasMyItem = false;
        if (deviceList != null && deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceItem currentItem = deviceList.get(i);
                if (currentItem.time == targetItem.time && currentItem.itemId == targetItem.itemId) {
                    wasMyItem = currentItem.mine == 1;
                    currentItem.mine = 0;
                    deviceList.set(i, currentItem);
                    break;
                }
            }
            if (targetItem.control == 1) {
                wasMyItem = false;
            }
            if (wasMyItem) {
                saveSendStatus(context, 202, targetItem.itemId, targetItem.time);
            }
        }
    }

    /**
     * Rewrites "notify_1" from the passed list, keeping only items younger than 30 days in seconds
     * as in appendItemJson; the stored list is replaced, not merged.
     */
    static void trimNotifications(SharedPreferences preferences, List<DeviceItem> notifyItems) {
        List<DeviceItem> validItems = new ArrayList();
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        for (DeviceItem currentItem : notifyItems) {
            if (currentTimeSeconds - currentItem.time < (86400 * 30)) {
                validItems.add(currentItem);
            }
        }
        String updatedJson = DeviceListParser.toJsonArray(validItems).toString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("notify_1", updatedJson);
        editor.apply();
    }

    /**
     * Removes every stored notification whose time and itemId both match, then saves; nothing is
     * written when the stored list is empty.
     */
    static void removeNotifyItem(Context context, DeviceItem targetItem) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<DeviceItem> remainingItems = new ArrayList();
        List<DeviceItem> notifyItems = parseDeviceList(preferences.getString("notify_1", ""));
        if (notifyItems != null && notifyItems.size() > 0) {
            for (int index = 0; index < notifyItems.size(); index++) {
                DeviceItem currentItem = notifyItems.get(index);
                if (currentItem.time != targetItem.time || currentItem.itemId != targetItem.itemId) {
                    remainingItems.add(currentItem);
                }
            }
            String updatedJson = DeviceListParser.toJsonArray(remainingItems).toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("notify_1", updatedJson);
            editor.apply();
        }
    }

    /**
     * The toast is returned so the caller can cancel it early.
     */
    static Toast showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        return toast;
    }

    static void showLongToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    /**
     * Builds the setPushToken request and hands it to PushTokenTask, so the upload runs off the
     * main thread and handleTokenResult processes the outcome. A JSON error aborts before anything
     * is sent.
     */
    static void sendPushToken(Context context, String pushToken) {
        logMessage("Func", "SendPushURI start");
        PushTokenTask pushTokenTask = new PushTokenTask();
        SettingsHolder settingsHolder = new SettingsHolder();
        settingsHolder.appContext = context;
        settingsHolder.count = 10;
        try {
            JSONObject pushRequest = new JSONObject();
            pushRequest.put("cmd", "setPushToken");
            pushRequest.put("uuid", getUuidHash(context));
            pushRequest.put("api_key", "YOUR_API_KEY");
            pushRequest.put("token", pushToken);
            settingsHolder.label = pushRequest.toString();
        } catch (JSONException e) {
            logMessage("Func", "SendPushURI json error");
            return;
        }
        if (!settingsHolder.label.isEmpty()) {
            pushTokenTask.execute(settingsHolder);
        }
    }

    /**
     * Result pair produced by countUnread.
     */
    static class AlertCounts {
        int unreadCount;
        int myUnreadCount;
    }

    /**
     * Appends an {id, time, status} object to the "status" queue and schedules the
     * "send_push_status" alarm with a delay from getWidgetUpdateDelay. This method only appends to
     * that key. A malformed stored queue is logged and no alarm is scheduled.
     */
    static void saveSendStatus(Context context, int status, int itemId, long time) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String statusJson = preferences.getString("status", "");
        try {
            JSONArray statusArray = statusJson.isEmpty() ? new JSONArray() : new JSONArray(statusJson);
            JSONObject statusObject = new JSONObject();
            statusObject.put("id", itemId);
            statusObject.put("time", time);
            statusObject.put("status", status);
            statusArray.put(statusObject);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("status", statusArray.toString());
            editor.apply();
            SimpleWidgetClass.scheduleAlarm(
                    context,
                    "send_push_status",
                    getWidgetUpdateDelay(preferences),
                    true,
                    true);
        } catch (JSONException e) {
            logMessage("Func", "json error then save status");
        }
    }

    /**
     * Uses the time since "last_status_send" when it lies between 0 and 60,000 ms, and 30,000 ms
     * otherwise. Example: 20 seconds since the last send gives 20,000, while five minutes or a
     * future timestamp gives 30,000.
     */
    private static long getWidgetUpdateDelay(SharedPreferences preferences) {
        long timeSinceLastSend = System.currentTimeMillis() - preferences.getLong("last_status_send", 0);
        if (timeSinceLastSend < 0) return 30000;
        if (timeSinceLastSend > 60000) return 30000;
        return timeSinceLastSend;
    }

    /**
     * Chooses a relative-time string resource for a Date: under one minute less_minute, under an
     * hour a minute count, otherwise more_hour. amount holds the number to insert and is 0 when
     * unused. A future date yields a negative elapsed time and falls into the first case.
     */
    static TimeAgoText timeAgo(Date date) {
        long currentTime = System.currentTimeMillis();
        long eventTime = date.getTime() + 0;
        long elapsedMillis = currentTime - eventTime;
        long elapsedMinutes = elapsedMillis / 60000;
        long elapsedSeconds = elapsedMillis / 1000;
        TimeAgoText timeAgoText = new TimeAgoText();
        if (elapsedSeconds <= 59) {
            timeAgoText.amount = 0;
            timeAgoText.textResId = R.string.less_minute;
            return timeAgoText;
        }
        if (elapsedMinutes <= 59) {
            // Up to 20 minutes the whole count selects the string, above 20 only its last digit.
            // So 1 and 21 use minute1_ago, 2 to 4 and 22 to 24 use minute2_ago, and 5 to 20, 25 to
            // 30 and 40 use minute_ago.
            int minuteSuffix = elapsedMinutes > 20 ? (int) (elapsedMinutes % 10) : (int) elapsedMinutes;
            timeAgoText.amount = (int) elapsedMinutes;
            switch (minuteSuffix) {
                case 1:
                    timeAgoText.textResId = R.string.minute1_ago;
                    break;
                case 2:
                    timeAgoText.textResId = R.string.minute2_ago;
                    break;
                case 3:
                    timeAgoText.textResId = R.string.minute2_ago;
                    break;
                case 4:
                    timeAgoText.textResId = R.string.minute2_ago;
                    break;
                default:
                    timeAgoText.textResId = R.string.minute_ago;
                    break;
            }
            return timeAgoText;
        }
        timeAgoText.amount = 0;
        timeAgoText.textResId = R.string.more_hour;
        return timeAgoText;
    }

    /**
     * Like timeAgo but with day granularity, and it takes milliseconds: under 59 seconds 0
     * minutes, under 59 minutes the minute count, under 24 hours the hour count, otherwise whole
     * days. Example: 3 h 40 min gives 3 with daHourAgo, 50 hours gives 2 with daDayAgo.
     */
    static TimeAgoText timeSince(long timestamp) {
        long currentTime = System.currentTimeMillis();
        long eventTime = timestamp + 0;
        long elapsedMillis = currentTime - eventTime;
        long elapsedDays = elapsedMillis / 86400000;
        long elapsedHours = elapsedMillis / 3600000;
        long elapsedMinutes = elapsedMillis / 60000;
        long elapsedSeconds = elapsedMillis / 1000;
        TimeAgoText timeAgoText = new TimeAgoText();
        if (elapsedSeconds < 59) {
            timeAgoText.amount = 0;
            timeAgoText.textResId = R.string.daMinutesAgo;
            return timeAgoText;
        }
        if (elapsedMinutes < 59) {
            timeAgoText.amount = (int) elapsedMinutes;
            timeAgoText.textResId = R.string.daMinutesAgo;
            return timeAgoText;
        }
        if (elapsedHours < 24) {
            timeAgoText.amount = (int) elapsedHours;
            timeAgoText.textResId = R.string.daHourAgo;
            return timeAgoText;
        }
        timeAgoText.amount = (int) elapsedDays;
        timeAgoText.textResId = R.string.daDayAgo;
        return timeAgoText;
    }

    /**
     * Resolves a theme attribute and returns its raw data, which is the color value for color
     * attributes; any exception gives Color.BLACK.
     */
    static int getThemeColor(Context context, int attributeId) {
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(attributeId, typedValue, true);
            return typedValue.data;
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * Uses the theme's bar color unless "override_bar" holds the string "true", in which case the
     * stored "bar_color" wins. The title color always comes from the theme.
     */
    static void applyToolbarColor(Context context, ActionBar actionBar, Toolbar toolbar) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int backgroundColor = getThemeColor(context, R.attr.def_bar_color);
        if (preferences.getString("override_bar", "false").equals("true")) {
            backgroundColor = preferences.getInt("bar_color", getThemeColor(context, R.attr.def_bar_color));
        }
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
        if (toolbar != null) {
            toolbar.setBackgroundColor(backgroundColor);
        }
        if (toolbar != null) {
            toolbar.setTitleTextColor(getThemeColor(context, R.attr.bar_text));
        }
    }

    /**
     * Maps "app_theme" to a style; setTheme only affects views inflated afterwards, so this must
     * run before the layout is set. hasActionBar selects the NoActionBar variant of each style.
     */
    static void applyTheme(Context context, boolean hasActionBar) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = preferences.getString("app_theme", "def");
        char themeChar = 65535;
        // Candidates are chosen by String.hashCode of "bg", "bw", "dk" and "def" and then
        // confirmed with equals; an unknown value keeps the sentinel 65535 and ends in the default
        // branch, like "def".
        switch (theme.hashCode()) {
            case 3141:
                if (theme.equals("bg")) {
                    themeChar = 2;
                }
                break;
            case 3157:
                if (theme.equals("bw")) {
                    themeChar = 1;
                }
                break;
            case 3207:
                if (theme.equals("dk")) {
                    themeChar = 3;
                }
                break;
            case 99333:
                if (theme.equals("def")) {
                    themeChar = 0;
                }
                break;
        }
        switch (themeChar) {
            case 0:
                if (hasActionBar) {
                    context.setTheme(R.style.AppTheme_NoActionBar);
                } else {
                    context.setTheme(R.style.AppTheme);
                }
                break;
            case 1:
                if (hasActionBar) {
                    context.setTheme(R.style.AppTheme_NoActionBar_Black);
                } else {
                    context.setTheme(R.style.AppTheme_Black);
                }
                break;
            case 2:
                if (hasActionBar) {
                    context.setTheme(R.style.AppTheme_NoActionBar_Black_Green);
                } else {
                    context.setTheme(R.style.AppTheme_Black_Green);
                }
                break;
            case 3:
                if (hasActionBar) {
                    context.setTheme(R.style.AppTheme_NoActionBar_Dark);
                } else {
                    context.setTheme(R.style.AppTheme_Dark);
                }
                break;
            default:
                if (hasActionBar) {
                    context.setTheme(R.style.AppTheme_NoActionBar);
                } else {
                    context.setTheme(R.style.AppTheme);
                }
                break;
        }
    }

    /**
     * Sets the black style directly, ignoring the stored theme.
     */
    static void applyBlackTheme(Context context) {
        context.setTheme(R.style.AppTheme_Black);
    }

    /**
     * True when theme, bar override, bar color or language differ from the snapshot that
     * saveThemeState wrote.
     */
    static boolean isThemeChanged(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String appTheme = preferences.getString("app_theme", "def");
        String lastAppTheme = preferences.getString("last_app_theme", "def");
        int lastBarColor = preferences.getInt("last_bar_color", 0);
        int barColor = preferences.getInt("bar_color", 0);
        String lastOverrideBar = preferences.getString("last_override_bar", "false");
        String overrideBar = preferences.getString("override_bar", "false");
        String lastLocale = preferences.getString("last_lang", "def");
        String currentLocale = preferences.getString("set_lang", "def");
        return !appTheme.equals(lastAppTheme)
                || !lastOverrideBar.equals(overrideBar)
                || lastBarColor != barColor
                || !currentLocale.equals(lastLocale);
    }

    /**
     * True until saveThemeState has run once.
     */
    static boolean isThemeNotSaved(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).contains("last_app_theme");
    }

    /**
     * Snapshots the four values that isThemeChanged compares.
     */
    static void saveThemeState(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_app_theme", preferences.getString("app_theme", "def"));
        editor.putInt("last_bar_color", preferences.getInt("bar_color", 0));
        editor.putString("last_override_bar", preferences.getString("override_bar", "false"));
        editor.putString("last_lang", preferences.getString("set_lang", "def"));
        editor.apply();
    }

    /**
     * mutate() gives each icon its own state, so the tint does not spread to other users of the
     * same drawable. Icons get the theme's bar_text color; a null menu or items without an icon
     * are skipped.
     */
    static void tintMenuIcons(Context context, Menu menu) {
        if (menu == null) {
            return;
        }
        for (int index = 0; index < menu.size(); index++) {
            Drawable menuIcon = menu.getItem(index).getIcon();
            if (menuIcon != null) {
                menuIcon.mutate();
                menuIcon.setColorFilter(getThemeColor(context, R.attr.bar_text), PorterDuff.Mode.SRC_ATOP);
                menu.getItem(index).setIcon(menuIcon);
            }
        }
    }

    /**
     * Same as tintMenuIcons with the caller's attribute, resolved once outside the loop.
     */
    static void tintMenuIconsWithAttr(Context context, Menu menu, int attributeId) {
        if (menu == null) {
            return;
        }
        int color = getThemeColor(context, attributeId);
        for (int index = 0; index < menu.size(); index++) {
            Drawable menuIcon = menu.getItem(index).getIcon();
            if (menuIcon != null) {
                menuIcon.mutate();
                menuIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                menu.getItem(index).setIcon(menuIcon);
            }
        }
    }

    /**
     * Opens the device page for the id in any app that handles the link; without such an app a
     * toast is shown instead of a crash.
     */
    static void openDeviceInBrowser(Context context, int deviceId) {
        String url = "https://narodmon.ru/" + Integer.toString(deviceId);
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, context.getResources().getString(R.string.noBrowser));
        }
    }

    /**
     * Uses the localized edit path when the app language is "ru" and the default path otherwise,
     * followed by the id.
     */
    static void openEditInBrowser(Context context, int deviceId) {
        String url = getAppLanguage(context).equals("ru")
                ? "https://www.lookr.com/ru/edit/" : "https://www.lookr.com/edit/";
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url + Integer.toString(deviceId)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, context.getResources().getString(R.string.noBrowser));
        }
    }

    static void openPageInBrowser(Context context, String pagePath) {
        String url = "https://narodmon.ru/" + pagePath;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, context.getResources().getString(R.string.noBrowser));
        }
    }

    /**
     * The app language becomes the subdomain, so "set_lang" directly shapes the host name.
     */
    static void openGravatar(Context context) {
        String url = "https://" + getAppLanguage(context) + ".gravatar.com";
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, context.getResources().getString(R.string.noBrowser));
        }
    }

    /**
     * Scans "favorite_list" linearly; an empty or malformed list means not a favorite.
     */
    static boolean isFavorite(SharedPreferences preferences, int itemId) {
        String favoritesJson = preferences.getString("favorite_list", "");
        if (favoritesJson.isEmpty()) {
            return false;
        }
        try {
            JSONArray favoritesArray = new JSONArray(favoritesJson);
            for (int index = 0; index < favoritesArray.length(); index++) {
                if (favoritesArray.getInt(index) == itemId) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            logMessage("Func", "json error in isInFav");
            return false;
        }
    }

    /**
     * Returns ids in stored order. On a parse error the ids read before the failing element are
     * kept.
     */
    static List<Integer> getFavorites(SharedPreferences preferences) {
        String favoritesJson = preferences.getString("favorite_list", "");
        List<Integer> favoriteIds = new ArrayList();
        if (!favoritesJson.isEmpty()) {
            try {
                JSONArray favoritesArray = new JSONArray(favoritesJson);
                for (int index = 0; index < favoritesArray.length(); index++) {
                    favoriteIds.add(Integer.valueOf(favoritesArray.getInt(index)));
                }
            } catch (JSONException e) {
                logMessage("Func", "json error in getAllFav");
            }
        }
        return favoriteIds;
    }

    /**
     * A non-empty "login" means logged in; getLogin returns the same value.
     */
    static boolean isLoggedIn(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getString("login", "").isEmpty();
    }

    static String getLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("login", "");
    }

    /**
     * Refreshes every stored simple-widget record from the items in scanBatch.wifis, writes the
     * records back and, unless isDebugMode, broadcasts "simple_update_widgets" to
     * SimpleWidgetClass. Returns the sensor ids of static widgets whose sensor was not in the
     * batch. Records for other missing sensors are written back unchanged.
     */
    static List<Integer> updateWidgetsFromResult(Context context, ScanBatch scanBatch, boolean isDebugMode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<Integer> missingItemIds = new ArrayList();
        String widgetListJson = preferences.getString("simple_widgets", "");
        if (!widgetListJson.isEmpty() && !widgetListJson.equals("[]")) {
            try {
                JSONArray widgetArray = new JSONArray(widgetListJson);
                JSONArray updatedWidgetArray = new JSONArray();
                String appLanguage = getAppLanguage(context);
                String changedTimeFormat;
                String updateTimeFormat;
                String dateFormat;
                // "ru" and "uk" get day-first 24-hour patterns, while every other language gets
                // month-first 12-hour ones.
                if (appLanguage.equals("ru") || appLanguage.equals("uk")) {
                    updateTimeFormat = "dd.MM HH:mm";
                    changedTimeFormat = "HH:mm";
                    dateFormat = "dd.MM";
                } else {
                    updateTimeFormat = "MM/dd h:mm a";
                    changedTimeFormat = "h:mm a";
                    dateFormat = "MM/dd";
                }
                for (int index = 0; index < widgetArray.length(); index++) {
                    JSONObject widgetObject = widgetArray.getJSONObject(index);
                    int sensorId = widgetObject.getInt("sensor_id");
                    boolean isStaticWidget = widgetObject.optBoolean("is_static", false);
                    int result = 0;
                    int itemIndex = 0;
                    // Linear search for the widget's sensor; result 1 means the loop reached the
                    // end without a match.
                    while (true) {
                        if (itemIndex >= scanBatch.wifis.size()) {
                            result = 1;
                            break;
                        }
                        DeviceItem deviceItem = scanBatch.wifis.get(itemIndex);
                        if (deviceItem.itemId == sensorId) {
                            String valueText;
                            // Degree values may carry a "+" sign, which is on by default. Switch
                            // type 10 shows the off string for 0 and the space-padded on string
                            // otherwise. Everything else is rounded with "round_value_widget" and
                            // no sign.
                            if (deviceItem.unit != null && deviceItem.unit.equals("°")) {
                                valueText = formatRoundedValue(
                                        deviceItem.value,
                                        preferences.getString("round_value_widget", "0"),
                                        preferences.getBoolean("widget_need_plus", true));
                            } else if (deviceItem.type == 10) {
                                valueText = deviceItem.value == 0.0
                                        ? context.getResources().getString(R.string.swOff)
                                        : " " + context.getResources().getString(R.string.swOn) + " ";
                            } else {
                                valueText = formatRoundedValue(
                                        deviceItem.value,
                                        preferences.getString("round_value_widget", "0"),
                                        false);
                            }
                            // An empty text or a bare "+" is stored as the text "null".
                            if (valueText == null || valueText.isEmpty() || valueText.equals("+")) {
                                valueText = "null";
                            }
                            widgetObject.remove("update_time");
                            // DeviceItem times are seconds, while stored widget times are
                            // milliseconds.
                            long updateTime = deviceItem.time * 1000L;
                            long changedTime = deviceItem.changedTime * 1000L;
                            widgetObject.put("update_time", updateTime);
                            widgetObject.remove("value");
                            widgetObject.put("value", valueText);
                            widgetObject.remove("time");
                            widgetObject.remove("sli");
                            widgetObject.put("sli", DeviceListParser.toJson(deviceItem));
                            // Only the sign of trend is stored: 1, -1 or 0.
                            if (deviceItem.trend == 0.0) {
                                widgetObject.put("trend", 0);
                            } else {
                                widgetObject.put("trend", deviceItem.trend > 0.0 ? 1 : -1);
                            }
                            // The caption follows the sensor name while "dyn_name" is on, and here
                            // that key defaults to true.
                            if (preferences.getBoolean("dyn_name", true)) {
                                if (widgetObject.has("caption")) {
                                    widgetObject.remove("caption");
                                }
                                widgetObject.put("caption", deviceItem.name);
                            }
                            Date updateDate = new Date(updateTime);
                            Date changedDate = new Date(changedTime);
                            // 82,800,000 ms is 23 hours. Older changes show a date: "kind" 2, the
                            // default, shows the date only and other kinds date plus time. Newer
                            // ones show only the time of day, e.g. with English patterns 2 hours
                            // ago gives "h:mm a" and 30 hours ago on a kind 2 widget gives
                            // "MM/dd".
                            if (System.currentTimeMillis() - changedTime > 82800000) {
                                if (widgetObject.optInt("kind", 2) == 2) {
                                    widgetObject.put("changed", formatDate(changedDate, dateFormat));
                                } else {
                                    widgetObject.put("changed", formatDate(changedDate, updateTimeFormat));
                                }
                            } else {
                                widgetObject.put("changed", formatDate(changedDate, changedTimeFormat));
                            }
                            if (System.currentTimeMillis() - updateTime > 82800000) {
                                if (widgetObject.optInt("kind", 2) == 2) {
                                    widgetObject.put("time", formatDate(updateDate, dateFormat));
                                } else {
                                    widgetObject.put("time", formatDate(updateDate, updateTimeFormat));
                                }
                            } else {
                                widgetObject.put("time", formatDate(updateDate, changedTimeFormat));
                            }
                            result = 0;
                            break;
                        }
                        itemIndex++;
                    }
                    if (result != 0 && isStaticWidget) {
                        missingItemIds.add(sensorId);
                    }
                    updatedWidgetArray.put(widgetObject);
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("simple_widgets", updatedWidgetArray.toString());
                editor.apply();
                if (!isDebugMode) {
                    Intent updateIntent = new Intent(context, SimpleWidgetClass.class);
                    updateIntent.setAction("simple_update_widgets");
                    // By this point the records are saved, so a cancelled PendingIntent loses only
                    // the broadcast.
                    PendingIntent.getBroadcast(context, 0, updateIntent, 0).send();
                }
            } catch (JSONException e) {
                // A JSON error saves nothing, although ids found before the failure remain in the
                // returned list.
                logMessage("Func", "json error in updateWidgetsFromList");
            } catch (PendingIntent.CanceledException pendingIntentCancelled) {
                logMessage("Func", "send intent error in updateWidgetsFromList");
            }
        }
        return missingItemIds;
    }

    /**
     * Paints a square face of widget_size pixels into a new bitmap: frame and fill for the mode, a
     * centred tinted icon, the description in a strip near the bottom, an optional label in a
     * strip at the top, and an optional red checkmark.
     */
    static Bitmap drawSimpleWidget(Context context, int mode, int primaryColor, int secondaryColor, int borderColor, String label,
                                   String description, int sensorType, int iconAlpha, int recolorMode, int itemType,
                                   boolean showRefreshIcon, boolean fullWidth) {
        Bitmap rawWidgetBitmap = null;
        int heightPixels = context.getResources().getDimensionPixelSize(R.dimen.widget_size);
        int widthPixels = context.getResources().getDimensionPixelSize(R.dimen.widget_size);
        // Sizes are fractions of the face: stroke 5%, padding 1%, strip height and corner radius
        // 10%. For 200 px that gives stroke 10, padding 2, strip 20 and content start 12, so the
        // label strip spans y 12 to 32 and the value strip y 168 to 188.
        float strokeWidth = widthPixels * 0.05f;
        float descriptionTop = heightPixels * 0.01f;
        float labelTop = heightPixels * 0.1f;
        float contentStart = strokeWidth + descriptionTop;
        float labelLeft = contentStart;
        float labelRight = widthPixels - contentStart;
        // Without a label, labelLeft stays equal to contentStart and the label rectangle has zero
        // height; that rectangle is only drawn into when a label exists.
        if (!label.isEmpty()) {
            labelLeft += labelTop;
        }
        float valueTop = (widthPixels - labelTop - descriptionTop) - strokeWidth;
        float valueLeft = contentStart;
        float valueRight = widthPixels - contentStart;
        float valueBottom = (heightPixels - descriptionTop) - strokeWidth;
        RectF valueBounds;
        RectF labelBounds = null;
        rawWidgetBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas widgetCanvas = new Canvas(rawWidgetBitmap);
        widgetCanvas.drawColor(Color.TRANSPARENT);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(secondaryColor);
        fillPaint.setStyle(Paint.Style.FILL);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(borderColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(primaryColor);
        // Mode 0 draws a square frame, 1 and any unknown mode a rounded one with the strip height
        // as radius, and 2 a circle. The stroke is centred half a stroke inside the edge so it is
        // not clipped, and the fill is drawn inside it.
        switch (mode) {
            case 0: {
                float strokeHalfWidth = strokeWidth / 2.0f;
                widgetCanvas.drawRect(strokeHalfWidth, strokeHalfWidth, widthPixels - strokeHalfWidth, heightPixels - strokeHalfWidth, strokePaint);
                widgetCanvas.drawRect(strokeWidth, strokeWidth, widthPixels - strokeWidth, heightPixels - strokeWidth, fillPaint);
                labelBounds = new RectF(contentStart, contentStart, labelRight, labelLeft);
                valueBounds = new RectF(valueLeft, valueTop, valueRight, valueBottom);
                break;
            }
            case 1: {
                float strokeRadius = strokeWidth / 2.0f;
                widgetCanvas.drawRoundRect(new RectF(strokeRadius, strokeRadius, widthPixels - strokeRadius, heightPixels - strokeRadius), labelTop, labelTop, strokePaint);
                float strokeInset = strokeWidth * 0.8f;
                widgetCanvas.drawRoundRect(new RectF(strokeInset, strokeInset, widthPixels - strokeInset, heightPixels - strokeInset), labelTop, labelTop, fillPaint);
                labelBounds = new RectF(contentStart + labelTop, contentStart, labelRight - labelTop, labelLeft);
                valueBounds = new RectF(valueLeft + labelTop, valueTop, valueRight - labelTop, valueBottom);
                break;
            }
            case 2: {
                int centerX = widthPixels / 2;
                int centerY = heightPixels / 2;
                float circleRadius = centerX - (strokeWidth / 2.0f);
                widgetCanvas.drawCircle(centerX, centerY, circleRadius, strokePaint);
                widgetCanvas.drawCircle(centerX, centerY, centerX - strokeWidth, fillPaint);
                // Circle mode moves both strips toward the centre by 1/15 of the size and by 1/12
                // or 1/8, depending on the label; integer division truncates, e.g. 200 / 15 gives
                // 13.
                labelBounds = new RectF(valueLeft, contentStart + (widthPixels / 15), valueRight, labelLeft + (widthPixels / 15));
                if (label.isEmpty()) {
                    valueBounds = new RectF(valueLeft + labelTop + (widthPixels / 12), valueTop - (widthPixels / 12), valueRight - labelTop - (widthPixels / 12), valueBottom - (widthPixels / 12));
                    break;
                } else {
                    valueBounds = new RectF(valueLeft + labelTop + (widthPixels / 8), valueTop - (widthPixels / 20), valueRight - labelTop - (widthPixels / 8), valueBottom - (widthPixels / 20));
                    break;
                }
            }
            default: {
                float strokeRadius = strokeWidth / 2.0f;
                widgetCanvas.drawRoundRect(new RectF(strokeRadius, strokeRadius, widthPixels - strokeRadius, heightPixels - strokeRadius), labelTop, labelTop, strokePaint);
                float strokeInset = strokeWidth * 0.8f;
                widgetCanvas.drawRoundRect(new RectF(strokeInset, strokeInset, widthPixels - strokeInset, heightPixels - strokeInset), labelTop, labelTop, fillPaint);
                labelBounds = new RectF(contentStart + labelTop, contentStart, labelRight - labelTop, labelLeft);
                valueBounds = new RectF(valueLeft + labelTop, valueTop, valueRight - labelTop, valueBottom);
                break;
            }
        }
        // Defaults to the power icon. showRefreshIcon selects the done icon; otherwise itemType 1
        // to 4 select the lamp, remote, dot and send icons.
        int iconResourceId = R.drawable.ic_power_settings_new_white_48dp;
        if (showRefreshIcon) {
            iconResourceId = R.drawable.ic_done_white_24dp;
        } else {
            switch (itemType) {
                case 1:
                    iconResourceId = R.drawable.ic_el_lamp;
                    break;
                case 2:
                    iconResourceId = R.drawable.ic_settings_remote_white_48dp;
                    break;
                case 3:
                    iconResourceId = R.drawable.ic_fiber_manual_record_white_48dp;
                    break;
                case 4:
                    iconResourceId = R.drawable.ic_send_white_48dp;
                    break;
            }
        }
        // recolorMode 0 tints with the iconAlpha argument and 1 with the sensorType argument, each
        // used directly as an ARGB color; any other mode draws no icon.
        switch (recolorMode) {
            case 0:
                drawIconTinted(context, rawWidgetBitmap, widgetCanvas, iconResourceId, iconAlpha);
                break;
            case 1:
                drawIconTinted(context, rawWidgetBitmap, widgetCanvas, iconResourceId, sensorType);
                break;
        }
        // The description is fitted to its strip and that size is reused for the label, so both
        // lines share one size. An empty description returns 0, and the label is then fitted on
        // its own.
        float measuredTextSize = drawFittedText(widgetCanvas, textPaint, valueBounds, description, 0.0f, false);
        if (!label.isEmpty()) {
            // Labels over 10 characters keep 9 characters plus "...", e.g. "Temperature" becomes
            // "Temperatu...".
            if (label.length() > 10) {
                label = label.substring(0, 9) + "...";
            }
            drawFittedText(widgetCanvas, textPaint, labelBounds, label, measuredTextSize, false);
        }
        if (fullWidth) {
            drawCheckmark(context, rawWidgetBitmap, widgetCanvas);
        }
        return rawWidgetBitmap;
    }

    /**
     * Paints the detailed face: frame, label at the top, main value in the middle and the
     * temperatureUnit text in the bottom strip. Outside circle mode the strip is flanked by
     * settings and refresh icons, and a trend arrow appears at the right when trend is non-zero.
     * The layout fractions match drawSimpleWidget.
     */
    static Bitmap drawDetailedWidget(Context context, int mode, int primaryColor, int secondaryColor, int borderColor, String label,
                                     String temperatureValue, String temperatureUnit, String updatedText, int trend,
                                     boolean showWarning, boolean showRefreshIcon) {
        Bitmap rawWidgetBitmap = null;
        int heightPixels = context.getResources().getDimensionPixelSize(R.dimen.widget_size);
        int widthPixels = context.getResources().getDimensionPixelSize(R.dimen.widget_size);
        // An updatedText shorter than two characters is appended to the value; updatedText is not
        // drawn anywhere else.
        if (updatedText.length() < 2) {
            temperatureValue = temperatureValue + updatedText;
        }
        float strokeWidth = widthPixels * 0.05f;
        float descriptionTop = heightPixels * 0.01f;
        float labelTop = heightPixels * 0.1f;
        float contentStart = strokeWidth + descriptionTop;
        float labelLeft = contentStart;
        float labelRight = widthPixels - contentStart;
        if (!label.isEmpty()) {
            labelLeft += labelTop;
        }
        float valueTop = (heightPixels - labelTop - descriptionTop) - strokeWidth;
        float heightBottom = (heightPixels - descriptionTop) - strokeWidth;
        RectF warningBounds;
        RectF labelBounds;
        rawWidgetBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas widgetCanvas = new Canvas(rawWidgetBitmap);
        widgetCanvas.drawColor(Color.TRANSPARENT);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(secondaryColor);
        fillPaint.setStyle(Paint.Style.FILL);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(borderColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(primaryColor);
        Paint trendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trendPaint.setColor(primaryColor);
        // Arrow lines use the 1% padding as their stroke width.
        trendPaint.setStrokeWidth(descriptionTop);
        trendPaint.setStyle(Paint.Style.FILL);
        // Top edge of the label area, used to place the value block below it.
        float contentTop;
        switch (mode) {
            case 0: {
                float strokeHalfWidth = strokeWidth / 2.0f;
                widgetCanvas.drawRect(strokeHalfWidth, strokeHalfWidth, widthPixels - strokeHalfWidth, heightPixels - strokeHalfWidth, strokePaint);
                widgetCanvas.drawRect(strokeWidth, strokeWidth, widthPixels - strokeWidth, heightPixels - strokeWidth, fillPaint);
                labelBounds = new RectF(contentStart, contentStart, labelRight, labelLeft);
                contentTop = contentStart;
                break;
            }
            case 1: {
                float strokeHalfWidth = strokeWidth / 2.0f;
                widgetCanvas.drawRoundRect(new RectF(strokeHalfWidth, strokeHalfWidth, widthPixels - strokeHalfWidth, heightPixels - strokeHalfWidth), labelTop, labelTop, strokePaint);
                float labelHalfWidth = strokeWidth * 0.8f;
                widgetCanvas.drawRoundRect(new RectF(labelHalfWidth, labelHalfWidth, widthPixels - labelHalfWidth, heightPixels - labelHalfWidth), labelTop, labelTop, fillPaint);
                labelBounds = new RectF(contentStart + labelTop, contentStart, labelRight - labelTop, labelLeft);
                contentTop = contentStart;
                break;
            }
            case 2: {
                int centerX = widthPixels / 2;
                int centerY = heightPixels / 2;
                float circleRadius = centerX - (strokeWidth / 2.0f);
                widgetCanvas.drawCircle(centerX, centerY, circleRadius, strokePaint);
                widgetCanvas.drawCircle(centerX, centerY, centerX - strokeWidth, fillPaint);
                // Circle mode pushes the label strip down by 1/8 of the size: for 200 px with a
                // label it spans y 37 to 57, and contentTop becomes 27.
                float circleOffset = widthPixels / 8;
                float labelBoundsTop = contentStart + circleOffset;
                labelLeft += circleOffset;
                labelBounds = new RectF(contentStart, labelBoundsTop, labelRight, labelLeft);
                contentTop = labelBoundsTop - widthPixels / 20;
                break;
            }
            default: {
                float strokeHalfWidth = strokeWidth / 2.0f;
                widgetCanvas.drawRoundRect(new RectF(strokeHalfWidth, strokeHalfWidth, widthPixels - strokeHalfWidth, heightPixels - strokeHalfWidth), labelTop, labelTop, strokePaint);
                float strokeInset = strokeWidth * 0.8f;
                widgetCanvas.drawRoundRect(new RectF(strokeInset, strokeInset, widthPixels - strokeInset, heightPixels - strokeInset), labelTop, labelTop, fillPaint);
                labelBounds = new RectF(contentStart + labelTop, contentStart, labelRight - labelTop, labelLeft);
                contentTop = contentStart;
                break;
            }
        }
        // The bottom strip for temperatureUnit is inset by the corner radius on both sides; for
        // 200 px it spans x 32 to 168 and y 168 to 188.
        RectF valueClipBounds = new RectF(contentStart + labelTop, valueTop, labelRight - labelTop, heightBottom);
        // The value area begins two strip heights below contentTop and ends two above the bottom,
        // y 52 to 148 at 200 px in modes 0 and 1. In circle mode it starts a third of a strip
        // below the label and mirrors around the centre, e.g. top 63.7 gives bottom 136.3, and the
        // stroke used to place the arrow grows by 20%.
        float valueAreaTop = contentTop + labelTop + labelTop;
        float valueAreaBottom = heightBottom - labelTop - labelTop;
        if (mode == 2) {
            valueAreaTop = labelLeft + labelTop / 3.0f;
            float halfWidth = widthPixels / 2;
            valueAreaBottom = halfWidth + (halfWidth - valueAreaTop);
            strokeWidth = strokeWidth * 12.0f / 10.0f;
        }
        // The arrow box is the middle half of the value area and one third of that half wide at
        // the right edge. For 200 px in modes 0 and 1 a height of 96 gives a box from y 76 to 124
        // and x 172 to 188, and with a trend the value rectangle gives up those 16 px.
        float valueAreaHeight = valueAreaBottom - valueAreaTop;
        float valueBlockHeight = valueAreaHeight / 2.0f;
        float unitGap = valueBlockHeight / 3.0f;
        float verticalOffset = (valueAreaHeight - valueBlockHeight) / 2.0f;
        float adjustedValueTop = verticalOffset + valueAreaTop;
        float adjustedValueLeft = widthPixels - strokeWidth - descriptionTop;
        float adjustedValueRight = adjustedValueLeft - unitGap;
        float adjustedValueBottom = valueAreaBottom - verticalOffset;
        if (trend == 0) {
            warningBounds = new RectF(contentStart, valueAreaTop, labelRight, valueAreaBottom);
        } else {
            warningBounds = new RectF(contentStart, valueAreaTop, labelRight - unitGap, valueAreaBottom);
        }
        float centeredTextSize;
        // The size is measured on temperatureUnit alone and kept for the label and icons, while
        // the prefixed "↻" string is refitted by drawFittedText when drawn.
        if (showRefreshIcon) {
            centeredTextSize = fitTextSize(textPaint, valueClipBounds, temperatureUnit);
            drawFittedText(widgetCanvas, textPaint, valueClipBounds, "↻" + temperatureUnit, 0.0f, false);
        } else {
            centeredTextSize = drawFittedText(widgetCanvas, textPaint, valueClipBounds, temperatureUnit, 0.0f, false);
        }
        if (mode != 2) {
            Bitmap settingsIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_settings_black_18dp);
            Paint iconPaint = new Paint();
            iconPaint.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
            // Icons are 90% of that size, e.g. 18 px for 20, sit at the top corners of the bottom
            // strip and are tinted with primaryColor through SRC_IN.
            int framePadding = (int) ((centeredTextSize * 9.0f) / 10.0f);
            widgetCanvas.drawBitmap(Bitmap.createScaledBitmap(settingsIcon, framePadding, framePadding, false),
                    valueClipBounds.left - (centeredTextSize / 3.0f),
                    valueClipBounds.top,
                    iconPaint);
            Bitmap refreshIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_refresh_black_18dp), framePadding, framePadding, false);
            widgetCanvas.drawBitmap(refreshIcon, valueClipBounds.right - (centeredTextSize / 2.0f), valueClipBounds.top, iconPaint);
        }
        if (!label.isEmpty()) {
            String bodyText = label;
            // A label too wide at the strip's size is ellipsized to the strip width; fitsText
            // leaves that size set on textPaint.
            if (!fitsText(labelBounds, label, centeredTextSize, textPaint)) {
                bodyText = TextUtils.ellipsize(label, textPaint, labelBounds.width(), TextUtils.TruncateAt.END).toString();
            }
            // In circle mode the label is drawn at 10/12 of the size.
            if (mode == 2) {
                drawFittedText(widgetCanvas, textPaint, labelBounds, bodyText, (centeredTextSize * 10.0f) / 12.0f, false);
            } else {
                drawFittedText(widgetCanvas, textPaint, labelBounds, bodyText, centeredTextSize, false);
            }
        }
        // With showWarning the value uses the size a reference string would get, "+26°" or "1000"
        // in circle mode, and shrinks only if the real text needs less room, so short values are
        // not blown up. Otherwise the value is fitted to fill its rectangle.
        if (showWarning) {
            drawFittedText(widgetCanvas, textPaint, warningBounds, temperatureValue, fitTextSize(textPaint, warningBounds, mode == 2 ? "1000" : "+26°"), true);
        } else {
            drawFittedText(widgetCanvas, textPaint, warningBounds, temperatureValue, 0.0f, false);
        }
        if (trend != 0) {
            drawTrendArrow(widgetCanvas, trendPaint, new RectF(adjustedValueRight, adjustedValueTop, adjustedValueLeft, adjustedValueBottom), trend);
        }
        return rawWidgetBitmap;
    }

    /**
     * Draws a circular face with the description fitted into a band centred vertically. The
     * diameter is clamped to 30 to 1000 px; for 200 px the text box spans x 12 to 188 and y 72 to
     * 128.
     */
    static Bitmap drawGauge(float diameter, int primaryColor, int secondaryColor, int borderColor, String description) {
        Bitmap rawGaugeBitmap = null;
        if (diameter < 30.0f) {
            diameter = 30.0f;
        }
        if (diameter > 1000.0f) {
            diameter = 1000.0f;
        }
        float strokeWidth = diameter * 0.05f;
        float valueLineWidth = diameter * 0.1f;
        float descriptionInset = strokeWidth + (diameter * 0.01f);
        float descriptionTop = descriptionInset + valueLineWidth;
        float descriptionBottom = diameter - descriptionInset;
        rawGaugeBitmap = Bitmap.createBitmap((int) diameter, (int) diameter, Bitmap.Config.ARGB_8888);
        Canvas gaugeCanvas = new Canvas(rawGaugeBitmap);
        gaugeCanvas.drawColor(Color.TRANSPARENT);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(secondaryColor);
        fillPaint.setStyle(Paint.Style.FILL);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(borderColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(primaryColor);
        float centerX = diameter / 2.0f;
        float centerY = diameter / 2.0f;
        float circleRadius = centerX - (strokeWidth / 2.0f);
        gaugeCanvas.drawCircle(centerX, centerY, circleRadius, strokePaint);
        gaugeCanvas.drawCircle(centerX, centerY, centerX - strokeWidth, fillPaint);
        float textTop = descriptionTop + (diameter / 6.0f) + (valueLineWidth / 3.0f);
        float bottomY = centerY + (centerY - textTop);
        drawFittedText(gaugeCanvas, textPaint, new RectF(descriptionInset, textTop, descriptionBottom, bottomY), description, 0.0f, false);
        return rawGaugeBitmap;
    }

    /**
     * Sets textSize on the paint as a side effect, then compares the text's advance width with the
     * rectangle width.
     */
    private static boolean fitsText(RectF rectF, String value, float textSize, Paint paint) {
        paint.setTextSize(textSize);
        return paint.measureText(value) <= rectF.right - rectF.left;
    }

    /**
     * Draws the icon at half the bitmap height, centred. SRC_IN keeps the icon's alpha shape and
     * replaces its color with the tint; a null or zero-height bitmap draws nothing.
     */
    private static void drawIconTinted(Context context, Bitmap bitmapImage, Canvas canvas, int resID, int color) {
        if (bitmapImage == null) {
            return;
        }
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resID);
        int iconSize = bitmapImage.getHeight();
        if (iconSize == 0) {
            return;
        }
        int halfIconSize = iconSize / 2;
        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, halfIconSize, halfIconSize, false);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        int x = (bitmapImage.getWidth() - scaledIcon.getWidth()) / 2;
        int y = (bitmapImage.getHeight() - scaledIcon.getHeight()) / 2;
        canvas.drawBitmap(scaledIcon, x, y, paint);
    }

    /**
     * Draws the done icon in opaque red at half the bitmap height in the bottom-right corner.
     */
    private static void drawCheckmark(Context context, Bitmap bitmapImage, Canvas canvas) {
        if (bitmapImage == null) {
            return;
        }
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_done_white_24dp);
        int iconSize = bitmapImage.getHeight();
        if (iconSize == 0) {
            return;
        }
        Bitmap icon2 = Bitmap.createScaledBitmap(icon, (iconSize * 50) / 100, (iconSize * 50) / 100, false);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        canvas.drawBitmap(icon2, bitmapImage.getWidth() - icon2.getWidth(), bitmapImage.getHeight() - icon2.getHeight(), paint);
    }

    /**
     * Draws a shaft over the full box height plus two head strokes from the tip. trend above 0
     * puts the tip at the top and below 0 at the bottom; the head strokes end 1/6 of the width in
     * from each side and 1/3 of the width away from the tip.
     */
    private static void drawTrendArrow(Canvas canvas, Paint arrowPaint, RectF bounds, int trend) {
        if (trend != 0) {
            float arrowHeadX;
            float arrowHeadY;
            float arrowBaseY;
            float arrowBaseX;
            float leftSlopeX;
            float leftSlopeY;
            float rightSlopeX;
            float rightSlopeY;
            if (trend > 0) {
                arrowHeadY = bounds.top;
                arrowBaseY = bounds.bottom;
                arrowHeadX = bounds.left + (bounds.width() / 2.0f);
                arrowBaseX = bounds.left + (bounds.width() / 2.0f);
                leftSlopeX = bounds.left + (bounds.width() / 6.0f);
                rightSlopeX = bounds.right - (bounds.width() / 6.0f);
                leftSlopeY = bounds.top + (bounds.width() / 3.0f);
                rightSlopeY = bounds.top + (bounds.width() / 3.0f);
            } else {
                arrowHeadY = bounds.bottom;
                arrowBaseY = bounds.top;
                arrowHeadX = bounds.left + (bounds.width() / 2.0f);
                arrowBaseX = bounds.left + (bounds.width() / 2.0f);
                leftSlopeX = bounds.left + (bounds.width() / 6.0f);
                rightSlopeX = bounds.right - (bounds.width() / 6.0f);
                leftSlopeY = bounds.bottom - (bounds.width() / 3.0f);
                rightSlopeY = bounds.bottom - (bounds.width() / 3.0f);
            }
            canvas.drawLine(arrowHeadX, arrowHeadY, arrowBaseX, arrowBaseY, arrowPaint);
            canvas.drawLine(arrowHeadX, arrowHeadY, leftSlopeX, leftSlopeY, arrowPaint);
            canvas.drawLine(arrowHeadX, arrowHeadY, rightSlopeX, rightSlopeY, arrowPaint);
        }
    }

    /**
     * Returns the size used, or 0 with nothing drawn for empty text. Size 0 means fit to the
     * bounds; a given size is used as is, or lowered to the fitted size when allowShrink is set
     * and it would overflow. The paint must hold the final size before centerText measures, so the
     * fixed branch sets it while fitTextSize sets it itself.
     */
    private static float drawFittedText(Canvas canvas, TextPaint textPaint, RectF bounds, String text, float textSize, boolean allowShrink) {
        float workingTextSize;
        if (text.isEmpty()) {
            return 0.0f;
        }
        if (textSize == 0.0f) {
            workingTextSize = fitTextSize(textPaint, bounds, text);
        } else {
            workingTextSize = textSize;
            if (allowShrink) {
                float fittedTextSize = fitTextSize(textPaint, bounds, text);
                if (fittedTextSize < textSize) {
                    workingTextSize = fittedTextSize;
                }
            }
            textPaint.setTextSize(workingTextSize);
        }
        // centerText returns the x start in left and the baseline in top.
        RectF centeredBounds = centerText(bounds, textPaint, text);
        canvas.drawText(text, centeredBounds.left, centeredBounds.top, textPaint);
        return workingTextSize;
    }

    /**
     * Centres the advance width horizontally and the glyph bounds vertically, returning a RectF
     * whose left is the x start and whose top is the baseline. Example: a 20 px high box with 14
     * px glyphs puts the baseline 3 px above the bottom.
     */
    private static RectF centerText(RectF bounds, Paint textPaint, String text) {
        RectF centeredBounds = new RectF();
        Rect textBounds = new Rect();
        float boundsWidth = bounds.width();
        float boundsHeight = bounds.height();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float leftOffset = (boundsWidth - textPaint.measureText(text)) / 2.0f;
        float topOffset = (boundsHeight - textBounds.height()) / 2.0f;
        centeredBounds.set(bounds.left + leftOffset, bounds.bottom - topOffset, bounds.right - leftOffset, bounds.top - topOffset);
        return centeredBounds;
    }

    /**
     * Measures at 60 px, scales linearly and keeps the smaller of the width and height ratios,
     * leaving that size on the paint. Example: text 120 px wide and 40 px high at 60 px in a
     * 100×20 box gives ratios 50 and 30, so size 30. Height uses glyph bounds, so descenders
     * count.
     */
    static float fitTextSize(TextPaint textPaint, RectF bounds, String text) {
        float baseTextSize = 60.0f;
        textPaint.setTextSize(60.0f);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float widthRatio = (bounds.width() * 60.0f) / textPaint.measureText(text);
        float heightRatio = (bounds.height() * 60.0f) / textBounds.height();
        if (widthRatio < heightRatio) {
            baseTextSize = widthRatio;
        } else {
            baseTextSize = heightRatio;
        }
        textPaint.setTextSize(baseTextSize);
        return baseTextSize;
    }

    /**
     * Adds the id unless it is 0 or already present; elements that cannot be read as ints compare
     * as 0.
     */
    static void addIfAbsent(JSONArray targetArray, int itemId) {
        if (targetArray == null || itemId == 0) {
            return;
        }
        for (int index = 0; index < targetArray.length(); index++) {
            if (targetArray.optInt(index, 0) == itemId) {
                return;
            }
        }
        targetArray.put(itemId);
    }

    /**
     * Counts only entries with mine == 1, splitting them by control: control == 1 goes to
     * myUnreadCount, anything else to unreadCount.
     */
    static AlertCounts countUnread(List<DeviceItem> notificationItems) {
        int myUnreadCount = 0;
        int unreadCount = 0;
        for (int index = 0; index < notificationItems.size(); index++) {
            if (notificationItems.get(index).mine == 1) {
                if (notificationItems.get(index).control == 1) {
                    myUnreadCount++;
                } else {
                    unreadCount++;
                }
            }
        }
        AlertCounts counts = new AlertCounts();
        counts.unreadCount = unreadCount;
        counts.myUnreadCount = myUnreadCount;
        return counts;
    }

    /**
     * A 10 ms pulse. A null context or a device without a vibrator does nothing, and exceptions
     * such as a missing permission are logged.
     */
    static void vibrateShort(Context context) {
        if (context == null) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(10L);
            }
        } catch (Exception e) {
            logMessage("Func", "exception on vibrate");
        }
    }

    /**
     * Same checks as vibrateShort, with a 2 ms pulse.
     */
    static void vibrateTiny(Context context) {
        if (context == null) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(2L);
            }
        } catch (Exception e) {
            logMessage("Func", "exception on vibrate");
        }
    }

    /**
     * Same checks as vibrateShort, with a one-second pulse.
     */
    static void vibrateLong(Context context) {
        if (context == null) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(1000L);
            }
        } catch (Exception e) {
            logMessage("Func", "exception on vibrate");
        }
    }

    /**
     * Current offset of the default zone, truncated toward zero to whole hours: +5:30 gives 5 and
     * -3:30 gives -3.
     */
    static int getTimezoneOffsetHours() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    /**
     * Renders white text on a square bitmap: 24 dp and transparent when isLatin, otherwise 64 dp
     * filled with backgroundColor, with a 10% margin around the text. A density of 0 falls back to
     * 4. Example: density 2 with isLatin gives 48 px with text inside 4.8 to 43.2 px. Any
     * exception returns null.
     */
    static Bitmap renderTextBitmap(Context context, String text, boolean isLatin, float maxTextSize, int backgroundColor) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density == 0.0f) {
            density = 4.0f;
        }
        float iconSize = isLatin ? 24.0f * density : 64.0f * density;
        float textMargin = iconSize / 10.0f;
        try {
            Bitmap textBitmap = null;
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            RectF textBounds = new RectF(textMargin, textMargin, iconSize - textMargin, iconSize - textMargin);
            textBitmap = Bitmap.createBitmap((int) iconSize, (int) iconSize, Bitmap.Config.ARGB_8888);
            textBitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
            Canvas canvas = new Canvas(textBitmap);
            if (isLatin) {
                canvas.drawColor(Color.TRANSPARENT);
            } else {
                canvas.drawColor(backgroundColor);
            }
            float fittedTextSize = fitTextSize(textPaint, textBounds, text);
            // A positive maxTextSize caps the fitted size; 0 or less passes 0, which
            // drawFittedText treats as fit to bounds.
            float selectedTextSize = maxTextSize > 0.0f
                    ? (fittedTextSize > maxTextSize ? maxTextSize : fittedTextSize)
                    : 0.0f;
            drawFittedText(canvas, textPaint, textBounds, text, selectedTextSize, false);
            return textBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same geometry as renderTextBitmap and returns the fitted size without drawing, or 0
     * on failure.
     */
    static float measureTextSize(Context context, String text, boolean isLatin) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density == 0.0f) {
            density = 4.0f;
        }
        float iconSize = isLatin ? 24.0f * density : 64.0f * density;
        float textMargin = iconSize / 10.0f;
        try {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            return fitTextSize(textPaint, new RectF(textMargin, textMargin, iconSize - textMargin, iconSize - textMargin), text);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * An absent "accept_rules" key counts as accepted; only a stored false shows the must_accept
     * toast and returns false. A stored true is rewritten unchanged. isRulesAccepted defaults to
     * false, so the two give different answers for an absent key.
     */
    static boolean checkRulesAccepted(Context context, SharedPreferences preferences) {
        if (preferences.getBoolean("accept_rules", true)) {
            if (preferences.contains("accept_rules")) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("accept_rules", true);
                editor.apply();
            }
            return true;
        }
        showToast(context, context.getResources().getString(R.string.must_accept));
        return false;
    }

    static boolean isRulesAccepted(SharedPreferences preferences) {
        return preferences.getBoolean("accept_rules", false);
    }

    static void setRulesAccepted(SharedPreferences preferences, boolean rulesAccepted) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("accept_rules", rulesAccepted);
        editor.apply();
    }

    /**
     * Copies the image through a circle of 95% of half the width: the circle is drawn first, then
     * SRC_IN keeps image pixels only where it is opaque. The radius uses the width only, and the
     * integer halves truncate.
     */
    static Bitmap makeCircleBitmap(Bitmap bitmapImage) {
        int imageWidth = bitmapImage.getWidth();
        int imageHeight = bitmapImage.getHeight();
        Bitmap circleBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        Rect sourceRect = new Rect(0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmapImage.getWidth() / 2, bitmapImage.getHeight() / 2, 0.95f * (bitmapImage.getWidth() / 2), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapImage, sourceRect, sourceRect, paint);
        return circleBitmap;
    }

    /**
     * A null list counts as not containing the id.
     */
    private static boolean notInList(List<Integer> itemIds, int targetId) {
        if (itemIds != null) {
            for (Integer currentId : itemIds) {
                if (currentId.intValue() == targetId) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Picks an item of the requested type in up to three passes over public items (publicFlag 1)
     * that are not sensor-blacklisted. In each pass only the first qualifying item per deviceId
     * counts. Pass 1 needs time and changedTime within 900 s and distance under 30, and pass 2
     * allows 1800 s with no distance limit; both take the lowest value. Pass 3 ignores freshness
     * and takes the oldest time. Returns null if nothing qualifies.
     */
    static DeviceItem pickNearestDevice(SharedPreferences preferences, List<DeviceItem> deviceList, int sensorType) {
        DeviceItem nearestItem = null;
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        List<Integer> deviceIds = new ArrayList();
        int bestIndex = -1;
        double farDistance = Double.MAX_VALUE;
        int i = 0;
        for (DeviceItem currentItem : deviceList) {
            if (notInList(deviceIds, currentItem.deviceId) && currentItem.type == sensorType && currentItem.publicFlag == 1 && currentTimeSeconds - currentItem.time < 900 && currentTimeSeconds - currentItem.changedTime < 900 && !isBlacklisted(preferences, currentItem.itemId, 0) && currentItem.distance < 30.0d) {
                // farDistance holds the lowest value seen so far in this pass.
                if (currentItem.value < farDistance) {
                    farDistance = currentItem.value;
                    bestIndex = i;
                }
                deviceIds.add(Integer.valueOf(currentItem.deviceId));
            }
            i++;
        }
        // The deviceId set is cleared between passes, so each pass considers every device again.
        deviceIds.clear();
        if (bestIndex >= 0) {
            return (DeviceItem) deviceList.get(bestIndex);
        }
        bestIndex = -1;
        farDistance = Double.MAX_VALUE;
        i = 0;
        for (DeviceItem currentItem : deviceList) {
            if (notInList(deviceIds, currentItem.deviceId) && currentItem.type == sensorType && currentItem.publicFlag == 1 && currentTimeSeconds - currentItem.time < 1800 && currentTimeSeconds - currentItem.changedTime < 1800 && !isBlacklisted(preferences, currentItem.itemId, 0)) {
                if (currentItem.value < farDistance) {
                    farDistance = currentItem.value;
                    bestIndex = i;
                }
                deviceIds.add(Integer.valueOf(currentItem.deviceId));
            }
            i++;
        }
        deviceIds.clear();
        if (bestIndex >= 0) {
            return (DeviceItem) deviceList.get(bestIndex);
        }
        if (deviceList.size() > 0) {
            long oldestTime = Long.MAX_VALUE;
            i = 0;
            for (DeviceItem currentItem : deviceList) {
                if (notInList(deviceIds, currentItem.deviceId) && currentItem.type == sensorType && currentItem.publicFlag == 1 && !isBlacklisted(preferences, currentItem.itemId, 0)) {
                    if (currentItem.time < oldestTime) {
                        oldestTime = currentItem.time;
                        bestIndex = i;
                    }
                    deviceIds.add(Integer.valueOf(currentItem.deviceId));
                }
                i++;
            }
            if (bestIndex >= 0) {
                nearestItem = (DeviceItem) deviceList.get(bestIndex);
            }
        }
        return nearestItem;
    }

    /**
     * Appends a line stamped "dd.MM.yyyy HH:mm" to "preference_log" and trims it with trimLog; a
     * malformed stored log is logged and left unchanged.
     */
    static void appendLog(SharedPreferences preferences, String logMessage) {
        String timestampedLog = formatDate(new Date(), "dd.MM.yyyy HH:mm") + ": " + logMessage;
        String logJson = preferences.getString("preference_log", "");
        try {
            JSONArray logArray = logJson.isEmpty() ? new JSONArray() : new JSONArray(logJson);
            logArray.put(timestampedLog);
            logArray = trimLog(logArray);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("preference_log", logArray.toString());
            editor.apply();
        } catch (JSONException e) {
            logMessage("Func", "json error in eventToLog");
        }
    }

    // Drops the oldest entries until the serialized log fits in 1023 characters.
    private static JSONArray trimLog(JSONArray logArray) {
        // Entries are dropped from the front one at a time and the array is serialized again after
        // each drop; at least one entry always remains, so a single entry longer than 1023
        // characters is kept.
        String logJson = logArray.toString();
        if (logJson.length() > 1023 && logArray.length() > 1) {
            while (logArray.length() > 1 && logJson.length() > 1023) {
                logArray = dropOldestEntry(logArray);
                logJson = logArray.toString();
            }
        }
        return logArray;
    }

    /**
     * Copies entries 1 to n-1 as strings, converting non-string values; a missing value becomes
     * the fallback text.
     */
    private static JSONArray dropOldestEntry(JSONArray logArray) {
        if (logArray.length() > 1) {
            JSONArray shortenedArray = new JSONArray();
            for (int index = 1; index < logArray.length(); index++) {
                shortenedArray.put(logArray.optString(index, "EMPTY STRING!"));
            }
            return shortenedArray;
        }
        return logArray;
    }

    /**
     * Removes the key, which getLogText then reports as "Log is empty!".
     */
    static void clearLog(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("preference_log");
        editor.apply();
    }

    /**
     * Joins entries with CRLF and returns a fixed message when there is no log or it cannot be
     * parsed.
     */
    static String getLogText(SharedPreferences preferences) {
        String logJson = preferences.getString("preference_log", "");
        if (!logJson.isEmpty()) {
            try {
                StringBuilder logBuilder = new StringBuilder();
                JSONArray logArray = new JSONArray(logJson);
                for (int index = 0; index < logArray.length(); index++) {
                    logBuilder.append(logArray.optString(index, "STRING IS EMPTY!")).append("\r\n");
                }
                return logBuilder.toString();
            } catch (JSONException e) {
                return "json error in log!";
            }
        }
        return "Log is empty!";
    }

    /**
     * Returns true on the first call after the stored "last_installed_ver" differs from "1.74",
     * recording that version; later calls return false.
     */
    static boolean checkFirstInstallVersion(SharedPreferences preferences) {
        if ("1.74".equals(preferences.getString("last_installed_ver", ""))) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_installed_ver", "1.74");
        editor.apply();
        return true;
    }

    /**
     * On API 26 and above, creates a low-importance channel named after the app, without lights or
     * vibration, unless a channel with channelId already exists. Lower API levels and a null
     * channel list create nothing.
     */
    static void ensureNotificationChannel(Context context, String channelId) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            List<NotificationChannel> existingChannels = notificationManager.getNotificationChannels();
            if (existingChannels != null) {
                for (NotificationChannel existingChannel : existingChannels) {
                    if (existingChannel.getId().equals(channelId)) {
                        return;
                    }
                }
                String channelName = context.getString(R.string.app_name);
                String channelDescription = context.getString(R.string.srvSysChannelDescription);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Uses isInteractive on API levels above 19 and isScreenOn otherwise; a missing PowerManager
     * counts as not interactive.
     */
    static boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT > 19) {
            return powerManager.isInteractive();
        }
        return powerManager.isScreenOn();
    }

    /**
     * Any failure while cancelling is ignored.
     */
    static void cancelNotification(Context context, int notificationId) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A zero view id, a null message or a view absent from the layout shows nothing.
     */
    static void showSnackbar(Activity activity, int targetViewId, String message) {
        if (targetViewId == 0 || message == null) {
            return;
        }
        View targetView = activity.findViewById(targetViewId);
        if (targetView != null) {
            Snackbar.make(targetView, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Runs getprop for the property named in the command; a non-empty first output line means
     * true. An IOException returns false, and any other throwable is rethrown after the reader is
     * closed.
     */
    static boolean isMiui() {
        BufferedReader reader = null;
        String miuiVersionName;
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            miuiVersionName = reader.readLine();
            reader.close();
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            if (miuiVersionName != null && !miuiVersionName.isEmpty()) {
                return true;
            }
            return false;
        } catch (IOException e) {
            if (reader == null) {
                return false;
            }
            try {
                reader.close();
                return false;
            } catch (IOException ignored) {
                return false;
            }
        } catch (Throwable th) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            throw th;
        }
    }

    /**
     * Any orientation other than portrait counts, including undefined.
     */
    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * An absent key counts as a first start until markFirstStartDone stores 1.
     */
    static boolean isFirstStart(SharedPreferences preferences) {
        return preferences.getInt("first_start", 0) == 0;
    }

    static void markFirstStartDone(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("first_start", 1);
        editor.apply();
    }

    /**
     * Builds the version line from resources and a fixed timestamp, formatted day-first for "ru"
     * and "uk" and month-first otherwise; a null context returns the bare version string.
     */
    static String getAboutText(Context context) {
        if (context != null) {
            Date fallbackDate = new Date(1548261536203L);
            String appLanguage = getAppLanguage(context);
            String datePattern;
            if (appLanguage.equals("ru")) {
                datePattern = "dd.MM.yyyy";
            } else if (appLanguage.equals("uk")) {
                datePattern = "dd.MM.yyyy";
            } else {
                datePattern = "MM/dd/yyyy";
            }
            return context.getResources().getString(R.string.abVersion)
                    + " "
                    + "1.74"
                    + " "
                    + context.getResources().getString(R.string.apFrom)
                    + " "
                    + formatDate(fallbackDate, datePattern);
        }
        return "1.74";
    }

    /**
     * Inverse of isScreenInteractive, but it requires a non-null PowerManager.
     */
    static boolean isScreenOff(PowerManager powerManager) {
        return android.os.Build.VERSION.SDK_INT > 19
                ? !powerManager.isInteractive()
                : !powerManager.isScreenOn();
    }

    static void saveActiveTime(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("active_time", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * True after more than 300,000 ms (5 minutes) since saveActiveTime, and always before
     * saveActiveTime first runs, since the default is 0.
     */
    static boolean isIdle(SharedPreferences preferences) {
        return System.currentTimeMillis() - preferences.getLong("active_time", 0) > 300000;
    }

    /**
     * On a background thread, deletes entries in picasso-cache under the given directory last
     * modified more than 86,400,000 ms (24 hours) ago. Errors are swallowed and 0 is always
     * returned.
     */
    static class CacheCleanTask extends AsyncTask<File, Integer, Integer> {
        // Deletes picasso cache files older than one day.
        protected Integer cleanOldCache(File... croot) {
            try {
                File cache = new File(croot[0], "picasso-cache");
                long now = System.currentTimeMillis();
                if (cache.exists() && cache.isDirectory()) {
                    // Only direct children are checked, and File.delete fails on a non-empty
                    // subdirectory.
                    for (String f : cache.list()) {
                        File of = new File(cache, f);
                        if (of.exists() && now - of.lastModified() > 86400000) {
                            of.delete();
                        }
                    }
                }
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        protected Integer doInBackground(File... files) {
            return cleanOldCache(files);
        }
    }

    /**
     * The task receives only the application cache directory, not the context.
     */
    static void clearPicassoCache(Context context) {
        if (context != null) {
            new CacheCleanTask().execute(context.getApplicationContext().getCacheDir());
        }
    }

    /**
     * One-time change guarded by "off_hybrid": the first call stores false for the first key and
     * sets the guard, and later calls do nothing.
     */
    static void disableHybridMap(SharedPreferences preferences) {
        if (!preferences.getBoolean("off_hybrid", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("use_Yandex", false);
            editor.putBoolean("off_hybrid", true);
            editor.apply();
        }
    }

    static void saveFavCams(SharedPreferences preferences, JSONArray favCameras) {
        // A null array writes nothing.
        if (favCameras != null) {
            preferences.edit().putString("fav_cams", favCameras.toString()).apply();
        }
    }

    static void saveFavorites(SharedPreferences preferences, JSONArray favorites) {
        // A null array writes nothing.
        if (favorites != null) {
            preferences.edit().putString("favorite_list", favorites.toString()).apply();
        }
    }

    /**
     * Removes cameraId from "fav_cams" if present, otherwise appends it, then saves and returns
     * the new array. When the key is empty it returns an empty array and stores nothing. On a
     * parse error the ids read so far are saved, with cameraId appended unless it was already
     * seen.
     */
    static JSONArray toggleFavCamera(SharedPreferences preferences, int cameraId) {
        String favCamerasJson = preferences.getString("fav_cams", "");
        JSONArray resultArray = new JSONArray();
        boolean addNewItem = true;
        if (!favCamerasJson.isEmpty()) {
            try {
                JSONArray existingArray = new JSONArray(favCamerasJson);
                for (int index = 0; index < existingArray.length(); index++) {
                    int currentId = existingArray.getInt(index);
                    if (currentId != cameraId) {
                        resultArray.put(currentId);
                    } else {
                        addNewItem = false;
                    }
                }
            } catch (JSONException e) {
                logMessage("Func", "json error in getFavCameras");
            }
            if (addNewItem) {
                resultArray.put(cameraId);
            }
            preferences.edit().putString("fav_cams", resultArray.toString()).apply();
        }
        return resultArray;
    }

    /**
     * Draws a gray 316° track starting at 112°, which spans 158° either side of the top (270° in
     * Canvas angles, clockwise from three o'clock), then a green arc for the value. maxDegree is
     * the number of degrees per unit of range.
     */
    static void drawCompassGauge(Canvas canvas, double currentValue, double minValue, double maxValue, String direction) {
        float maxDegree = 316.0f / ((float) (maxValue - minValue));
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        float compassRadius = canvasWidth > canvasHeight ? canvasHeight / 2.5f : canvasWidth / 2.5f;
        Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStrokeWidth(compassRadius / 10.0f);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setStyle(Paint.Style.STROKE);
        float centerX = canvasWidth / 2.0f;
        float centerY = canvasHeight / 2.0f;
        RectF arcRect = new RectF(centerX - compassRadius, centerY - compassRadius, centerX + compassRadius, centerY + compassRadius);
        needlePaint.setColor(Color.GRAY);
        canvas.drawArc(arcRect, 112.0f, 316.0f, false, needlePaint);
        needlePaint.setColor(Color.GREEN);
        // For a range spanning zero the arc grows from the top, clockwise for positive values,
        // clamped to half the track. Example: with -50..50 there are 3.16° per unit, so 20 gives
        // 63.2° to the right of the top.
        if (minValue < 0.0d && maxValue > 0.0d) {
            float sweep = (float) currentValue * maxDegree;
            if (sweep > 158.0f) {
                sweep = 158.0f;
            }
            if (sweep < -158.0f) {
                sweep = -158.0f;
            }
            canvas.drawArc(arcRect, 270.0f, sweep, false, needlePaint);
        } else if (currentValue > maxValue) {
            canvas.drawArc(arcRect, 112.0f, 316.0f, false, needlePaint);
        } else {
            canvas.drawArc(arcRect, 112.0f, (float) ((currentValue - minValue) * maxDegree), false, needlePaint);
        }
    }

    /**
     * Scales the longer side down to 1280 px when it is larger, keeping the aspect ratio, then
     * compresses to JPEG quality 75 and encodes Base64 with DEFAULT, which inserts line breaks.
     * Example: 2560×1440 becomes 1280×720. Any failure returns "".
     */
    static String bitmapToBase64(Bitmap bitmapImage) {
        String encodedImage = "";
        try {
            float scale;
            int originalWidth = bitmapImage.getWidth();
            int originalHeight = bitmapImage.getHeight();
            if (originalWidth > originalHeight) {
                scale = originalWidth > 1280 ? 1280.0f / originalWidth : 1.0f;
            } else {
                scale = originalHeight > 1280 ? 1280.0f / originalHeight : 1.0f;
            }
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    bitmapImage,
                    (int) (originalWidth * scale),
                    (int) (originalHeight * scale),
                    false);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
            encodedImage = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            logMessage("Func", "exception in imageToString: " + e.getMessage());
        }
        return encodedImage;
    }

    static boolean isVersionMultiDots() {
        // 46 is the character code of '.', so this is true when the version holds more than one
        // dot; "1.74" has one, so it returns false.
        return "1.74".indexOf(46) != "1.74".lastIndexOf(46);
    }

    /**
     * Returns tomorrow at 14:00:00 local time; the millisecond field is kept from the current
     * time.
     */
    static long nextUpdateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 14);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    static int getAlphaChannel(int color) {
        // Masking after the arithmetic shift removes sign extension: 0x80FF0000 gives 128, not
        // -128.
        return ((color & 0xff000000) >> 24) & 0xff;
    }

    static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte; alpha is expected in 0..255 because higher bits are shifted
        // out.
        return (alpha << 24) | (color & 0x00ffffff);
    }

    /**
     * Maps degrees to one of 16 labels in 22.5° steps, tested from the top down: 0 up to 22.5
     * gives "n", 22.5 gives "nne", 100 gives "e", and 337.5 and above give "nnw". Negative inputs
     * also reach the last branch. useEnglishLabels picks the Latin set; otherwise the second set
     * uses the same sector numbers.
     */
    static String windDirection(double windDegree, boolean useEnglishLabels) {
        int direction;
        if (windDegree >= 337.5) {
            direction = 0;
        } else if (windDegree >= 315.0) {
            direction = 1;
        } else if (windDegree >= 292.5) {
            direction = 2;
        } else if (windDegree >= 270.0) {
            direction = 3;
        } else if (windDegree >= 247.5) {
            direction = 4;
        } else if (windDegree >= 225.0) {
            direction = 5;
        } else if (windDegree >= 202.5) {
            direction = 6;
        } else if (windDegree >= 180.0) {
            direction = 7;
        } else if (windDegree >= 157.5) {
            direction = 8;
        } else if (windDegree >= 135.0) {
            direction = 9;
        } else if (windDegree >= 112.5) {
            direction = 10;
        } else if (windDegree >= 90.0) {
            direction = 11;
        } else if (windDegree >= 67.5) {
            direction = 12;
        } else if (windDegree >= 45.0) {
            direction = 13;
        } else if (windDegree >= 22.5) {
            direction = 14;
        } else {
            direction = 15;
        }
        if (useEnglishLabels) {
            switch (direction) {
                case 0:
                    return "nnw";
                case 1:
                    return "nw";
                case 2:
                    return "wnw";
                case 3:
                    return "w";
                case 4:
                    return "wsw";
                case 5:
                    return "sw";
                case 6:
                    return "ssw";
                case 7:
                    return "s";
                case 8:
                    return "sse";
                case 9:
                    return "se";
                case 10:
                    return "ese";
                case 11:
                    return "e";
                case 12:
                    return "ene";
                case 13:
                    return "ne";
                case 14:
                    return "nne";
                case 15:
                    return "n";
                default:
                    return "?";
            }
        }
        // The same sector numbers indexed into the second label set.
        switch (direction) {
            case 0:
                return "ссз";
            case 1:
                return "сз";
            case 2:
                return "зсз";
            case 3:
                return "з";
            case 4:
                return "зюз";
            case 5:
                return "юз";
            case 6:
                return "ююз";
            case 7:
                return "ю";
            case 8:
                return "ююв";
            case 9:
                return "юв";
            case 10:
                return "вюв";
            case 11:
                return "в";
            case 12:
                return "всв";
            case 13:
                return "св";
            case 14:
                return "ссв";
            case 15:
                return "с";
            default:
                return "?";
        }
    }

    /**
     * Maps a sensor type to its drawable; types outside 0 to 17 use the undefined icon.
     */
    static int getSensorIcon(int sensorType) {
        switch (sensorType) {
            case 0:
                return R.drawable.undefined;
            case 1:
                return R.drawable.temperature;
            case 2:
                return R.drawable.humidity;
            case 3:
                return R.drawable.pressure;
            case 4:
                return R.drawable.speed;
            case 5:
                return R.drawable.azim;
            case 6:
                return R.drawable.watt;
            case 7:
                return R.drawable.traffic;
            case 8:
                return R.drawable.wh;
            case 9:
                return R.drawable.rain;
            case 10:
                return R.drawable.sw;
            case 11:
                return R.drawable.light;
            case 12:
                return R.drawable.radiation;
            case 13:
                return R.drawable.voltage;
            case 14:
                return R.drawable.amp;
            case 15:
                return R.drawable.ppm;
            case 16:
                return R.drawable.signal;
            case 17:
                return R.drawable.water;
            default:
                return R.drawable.undefined;
        }
    }

    /**
     * Result of timeAgo and timeSince: a string resource id and the number to format into it.
     */
    static class TimeAgoText {
        int textResId;
        int amount;
    }

    /**
     * Runs postApiRequest on a worker thread and hands its result to handleTokenResult on the main
     * thread.
     */
    private static class PushTokenTask extends AsyncTask<SettingsHolder, Void, SettingsHolder> {
        protected SettingsHolder requestToken(SettingsHolder... settingsHolders) {
            return postApiRequest(settingsHolders[0]);
        }

        protected void handleTokenResult(SettingsHolder settingsHolder) {
            // Success needs a non-empty label that is not an error object. On failure the stored
            // token is blanked through isTokenRecentlySent, so the next check for any token
            // returns false and the upload is retried.
            if (!settingsHolder.label.isEmpty() && !hasErrorKey(settingsHolder.label)) {
                logMessage("Func", "token OK sended");
                // Only a non-empty response label without an error key stamps token_send.
                saveTokenSentTime(settingsHolder.appContext);
            } else {
                logMessage("Func", "token NOT OK sended");
                isTokenRecentlySent(settingsHolder.appContext, "");
            }
        }

        /**
         * Text that is not a JSON object counts as having no error key.
         */
        private static boolean hasErrorKey(String response) {
            try {
                return new JSONObject(response).has("error");
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected SettingsHolder doInBackground(SettingsHolder... settingsHolders) {
            return requestToken(settingsHolders);
        }

        @Override
        protected void onPostExecute(SettingsHolder settingsHolder) {
            handleTokenResult(settingsHolder);
        }
    }
}
