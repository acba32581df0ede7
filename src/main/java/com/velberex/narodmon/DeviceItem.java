/*
 * Holds one row for either a device or a sensor, with identity, reading, ownership, location and
 * display flags as plain mutable fields; DeviceListParser fills, copies, compares and serialises
 * it.
 */
package com.velberex.narodmon;

class DeviceItem {
    String name;
    int itemId;
    int deviceId;
    double value;
    String address;
    int type;
    long time;
    int mine;
    String image;
    int itemType;
    String owner;
    double distance;
    int liked;
    int uptime;
    String unit;
    boolean read;
    String body;
    int favorite;
    int control;
    int publicFlag;
    String gpio;
    long changedTime;
    double latitude;
    double longitude;
    double trend;
    String mac;
    String deviceName;
    boolean checked;

    /**
     * The argument goes to itemType, not type, and type always starts at 0; the parser passes 2
     * for devices and 0 for sensors. read starts true, and every string starts empty rather than
     * null.
     */
    DeviceItem(int type) {
        this.name = "";
        this.itemId = 0;
        this.deviceId = 0;
        this.value = 0.0d;
        this.address = "";
        this.type = 0;
        this.time = 0;
        this.mine = 0;
        this.image = "";
        this.owner = "";
        this.distance = 0.0d;
        this.liked = 0;
        this.uptime = 0;
        this.unit = "";
        this.read = true;
        this.body = "";
        this.favorite = 0;
        this.control = 0;
        this.publicFlag = 0;
        this.gpio = "";
        this.changedTime = 0;
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.trend = 0.0d;
        this.mac = "";
        this.deviceName = "";
        this.checked = false;
        this.itemType = type;
    }
}
