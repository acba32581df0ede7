/*
 * Mutable record of one sensor row shown in a string widget; it counts as valid only with a
 * nonzero sensor id and a non-empty name.
 */
package com.velberex.narodmon;

class StringWidgetItem {
    int widgetId = 0;
    int sensorId = 0;
    int type = 0xFF; // 10 - switch, 18 - duration
    String name = "";
    double value = 0;
    String unit = "";
    long time = 0;
    int color = 0xFFFFFFFF;
    int bgColor = 0;
    int transparency = 10;
    String label = "";
    String description = "";
    int displayIndex = 0;
    boolean showPlus = true;

    boolean isValid() {
        return sensorId != 0 && !name.isEmpty();
    }
}
