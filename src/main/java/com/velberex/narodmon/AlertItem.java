package com.velberex.narodmon;

/**
 * A trigger on one sensor, kept by AlertHelper under "alerts". An id of -1 marks a new trigger
 * that addAlert numbers; an empty name is replaced by a built title when it is added.
 */
class AlertItem {
    int id = -1;
    int sensorId;
    String sensorName = "";
    String sensorUnit = "";
    String name = "";
    String sound = "";
    int alertType; // 0 up, 1 low, 2 out of range, 3 in range
    double upLevel;
    double lowLevel;
    double value;
    long lastCheck;
    boolean showNotify = true;
    boolean isFire;
}
