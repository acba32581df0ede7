/*
 * Plain mutable data holder; defaults are empty strings, zero numbers, status -1, enabled true and
 * sent false.
 */
package com.velberex.narodmon;

class LocationRecord {
    String name = "";
    int status = -1;
    int type = 0;
    String address = "";
    int signal = 0;
    double latitude = 0;
    double longitude = 0;
    long timestamp = 0;
    boolean enabled = true;
    boolean sent = false;
    String code = "";
    double value = 0;
    String title = "";
}
