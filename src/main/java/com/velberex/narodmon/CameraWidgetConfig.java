/*
 * Configuration activity shown when a camera widget is placed: it lists nearby webcams and binds
 * the chosen one to the new widget id. onCreate marks the result as cancelled and may first send
 * the user to the privacy policy. It then loads the stored widget entries and requests the webcam
 * list from the server. The reply arrives as a local "HttpCameraWidgetActivity" broadcast, which
 * is heard only between onStart and onStop, and fills the list. Tapping a camera upserts its entry
 * into the shared "camera_widgets" preference, returns RESULT_OK and broadcasts
 * "new_camera_widget" so that the provider redraws.
 */
package com.velberex.narodmon;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraWidgetConfig extends AppCompatActivity {
    /**
     * Stays 0 when no extras are present; 0 equals AppWidgetManager.INVALID_APPWIDGET_ID.
     */
    private int widgetId = 0;
    private Intent resultIntent;
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    private final List<DeviceItem> webcams = new ArrayList<>();
    /**
     * All stored widget entries, not only this widget's, so that saving does not drop the others.
     */
    private final List<Measurement> widgetEntries = new ArrayList<>();
    private BroadcastReceiver updateReceiver;
    /**
     * Starts at 0 on every new instance, so the webcam request is sent for any valid widget id.
     */
    private int lastWidgetId = 0;
    private MainListAdapter adapter;
    private int screenWidth = 0;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Request code 1 is the privacy policy screen; leaving it without RESULT_OK closes the
     * configuration.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
            if (resultCode != RESULT_OK)
                finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // finish() does not end onCreate, so the rest of the setup still runs for an invalid id.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
        // Setting value for return
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Set up front so that backing out cancels the widget placement; it becomes RESULT_OK only
        // after a camera is picked.
        setResult(RESULT_CANCELED, resultIntent);
        setContentView(R.layout.activity_camera_widget_config);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.cwSelectCamera);
            AppUtils.applyToolbarColor(this, actionBar, null);
        }
        if (!prefs.getBoolean("user_agree_with_terms_and_policy", false))
            startActivityForResult(new Intent(this, PrivacyPolicy.class), 1);
        // Must come before any selection, because saveWidgetEntries rewrites the whole preference
        // from this list.
        loadWidgetEntries();

        try {
            screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        } catch (Exception e){
            AppUtils.logMessage("CamConfig", "cant get screen width");
        }

        progressBar = (ProgressBar)findViewById(R.id.cwProgress);
        ListView list = (ListView)findViewById(R.id.cwList);
        adapter = new MainListAdapter(this, webcams, 1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The entry is saved before the broadcast, because the provider reloads
                // "camera_widgets" when it receives it.
                saveSelectedWebcam(webcams.get(i));
                setResult(RESULT_OK, resultIntent);
                Intent intent = new Intent(CameraWidgetConfig.this, CameraWidget.class).setAction("new_camera_widget");
                sendBroadcast(intent);
                finish();
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Picasso requests tagged 3 are paused while the list scrolls and resumed once it
                // is idle.
                if (scrollState == SCROLL_STATE_IDLE)
                    Picasso.get().resumeTag(3);
                else
                    Picasso.get().pauseTag(3);
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // With widgetId 0 no request is sent and the progress bar is hidden.
        if (lastWidgetId != widgetId) {
            requestWebcams();
            lastWidgetId = widgetId;
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Created here but registered only in onStart, so replies that arrive while the activity
        // is stopped are not received.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("HttpCameraWidgetActivity"))
                    handleWebcamsResponse(new ServerMessage(intent.getStringExtra("extra_result")));
            }
        };
    }

    /**
     * Hides the progress bar for any reply; only resultType 6 changes the list.
     */
    private void handleWebcamsResponse (ServerMessage sm){
        progressBar.setVisibility(View.GONE);
        if (sm.resultType == 6) {
            try {
                JSONObject jObj = new JSONObject(sm.answer);
                webcams.clear();
                // Custom cameras are added first, and server webcams are merged in after them.
                AppUtils.addCustomCameras(webcams, prefs);
                if (jObj.has("webcams")) {
                    JSONArray jArr = jObj.getJSONArray("webcams");
                    List<DeviceItem> loadedWebcams = new ArrayList<>();
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jDev = jArr.getJSONObject(i);
                        DeviceItem webcam = new DeviceItem(1);
                        // getInt, getString, getDouble and getLong throw on a missing field, which
                        // aborts the whole parse and shows the toast without updating the adapter.
                        webcam.mine = jDev.getInt("my");
                        webcam.owner = jDev.getString("owner");
                        webcam.address = jDev.getString("location");
                        webcam.distance = jDev.getDouble("distance");
                        webcam.itemId = jDev.getInt("id");
                        webcam.time = jDev.getLong("time");
                        webcam.image = jDev.getString("image");
                        webcam.liked = jDev.getInt("liked");
                        webcam.name = jDev.getString("name");
                        webcam.uptime = jDev.getInt("uptime");
                        webcam.favorite = jDev.getInt("fav");
                        // optDouble yields NaN when the coordinate is absent.
                        webcam.latitude = jDev.optDouble("lat");
                        webcam.longitude = jDev.optDouble("lng");
                        loadedWebcams.add(webcam);
                    }
                    // Loaded webcams reach the shown list only through this call, together with
                    // prefs.
                    AppUtils.filterCamBlacklist(prefs, webcams, loadedWebcams);
                }
                // Sorted after merging, so custom and server cameras are ordered together by
                // distance.
                AppUtils.sortByDistance(webcams);
                adapter.updateItems(webcams, 1);
            } catch (JSONException error) {
                AppUtils.showToast(this, getResources().getString(R.string.aeParseError) + " webcamsNearby");
            }
        }
    }

    private void requestWebcams (){
        try {
            final String type = "webcamsNearby";
            JSONObject jobj = new JSONObject();
            jobj.put("cmd", type);
            jobj.put("uuid", AppUtils.getUuidHash(this));
            jobj.put("api_key", "YOUR_API_KEY");
            jobj.put("lang", AppUtils.getAppLanguage(this));
            jobj.put("limit", AppUtils.getDeviceCountLimit(this));
            // The width is omitted when the screen width could not be read and stayed 0.
            if (screenWidth != 0)
                jobj.put("width", screenWidth);
            // The tag matches the action the receiver listens for.
            ServerMessage sm = new ServerMessage(jobj.toString(), "HttpCameraWidgetActivity", 6, 0, 0, "");
            if (!sm.request.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                RequestSender.sendRequest(this, sm, false);
            }
        } catch (JSONException e) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Upserts by this widget id: an existing entry takes the camera id as status, the image URL as
     * place, the name, the time as timestamp and the distance as value; otherwise the new
     * Measurement is appended.
     */
    private void saveSelectedWebcam(DeviceItem item){
        Measurement w = new Measurement(item, widgetId);
        if (w.isComplete()) {
            boolean isNew = true;
            for (Measurement cur : widgetEntries)
                if (cur.id == widgetId) {
                    cur.status = item.itemId;
                    cur.place = item.image;
                    cur.name = item.name;
                    cur.timestamp = item.time;
                    cur.value = item.distance;
                    isNew = false;
                }
            if (isNew)
                widgetEntries.add(w);
            saveWidgetEntries();
        }
    }

    /**
     * Same format as the provider's loadWidgets: incomplete entries are skipped, and a parse error
     * silently leaves the entries read so far.
     */
    private void loadWidgetEntries () {
        widgetEntries.clear();
        String jsonString = prefs.getString("camera_widgets", "");
        if (!jsonString.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i=0; i<jsonArray.length();i++) {
                    Measurement w = new Measurement(jsonArray.getJSONObject(i));
                    if (w.isComplete())
                        widgetEntries.add(w);
                }
            } catch (JSONException e) {
            }
        }
    }
    /**
     * Writes the same "camera_widgets" preference the provider reads; an empty list is stored as
     * "".
     */
    private void saveWidgetEntries () {
        SharedPreferences.Editor editor = prefs.edit();
        if (widgetEntries.size() > 0){
            JSONArray jsonArray = new JSONArray();
            for (Measurement w : widgetEntries){
                JSONObject js = w.toJson();
                if (js != null)
                    jsonArray.put(js);
            }
            editor.putString("camera_widgets", jsonArray.toString());
        } else {
            editor.putString("camera_widgets", "");
        }
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registration is paired with onStop, so the receiver is active only while the activity is
     * visible.
     */
    @Override
    protected void onStart(){
        if (updateReceiver != null) {
            IntentFilter iff = new IntentFilter();
            iff.addAction("HttpCameraWidgetActivity");
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, iff);
        }
        super.onStart();
    }
    @Override
    protected void onStop(){
        if (updateReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onStop();
    }
}
