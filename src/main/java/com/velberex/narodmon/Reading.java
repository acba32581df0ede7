/*
 * Plain holder for a text, amount, timestamp, enabled flag and note, starting empty, zero and
 * false.
 */
package com.velberex.narodmon;

class Reading {
    String text;
    double amount;
    long timestamp;
    boolean enabled;
    String note;

    Reading() {
        this.text = "";
        this.amount = 0.0d;
        this.timestamp = 0;
        this.enabled = false;
        this.note = "";
    }
}
