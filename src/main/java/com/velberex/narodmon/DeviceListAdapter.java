/*
 * Shows sensor readings as list rows. The constructor picks 24-hour or 12-hour time and date
 * patterns from the app language. getView turns each item into a name plus a value text, which is
 * an on/off word, a duration, or a rounded number with its unit and a timestamp. Rows are read
 * from a private list filled at construction, not from the list handed to the superclass.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class DeviceListAdapter extends ArrayAdapter<DeviceItem> {

    private final Context context;
    /**
     * getView reads its rows from this separate list, so later adds or removes on the caller's
     * list do not reach it.
     */
    private final List<DeviceItem> items = new ArrayList<>();
    private String timeFormat;
    private final String dateFormat;

    DeviceListAdapter(Context context, List<DeviceItem> items) {
        super(context, R.layout.maps_list_item, items);
        this.context = context;
        DeviceListParser.copyList(items, this.items, true);

        // timeFormat first holds the language code and is then overwritten with a pattern. "ru"
        // and "uk" get "HH:mm" and "dd.MM"; any other language gets "h:mm a" and "MM/dd".
        timeFormat = AppUtils.getAppLanguage(context);
        if (timeFormat.equals("ru") || timeFormat.equals("uk")) {
            timeFormat = "HH:mm";
            dateFormat = "dd.MM";
        } else {
            timeFormat = "h:mm a";
            dateFormat = "MM/dd";
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceItem item = items.get(position);
        // A null name or address is replaced with an empty string on the item itself, so later
        // readers of the item see the empty value too.
        if (item.name == null) item.name = "";
        if (item.address == null) item.address = "";

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.maps_list_item, parent, false);

            TextView name = (TextView) rowView.findViewById(R.id.mliName);
            TextView value = (TextView) rowView.findViewById(R.id.mliValue);

            name.setText(item.name);

            // Type 10 is shown as an on/off word, with 0 meaning off and any other value on.
            if (item.type == 10) {
                if (item.value == 0)
                    value.setText(R.string.swOff);
                else
                    value.setText(R.string.swOn);
            } else if (item.type == 18) {
                // Type 18 values are read as a count of seconds and shown through formatDuration.
                value.setText(formatDuration((long) item.value));
            } else {
                String val;
                val = AppUtils.formatRoundedValue(item.value, "0", false);

                if (item.type == 5) {
                    val = val + " (" + item.unit + ")";
                } else {
                    // Units longer than one character get a space. A value text of 45 with unit
                    // "%" gives "45%", and with unit "mm" gives "45 mm".
                    if (item.unit.length() > 1)
                        val = val + " " + item.unit;
                    else
                        val = val + item.unit;
                }

                long now = System.currentTimeMillis() / 1000;
                // item.time is compared in seconds. Readings younger than 86399 s show only the
                // time of day, and older ones only the date.
                if ((now - item.time) < 86400 - 01)
                    val += "  " + AppUtils.formatTimestamp(item.time, timeFormat);
                else
                    val += "  " + AppUtils.formatTimestamp(item.time, dateFormat);
                value.setText(val);
            }

            return rowView;
        }

        // Reached only when no inflater is available; the incoming convertView is returned as
        // given.
        return convertView;
    }

    /**
     * Splits the seconds into days, hours, minutes and seconds and drops leading zero units. 45
     * gives "45s", 3725 gives "01:02:05", and 90061 gives "1d 01:01:01".
     */
    private String formatDuration(long seconds) {
        int sec = (int) (seconds % 60);
        long t = seconds / 60;
        int min = (int) (t % 60);
        t /= 60;
        int hour = (int) (t % 24);
        int day = (int) (t / 24);
        Locale locale = Locale.getDefault();

        if (day == 0) {
            if (hour == 0) {
                if (min == 0) {
                    return String.format(locale, "%02d", sec) + "s";
                } else
                    return String.format(locale, "%02d:%02d", min, sec);
            } else
                return String.format(locale, "%02d:%02d:%02d", hour, min, sec);
        } else {
            return String.format(locale, "%d", day) + "d " +
                    String.format(locale, "%02d:%02d:%02d", hour, min, sec);
        }
    }

}
