/*
 * Plain holder for a labelled list of SignalSample points with alpha and position; color is fixed
 * at black and alpha starts at 255.
 */
package com.velberex.narodmon;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

class Series {
    String label;
    private final int color;
    int alpha;
    int position;
    final List<SignalSample> points;

    Series() {
        this.color = Color.BLACK;
        this.points = new ArrayList<>();
        this.label = "";
        this.alpha = 255;
        this.position = 0;
    }
}
