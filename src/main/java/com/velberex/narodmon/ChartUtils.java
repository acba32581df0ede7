/*
 * Static helpers for the chart screen. Two of them scan the shared ChartActivity.multiSeries list,
 * three store the chosen sensors as one JSON string under "checked_items" through
 * DeviceListParser, and one darkens an ARGB colour.
 */
package com.velberex.narodmon;

import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;

final class ChartUtils {
    // индекс первой серии, у которой alpha отличается от первой серии
    static int findFirstChangeIndex () {
        // Returns 0 both when every series shares the first alpha and when there are fewer than
        // two series; alphas 255, 255, 128 give 2.
        int ret = 0;
        if (ChartActivity.multiSeries.size() > 1) {
            int testAlpha = ChartActivity.multiSeries.get(0).alpha;
            for (int i = 1; i < ChartActivity.multiSeries.size(); i++)
                if (ChartActivity.multiSeries.get(i).alpha != testAlpha) {
                    ret = i;
                    break;
                }
        }
        return ret;
    }


    // самое позднее значение
    static long maxTimestamp() {
        long ret = 0;
        if (ChartActivity.multiSeries.size() > 0) {
            // Seeds the result with the first point of the first series, so that series needs at
            // least one point; with no series the result is 0.
            ret = ChartActivity.multiSeries.get(0).points.get(0).timestamp;
            for (Series sl : ChartActivity.multiSeries)
                for (SignalSample sp : sl.points)
                    if (ret < sp.timestamp)
                        ret = sp.timestamp;
        }
        return ret;
    }


    // сохранение выбранных сенсоров
    static void saveCheckedItems(SharedPreferences prefs, List<DeviceItem> items) {
        JSONArray ja = DeviceListParser.toJsonArray(items);
        prefs.edit().putString("checked_items", ja.toString()).apply();
    }

    // чтение выбранных сенсоров
    static List<DeviceItem> loadCheckedItems(SharedPreferences prefs) {
        // An absent key hands an empty string to listFromJson.
        String jsonArrayStr = prefs.getString("checked_items", "");
        return DeviceListParser.listFromJson(jsonArrayStr);
    }

    // чистим хранилище
    static void clearCheckedItems(SharedPreferences prefs) {
        prefs.edit().remove("checked_items").apply();
    }


    // чуть потемнее
    static int darkenColor(int color) {
        // Splits out the blue, green and red bytes; the input alpha is discarded.
        int b = (color & 0xFF),
        g = ((color & 0xFF00) >> 8),
        r = ((color & 0xFF0000) >> 16);
        int RANDOM = 20;
        // Each channel drops by 20 and is clamped at 0: 0x0A3050 gives red 0, green 0x1C, blue
        // 0x3C.
        r -= RANDOM;
        if (r < 0)
            r = 0;
        g -= RANDOM;
        if (g < 0)
            g = 0;
        b -= RANDOM;
        if (b < 0)
            b = 0;

        // The result is always fully opaque, whatever alpha the input had.
        return ((r << 16) + 0xFF000000 + (g << 8) + b);
    }
}
