/*
 * Supplies one RemoteViews row per stored string-widget item for the collection widget whose id
 * arrives in the intent. Items come from shared preferences through StringWidgetStorage at
 * construction and are reloaded on each onDataSetChanged, while getViewAt formats rows from that
 * cached list. The rounding setting is read only once, in the constructor.
 */
package com.velberex.narodmon;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;

import org.json.JSONObject;

class StringWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private List<StringWidgetItem> items;
    private final SharedPreferences prefs;
    private final int widgetId;
    private final String roundValue;

    StringWidgetRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        roundValue = prefs.getString("round_value_list", "4");
        // StringWidgetStorage.load treats a filter of zero as no filter, so the id must be nonzero
        // to restrict the rows to this widget.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        items = StringWidgetStorage.load(prefs, widgetId);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onDataSetChanged() {
        items.clear();
        // Reloads from preferences so values saved since the last load, for example by
        // updateFromSensors, appear in the rebuilt rows.
        items = StringWidgetStorage.load(prefs, widgetId);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.string_winget_item);
        StringWidgetItem item = items.get(position);
        String label = item.label;
        // A non-empty label overrides the sensor name in the name column.
        if (label.isEmpty()) {
            views.setTextViewText(R.id.swiName, item.name);
        } else {
            views.setTextViewText(R.id.swiName, label);
        }
        int color = item.color;
        // Stored times are in seconds and are scaled to milliseconds for the check; when an update
        // is reported due, both texts are drawn grey instead of the item colour.
        if (SimpleWidgetClass.isPeriodicUpdateDue(prefs, item.time * 1000)) {
            color = 0xFF888888;
        }
        views.setTextColor(R.id.swiName, color);
        views.setTextColor(R.id.swiValue, color);
        // Type 10 shows a localized off word only for exactly 0, and the on word for any other
        // value.
        if (item.type == 10) {
            if (item.value == 0)
                views.setTextViewText(R.id.swiValue, context.getResources().getString(R.string.swOff));
            else
                views.setTextViewText(R.id.swiValue, context.getResources().getString(R.string.swOn));
        } else if (item.type == 18) {
            // The value is truncated to a whole long before duration formatting.
            views.setTextViewText(R.id.swiValue, MainListAdapter.formatDuration((long) item.value));
        } else {
            // A plus sign is only considered for type 1 and can be switched off by the
            // widget_need_plus preference.
            boolean needPlus = item.type==1 && prefs.getBoolean("widget_need_plus", true);
            String str = AppUtils.formatRoundedValue(item.value, roundValue, needPlus);
            // Type 5 puts the unit in parentheses; otherwise units longer than one character get a
            // separating space, so a formatted "21.5" becomes "21.5 °C" with "°C" but "21.5%" with
            // "%".
            if (item.type == 5) {
                str += " (" + item.unit + ")";
            } else if (item.unit.length() > 1) {
                str += " " + item.unit;
            } else {
                str += item.unit;
            }
            views.setTextViewText(R.id.swiValue, str);
        }
        // The fill-in intent carries the whole item as JSON under item_position; if toJson returns
        // null the row gets no click extras.
        JSONObject obj = StringWidgetStorage.toJson(item);
        if (obj != null) {
            Intent intent = new Intent();
            intent.putExtra("item_position", obj.toString());
            views.setOnClickFillInIntent(R.id.swiName, intent);
            views.setOnClickFillInIntent(R.id.swiValue, intent);
        }
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids are list positions, so they match the same item only while the stored order is
        // unchanged between reloads.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
