/*
 * Runs a single location fix per start as an Android started service, sends the result to a server
 * when needed, and then plans the next run. onStartCommand chooses a path from preferences: a WiFi
 * and cell scan request, the fused location provider when Play services is available, or
 * LocationManager updates from GPS or the network. Fixes reach onLocationChanged, either directly
 * or through the fused callback. onLocationChanged asks LocationHelper whether to send, and
 * sendLocation posts the request through RequestSender and sets requestPending. The server's
 * answer returns as a local RESULT_ACTION broadcast that handleServerResponse processes. A 10 s
 * timeout and a 15 s hard-stop timer bound each run, and finishLocation is the common exit: it
 * broadcasts follow-up intents, schedules the next run, releases the wake lock and stops the
 * service.
 */
package com.velberex.narodmon;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started, never bound, service that is also the LocationManager listener, so the native requests
 * pass this and removeUpdates(this) detaches them again.
 */
public class GoogleLocation extends Service implements LocationListener {

    private static final String TAG = "Location";
    private static final String CHANNEL_ID = "narodmon_location";

    /**
     * The same id is used for startForeground and for cancelNotification, so cancelling it removes
     * the foreground notice.
     */
    private static final int NOTIFICATION_ID = 1;

    private static final String YA_KEY = "YOUR_API_KEY";

    /**
     * EXTRA_UI is only checked for presence to skip the wake lock; EXTRA_LAT and EXTRA_LON name
     * both the request fields and the fields read back from the server answer.
     */
    private static final String EXTRA_UI = "ui";
    private static final String EXTRA_LAT = "lat";
    private static final String EXTRA_LON = "lng";

    /**
     * Keys in the default SharedPreferences that this service reads, stamps or clears during a
     * run.
     */
    private static final String LAST_MY_LOC_UPDATE_PREFERENCE = "last_my_loc_update";
    private static final String LOC_UPDATED_PREFERENCE = "loc_updated";
    private static final String GET_ADDRESS_PREFERENCE = "get_address";
    private static final String LOCATION_ADR_PREFERENCE = "location_adr";
    private static final String WAIT_LOCATION_PREFERENCE = "we_wait_location";
    private static final String LAST_WIFI_CHECK_PREFERENCE = "last_wifi_check";
    private static final String LOCATION_NULL_COUNT_PREFERENCE = "location_null";
    /**
     * When set, the run ends with a new_nearby broadcast; handleServerResponse and finishLocation
     * both clear it once acted on.
     */
    private static final String PREF_NEED_SEND_LOCATION = "pref_need_send_location";
    private static final String LOCATION_ENABLE_PREFERENCE = "location_enable";

    /**
     * RESULT_ACTION is handed to ServerMessage in sendLocation and filtered for in onCreate's
     * receiver, so the server reply comes back to this service under that action with the body in
     * EXTRA_RESULT.
     */
    private static final String EXTRA_RESULT = "extra_result";
    private static final String RESULT_ACTION = "HttpLocActivity";


    private PowerManager.WakeLock wakeLock;

    private LocationManager locationManager;

    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedClient;
    private BroadcastReceiver resultReceiver;
    private LocationCallback locationCallback;

    /**
     * True from a successful send until the reply or the 15 s timer; while true, onLocationChanged
     * ignores fixes and a first finishLocation only clears the flag instead of stopping.
     */
    private boolean requestPending = false;
    private boolean googleAvailable = false;
    /**
     * Blocks a second start command from launching another fix while one is running;
     * finishLocation clears it.
     */
    private boolean working = false;
    /**
     * Name of the LocationManager provider in use, so onProviderDisabled ends the run only when
     * that provider goes off; it stays empty on the fused and scan paths.
     */
    private String provider = "";
    /**
     * Set by finishLocation; onStartCommand checks it at the end to decide whether the timers are
     * needed.
     */
    private boolean finished = false;
    /**
     * The 10 s timeout acts only while this is true; stopLocationUpdates and finishLocation clear
     * it so a late timeout does nothing once a fix is taken.
     */
    private boolean timerRunning = false;
    /**
     * Set by the timeout on the non-scan path so onLocationChanged accepts a non-GPS fix despite
     * GPS priority.
     */
    private boolean forceAccept = false;
    private boolean useYandex;
    private boolean gpsPriority;
    private boolean networkEnabled = false;
    private boolean foregroundStarted = false;
    private CountDownTimer timeoutTimer;
    private CountDownTimer finishTimer;

