/*
 * Runs a started service that records a GPS track: location updates fill shared static fields,
 * recordPoint turns them into TrackPoint entries, and broadcastStatus sends the live state to the
 * app. Commands arrive as an ACTION number in onStartCommand: 1 starts or resumes, 7 starts
 * paused, 5 pauses, 0 stops, 3 asks for status, 4 sends the points, and 6 sends a stored track and
 * stops. Self-restarting CountDownTimers drive the periodic work: status broadcasts, elapsed time,
 * notification refresh, heart-rate requests to BluetoothService, and a GPS watchdog that can end
 * the track. The satellite callbacks decide when a fix is present, and stopTracking cancels the
 * timers, saves the points through TrackHelper, hands them on for sending and stops the service.
 */
package com.velberex.narodmon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The service is both the legacy GpsStatus.Listener, used below API 24, and the LocationListener,
 * so startLocation registers this instance and onDestroy removes it.
 */
public class TrackService extends Service implements GpsStatus.Listener, LocationListener {
    /**
     * Static, like the other track fields below, so the values belong to the class rather than one
     * service instance; onCreate and the start commands reset the points list.
     */
    static boolean isTracking;
    private static boolean isPaused;
    private static boolean gpsDisabled;

    /**
     * Points of the current track in recording order; stopTracking saves them only when there are
     * at least two.
     */
    private static final List<TrackPoint> points = new ArrayList<>();
    /**
     * Most recently accepted point, sent as the POINT extra by broadcastStatus when it is valid.
     */
    private static TrackPoint lastPoint;
    /**
     * Latest fix values from onLocationChanged; recordPoint copies them into each new point.
     */
    private static double latitude = 0;
    private static double longitude = 0;
    private static double altitude = 0;

    private LocationManager locationManager;

    /**
     * Id of the current track, taken from TrackHelper.nextTrackId over the stored tracks whenever
     * a track starts.
     */
    private static int trackId = 0;

    /**
     * Satellites seen and satellites used in the fix, written by whichever satellite callback is
     * registered.
     */
    private static int satellites = 0;
    private static int usedSatellites = 0;
    /**
     * Last heart reading; recordPoint attaches it to the next point and resets it to 0, so each
     * reading goes into at most one point.
     */
    private static int heartRate = 0;
    private static double speed = 0;
    private static double bearing = 0;

    /**
     * True while at least three satellites are in use; hadFix below is set once per track on the
     * first such fix and gates the start of heart polling.
     */
    private static boolean hasFix = false;
    private static boolean heartEnabled = false;
    /**
     * Decides whether stopTracking hands the points on; cleared after an auto-send or an ACTION 6
     * send.
     */
    private static boolean sendOnStop = true;
    /**
     * Allows one vibration on the next fix; cleared when it fires and set again by each GPS
     * watchdog tick that finds the signal lost.
     */
    private static boolean shouldVibrate = true;

    private CountDownTimer statusTimer;
    private CountDownTimer heartTimer;
    private CountDownTimer gpsTimeoutTimer;
    private CountDownTimer permissionTimer;
    private CountDownTimer notificationTimer;
    private CountDownTimer elapsedTimer;

    private BroadcastReceiver heartReceiver;

    private SharedPreferences prefs;
    /**
     * Set only by the two timer-driven stop paths so that stopTracking shows the auto-stop notice.
     */
    private boolean stopNotifyPending = false;
    private boolean hadFix = false;

    /**
     * Milliseconds counted by elapsedTimer while timing is true; shown in the notification and
     * sent as OFFSET.
     */
    private long elapsedMs = 0;
    /**
     * Set on the first fix so that the next heartTimer tick starts a single heart reading.
     */
    private boolean heartRequested = false;
    /**
     * Armed by the first watchdog tick after each restart; a later tick that still finds it set
     * means no location or fix arrived in between.
     */
    private boolean gpsWaiting = false;
    /**
     * True while the notification should report a lost signal; set at start, on provider loss and
     * on stop, and cleared once three satellites are used.
     */
    private boolean gpsLost = false;
    /**
     * Gates elapsed counting; false while paused or stopped.
     */
    private boolean timing = false;

