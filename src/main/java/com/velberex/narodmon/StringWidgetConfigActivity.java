package com.velberex.narodmon;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the sensors of a string widget: the widget being placed, or, when opened from the app
 * without a widget id, the first placed one. Sensors are picked in MainActivity (extra
 * "string_widget", one sensor back as "new_sensor"; with "device", all sensors of a device back
 * as "new_device"); a tapped row is removed; OK stores the rows with StringWidgetStorage.
 */
public class StringWidgetConfigActivity extends AppCompatActivity {
    private final List<StringWidgetItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private SharedPreferences prefs;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, StringWidgetProvider.class));
            if (ids != null && ids.length > 0) widgetId = ids[0];
        }
        final Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultIntent);
        // no string widget to set up
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.swcTitle);
            AppUtils.applyToolbarColor(this, actionBar, null);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button addSensor = new Button(this);
        addSensor.setText(R.string.mpSelectSensor);
        Button addDevice = new Button(this);
        addDevice.setText(R.string.stSelectDevice);
        ListView list = new ListView(this);
        Button ok = new Button(this);
        ok.setText(R.string.btnOK);
        root.addView(addSensor);
        root.addView(addDevice);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(ok);
        setContentView(root);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        items.addAll(StringWidgetStorage.load(prefs, widgetId));
        showItems();

        addSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(StringWidgetConfigActivity.this, MainActivity.class);
                i.putExtra("string_widget", 1);
                startActivityForResult(i, 1);
            }
        });
        addDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(StringWidgetConfigActivity.this, MainActivity.class);
                i.putExtra("string_widget", 1);
                i.putExtra("device", 1);
                startActivityForResult(i, 2);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                items.remove(position);
                showItems();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An emptied widget is removed alone.
                if (items.isEmpty()) {
                    StringWidgetStorage.removeWidget(StringWidgetConfigActivity.this, widgetId);
                } else {
                    StringWidgetStorage.save(prefs, items, widgetId);
                }
                AppWidgetManager.getInstance(StringWidgetConfigActivity.this)
                        .updateAppWidget(widgetId, StringWidgetProvider.buildViews(StringWidgetConfigActivity.this, widgetId));
                StringWidgetProvider.refreshAll(StringWidgetConfigActivity.this);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        try {
            if (data.hasExtra("new_sensor")) {
                addItem(new JSONObject(data.getStringExtra("new_sensor")));
            }
            if (data.hasExtra("new_device")) {
                JSONArray sensors = new JSONArray(data.getStringExtra("new_device"));
                for (int i = 0; i < sensors.length(); i++) {
                    addItem(sensors.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            AppUtils.logMessage("StringWidgetConfig", "json error in picked sensors");
        }
        showItems();
    }

    /**
     * A sensor already in the list is not added twice.
     */
    private void addItem(JSONObject json) {
        StringWidgetItem item = StringWidgetStorage.fromJson(json);
        if (item == null) return;
        for (StringWidgetItem old : items) {
            if (old.sensorId == item.sensorId) return;
        }
        item.widgetId = widgetId;
        items.add(item);
    }

    private void showItems() {
        adapter.clear();
        for (StringWidgetItem item : items) {
            adapter.add(item.label.isEmpty() ? item.name : item.label);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
