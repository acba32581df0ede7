/*
 * Shows a track-recording screen that drives a background TrackService through numbered ACTION
 * commands and redraws itself from the broadcasts the service sends back. Button clicks and list
 * actions call sendServiceCommand or uploadTrack. A BroadcastReceiver, registered in onStart and
 * removed in onStop, copies "status_action" extras into fields and reloads stored tracks on
 * "track_action". refreshViews then rebuilds the panel from those fields. The static lists hold
 * the loaded points; TrackListAdapter draws trackListReverse and edits it, so every change to that
 * list must be followed by notifyDataSetChanged.
 */
package com.velberex.narodmon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the start, stop, pause, resume, expand and map views,
 * which onClick tells apart by view id.
 */
public class TrackActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate but only registered between onStart and onStop, so broadcasts sent while
     * the activity is stopped are not seen.
     */
    private BroadcastReceiver br;

    /**
     * Elapsed recording time in milliseconds, taken from the OFFSET extra and shown as HH:MM:SS by
     * formatStr. Being static, it and the lists and flags below outlive a recreated activity
     * instance.
     */
    private static long offset = 0;
    private ImageView start, stop, pa, re, expandList;
    private RelativeLayout lowLayout;
    private TextView heart, dist, time, sat, emptyText, mapText, addressText;
    private ListView lv;
    private TableLayout table;
    /**
     * Points of the track now being recorded; filled from POINT extras and replaced whole by the
     * TRACK extra of a "track_action" broadcast.
     */
    private static final List<TrackPoint> points = new ArrayList<>();
    /**
     * Every stored point, loaded through TrackHelper.loadTracks; list rows and summaries look up
     * all points of one trackId here.
     */
    private static final List<TrackPoint> trackList = new ArrayList<>();
    /**
     * Rows of the track list: rebuilt from trackList with latestTrackPerId after each load, delete
     * or rename, and indexed by list position in the adapter.
     */
    private static final List<TrackPoint> trackListReverse = new ArrayList<>();
    private String meter, km;
    private LinearLayout root;
    /**
     * isExpand hides the lower layout so the list gets more room; isTrackOpenByMyself marks that
     * the map button asked for the current track, so the next "track_action" opens the map instead
     * of the finish handling.
     */
    private static boolean isStart = false, isPause = false, isExpand = false, isTrackOpenByMyself = false;
    private SharedPreferences prefs;
    /**
     * Set on the first status broadcast and used to enable the start button, so recording cannot
     * be started before the service has reported.
     */
    private boolean isFix = false;
    /**
     * Last point added to points; new points are compared with it, and refreshViews shows its
     * coordinates.
     */
    private TrackPoint lastSavedPoint = null;
    /**
     * True only when onCreate got no saved state; the GPS warm-up offer is then made at most once
     * for this instance.
     */
    private boolean askGPS;

    /**
     * hrt keeps the last non-zero HEART value, so a zero reading does not blank the display; sp
     * and spu are satellite counts from SAT and USED_SAT.
     */
    private int hrt = 0, sp, spu;
    private float distance;
    private double mph;

    /**
     * Track chosen for sharing, kept here because export only runs later in
     * onRequestPermissionsResult; -1 while none is chosen.
     */
    private int shareTrackId = -1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets LocaleContextWrapper set the resources used by every
        // getString call in this activity.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 is handled: the storage request made by the share button, whose
        // grant exports the track stored in shareTrackId.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TrackHelper.exportTrackToFile(this, shareTrackId);
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views use it.
        AppUtils.applyBlackTheme(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getResources().getString(R.string.trTitle));
            AppUtils.applyToolbarColor(this, ab, null);
        }
        setContentView(R.layout.activity_track);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        meter = getResources().getString(R.string.meter);
        km = getResources().getString(R.string.kilometer);

        root = (LinearLayout) findViewById(R.id.trRoot);

        table = (TableLayout) findViewById(R.id.trTable);
        lv = (ListView) findViewById(R.id.trList);
        start = (ImageView) findViewById(R.id.trStartText);
        stop = (ImageView) findViewById(R.id.trStopText);
        pa = (ImageView) findViewById(R.id.trPauseText);
        re = (ImageView) findViewById(R.id.trResumeText);
        dist = (TextView) findViewById(R.id.trDist);
        time = (TextView) findViewById(R.id.trTime);
        sat = (TextView) findViewById(R.id.trSat);
        heart = (TextView) findViewById(R.id.trHeart);
        emptyText = (TextView) findViewById(R.id.trEmptyText);
        expandList = (ImageView) findViewById(R.id.trExpandList);
        lowLayout = (RelativeLayout) findViewById(R.id.trLowLayout);
        addressText = (TextView) findViewById(R.id.trLocation);

        expandList.setOnClickListener(this);

        mapText = (TextView) findViewById(R.id.trMapText);
        mapText.setOnClickListener(this);
        // The map link works only when Play services are available on the device.
        mapText.setEnabled(AppUtils.isPlayServicesAvailable(this));
        // Clears a pending map request left in the static flag by an earlier instance, so the
        // first "track_action" is not taken as a map answer.
        isTrackOpenByMyself = false;

        start.setOnClickListener(this);
        stop.setOnClickListener(this);
        pa.setOnClickListener(this);
        re.setOnClickListener(this);

        final TrackListAdapter trackListAdapter = new TrackListAdapter(this);

        lv.setAdapter(trackListAdapter);
        // A tap on a row sends every point of that row's track, found in trackList by the trackId
        // of trackListReverse[position], to TrackMapActivity as a JSON string.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.vibrateShort(TrackActivity.this);
                Intent trackOnMap = new Intent(TrackActivity.this, TrackMapActivity.class);
                trackOnMap.putExtra("TRACK", TrackHelper.tracksToJsonString(TrackHelper.tracksWithId(trackList, trackListReverse.get(position).trackId)));
                startActivity(trackOnMap);
            }
        });

        // Both lists are filled before the first refreshViews so the empty text and expand arrow
        // match the stored tracks.
        trackList.clear();
        trackList.addAll(TrackHelper.loadTracks(this));
        trackListReverse.clear();
        trackListReverse.addAll(TrackHelper.latestTrackPerId(trackList));

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent i) {
                if (i == null) return;
                String act = i.getAction();
                if (act == null) return;

                if (act.equals("status_action")) {
                    spu = i.getIntExtra("USED_SAT", 0);
                    sp = i.getIntExtra("SAT", 0);
                    offset = i.getLongExtra("OFFSET", 0);
                    distance = i.getFloatExtra("DIST", 0);
                    mph = i.getDoubleExtra("SPEED", 0.0);

                    int rate = i.getIntExtra("HEART", 0);
                    // A zero HEART extra means no new reading, so the previous value stays on
                    // screen.
                    if (rate != 0) hrt = rate;

                    isFix = true;

                    try {
                        String pointPacket = i.getStringExtra("POINT");
                        // A point is added if it is the first one, or if
                        // TrackHelper.isBreakBetween returns true for it and lastSavedPoint;
                        // otherwise it is dropped and lastSavedPoint is unchanged.
                        if (pointPacket != null && !pointPacket.isEmpty()) {
                            String sp = pointPacket;
                            JSONObject o = new JSONObject(sp);
                            final TrackPoint p = TrackHelper.fromJson(o);

                            if (p != null && p.isValid()) {
                                if (lastSavedPoint != null) {
                                    if (TrackHelper.isBreakBetween(p, lastSavedPoint)) {
                                        points.add(p);
                                        lastSavedPoint = p;
                                    }
                                } else {
                                    points.add(p);
                                    lastSavedPoint = p;
                                }
                            }
                        }
                    } catch (JSONException je) {
                        AppUtils.logMessage("TrackActivity", "json error in POINT");
                    }

                    isStart = i.getBooleanExtra("RUN", false);
                    isPause = i.getBooleanExtra("PAUSE", false);

                    // The GPS offer is shown only while nothing is recording or paused, and askGPS
                    // is cleared first so later status broadcasts do not show it again.
                    if (askGPS && !isStart && !isPause) {
                        askGPS = false;
                        final long now = System.currentTimeMillis();
                        // 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in an int; the prompt is
                        // shown at most once per 12 hours, measured from the time stored in
                        // track_question_to_warm.
                        boolean needShow = now - prefs.getLong("track_question_to_warm", 0) > 12 * 60 * 60 * 1000;
                        if (needShow) {
                            // The time is saved when the snackbar is shown, not when it is
                            // accepted, so dismissing it also starts the 12-hour wait.
                            prefs.edit().putLong("track_question_to_warm", now).apply();

                            final Snackbar sb = Snackbar.make(root, R.string.trPrepareGPS, Snackbar.LENGTH_LONG);
                            sb.setAction(R.string.btnYes, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Accepting the offer sends service command 7.
                                    sendServiceCommand(7);
                                }
                            });
                            sb.setActionTextColor(Color.WHITE);
                            sb.show();
                        }
                    }
                }

                if (act.equals("track_action")) {
                    // Tracks are reloaded from storage so the list reflects whatever the service
                    // has just saved.
                    trackList.clear();
                    trackList.addAll(TrackHelper.loadTracks(TrackActivity.this));
                    trackListReverse.clear();
                    trackListReverse.addAll(TrackHelper.latestTrackPerId(trackList));
                    String s = i.getStringExtra("TRACK");
                    points.clear();
                    points.addAll(TrackHelper.parseTracks(s));

                    // ID names the stored track for a later upload; -1 when the extra is missing,
                    // which the upload dialog logs instead of sending.
                    final int id = i.getIntExtra("ID", -1);

                    if (!isTrackOpenByMyself) {
                        // FINISH selects the reaction: 0 only refreshes the list, 1 asks whether
                        // to upload track ID, 2 shows the short-track snackbar; other values do
                        // nothing.
                        int finish = i.getIntExtra("FINISH", 0);
                        switch (finish) {
                            case 0:
                                trackListAdapter.notifyDataSetChanged();
                                break;

                            case 1: {
                                AlertDialog.Builder b = new AlertDialog.Builder(TrackActivity.this);
                                b.setTitle(R.string.trTitle);
                                b.setMessage(R.string.trSendTrackQ);
                                b.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (id >= 0) {
                                            uploadTrack(id);
                                        } else {
                                            AppUtils.logMessage("TrackActivity", "id < 0 !!!");
                                        }

                                        dialog.dismiss();
                                    }
                                });
                                b.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                b.setCancelable(true);

                                // show() is wrapped because the broadcast can arrive when the
                                // window can no longer host a dialog; the error is only logged.
                                try {
                                    b.show();
                                } catch (Exception e) {
                                    AppUtils.logMessage("AboutActivity", "error show ver dialog");
                                }
                            }
                            break;

                            case 2: {
                                final Snackbar sb = Snackbar.make(root, R.string.trShortTrack, Snackbar.LENGTH_LONG);
                                sb.setAction(R.string.btnOKreal, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sb.dismiss();
                                    }
                                });

                                sb.setActionTextColor(Color.WHITE);
                                sb.show();
                            }
                            break;
                        }
                    } else {
                        // Answer to the map request from onClick: the map link is enabled again
                        // and the flag cleared before the map opens, so one request opens one map.
                        mapText.setEnabled(true);
                        isTrackOpenByMyself = false;

                        Intent trackOnMap = new Intent(TrackActivity.this, TrackMapActivity.class);
                        // With no points the map activity is started without a TRACK extra.
                        if (points.size() > 0) trackOnMap.putExtra("TRACK", TrackHelper.tracksToJsonString(points));
                        startActivity(trackOnMap);
                    }
                }

                if (act.equals("update_track_list")) {
                    // Sent when the stored list changed without a new track, so only the rows are
                    // redrawn.
                    trackListAdapter.notifyDataSetChanged();
                }

                refreshViews();
            }
        };

        // first launch
        askGPS = savedInstanceState == null;

        // Service command 3 is sent on every creation, including recreation after rotation.
        sendServiceCommand(3);
        refreshViews();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing any value makes the bundle given back on recreation non-null, which keeps askGPS
        // false there.
        final int tag = 1;
        outState.putInt("STATE", tag);
        super.onSaveInstanceState(outState);
    }


    /**
     * Rebuilds the whole panel from the shared fields; called after every broadcast, list action
     * and expand toggle, so it must stay cheap and free of side effects besides resetting isExpand
     * when the list is empty.
     */
    private void refreshViews() {
        // While recording, only stop plus pause or resume are shown, with the live table and
        // position line; the list and its controls are hidden.
        if (isStart) {
            if (isPause) {
                start.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                re.setVisibility(View.VISIBLE);
                pa.setVisibility(View.GONE);
            } else {
                start.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                re.setVisibility(View.GONE);
                pa.setVisibility(View.VISIBLE);
            }
            addressText.setVisibility(View.VISIBLE);
            table.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
            expandList.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        } else {
            addressText.setVisibility(View.GONE);
            // With no stored tracks the expand arrow is hidden and isExpand reset, so the lower
            // layout cannot stay hidden behind an empty list.
            if (trackListReverse.size() > 0) {
                expandList.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
            } else {
                emptyText.setVisibility(View.VISIBLE);
                expandList.setVisibility(View.GONE);
                isExpand = false;
            }
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.GONE);
            re.setVisibility(View.GONE);
            pa.setVisibility(View.GONE);
            table.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);

            if (isExpand) {
                lowLayout.setVisibility(View.GONE);
                expandList.setImageResource(R.drawable.baseline_expand_less_white_48);
            } else {
                lowLayout.setVisibility(View.VISIBLE);
                expandList.setImageResource(R.drawable.baseline_expand_more_white_48);
            }

            start.setEnabled(isFix);
        }

        // Example: offset 3,725,000 ms becomes "01:02:05".
        String below = formatStr(offset);
        time.setText(below);

        if (hrt == 0) {
            heart.setText(R.string.trHeartPlaceHolder);
        } else {
            below = "" + hrt;
            heart.setText(below);
        }

        // Distance uses kilometres only above 1000 m: 1234.5 gives " 1.2" plus the km string,
        // while exactly 1000 gives "1000" plus the meter string.
        if (distance > 1000) {
            below = String.format(Locale.US, "%4.1f", distance / 1000.0f) + km;
        } else {
            below = String.format(Locale.US, "%3.0f", distance) + meter;
        }
        dist.setText(below);

        // The SPEED extra is converted as metres per second: 10 gives " 22" (mph) for the "en"
        // language and " 36" (km/h) for any other.
        String language = AppUtils.getAppLanguage(this);
        if (language.equals("en")) {
            below = String.format(Locale.US, "%3.0f", mph * 2.23694);
        } else {
            below = String.format(Locale.US, "%3.0f", mph * 3.6);
        }
        sat.setText(below);

        String positionText = "";

        if (isStart) {
            final TrackPoint p = lastSavedPoint;
            // Coordinates are omitted while no point is stored or either coordinate is exactly
            // 0.0; the GPS used/total satellite count is always appended.
            if (p != null && p.latitude != 0.0 && p.longitude != 0.0) {
                positionText = String.format(Locale.US, "%3.6f", p.latitude) + "N";
                positionText += " ";
                positionText += String.format(Locale.US, "%3.6f", p.longitude) + "E";
                positionText += " ";
                positionText += String.format(Locale.US, "%4.0f", p.altitude) + "m";
                positionText += " ";
            }

            positionText += "GPS";
            positionText += " ";
            positionText += spu + "/" + sp;

            addressText.setText(positionText);
        }
    }


    /**
     * Splits milliseconds into hours, minutes and seconds with integer division; hours are not
     * wrapped, so 100 hours prints as "100".
     */
    private String formatStr(long mils) {
        final long n = mils / 3600000;
        final long d = (mils / 60000) % 60;
        final long t = (mils / 1000) % 60;
        return String.format(Locale.US, "%02d", n) + ":" + String.format(Locale.US, "%02d", d) + ":" + String.format(Locale.US, "%02d", t);
    }


    /**
     * Returns whether the GPS provider is switched on; if the location service is missing it
     * returns false.
     */
    private boolean gpsMsg() {
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        if (lm != null) gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return gpsEnabled;
    }


    @Override
    public void onClick(View v) {
        // Start and resume share one branch, both sending service command 1 once fine location
        // permission is granted.
        switch (v.getId()) {
            case R.id.trStartText:
            case R.id.trResumeText:
                final int permission = ActivityCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION");
                if (permission == PackageManager.PERMISSION_GRANTED) {

                    // With GPS off the user is offered the location settings screen, yet command 1
                    // below is still sent without waiting for the answer.
                    if (!gpsMsg()) {
                        AlertDialog.Builder b = new AlertDialog.Builder(TrackActivity.this);
                        b.setMessage(R.string.trEnableGPS);
                        b.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(settingsIntent);
                            }
                        });
                        b.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        b.setCancelable(true);

                        try {
                            b.show();
                        } catch (Exception e) {
                            AppUtils.logMessage("TrackActivity", "error show gps dialog");
                        }
                    }

                    sendServiceCommand(1);
                } else {
                    // Without permission nothing is sent; the user must tap again after granting.
                    requestLocationPermission();
                }
                break;

            case R.id.trStopText:
                sendServiceCommand(0);
                break;
            case R.id.trPauseText:
                sendServiceCommand(5);
                break;
            case R.id.trExpandList:
                // Only the local layout changes, so refreshViews is called directly with no
                // service command.
                isExpand = !isExpand;
                refreshViews();
                break;
            case R.id.trMapText:
                // The guard and the disabled link stop a second request while one is pending; both
                // are reset when "track_action" opens the map.
                if (isTrackOpenByMyself) {
                    return;
                }
                mapText.setEnabled(false);
                isTrackOpenByMyself = true;
                sendServiceCommand(4);
                break;

        }
    }

    /**
     * Asks for fine and coarse location under request code 0.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, 0);
    }


    /**
     * From API 26 the service is started with startForegroundService; otherwise with startService.
     * The command goes in the ACTION extra.
     */
    private void sendServiceCommand(int command) {
        final Intent intent = new Intent(TrackActivity.this, TrackService.class);
        intent.putExtra("ACTION", command);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
            AppUtils.logMessage("TrackActivity", "start TrackService_F");
        } else {
            startService(intent);
            AppUtils.logMessage("TrackActivity", "start TrackService");
        }
    }


    /**
     * Sends command 6 with the stored track id in the TRACK extra, used by the finish dialog and
     * the list's upload button.
     */
    private void uploadTrack(int id) {
        final Intent intent = new Intent(this, TrackService.class);
        intent.putExtra("ACTION", 6);
        intent.putExtra("TRACK", id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
            AppUtils.logMessage("TrackActivity", "start TrackService_F");
        } else {
            startService(intent);
            AppUtils.logMessage("TrackActivity", "start TrackService");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The filter lists exactly the three actions the receiver handles.
        IntentFilter flt = new IntentFilter("status_action");
        flt.addAction("track_action");
        flt.addAction("update_track_list");
        if (Build.VERSION.SDK_INT >= 33) {
            // Context.RECEIVER_NOT_EXPORTED
            registerReceiver(br, flt, 4);
        } else {
            registerReceiver(br, flt);
        }
    }


    @Override
    protected void onStop() {
        // Unregistering here pairs with the registration in onStart, so the receiver is registered
        // exactly once while the activity is visible.
        unregisterReceiver(br);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.trTrackHeart:
                // The heart option defaults to on; each tap flips the stored value and
                // invalidateOptionsMenu redraws the check mark.
                final boolean hr = prefs.getBoolean("track_heart", true);
                prefs.edit().putBoolean("track_heart", !hr).apply();
                invalidateOptionsMenu();
                return true;

            case android.R.id.home:
                // Up navigation just finishes this activity.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu callbacks rebuild the menu the same way, so the item and its check state
        // follow the preferences each time the menu is prepared.
        populateMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        populateMenu(menu);
        return true;
    }

    private void populateMenu(Menu menu) {
        // Clearing first keeps repeated calls from onPrepareOptionsMenu from adding the item
        // twice.
        menu.clear();

        final String device = prefs.getString("miband2_device", "");
        // The heart item is added only when the miband2_device preference is not empty.
        if (!device.isEmpty()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.track_heart, menu);

            MenuItem itemHr = menu.findItem(R.id.trTrackHeart);
            if (itemHr != null) {
                boolean hr = prefs.getBoolean("track_heart", true);
                itemHr.setChecked(hr);
            }
        }
    }

    /**
     * Builds a row summary from the first and last points of the track with point's trackId, in
     * the order trackList holds them, and TrackHelper.trackLength; fewer than two points, or an
     * empty trackList, gives the empty-track string.
     */
    private String getTrackSummary(TrackPoint point) {
        if (trackList.size() > 0) {
            List<TrackPoint> trk = TrackHelper.tracksWithId(trackList, point.trackId);
            int points = trk.size();

            if (points > 1) {
                final String day1 = AppUtils.formatTimestamp(trk.get(0).time / 1000, "dd.MM.yy");
                final String day2 = AppUtils.formatTimestamp(trk.get(points - 1).time / 1000, "dd.MM.yy");

                String summary = "";
                String endTime = "";

                summary += AppUtils.formatTimestamp(trk.get(0).time / 1000, "dd.MM.yy HH:mm");
                summary += " - ";
                // When both ends fall on the same dd.MM.yy day, the end shows only HH:mm;
                // otherwise it repeats the full date and time.
                if (day1.equals(day2)) {
                    endTime += AppUtils.formatTimestamp(trk.get(points - 1).time / 1000, "HH:mm");
                    endTime += ", ";
                } else {
                    endTime += AppUtils.formatTimestamp(trk.get(points - 1).time / 1000, "dd.MM.yy HH:mm");
                    endTime += ", ";
                }

                final float distance = TrackHelper.trackLength(trk);
                String lengthText;
                // Same rule as the live distance: above 1000 m in kilometres with one decimal,
                // else whole metres.
                if (distance > 1000) {
                    lengthText = String.format(Locale.US, "%4.1f", distance / 1000.0f) + km;
                } else {
                    lengthText = String.format(Locale.US, "%3.0f", distance) + meter;
                }

                summary += endTime + lengthText;

                return summary;
            }
        }

        return getResources().getString(R.string.triEmptyTrack);
    }

    /**
     * Draws trackListReverse row by row and handles the row buttons itself; each button's tag
     * holds its row position, read back in onClick.
     */
    class TrackListAdapter extends ArrayAdapter<TrackPoint> implements View.OnClickListener {
        final LayoutInflater lInflater;
        final Context context;

        @Override
        public void onClick(View v) {
            // Clicks whose tag is not an Integer are ignored; out-of-range positions skip the
            // action but still refresh the panel.
            final int id = v.getId();
            final Object tag = v.getTag();
            if (tag instanceof Integer) {
                int pos = (Integer) tag;
                if (trackListReverse.size() > 0) {
                    if (pos >= 0 && pos < trackListReverse.size()) {
                        final TrackPoint point = trackListReverse.get(pos);

                        switch (id) {
                            case R.id.triShareBtn:
                                AppUtils.vibrateShort(context);
                                // The id is kept for onRequestPermissionsResult, which exports it
                                // once storage permission (request code 1) is granted.
                                shareTrackId = point.trackId;

                                ActivityCompat.requestPermissions(TrackActivity.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 1);

                                notifyDataSetChanged();
                                break;

                            case R.id.triNarodmonBtn:
                                AppUtils.vibrateShort(context);
                                uploadTrack(point.trackId);
                                notifyDataSetChanged();
                                break;

                            // The message uses the track's name, or the generic track label plus
                            // its id when the name is empty.
                            case R.id.triDeleteBtn: {
                                AlertDialog.Builder b = new AlertDialog.Builder(TrackActivity.this);
                                b.setTitle("");
                                String mes = getResources().getString(R.string.trDeleteTrackText) + " ";
                                if (point.name.isEmpty()) {
                                    mes += getResources().getString(R.string.triTrackName) + " " + point.trackId;
                                } else {
                                    mes += point.name;
                                }
                                mes += "?";

                                b.setMessage(mes);
                                b.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Tracks are reloaded from storage before removal, so the
                                        // deletion works on the saved data, which is then written
                                        // back and the rows rebuilt.
                                        trackList.clear();
                                        trackList.addAll(TrackHelper.loadTracks(TrackActivity.this));
                                        TrackHelper.removeTracksWithId(trackList, point.trackId);
                                        TrackHelper.saveTracks2(TrackActivity.this, trackList);

                                        trackListReverse.clear();
                                        trackListReverse.addAll(TrackHelper.latestTrackPerId(trackList));

                                        AppUtils.vibrateShort(context);
                                        notifyDataSetChanged();
                                    }
                                });
                                b.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                b.setCancelable(true);

                                try {
                                    b.show();
                                } catch (Exception e) {
                                    AppUtils.logMessage("TrackActivity", "error show delete dialog");
                                }
                            }
                            break;

                            // The rename dialog starts with the current name; confirming writes it
                            // to the row point and, through setTrackName, to every stored point of
                            // that track before saving.
                            case R.id.triEditBtn: {
                                AlertDialog.Builder b = new AlertDialog.Builder(context);
                                b.setTitle(R.string.stRenameTitle);
                                b.setMessage("");
                                final EditText input = new EditText(context);
                                input.setInputType(InputType.TYPE_CLASS_TEXT);
                                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                                if (point.name.isEmpty()) {
                                    input.setText("");
                                } else {
                                    input.setText(point.name);
                                }

                                b.setView(input);
                                b.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row point is changed directly as well, which keeps
                                        // the row label right even before the lists are rebuilt.
                                        point.name = input.getText().toString();
                                        TrackHelper.setTrackName(trackList, point.trackId, point.name);
                                        TrackHelper.saveTracks2(TrackActivity.this, trackList);
                                        trackListReverse.clear();
                                        trackListReverse.addAll(TrackHelper.latestTrackPerId(trackList));

                                        notifyDataSetChanged();
                                        invalidateOptionsMenu();
                                    }
                                });
                                b.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                                AppUtils.vibrateShort(context);
                                try {
                                    b.show();
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        }
                    }
                }

                // Runs after every tagged click, so the empty text, expand arrow and panel follow
                // any list change.
                refreshViews();
            }
        }


        /**
         * No item list is handed to the superclass; getCount and getView read trackListReverse
         * instead, so the ArrayAdapter's own storage stays unused.
         */
        TrackListAdapter(Context c) {
            super(c, R.layout.track_list_item);

            lInflater = (LayoutInflater) c.getSystemService(LAYOUT_INFLATER_SERVICE);
            context = c;
        }

        @Override
        public int getCount() {
            // Row count comes from the shared list, so it changes only when that list does and
            // notifyDataSetChanged is called.
            return trackListReverse.size();
        }


        /**
         * Keeps the empty text in step with the list each time the rows are redrawn.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (trackListReverse.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Without an inflater no row can be built, so the recycled view is returned as it is.
            if (lInflater == null) return convertView;

            TrackViewHolder vh;
            View view;

            // New rows cache their child views in a TrackViewHolder stored as the row tag;
            // recycled rows fetch it back instead of searching again.
            if (convertView == null) {
                view = lInflater.inflate(R.layout.track_list_item, parent, false);
                vh = new TrackViewHolder();

                vh.trackName = (TextView) view.findViewById(R.id.triName);
                vh.trackShare = (ImageView) view.findViewById(R.id.triShareBtn);
                vh.trackSummary = (TextView) view.findViewById(R.id.triSummary);
                vh.trackDelete = (ImageView) view.findViewById(R.id.triDeleteBtn);
                vh.trackEdit = (ImageView) view.findViewById(R.id.triEditBtn);
                vh.trackNarodmon = (ImageView) view.findViewById(R.id.triNarodmonBtn);
                view.setTag(vh);
            } else {
                view = convertView;
                vh = (TrackViewHolder) view.getTag();
            }

            final TrackPoint point = trackListReverse.get(position);

            // Positions are set again on each bind because a recycled row may now show another
            // track.
            vh.trackShare.setTag(position);
            vh.trackShare.setOnClickListener(this);
            vh.trackDelete.setTag(position);
            vh.trackDelete.setOnClickListener(this);
            vh.trackEdit.setTag(position);
            vh.trackEdit.setOnClickListener(this);

            // The upload icon is grey for tracks that TrackHelper.isTrackSent reports as sent for
            // this trackId.
            if (TrackHelper.isTrackSent(prefs, point.trackId)) {
                vh.trackNarodmon.setImageResource(R.mipmap.deficon_gray);
            } else {
                vh.trackNarodmon.setImageResource(R.mipmap.deficon1);
            }

            vh.trackNarodmon.setTag(position);
            vh.trackNarodmon.setOnClickListener(this);

            final String name = getTrackSummary(point);
            vh.trackSummary.setText(name);

            String trackName;
            if (point.name.isEmpty()) {
                trackName = getResources().getString(R.string.triTrackName) + " " + point.trackId;
            } else {
                trackName = point.name;
            }

            vh.trackName.setText(trackName);

            return view;
        }

        /**
         * Cached views of one list row, filled once per inflated row.
         */
        class TrackViewHolder {
            private TextView trackName;
            private ImageView trackShare;
            private TextView trackSummary;
            private ImageView trackDelete;
            private ImageView trackEdit;
            private ImageView trackNarodmon;
        }
    }

}
