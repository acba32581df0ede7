/*
 * Popup shown over a touched chart point. refreshContent formats the entry's Y value, optionally
 * followed by the unit of the DeviceItem at the highlighted data set index. It then appends the
 * entry's X, shifted by timeOffset and read as seconds, as a date in a language-dependent pattern.
 * Items passed to setMessages must be in data set order for the units to line up. getOffset
 * centres the popup above the point.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ChartMarkerView extends com.github.mikephil.charting.components.MarkerView {
    private final TextView tvContent;
    private final boolean showTimeOnly; // не показывать единицы измерения
    private final String timeFormat;    // формат отображения времени
    private final List<DeviceItem> tickValues;  // набор отметок
    private final long timeOffset;      // сдвиг по времени для сенсоров
    private final Context context;

    public ChartMarkerView(Context context, int layoutResource, boolean _timeOnly, long _timeOffset) {
        super(context, layoutResource);

        String lang = AppUtils.getAppLanguage(context);
        // Russian and Ukrainian get a 24-hour, day-first pattern; every other language gets the
        // 12-hour, month-first pattern.
        timeFormat = lang.equals("ru") || lang.equals("uk") ? "HH:mm dd.MM.yy"
                : "MM/dd/yy h:mm a";

        showTimeOnly = _timeOnly;
        timeOffset = _timeOffset;
        this.context = context;

        tvContent = findViewById(R.id.tvContent);

        tickValues = new ArrayList<>();
    }

    // задаем отметки графика
    void setMessages (List<DeviceItem> list) {
        // Replaces the list rather than appending, so the list index keeps matching the data set
        // index.
        tickValues.clear();
        tickValues.addAll (list);
    }


    @Override
    public void refreshContent(com.github.mikephil.charting.data.Entry entry, com.github.mikephil.charting.highlight.Highlight _highlight) {
        String text = "";

        if (entry != null) {
            int index = _highlight.getDataSetIndex();
            // Falls back to the bare value when units are off or no item exists at that index, so
            // get is never called out of range.
            if (!showTimeOnly && tickValues != null && tickValues.size() > 0 && index < tickValues.size())
                text = AppUtils.formatRoundedValue(entry.getY(), "1", false) + tickValues.get (index).unit;
            else // без единиц измерения
                text = AppUtils.formatRoundedValue(entry.getY(), "1", false);

            // X counts seconds: an X of 1000 with timeOffset 3600 gives a Date at 4,600,000 ms.
            text += " " + context.getResources().getString(R.string.caPrefixAt) + " " +
                    AppUtils.formatDate(new Date(((long) entry.getX() + timeOffset) * 1000L), timeFormat);
        }

        tvContent.setText(text);
        super.refreshContent(entry, _highlight);
    }

    @Override
    public com.github.mikephil.charting.utils.MPPointF getOffset() {
        // Negative half width and full height put the popup's bottom centre on the point.
        return new com.github.mikephil.charting.utils.MPPointF(-(getWidth() / 2), -getHeight());
    }
}