    private SharedPreferences prefs;
    /**
     * Static, so it is shared by every instance of the service; startFusedUpdates skips when it is
     * true and finishLocation resets it.
     */
    private static boolean fusedUpdatesActive = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android O and later the service is started with startForegroundService, so each start
        // command posts the foreground notice again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.ensureNotificationChannel(this, CHANNEL_ID);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(this.getResources().getString(R.string.app_name))
                    .setContentText(this.getResources().getString(R.string.srvGetLocation))
                    .setAutoCancel(true)
                    .setTimeoutAfter(16000L)
                    .setSmallIcon(R.drawable.baseline_location_on_white_24dp)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
            foregroundStarted = true;
        }

        if (!working) {

            // With track_progress set, no fix is taken: the update time is stamped and
            // finishLocation runs at once, which still schedules the next run.
            if (prefs.getBoolean("track_progress", false)) {
                prefs.edit().putLong(LAST_MY_LOC_UPDATE_PREFERENCE, System.currentTimeMillis()).apply();
                finished = true;
                finishLocation();
                return START_STICKY;
            }

            // acquire a wake lock unless started from the UI
            if (intent == null || !intent.hasExtra(EXTRA_UI)) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The lock is taken only while the screen is off, and the 30 s timeout releases it
                // even if finishLocation never runs.
                if (pm != null && AppUtils.isScreenOff(pm)) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "narodmon:Location");
                    if (wakeLock != null) {
                        AppUtils.logMessage(TAG, "wakeLock acquire");
                        wakeLock.acquire(30000L);
                    }
                }
            }

            // Reset per run so state left by an earlier run on this instance, such as forceAccept,
            // does not carry over.
            finished = false;
            working = true;
            forceAccept = false;

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            useYandex = prefs.getBoolean("use_Yandex",false);
            boolean gps_priority = prefs.getBoolean("gps_priority",false);

            // One-shot override: it is read and then reset to -1, so it applies to this run only.
            // A value of 1 selects native, 2 selects the scan path (use_Yandex) and 3 selects GPS.
            int lrt = prefs.getInt("locReqType",-1);
            if (lrt != -1) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("locReqType",-1);
                ed.apply();
                if (lrt == 1) { // native
                    useYandex = false;
                    gps_priority = false;
                };
                if (lrt == 2) { // Yandex
                    useYandex = true;
                    gps_priority = false;
                };
                if (lrt == 3) { // GPS
                    useYandex = false;
                    // Clearing googleAvailable sends this run to LocationManager; since onCreate
                    // sets it only once, it stays false for the rest of this service instance.
                    googleAvailable = false;
                    gps_priority = true;
                };
            }
            // Copied to the field so onLocationChanged sees the override and not just the stored
            // preference.
            gpsPriority = gps_priority;

            boolean gpsEnabled = false;
            if (locationManager != null) {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }

            // The scan path is used unless GPS priority is on and GPS is enabled; for example,
            // use_Yandex and gps_priority both true with GPS off still takes the scan path.
            if (useYandex && !(gps_priority && gpsEnabled)) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // Milliseconds since the last scan check; a missing key reads as 0, so the
                    // first run always counts as overdue.
                    long lwc = System.currentTimeMillis() - prefs.getLong(LAST_WIFI_CHECK_PREFERENCE, 0);

                    // Throttle of 30 min, or 5 min for vip. For example, with a check 10 minutes
                    // ago, a normal user finishes at once and a vip user sends.
                    boolean needSend = lwc > 30 * 60 * 1000;
                    if (prefs.getBoolean("vip",false)) {
                        needSend = lwc > 5 * 60 * 1000;
                    }

                    // too short period, set result accepted and stop service
                    if (!needSend) {
                        finishLocation();
                    } else {
                        SharedPreferences.Editor ed = prefs.edit();
                        // Stamped before sending, so the throttle counts from this attempt even if
                        // nothing is sent.
                        ed.putLong(LAST_WIFI_CHECK_PREFERENCE, System.currentTimeMillis());
                        ed.apply();
                        // A true result means nothing was sent, so the run ends here; on false the
                        // request is in flight and the reply handler finishes.
                        boolean result = sendLocation(null, true);
                        if (result) {
                            finishLocation();
                        }
                    }
                } else {
                    AppUtils.logMessage(TAG, "no permissions!");
                    finishLocation();
                }

            } else {

                // use google api
                if (googleAvailable) {
                    AppUtils.logMessage(TAG, "start Google");
                    // The fused path may answer from the last known location or register for
                    // updates; see requestFusedLocation.
                    requestFusedLocation();
                } else {
                    AppUtils.logMessage(TAG, "start native");
                    // use location manager
                    if (gps_priority) { // gps priority
                        if (gpsEnabled) {
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                provider = LocationManager.GPS_PROVIDER;
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  2*1000, 0, this);
                            } else {
                                AppUtils.logMessage(TAG, "no permissions!");
                                finishLocation();
                            }
                        } else {
                            // gps not enabled, try network
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED)
                            {
                                if (networkEnabled) {
                                    provider = LocationManager.NETWORK_PROVIDER;
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2*1000, 0, this);
                                } else {
                                    AppUtils.logMessage(TAG, "no permissions!");
                                    finishLocation();
                                }
                            }
                        }
                    } else { // network priority (default)
                        if (networkEnabled) {
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                provider = LocationManager.NETWORK_PROVIDER;
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2*1000, 0, this);
                            } else {
                                AppUtils.logMessage(TAG, "no permissions!");
                                finishLocation();
                            }
                        } else {
                            // network not enabled, try GPS
                            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                if (gpsEnabled) {
                                    provider = LocationManager.GPS_PROVIDER;
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2*1000, 0, this);
                                } else {
                                    AppUtils.logMessage(TAG, "no permissions!");
                                    finishLocation();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            AppUtils.logMessage(TAG, "service already do work!");
        }
        // Timers start only when a path left the run open: the timeout fires at 10 s and the hard
        // stop at 15 s, both counted from here.
        if (!finished) {
            timerRunning = true;
            AppUtils.logMessage(TAG, "start timeout timer");
            timeoutTimer.start();
            finishTimer.start();
        }
        // START_STICKY lets the system recreate the service with a null intent, which the
        // wake-lock check treats as a non-UI start.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        AppUtils.logMessage(TAG, "onCreate");
        super.onCreate();

        foregroundStarted = false;
        // Loaded before any other method runs; every later step reads and writes through this
        // instance.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.ensureNotificationChannel(this, CHANNEL_ID);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(this.getResources().getString(R.string.app_name))
                    .setContentText(this.getResources().getString(R.string.srvGetLocation))
                    .setAutoCancel(true)
                    .setTimeoutAfter(16000L)
                    .setSmallIcon(R.drawable.baseline_location_on_white_24dp)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
            foregroundStarted = true;
        }

        AppUtils.disableHybridMap(prefs);

        // Play services is checked once per instance, and the fused request is built from the
        // stored gps_priority, so a locReqType override does not change the fused request's
        // priority.
        googleAvailable = AppUtils.isPlayServicesAvailable(this);
        if (googleAvailable) {
            buildLocationRequest(prefs.getBoolean("gps_priority",false));
            fusedClient = LocationServices.getFusedLocationProviderClient(this);
        }

        // Wraps the reply body in a ServerMessage for handleServerResponse; it is registered with
        // LocalBroadcastManager, so only in-process broadcasts reach it.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals(RESULT_ACTION)) {
                    handleServerResponse(new ServerMessage(intent.getStringExtra(EXTRA_RESULT)));
                }
            }
        };

        /* Timer - timeout for getting a location */
        timeoutTimer = new CountDownTimer(10000, 10000) {
            public void onTick(long millisUntilFinished) {
                // unused
            }
            public void onFinish() {
                if (timerRunning) {
                    AppUtils.logMessage(TAG, "timeout!");
                    // Scan path: the check time is stamped and the run ends. If a reply is still
                    // pending, finishLocation only clears requestPending, so the reply or the 15 s
                    // timer ends the run.
                    if (useYandex) {
                        AppUtils.logMessage(TAG, "this Yandex location");
                        SharedPreferences.Editor es = prefs.edit();
                        es.putLong(LAST_WIFI_CHECK_PREFERENCE, System.currentTimeMillis());
                        es.apply();
                        finishLocation();
                    } else { // google
                        // Native path: updates are re-registered on the network provider, and
                        // forceAccept lets its non-GPS fix through. Fused path: the run ends now.
                        forceAccept = true;
                        if (!googleAvailable) { // we use location manager

                            stopLocationUpdates();
                            if (networkEnabled) {
                                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED)
                                {
                                    provider = LocationManager.NETWORK_PROVIDER;
                                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2 * 1000, 0, GoogleLocation.this);
                                } else {
                                    AppUtils.logMessage(TAG, "no permissions!");
                                    finishLocation();
                                }
                            } else {
                                AppUtils.logMessage(TAG, "coarse disabled, finish location");
                                finishLocation();
                            }
                        } else {
                            finishLocation();
                        }
                    }
                }
            }
        };

        // Hard stop: requestPending is cleared first so finishLocation really stops the service
        // even when no reply arrived.
        finishTimer = new CountDownTimer(15000, 15000) {
            @Override
            public void onTick(long millisUntilFinished) {
                /* ignored */
            }
            @Override
            public void onFinish() {
                requestPending = false;
                finishLocation();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RESULT_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);

        // Fused callback. Null results are counted across runs: with 5 already stored, the next
        // null gives 6 > 5, which switches the preferences to use_Yandex with network priority and
        // resets the count.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    int lcn = prefs.getInt(LOCATION_NULL_COUNT_PREFERENCE, 0) + 1;
                    if (lcn > 5) { // more than 5 null results, switch to Yandex & network
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("use_Yandex", true);
                        ed.putBoolean("gps_priority", false);
                        ed.putInt(LOCATION_NULL_COUNT_PREFERENCE, 0);
                        ed.apply();
                    } else {
                        prefs.edit().putInt(LOCATION_NULL_COUNT_PREFERENCE, lcn).apply();
                    }
                    finishLocation();
                } else {
                    // A real result resets the null count, except once use_Yandex is already on.
                    if (!prefs.getBoolean("use_Yandex",false)) {
                        prefs.edit().putInt(LOCATION_NULL_COUNT_PREFERENCE, 0).apply();
                    }
                    onLocationChanged(locationResult.getLastLocation());
                }
            }
        };
    }

    /* Handles the server answer for the location request */
    private void handleServerResponse(ServerMessage record) {
        SharedPreferences.Editor ed = prefs.edit();
        if (record.answer != null && !record.answer.equals("")) {
            int type = record.resultType;
            if (type != 0) {
                if (type == 7) { // userLocation answer
                    boolean addressChanged = false;
                    try {
                        JSONObject json = new JSONObject(record.answer);
                        String oldAddress = prefs.getString(LOCATION_ADR_PREFERENCE, "");
                        String newAddress = json.optString("addr", "");
                        // The address is stored even when absent, as ""; addressChanged compares
                        // it with the stored one.
                        ed.putString(LOCATION_ADR_PREFERENCE, newAddress);
                        addressChanged = !oldAddress.equals(newAddress);
                        // get_address is one-shot: once an answer arrives, later requests stop
                        // asking for the address (gui).
                        if (prefs.getBoolean(GET_ADDRESS_PREFERENCE, false)) {
                            ed.putBoolean(GET_ADDRESS_PREFERENCE, false);
                        }
                        // Coordinates and the update time are saved only when the answer carries
                        // both lat and lng.
                        if (json.has(EXTRA_LAT) && json.has(EXTRA_LON)) {
                            AppUtils.putDouble(ed, "prev_lng", json.getDouble(EXTRA_LON));
                            AppUtils.putDouble(ed, "prev_lat", json.getDouble(EXTRA_LAT));
                            ed.putLong(LAST_MY_LOC_UPDATE_PREFERENCE, System.currentTimeMillis());
                        }
                        ed.putLong("last_loc_check", System.currentTimeMillis());
                        ed.apply();
                    } catch (JSONException e) {
                        AppUtils.logMessage(TAG, "json error in wfUserLocation");
                    }
                    // When the address changed or a send was requested, the flags are cleared
                    // before the broadcasts, so the following finishLocation sends neither
                    // new_nearby nor get_widgets_values a second time.
                    if (addressChanged || prefs.getBoolean(PREF_NEED_SEND_LOCATION, false)) {
                        ed.putBoolean(LOC_UPDATED_PREFERENCE, true);
                        ed.putBoolean(PREF_NEED_SEND_LOCATION, false);
                        ed.putBoolean(WAIT_LOCATION_PREFERENCE, false);
                        ed.apply();
                        Intent intent = new Intent("new_nearby");
                        AppUtils.logMessage(TAG, "wfUserLocation send delayed NEW_NEARBY");
                        sendBroadcast(intent);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_main_activity"));
                    }
                }
            } else {
                ed.putLong("last_loc_check", 0L);
                ed.apply();
            }
        } else {
            AppUtils.logMessage(TAG, "error in doOnPostExecute");
            ed.putLong("last_loc_check", 0L);
            ed.apply();
        }
        // Cleared first, so the finishLocation below stops the service instead of only resetting
        // the flag.
        requestPending = false;
        finishLocation();
    }

    /**
     * Removes both fused and native updates and clears timerRunning, so the timeout no longer
     * acts. Callers run it before sending so no second fix triggers another send.
     */
    private void stopLocationUpdates() {
        timerRunning = false;
        if (fusedClient != null) {
            if (locationCallback != null) {
                AppUtils.logMessage(TAG, "stop Google");
                try {
                    fusedClient.removeLocationUpdates(locationCallback);
                } catch (Exception e) {
                    AppUtils.logMessage(TAG, "error remove fused location updates");
                }
            }
        }
        if (locationManager != null) {
            AppUtils.logMessage(TAG, "stop native");
            // Native updates are removed when either permission is held; otherwise the run is
            // ended.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                try {
                    locationManager.removeUpdates(this);
                } catch (Exception e) {
                    AppUtils.logMessage(TAG, "error remove native location updates");
                }
            } else {
                AppUtils.logMessage(TAG, "no permissions!");
                finishLocation();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Also reached when the system destroys the service mid-run, so updates, the receiver and
        // both timers are released here.
        stopLocationUpdates();

        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        }

        timeoutTimer.cancel();
        finishTimer.cancel();

        // Makes sure this instance has called startForeground before stopForeground removes the
        // notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!foregroundStarted) {
                AppUtils.ensureNotificationChannel(this, CHANNEL_ID);

                Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(this.getResources().getString(R.string.app_name))
                        .setContentText(this.getResources().getString(R.string.srvGetLocation))
                        .setAutoCancel(true)
                        .setTimeoutAfter(16000L)
                        .setSmallIcon(R.drawable.baseline_location_on_white_24dp)
                        .build();
                startForeground(NOTIFICATION_ID, notification);
                foregroundStarted = true;
            }

            stopForeground(true);
        }

        AppUtils.cancelNotification(this,NOTIFICATION_ID);

        AppUtils.logMessage(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service works only when started.
        return null;
    }

    /**
     * Needs both fine and coarse permission; without them the run ends at once.
     */
    private void requestFusedLocation() {
        AppUtils.logMessage(TAG,"onConnected");
        if (fusedClient == null) {
            AppUtils.logMessage(TAG,"gApi null");
            finishLocation();
            return;
        }
        AppUtils.logMessage(TAG,"check permissions");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            AppUtils.logMessage(TAG,"permissions granted");

            fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last known location is used only when under 3 s old: one taken 2 s ago
                    // is sent, one taken 5 s ago starts updates.
                    if (location == null || System.currentTimeMillis() - location.getTime() >= 3000) { // fresh loc not present
                        AppUtils.logMessage(TAG,"onConnected: location is null");
                        startFusedUpdates();
                    } else {
                        // With gps_priority stored, a fresh non-GPS last location is ignored and
                        // updates are started instead.
                        if (prefs.getBoolean("gps_priority",false)
                                && !location.getProvider().equals(LocationManager.GPS_PROVIDER))
                        {
                            AppUtils.logMessage(TAG,"onConnected: location is not GPS, start listener");
                            startFusedUpdates();
                        } else {
                            // Stopping first clears timerRunning, so the 10 s timeout cannot end
                            // the run while a send is in flight.
                            stopLocationUpdates();
                            AppUtils.logMessage(TAG,"fast location present: "+AppUtils.formatDate(new Date(location.getTime()),"hh:mm"));

                            if (LocationHelper.shouldSendLocation(prefs,location)) {
                                AppUtils.logMessage(TAG,"try send location");
                                // A true result means nothing was sent, so the run ends; on false
                                // the reply handler finishes.
                                if (sendLocation(location,false)) {
                                    AppUtils.logMessage(TAG,"location not send");
                                    finishLocation();
                                }
                            } else {
                                finishLocation();
                            }
                        }
                    }
                }
            });
        } else {
            AppUtils.logMessage(TAG,"permission denied!");
            finishLocation();
        }
    }

    private void startFusedUpdates() {
        // The static guard keeps the callback from being registered twice.
        if (fusedUpdatesActive) {
            return;
        }
        // Without both permissions nothing is registered and the timers end the run.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
            fusedUpdatesActive = true;
        }
    }

    /**
     * With a reply outstanding, the first call only clears requestPending and returns; the next
     * call, from the reply or the hard-stop timer, does the full shutdown.
     */
    private void finishLocation() {
        if (!requestPending) {
            fusedUpdatesActive = false;
            timerRunning = false;
            finished = true;
            AppUtils.cancelNotification(this,NOTIFICATION_ID);

            AppUtils.logMessage(TAG, "finish");
            working = false;
            // At most one follow-up broadcast per run: new_nearby when a send was requested, else
            // get_widgets_values when a location was awaited.
            if (prefs.getBoolean(PREF_NEED_SEND_LOCATION,false)) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean(PREF_NEED_SEND_LOCATION, false);
                ed.apply();
                Intent intent = new Intent("new_nearby");
                AppUtils.logMessage(TAG,"wfUserLocation send NEW_NEARBY");
                sendBroadcast(intent);
            } else {
                // wait location update to download widget data
                if (prefs.getBoolean(WAIT_LOCATION_PREFERENCE,false)) {
                    SharedPreferences.Editor se = prefs.edit();
                    se.putBoolean(WAIT_LOCATION_PREFERENCE, false);
                    se.apply();
                    Intent updateInt = new Intent("get_widgets_values");
                    AppUtils.logMessage(TAG,"wfUserLocation send GET_WIDGETS_VALUES");
                    sendBroadcast(updateInt);
                }
            }

            // The next run is planned before stopSelf, including for runs that failed or sent
            // nothing.
            scheduleNextLocation(prefs);

            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    AppUtils.logMessage(TAG, "wakeLock release");
                    wakeLock.release();
                } catch (Exception e) {
                    AppUtils.logMessage(TAG, "error release wakelock");
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        } else  {
            AppUtils.logMessage(TAG, "WARNING! Async status reset!");
            requestPending = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        AppUtils.logMessage(TAG, "onLocationChange");
        // location accepted even it not fresh!
        if (!requestPending) {
            boolean needSend;
            if (location != null) {
                // With GPS preferred, non-GPS fixes from LocationManager are dropped until the
                // 10 s timeout sets forceAccept.
                if (gpsPriority && !googleAvailable
                        && !location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    AppUtils.logMessage(TAG, "this is not GPS!");
                    // do nothing, wait gps or 10 sec timeout
                    // if timeout - accept this location
                    if (forceAccept) {
                        AppUtils.logMessage(TAG, "but now take this anyway");
                        stopLocationUpdates();
                        // send it
                        needSend = LocationHelper.shouldSendLocation(prefs,location);
                        if (needSend) {
                            if (sendLocation(location, false)) {
                                AppUtils.logMessage(TAG, "location not send");
                                finishLocation();
                            }
                        } else {
                            finishLocation();
                        }
                    }
                } else {
                    // Updates are stopped before the send decision so later fixes cannot start
                    // another request.
                    stopLocationUpdates();
                    // coords ok, check need send to server or finish work

                    needSend = LocationHelper.shouldSendLocation(prefs,location);
                    if (needSend) {
                        if (sendLocation(location,false)) {
                            AppUtils.logMessage(TAG,"location not send");
                            finishLocation();
                        }
                    } else {
                        finishLocation();
                    }
                }
            } else {
                // A null fix ends the run without a send.
                finishLocation();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        AppUtils.logMessage(TAG,"provider "+provider+" enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        AppUtils.logMessage(TAG,"provider "+provider+" disabled");
        // Only the provider this run listens to counts; on the fused and scan paths provider is
        // empty and never matches.
        if (this.provider.equals(provider)) {
            finishLocation();
        }
    }

    /* Plans the next location update */
    private void scheduleNextLocation(SharedPreferences prefs) {
        // location_enable defaults to true, so scheduling happens unless it is turned off.
        if (prefs.getBoolean(LOCATION_ENABLE_PREFERENCE, true)) {
            // API 21 and later use JobScheduler. Job 2785 is cancelled and rescheduled, so only
            // one pending job with that id exists.
            if (Build.VERSION.SDK_INT > 20) {
                ComponentName mJobService = new ComponentName(this, JobLocation.class);
                JobInfo.Builder mJobBuilder = new JobInfo.Builder(2785, mJobService);
                // Minutes to milliseconds, computed in int before widening: the default 60 gives
                // 3,600,000 ms, and the product stays exact up to 35791 minutes.
                long period = prefs.getInt("int_updateLocationTime", 60) * 1000 * 60;
                mJobBuilder.setMinimumLatency(period);

                JobScheduler mJobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (mJobScheduler != null) {
                    try {
                        mJobScheduler.cancel(2785);
                    } catch (Exception e) {
                        AppUtils.logMessage(TAG, "error removing job");
                    }
                    mJobScheduler.schedule(mJobBuilder.build());
                    AppUtils.logMessage(TAG, "Location job planned to " + (period / 1000) + "s");
                } else {
                    AppUtils.logMessage(TAG,"jobScheduler is null");
                }

            } else {
                // Before API 21 a one-shot RTC alarm restarts this service. RTC does not wake the
                // device, and the same intent with request code 0 yields a matching PendingIntent,
                // so each set replaces the earlier alarm.
                AppUtils.logMessage(TAG, "plan next");
                Intent intent = new Intent(this, GoogleLocation.class);
                PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // create new interval
                long nextUpdate = System.currentTimeMillis() + 1000 * 60 * prefs.getInt("int_updateLocationTime", 60);
                if (am != null) {
                    am.set(AlarmManager.RTC, nextUpdate, pi);
                } else {
                    AppUtils.logMessage(TAG,"alarmManager is null!");
                }
            }
        }
    }

    /* get location from gms */
    private void buildLocationRequest(boolean gps_priority) {
        // Fastest interval 500 ms. GPS priority uses high accuracy every 30 s; otherwise balanced
        // power accuracy every 5 s.
        locationRequest = LocationRequest.create();
        locationRequest.setFastestInterval(500); // 0,5 sec
        if (gps_priority) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10000*3); // 30sec
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setInterval(5000); // 5 sec
        }
    }

    /**
     * Send location to server, request will process in HttpHelper
     * returns true if request not send
     * @param location - Location object android.location.Location
     * @param hmRequest - locate by WiFi and cell scans instead of coordinates
     * @return boolean true - if request not sent
     */
    private boolean sendLocation(Location location, boolean hmRequest) {
        // Returns true when nothing was sent, so the caller finishes. Returns false once a request
        // is posted and requestPending is set.
        AppUtils.logMessage(TAG,"SetUserLocation execute");

        JSONArray wifiInfo = null;
        JSONArray cellInfo = null;

        SharedPreferences.Editor es = prefs.edit();

        String req = "";
        boolean needSend = true;

        // if we locate by scans
        if (hmRequest) {
            // For scan requests, WiFi and cell scans are merged; index 0 of the result holds cells
            // and index 1 holds WiFi.
            wifiInfo = WifiCellScanner.getWifiScans(this);
            cellInfo = WifiCellScanner.getCellularInfo(this);
            JSONArray[] scans = WifiCellScanner.mergeScans(cellInfo, wifiInfo);
            cellInfo = scans[0];
            wifiInfo = scans[1];
        }
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("cmd", "userLocation");
            jsonRequest.put("uuid", AppUtils.getUuidHash(this));
            jsonRequest.put("api_key",YA_KEY);
            jsonRequest.put("lang",AppUtils.getAppLanguage(this));
            // we want locate by WifiCell
            if (hmRequest) {
                // send only when the WifiCell scans have changed
                if (WifiCellScanner.hasScanChanged(prefs, cellInfo, wifiInfo)
                        && (cellInfo.length()>0 || wifiInfo.length()>0)) {
                    // The new scans are stored as last_wifi and last_cells, which the next change
                    // check compares against.
                    es.putString("last_wifi", wifiInfo.toString());
                    es.putString("last_cells", cellInfo.toString());
                    es.apply();
                    if (cellInfo.length()>0) {
                        jsonRequest.put("cells", cellInfo);
                        needSend = true;
                    }
                    if (wifiInfo.length()>0) {
                        jsonRequest.put("wifi", wifiInfo);
                        needSend = true;
                    }
                } else needSend = false;
            } else {
                // locate by coordinates
                jsonRequest.put(EXTRA_LAT, location.getLatitude());
                jsonRequest.put(EXTRA_LON, location.getLongitude());
                es.apply();
            }

            // request the address when it is wanted
            if ((needSend) && prefs.getBoolean(GET_ADDRESS_PREFERENCE, false)) {
                jsonRequest.put("gui",1);
            }

            req = jsonRequest.toString();
        } catch (JSONException e) {
            AppUtils.logMessage("Location","SetUserLocation json error");
            return true;
        }

        // last_loc_check is stamped even when nothing is sent; the offline branch below may reset
        // it to 0.
        es.putLong("last_loc_check", System.currentTimeMillis());
        es.apply();

        // request prepared, sending
        if (!req.isEmpty() && needSend && AppUtils.isNetworkConnected(this)) {
            ServerMessage task = new ServerMessage(req, RESULT_ACTION, 7, 0, 0L, "");
            if (!task.request.isEmpty()) {
                RequestSender.sendRequest(this, task, true);
            }
            AppUtils.logMessage("Location","req execute");

            // the answer arrives via the RESULT_ACTION broadcast, which clears this flag
            requestPending = true;
            return false;
        } else {
            // Needed but offline: the location is either saved as sensor data or the stored scans
            // and check time are cleared.
            if (needSend) {
                if (prefs.getBoolean("send_internal_sensors", false)) {
                    AppUtils.logMessage(TAG, "save location as sensors");
                    SensorHelper.collectLocationSensors(prefs, cellInfo, wifiInfo, location);
                } else {
                    // clear the stored scans and the check time
                    es.putString("last_wifi", "");
                    es.putString("last_cells", "");
                    es.putLong("last_loc_check", 0);
                    es.apply();
                }
            }
            AppUtils.logMessage("Location","req canceled");

            return true;
        }
    }

    /* Public static methods */

    /* starts location update service */
    static void startLocationService(Context context) {
        // Does nothing when location_enable is off. On O and later it uses startForegroundService,
        // which the service answers with startForeground in onCreate and onStartCommand.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GoogleLocation.LOCATION_ENABLE_PREFERENCE, true)) {
            Intent intent = new Intent(context, GoogleLocation.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
                AppUtils.logMessage(TAG,"start LocationService");
            } else {
                context.startForegroundService(intent);
                AppUtils.logMessage(TAG,"start LocationService_F");
            }
        }
    }

}
