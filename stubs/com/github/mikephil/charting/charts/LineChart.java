/*
 * Stand-in for MPAndroidChart 3.x (not served by the registries here): a plain chart stand-in that
 * keeps the data it is given; no renderer is rebuilt.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Keeps its data and marker and draws each data set as a plain polyline scaled to the view and to
 * the value axis. A tap highlights the nearest entry and shows the marker there.
 */
public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final YAxis axisLeft = new YAxis();
    private LineData data;
    private IMarker marker;
    private Highlight highlight;
    private float minX, maxX;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        axisLeft.calculate(minY, maxY);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public LineData getData() {
        return data;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public IMarker getMarker() {
        return marker;
    }

    /** Null clears the highlight. */
    public void highlightValue(Highlight high) {
        highlight = high;
        if (high != null && marker != null) {
            Entry e = entryAt(high);
            // This stub refreshes the marker when the highlight is set; the library does so while
            // drawing markers.
            if (e != null) marker.refreshContent(e, high);
        }
        invalidate();
    }

    private Entry entryAt(Highlight high) {
        if (data == null || high.getDataSetIndex() >= data.getDataSetCount()) return null;
        ILineDataSet set = data.getDataSetByIndex(high.getDataSetIndex());
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            if (e.getX() == high.getX() && e.getY() == high.getY()) return e;
        }
        return null;
    }

    private float px(float x) {
        float pad = getWidth() * 0.05f;
        return maxX > minX ? pad + (x - minX) / (maxX - minX) * (getWidth() - 2 * pad) : getWidth() / 2f;
    }

    private float py(float y) {
        float pad = getHeight() * 0.05f;
        float minY = axisLeft.getAxisMinimum(), maxY = axisLeft.getAxisMaximum();
        return maxY > minY ? getHeight() - pad - (y - minY) / (maxY - minY) * (getHeight() - 2 * pad) : getHeight() / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each tap here highlights the nearest entry; the library's touch listener instead clears
        // the highlight when the same value is tapped again.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        Highlight nearest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float d = (float) Math.hypot(px(e.getX()) - event.getX(), py(e.getY()) - event.getY());
                if (d < best) {
                    best = d;
                    nearest = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        highlightValue(nearest);
        performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only lines, circles and the marker are drawn; the library also draws axes, grid lines,
        // legend and description, none of which this stub renders.
        if (data == null) return;
        paint.setStrokeWidth(3f);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (j > 0) {
                    Entry prev = set.getEntryForIndex(j - 1);
                    paint.setColor(set.getColor());
                    canvas.drawLine(px(prev.getX()), py(prev.getY()), px(e.getX()), py(e.getY()), paint);
                }
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor(j));
                    canvas.drawCircle(px(e.getX()), py(e.getY()), 4f, paint);
                }
            }
        }
        if (highlight != null && marker != null) {
            marker.draw(canvas, px(highlight.getX()), py(highlight.getY()));
        }
    }
}