    /**
     * Created in onCreate only on API 24 and later; it stays null on older platforms, where the
     * legacy listener is used instead.
     */
    private GnssStatus.Callback gnssCallback = null;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("track_progress", false).apply();
        // Heart tracking needs both a saved band device (a non-empty string) and track_heart,
        // which defaults to true; heartTimer repeats the same test so that a preference change
        // takes effect mid-track.
        heartEnabled = !prefs.getString("miband2_device", "").isEmpty()
                && prefs.getBoolean("track_heart", true);

        AppUtils.logMessage("TrackService", "onCreate");

        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        points.clear();
        stopNotifyPending = false;
        gpsDisabled = false;
        elapsedMs = 0;

        // On API 26 and later this reaches startForeground, which a service launched with
        // startForegroundService must call promptly.
        updateNotification(true);

        // Loops by restarting itself in onFinish, so while it runs a status broadcast goes out
        // about every 950 ms; broadcastStatus also restarts it, which pushes the next loop
        // broadcast back.
        statusTimer = new CountDownTimer(950, 950) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                broadcastStatus();
                statusTimer.start();
            }
        };
        // Five-minute watchdog ticking every 30 s. CountDownTimer delivers a tick as soon as it
        // starts, and each restart first clears gpsWaiting, so that first tick only arms it.
        // Example: restart at 0 s with no location or fix by 30 s, so the 30 s tick finds
        // gpsWaiting set, marks GPS lost and vibrates, and this repeats every 30 s until onFinish
        // at 300 s.
        gpsTimeoutTimer = new CountDownTimer(300000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (gpsWaiting) {
                    if (!gpsLost) {
                        gpsLost = true;
                        // The notification is refreshed only on the change into the lost state,
                        // not on every tick.
                        updateNotification(false);
                    }
                    AppUtils.vibrateShort(TrackService.this);
                    // Re-arms the one-time vibration for when the fix returns.
                    shouldVibrate = true;
                } else {
                    gpsWaiting = true;
                }
            }

            @Override
            public void onFinish() {
                // With track_auto_stop on (the default) the track ends and the auto-stop notice is
                // queued; otherwise the watchdog begins a fresh five-minute round.
                if (isTracking) {
                    if (prefs.getBoolean("track_auto_stop", true)) {
                        timing = false;
                        // Only a track of at least two points is handed on for sending by
                        // stopTracking.
                        if (points.size() >= 2) {
                            sendOnStop = true;
                        }
                        stopNotifyPending = true;
                        stopTracking();
                    } else {
                        gpsWaiting = false;
                        gpsTimeoutTimer.start();
                    }
                }
            }
        };
        // After a start with GPS off, polls the provider every 2 s for up to two minutes; when GPS
        // returns during tracking it stops polling and resumes a paused track, and if two minutes
        // pass without that the track is stopped.
        permissionTimer = new CountDownTimer(120000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {
                gpsDisabled = isGpsDisabled();
                if (!gpsDisabled && isTracking) {
                    permissionTimer.cancel();
                    if (isPaused) {
                        isPaused = false;
                        timing = true;
                        notificationTimer.cancel();
                        notificationTimer.start();
                        updateNotification(false);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (isTracking) {
                    timing = false;
                    if (points.size() >= 2) {
                        sendOnStop = true;
                    }
                    stopNotifyPending = true;
                    stopTracking();
                }
            }
        };

        // Each 5 s tick starts one reading if heartRequested is set, and onFinish starts another
        // after 30 s with no reading; heartReceiver restarts this timer on each reading, so repeat
        // requests come only after 30 s of silence.
        heartTimer = new CountDownTimer(30000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (heartRequested) {
                    heartRequested = false;
                    heartEnabled = !prefs.getString("miband2_device", "").isEmpty()
                            && prefs.getBoolean("track_heart", true);
                    if (heartEnabled) {
                        TrackService.this.startHeartService();
                    } else {
                        // Heart tracking was switched off, so polling ends.
                        heartTimer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
                heartEnabled = !prefs.getString("miband2_device", "").isEmpty()
                        && prefs.getBoolean("track_heart", true);
                if (heartEnabled) {
                    TrackService.this.startHeartService();
                    heartTimer.start();
                }
            }
        };

        // Refreshes the notification once a minute, matching the hours:minutes resolution of
        // formatElapsed.
        notificationTimer = new CountDownTimer(60000, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                updateNotification(false);
                notificationTimer.start();
            }
        };

        // Runs for the whole life of the service; the restart comes before the check, so the loop
        // continues whether or not timing is set.
        elapsedTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                elapsedTimer.start();
                if (timing) {
                    elapsedMs += 1000;
                }
            }
        };
        elapsedTimer.start();

        // The callback class exists only on API 24 and later; startLocation registers it there and
        // uses the legacy listener otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onFirstFix(int ttffMillis) {
                    super.onFirstFix(ttffMillis);
                    AppUtils.logMessage("TrackService", "onFirstFix");
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    super.onSatelliteStatusChanged(status);

                    // Counts visible satellites and those used in the fix. Example: 9 visible with
                    // 4 used gives satellites 9 and usedSatellites 4, enough for the fix rules
                    // below; with 1 or 2 used neither rule fires and hasFix keeps its value.
                    int i = status.getSatelliteCount();
                    int ii = 0;
                    for (int n = 0; n < i; n++) {
                        if (status.usedInFix(n)) {
                            ii++;
                        }
                    }
                    satellites = i;
                    usedSatellites = ii;

                    // Three used satellites clear the lost state and refresh the notification.
                    if (gpsLost && ii >= 3) {
                        gpsLost = false;
                        updateNotification(false);
                    }

                    // On entering the fix state, the first fix of a track also starts heart
                    // polling. Every fix restarts the watchdog and, unless paused or already done,
                    // vibrates the phone and asks BluetoothService to vibrate through the VIBRATE
                    // extra.
                    if (ii >= 3 && !hasFix) {
                        if (!hadFix) {
                            hadFix = true;
                            if (heartEnabled) {
                                heartRequested = true;
                                heartTimer.start();
                            }
                        }
                        hasFix = true;
                        gpsTimeoutTimer.cancel();
                        gpsWaiting = false;
                        gpsTimeoutTimer.start();
                        if (!isPaused && shouldVibrate) {
                            shouldVibrate = false;
                            Intent intent = new Intent(TrackService.this, BluetoothService.class);
                            intent.putExtra("VIBRATE", 1);
                            // On API 26 and later a background service start has to use
                            // startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                                AppUtils.logMessage("TrackService", "start BluetoothService_F");
                            } else {
                                startService(intent);
                                AppUtils.logMessage("TrackService", "start BluetoothService");
                            }
                            AppUtils.vibrateLong(TrackService.this);
                        }
                    }

                    // No satellites in use ends the fix state; the watchdog restarts unless
                    // paused, so the five minutes count from the loss.
                    if (ii == 0 && hasFix) {
                        hasFix = false;
                        shouldVibrate = false;
                        if (!isPaused) {
                            gpsTimeoutTimer.cancel();
                            gpsWaiting = false;
                            gpsTimeoutTimer.start();
                        }
                    }
                }
            };
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.logMessage("TrackService", "onStartCommand");
        // Without accepted terms, a toast is posted on the main looper and the service goes
        // foreground with a bare notification and then stops.
        if (!prefs.getBoolean("user_agree_with_terms_and_policy", false)) {
            Looper mainLooper = getMainLooper();
            if (mainLooper != null) {
                new Handler(mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToast(getApplicationContext(), getResources().getString(R.string.must_accept));
                    }
                });
            }
            updateNotification(true);
            stopTracking();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing ACTION reads as 0, which stops a running track.
                int i = bundle.getInt("ACTION", 0);

                // starting with GPS off is handled as a paused start
                if (i == 1 && isGpsDisabled()) {
                    i = 7;
                    // permissionTimer starts only on the change into the disabled state, so
                    // repeated starts with GPS off do not reset its two-minute window.
                    if (!gpsDisabled) {
                        gpsDisabled = true;
                        permissionTimer.start();
                    }
                }

                switch (i) {
                    case 1:
                        // A fresh start marks GPS lost until three satellites are used, stores the
                        // progress flag, clears the points and takes a new track id before
                        // location updates begin.
                        if (!isTracking) {
                            gpsLost = true;
                            notificationTimer.start();
                            prefs.edit().putBoolean("track_progress", true).apply();
                            isTracking = true;
                            points.clear();
                            hadFix = false;
                            timing = true;
                            trackId = TrackHelper.nextTrackId(TrackHelper.loadTracks(TrackService.this));
                            startLocation();
                            broadcastStatus();
                            updateWidget();
                        } else if (isPaused) {
                            timing = true;
                            isPaused = false;
                            notificationTimer.cancel();
                            notificationTimer.start();
                            broadcastStatus();
                        }
                        break;

                    case 0:
                        // User stop; the points are handed on only if sendOnStop ends up true.
                        if (isTracking) {
                            timing = false;
                            if (points.size() >= 2) {
                                sendOnStop = true;
                            }
                            hadFix = false;
                            stopTracking();
                        }
                        break;

                    case 7:
                        // A paused start leaves timing false and does not start notificationTimer.
                        // Elapsed time counts only after the track resumes (ACTION 1, or GPS
                        // coming back).
                        if (!isTracking) {
                            isTracking = true;
                            isPaused = true;
                            points.clear();
                            trackId = TrackHelper.nextTrackId(TrackHelper.loadTracks(TrackService.this));
                            startLocation();
                            broadcastStatus();
                        }
                        break;

                    case 3:
                        broadcastStatus();
                        break;

                    // Sends the current points as track_action with no FINISH extra.
                    case 4:
                        sendTrackBroadcast(0);
                        break;

                    // While isPaused is set, onLocationChanged and recordPoint ignore new fixes.
                    case 5:
                        isPaused = true;
                        timing = false;
                        broadcastStatus();
                        break;

                    case 6:
                        // Marks the given stored track for sending and sends pending tracks, then
                        // drops the in-memory points and clears sendOnStop, so stopTracking
                        // neither saves nor resends them; a missing or non-positive TRACK does
                        // nothing.
                        int track = intent.getIntExtra("TRACK", -1);
                        if (track > 0) {
                            TrackHelper.markTrackToSend(prefs, track);
                            TrackHelper.sendPendingTracks(this, prefs);
                            points.clear();
                            sendOnStop = false;
                            stopTracking();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        // Any command that leaves no track running ends with the service stopping itself.
        if (!isTracking) {
            points.clear();
            updateNotification(true);
            stopTracking();
        } else {
            updateNotification(false);
        }
        return START_STICKY;
    }

    /**
     * Requests GPS updates at most every 10 s and 10 m, registers the satellite listener that
     * suits the platform, and listens for heart readings; without fine location permission it
     * notifies and stops the track instead.
     */
    private void startLocation() {
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.registerGnssStatusCallback(gnssCallback);
            } else {
                locationManager.addGpsStatusListener(this);
            }
            // Heart readings arrive as a local broadcast with a double heart extra, which is
            // rounded, so 72.6 becomes 73; a 0 or missing extra is ignored. Each reading restarts
            // heartTimer and broadcasts status.
            heartReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.getAction() != null && intent.getAction().equals("MiBand2_intent")) {
                        long l = Math.round(intent.getDoubleExtra("heart", 0));
                        if (l != 0) {
                            heartRate = (int) l;
                            heartTimer.cancel();
                            heartTimer.start();
                            broadcastStatus();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter("MiBand2_intent");
            LocalBroadcastManager.getInstance(this).registerReceiver(heartReceiver, filter);
        } else {
            showNoPermissionNotification();
            stopTracking();
        }
    }

    /**
     * Posts a dismissable notice under id 4, the same id that the tracking notification uses.
     */
    private void showNoPermissionNotification() {
        AppUtils.ensureNotificationChannel(this, "narodmon_track");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "narodmon_track")
                .setContentTitle(getResources().getString(R.string.trTitle))
                .setAutoCancel(true)
                .setOngoing(false);

        builder.setContentText(getResources().getString(R.string.trNoPermisson));
        builder.setSmallIcon(R.drawable.ic_clear_white_24dp);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(4, builder.build());
        }
    }

    /**
     * A missing LocationManager counts as GPS disabled.
     */
    private boolean isGpsDisabled() {
        return locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * With disable true, builds a bare notification used only for startForeground and never posted
     * through notify. Otherwise the text follows a fixed order of precedence: paused, then GPS
     * disabled, then GPS lost, then elapsed time, and tapping it opens TrackActivity.
     */
    private void updateNotification(boolean disable) {
        AppUtils.ensureNotificationChannel(this, "narodmon_track");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "narodmon_track")
                .setContentTitle(getResources().getString(R.string.trTitle))
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        else
            builder.setPriority(NotificationCompat.PRIORITY_MIN);

        Notification notification;
        if (!disable) {
            if (isPaused) {
                builder.setContentText(getResources().getString(R.string.srvTrackPause));
                builder.setSmallIcon(R.drawable.ic_pause_white_24dp);
            } else if (gpsDisabled) {
                builder.setContentText(getResources().getString(R.string.srvTrackPermission));
                builder.setSmallIcon(R.drawable.ic_warning_white_24dp);
            } else if (gpsLost) {
                builder.setContentText(getResources().getString(R.string.srvTrackLostGPS));
                builder.setSmallIcon(R.drawable.ic_warning_white_24dp);
            } else {
                String s = formatElapsed(elapsedMs);
                builder.setContentText(getResources().getString(R.string.srvTrack) + ' ' + s);
                builder.setSmallIcon(R.drawable.baseline_directions_run_white_24dp);
            }

            Intent intent = new Intent(this, TrackActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 10, intent, 0);
            builder.setContentIntent(pIntent);

            // The stop, pause and continue actions call back into this service with ACTION 0, 5 or
            // 1. Their intents differ only in extras, which PendingIntent matching ignores, so the
            // distinct request codes 1, 2 and 3 keep them from replacing one another.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent = new Intent(this, TrackService.class);
                intent.putExtra("ACTION", 0);
                PendingIntent piStop;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    piStop = PendingIntent.getForegroundService(this, 1, intent, 0);
                else
                    piStop = PendingIntent.getService(this, 1, intent, 0);
                builder.addAction(R.drawable.ic_clear_white_24dp, getResources().getString(R.string.btnStop), piStop);

                // Shows pause while running and continue while paused.
                if (!isPaused) {
                    intent = new Intent(this, TrackService.class);
                    intent.putExtra("ACTION", 5);
                    PendingIntent piPause;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        piPause = PendingIntent.getForegroundService(this, 2, intent, 0);
                    else
                        piPause = PendingIntent.getService(this, 2, intent, 0);

                    builder.addAction(R.drawable.ic_pause_white_24dp, getResources().getString(R.string.trPause), piPause);
                } else {
                    intent = new Intent(this, TrackService.class);
                    intent.putExtra("ACTION", 1);
                    PendingIntent piStart;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        piStart = PendingIntent.getForegroundService(this, 3, intent, 0);
                    else
                        piStart = PendingIntent.getService(this, 3, intent, 0);

                    builder.addAction(R.drawable.ic_play_arrow_white_24dp, getResources().getString(R.string.trContinue), piStart);
                }
            }

            notification = builder.build();
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mgr != null) mgr.notify(4, notification);
        } else {
            builder.setSmallIcon(R.drawable.baseline_directions_run_white_24dp);
            notification = builder.build();
        }
        // On API 26 and later every update also goes through startForeground with id 4, which
        // keeps the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(4, notification);
        }
    }

    /**
     * Sets the mb2_single_get preference, starts BluetoothService and starts the status loop; it
     * does nothing when heart tracking is off.
     */
    private void startHeartService() {
        if (heartEnabled) {
            prefs.edit().putBoolean("mb2_single_get", true).apply();
            Intent intent = new Intent(TrackService.this, BluetoothService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
                AppUtils.logMessage("TrackService", "start BluetoothService_F");
            } else {
                startService(intent);
                AppUtils.logMessage("TrackService", "start BluetoothService");
            }
            statusTimer.start();
        }
    }

    /**
     * Sends the live state as a status_action broadcast: run and pause flags, position, heart
     * rate, satellite counts, speed, elapsed ms as OFFSET, TrackHelper's length of the points as
     * DIST, and the last valid point as JSON. Restarting statusTimer here keeps the periodic loop
     * alive, with the next loop broadcast 950 ms after the latest one.
     */
    private void broadcastStatus() {
        Intent intent = new Intent("status_action");

        intent.putExtra("RUN", isTracking);
        intent.putExtra("PAUSE", isPaused);
        intent.putExtra("LAT", latitude);
        intent.putExtra("LNG", longitude);
        intent.putExtra("ALT", altitude);
        intent.putExtra("HEART", heartRate);
        intent.putExtra("SAT", satellites);
        intent.putExtra("SPEED", speed);
        intent.putExtra("USED_SAT", usedSatellites);
        intent.putExtra("OFFSET", elapsedMs);

        intent.putExtra("DIST", TrackHelper.trackLength(points));

        if (lastPoint != null && lastPoint.isValid()) {
            JSONObject json = TrackHelper.toJsonObject(lastPoint);
            if (json != null) intent.putExtra("POINT", json.toString());
        }

        statusTimer.cancel();
        statusTimer.start();

        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void updateWidget() {
        TrackWidget.refreshWidget(this);
    }

    /**
     * Sends the points as a JSON string in track_action, with the first point's track id when
     * there is one; FINISH is added only when non-zero, and stopTracking passes 1 for two or more
     * points and 2 for a single point.
     */
    private void sendTrackBroadcast(int finish) {
        String json = TrackHelper.tracksToJsonString(points);

        Intent intent = new Intent("track_action");
        intent.putExtra("TRACK", json);

        if (points.size() > 0) {
            intent.putExtra("ID", points.get(0).trackId);
        }
        if (finish != 0) {
            intent.putExtra("FINISH", finish);
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Builds a point from the latest static fix values and appends it unless the track is paused
     * or the point duplicates one already recorded.
     */
    private static void recordPoint() {
        if (isPaused) {
            return;
        }

        TrackPoint point = new TrackPoint();

        point.altitude = altitude;
        point.time = System.currentTimeMillis();
        point.longitude = longitude;
        point.latitude = latitude;
        point.trackId = trackId;
        point.speed = speed;
        point.course = bearing;
        point.satellites = usedSatellites;
        // The heart reading is consumed here even if the point is then skipped.
        if (heartRate != 0) {
            point.heartRate = heartRate;
            heartRate = 0;
        }

        // skip a point that matches one already recorded
        boolean valid = true;
        for (TrackPoint val : points) {
            if (val.isSamePoint(point)) {
                valid = false;
                break;
            }
        }

        // The first point is always kept; after that, a point is added only when
        // TrackHelper.isBreakBetween returns true for it and the previous point, and only then
        // does lastPoint move.
        if (valid) {
            if (points.size() == 0) {
                points.add(point);
                lastPoint = point;
                return;
            }
            if (TrackHelper.isBreakBetween(point, points.get(points.size() - 1))) {
                points.add(point);
                lastPoint = point;
            }
        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AppUtils.logMessage("TrackService", "onDestroy");

        prefs.edit().putBoolean("track_progress", false).apply();

        try {
            if (heartReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(heartReceiver);
            }
        } catch (Exception ex) {
            AppUtils.logMessage("TrackService", "error remove receiver: " + ex.getMessage());
        }

        // A failure here is only logged, so the rest of the teardown still runs.
        try {
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
            if (gnssCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            }
        } catch (Exception ex) {
            AppUtils.logMessage("TrackService", "error remove listeners: " + ex.getMessage());
        }

        updateWidget();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        super.onDestroy();
    }

    /**
     * Ends the track: clears the running flags, sends a final status, cancels every timer, saves
     * the points through TrackHelper when there are at least two, hands them on according to
     * sendOnStop, resets the elapsed time and stops the service.
     */
    private void stopTracking() {
        prefs.edit().putBoolean("track_progress", false).apply();

        isTracking = false;
        isPaused = false;

        // The final status goes out before statusTimer is cancelled; broadcastStatus restarts that
        // timer, so cancelling first would leave the loop running.
        broadcastStatus();

        statusTimer.cancel();
        heartTimer.cancel();
        gpsTimeoutTimer.cancel();
        elapsedTimer.cancel();
        permissionTimer.cancel();
        gpsLost = true;

        notificationTimer.cancel();

        // Saving does not depend on sendOnStop.
        if (points.size() > 1) {
            TrackHelper.appendTracks(this, points);
        }

        // With at least two points and track_autosend on (default off), the track is marked and
        // sent and the points are cleared. Otherwise the app receives the points with FINISH 1,
        // with no FINISH for an empty track, or with FINISH 2 for a single point.
        if (sendOnStop) {
            if (points.size() > 1) {
                if (prefs.getBoolean("track_autosend", false)) {
                    TrackHelper.markTrackToSend(prefs, points.get(0).trackId);
                    TrackHelper.sendPendingTracks(this, prefs);
                    points.clear();
                    sendOnStop = false;
                } else {
                    sendTrackBroadcast(1);
                }
            } else if (points.size() == 0) {
                sendTrackBroadcast(0);
            } else {
                sendTrackBroadcast(2);
            }
        }

        elapsedMs = 0;

        // Set only when a timer ended the track.
        if (stopNotifyPending) {
            stopNotifyPending = false;
            showAutoStopNotification();
        }

        // stopSelf leads to onDestroy, which removes the listeners.
        stopSelf();
    }

    /**
     * Posts a dismissable notice with the trAutoStopped text under id 4; it is reached only from
     * the timer-driven stop paths.
     */
    private void showAutoStopNotification() {
        AppUtils.ensureNotificationChannel(this, "narodmon_track");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "narodmon_track")
                .setContentTitle(getResources().getString(R.string.trTitle))
                .setAutoCancel(true)
                .setOngoing(false);

        builder.setContentText(getResources().getString(R.string.trAutoStopped));
        builder.setSmallIcon(R.drawable.ic_done_white_24dp);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(4, builder.build());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && !isPaused) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
            speed = location.getSpeed();
            bearing = location.getBearing();

            recordPoint();
            broadcastStatus();
        }
        gpsTimeoutTimer.cancel();
        gpsWaiting = false;
        gpsTimeoutTimer.start();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        // Only the GPS provider clears the disabled state, and the notification is refreshed only
        // while tracking.
        if (s.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && gpsDisabled) {
            gpsDisabled = false;
            if (isTracking) {
                updateNotification(false);
            }
        }
    }

    @Override
    public void onProviderDisabled(String s) {
        // Losing the GPS provider marks the signal lost and shows the permission notification;
        // tracking itself is not stopped here.
        if (s.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
            gpsLost = true;
            showNoPermissionNotification();
            gpsDisabled = true;
        }
    }

    @Override
    public void onGpsStatusChanged(int i) {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            GpsStatus status = locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> sats = status.getSatellites();
            Iterator<GpsSatellite> satIterator = sats.iterator();

            int ii = 0;
            int n = 0;
            while (satIterator.hasNext()) {
                GpsSatellite satellite = satIterator.next();
                if (satellite.usedInFix()) {
                    ii++;
                }
                n++;
            }
            satellites = n;
            usedSatellites = ii;

            if (gpsLost && ii >= 3) {
                gpsLost = false;
                updateNotification(false);
            }

            if (ii >= 3 && !hasFix) {
                if (!hadFix) {
                    hadFix = true;
                    if (heartEnabled) {
                        heartRequested = true;
                        heartTimer.start();
                    }
                }
                gpsTimeoutTimer.cancel();
                gpsWaiting = false;
                gpsTimeoutTimer.start();
                hasFix = true;
                if (!isPaused && shouldVibrate) {
                    shouldVibrate = false;
                    AppUtils.vibrateLong(TrackService.this);
                    Intent intent = new Intent(TrackService.this, BluetoothService.class);
                    intent.putExtra("VIBRATE", 1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                        AppUtils.logMessage("TrackService", "start BluetoothService_F");
                    } else {
                        startService(intent);
                        AppUtils.logMessage("TrackService", "start BluetoothService");
                    }
                }
            }

            if (ii == 0 && hasFix) {
                hasFix = false;
                if (!isPaused) {
                    gpsTimeoutTimer.cancel();
                    gpsWaiting = false;
                    gpsTimeoutTimer.start();
                }
            }

            broadcastStatus();
        }
    }

    /**
     * Formats the time as hours:minutes, dropping seconds, with hours not wrapped at 24. Example:
     * 3,723,000 ms gives 1 hour and 62 % 60 = 2 minutes, so "01:02".
     */
    private String formatElapsed(long ms) {
        long hours = ms / (1000L * 60L * 60L);
        long minutes = (ms / (1000L * 60L)) % 60L;
        return String.format(Locale.US, "%02d:%02d", hours, minutes);
    }
}
