/*
 * Stand-in for MPAndroidChart 3.x (not served by the registries here): a plain chart stand-in that
 * keeps the data it is given; no renderer is rebuilt.
 */
package com.github.mikephil.charting.components;

/** The value axis: a bound that is set stays, an unset one follows the chart's data. */
public class YAxis {
    private float dataMin, dataMax;
    private float min = Float.NaN, max = Float.NaN;

    public void setAxisMinimum(float min) {
        this.min = min;
    }

    public void setAxisMaximum(float max) {
        this.max = max;
    }

    public void resetAxisMinimum() {
        min = Float.NaN;
    }

    public void resetAxisMaximum() {
        max = Float.NaN;
    }

    public float getAxisMinimum() {
        return Float.isNaN(min) ? dataMin : min;
    }

    public float getAxisMaximum() {
        return Float.isNaN(max) ? dataMax : max;
    }

    /** Called by the chart with its data's range. */
    public void calculate(float dataMin, float dataMax) {
        this.dataMin = dataMin;
        this.dataMax = dataMax;
    }
}
