/*
 * Stand-in for MPAndroidChart 3.x (not served by the registries here): a plain chart stand-in that
 * keeps the data it is given; no renderer is rebuilt.
 */
package com.github.mikephil.charting.data;

/** One point of a data set. */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
