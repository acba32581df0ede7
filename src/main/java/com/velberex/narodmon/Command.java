package com.velberex.narodmon;

/**
 * A saved command of a device, kept by CommandHelper under "command_list". Fields start at the
 * Java defaults; fromJson gives lastState and waitState -1 (no state known yet).
 */
class Command {
    int id;
    int devId;
    int sensorId;
    int cmdType; // 1 - toggle of a sensor, 2 - never sent by a tap
    int lastState;
    int lastError;
    int status;
    int waitState;
    int widgetId;
    String cmdName;
    String command;
    String devName;
    String sensorName;
    String metrics;
    long sendTime;
    boolean inverse;
}
