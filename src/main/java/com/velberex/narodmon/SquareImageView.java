/*
 * Keeps the image square by reusing the measured width as the height and passing the width as the
 * new height to onSizeChanged. When data is non-null, onDraw draws a compass gauge of data.value
 * over the range 0 to 100.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

class SquareImageView extends android.support.v7.widget.AppCompatImageView {
    private DeviceItem data = null;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored, so the layout's width alone sets the size.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, w, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data != null) AppUtils.drawCompassGauge(canvas, data.value, 0, 100, "");
    }
}
