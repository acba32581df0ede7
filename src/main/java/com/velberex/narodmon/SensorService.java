/*
 * Runs as a foreground service that takes one short reading from the device's built-in environment
 * sensors, stores it and, when due, queues it for sending. onStartCommand calls startSensorRun,
 * which checks timing and settings, registers listeners and, after 900 ms, collects whatever
 * events arrived. It then saves the readings, broadcasts 'update_sensors' locally, and either
 * calls sendSensorValues or finishRun. Every run that sets the running flag ends in finishRun,
 * which plans the next run, clears the flag, releases the wake lock and stops the service. The
 * pending flags and cached events are shared between registerSensors, onSensorChanged and the
 * delayed collector.
 */
package com.velberex.narodmon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class SensorService extends Service implements SensorEventListener {

    /**
     * Readings for the current run. getDeviceSensors replaces the list on each run, and the
     * delayed collector updates and saves it.
     */
    private List<DeviceItem> sensorReadings = new ArrayList<DeviceItem>();

    /**
     * Each flag is true from registration until the first event of its sensor type arrives. Any
     * flag still true at collection time means that sensor gave no value within 900 ms.
     */
    private boolean ambientTemperaturePending = false;
    private boolean lightPending = false;
    private boolean pressurePending = false;
    private boolean humidityPending = false;
    private boolean magneticPending = false;

    /**
     * Latest event per type. registerSensors clears it, so a value from an earlier run is not
     * reused.
     */
    private SensorEvent ambientTemperatureEvent;
    private SensorEvent lightEvent;
    private SensorEvent pressureEvent;
    private SensorEvent humidityEvent;
    private SensorEvent magneticEvent;

    /**
     * Static, so every instance sees it. It is true while a run is in progress and reset in
     * finishRun.
     */
    private static boolean running = false;

    private SharedPreferences prefs;
    private Context context;
    private SensorManager sensorManager;
    /**
     * Sensor types already merged in this run; addUniqueId stops one type from being applied
     * twice.
     */
    private List<Integer> enabledSensorTypes;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logMessage("SensorService", "onCreate");

        context = this;

        enabledSensorTypes = new ArrayList<Integer>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // On API 26 and up the service enters the foreground at once with notification id 2, which
        // times out after 5 seconds. finishRun cancels the notification and leaves the foreground.
        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.ensureNotificationChannel(this, "narodmon_sensor");
            Notification notification = new NotificationCompat.Builder(this, "narodmon_sensor")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.srvSensors))
                    .setAutoCancel(true)
                    .setTimeoutAfter(5000L)
                    .setSmallIcon(R.drawable.baseline_device_hub_white_24dp)
                    .build();

            startForeground(2, notification);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            AppUtils.ensureNotificationChannel(this, "narodmon_sensor");
            Notification notification = new NotificationCompat.Builder(this, "narodmon_sensor")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.srvSensors))
                    .setAutoCancel(true)
                    .setTimeoutAfter(5000L)
                    .setSmallIcon(R.drawable.baseline_device_hub_white_24dp)
                    .build();

            startForeground(2, notification);
        }

        // A restart after START_STICKY delivers a null intent, which is treated as a timer run.
        // Only a start carrying the 'ui' extra is not a timer run, and such a run skips the wake
        // lock.
        boolean isTimerRun = ((intent == null) || !intent.hasExtra("ui"));
        startSensorRun(isTimerRun);

        return START_STICKY;
    }

    /**
     * Synchronized so two starts cannot both pass the running check. A run already in progress is
     * skipped unless more than 290 s have passed since the last run, so a running flag left set
     * blocks new runs for at most that long.
     */
    private synchronized void startSensorRun(boolean isTimer) {
        boolean needsSensors = prefs.getBoolean("show_internal_sensors", true) || prefs.getBoolean("send_internal_sensors", false);

        if (running && !isTimeToRun(prefs)) {
            AppUtils.logMessage("SensorService", "service already run");
            return;
        }

        // For timer runs with the screen off, a partial wake lock with a 10 second timeout keeps
        // the CPU awake through the 900 ms collection. finishRun releases it early if it is still
        // held.
        if (isTimer) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null && AppUtils.isScreenOff(powerManager)) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "narodmon:SensorService");
                if (wakeLock != null) {
                    AppUtils.logMessage("SensorService", "wakeLock acquire");
                    wakeLock.acquire(10000L);
                }
            }
        }

        AppUtils.logMessage("SensorService", "start");
        running = true;
        // Stored again here because isTimeToRun only writes the time when it is actually
        // consulted.
        prefs.edit().putLong("last_sensor_run", System.currentTimeMillis()).apply();

        enabledSensorTypes.clear();

        // Sensors are read only when internal sensors are shown or sent and SensorHelper reports
        // that an update or send is due. Otherwise the run ends with the normal delay.
        if (needsSensors) {
            if (SensorHelper.isTimeToUpdateSensors(prefs, false) || SensorHelper.isTimeToSendSensors(prefs, true)) {
            } else {
                finishRun(false);
                return;
            }
        } else {
            finishRun(false);
            return;
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager == null) {
            AppUtils.logMessage("SensorService", "SensorManager is null");
            // A missing SensorManager ends the run with the short 1 minute retry.
            finishRun(true);
            return;
        }

        sensorReadings = SensorHelper.getDeviceSensors(this, sensorManager);

        registerSensors();

        // The handler is bound to the calling thread's looper, which is the main thread for
        // onStartCommand. The collector therefore runs on the same thread as the sensor callbacks,
        // which are registered without a handler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                AppUtils.logMessage("SensorService", "unregister listener");

                // sensorManager is null here when onSensorChanged already unregistered after every
                // sensor had reported.
                if (sensorManager != null)
                    sensorManager.unregisterListener(SensorService.this);

                if (hasPendingSensors())
                    AppUtils.logMessage("SensorService", "WARNING! Some sensors not acquired!");

                // Only events that arrived are merged. A sensor without an event is not updated
                // here.
                if (ambientTemperatureEvent != null) {
                    if (SensorHelper.addUniqueId(enabledSensorTypes, ambientTemperatureEvent.sensor.getType()))
                        SensorHelper.updateSensorValue(ambientTemperatureEvent, sensorReadings);
                }

                if (lightEvent != null) {
                    if (SensorHelper.addUniqueId(enabledSensorTypes, lightEvent.sensor.getType()))
                        SensorHelper.updateSensorValue(lightEvent, sensorReadings);
                }

                if (pressureEvent != null) {
                    if (SensorHelper.addUniqueId(enabledSensorTypes, pressureEvent.sensor.getType()))
                        SensorHelper.updateSensorValue(pressureEvent, sensorReadings);
                }

                if (humidityEvent != null) {
                    if (SensorHelper.addUniqueId(enabledSensorTypes, humidityEvent.sensor.getType()))
                        SensorHelper.updateSensorValue(humidityEvent, sensorReadings);
                }

                if (magneticEvent != null) {
                    if (SensorHelper.addUniqueId(enabledSensorTypes, magneticEvent.sensor.getType()))
                        SensorHelper.updateSensorValue(magneticEvent, sensorReadings);
                }

                SensorHelper.addSystemSensors(SensorService.this, sensorReadings);

                SensorHelper.saveInternalSensors(prefs, sensorReadings);

                LocalBroadcastManager.getInstance(SensorService.this).sendBroadcast(new Intent("update_sensors"));

                // When sending is due, sendSensorValues calls finishRun itself, so this return
                // skips the second call below.
                if (prefs.getBoolean("send_internal_sensors", false)) {
                    if (SensorHelper.isTimeToSendSensors(prefs, false)) {
                        AppUtils.logMessage("SensorService", "sendSensors");
                        sendSensorValues(prefs, sensorReadings);
                        return;
                    }
                }

                AppUtils.logMessage("SensorService", "finish");
                finishRun(false);
            }
        }, 900L);
    }

    /**
     * True when more than 290000 ms (4 min 50 s) have passed since the last run, and in that case
     * it also stores now as the last run time. Example: a last run 300000 ms ago gives true, and
     * one 200000 ms ago gives false. With no stored time the result is true.
     */
    private boolean isTimeToRun(SharedPreferences prefs) {
        long prevRunTime = prefs.getLong("last_sensor_run", 0);
        long now = System.currentTimeMillis();
        long interval = now - prevRunTime;
        if (interval > 290000L) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_sensor_run", now);
            editor.apply();
            return true;
        }
        return false;
    }

    /**
     * Turns this run's readings into queued items and appends them to those already saved.
     * SendSensorsService reads them back through loadSavedSensors. The method then calls
     * SendSensorsService.startIfDue to send now or plan a send. The service ends afterwards even
     * when the list is empty.
     */
    private void sendSensorValues(SharedPreferences prefs, List<DeviceItem> sensors) {
        // отправляем даные
        List<Reading> listToSend = SensorHelper.loadSavedSensors(prefs);

        if (sensors != null && sensors.size() > 0) {
            long now = System.currentTimeMillis()/1000;
            boolean fds = prefs.getBoolean("first_data_send", true);
            if (fds) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("send_dev_name", SensorHelper.getDeviceName(prefs,true)).apply();
            }
            boolean is_wifi = prefs.getBoolean("is_wifi_send", false);
            boolean is_screen = prefs.getBoolean("is_screen_send", false);

            // Zero readings of RSSI, MAGNET, P1 and HPA are dropped, as are readings 59 s or
            // older; times here are in seconds. Each item starts with enabled false, which is the
            // unsent mark SendSensorsService packs by.
            for (DeviceItem sensor : sensors) {
                boolean isRssi = sensor.gpio.equals("RSSI");
                if (sensor.value == 0
                        && (isRssi
                        || sensor.gpio.equals("MAGNET")
                        || sensor.gpio.equals("P1")
                        || sensor.gpio.equals("HPA")
                )) {
                    continue;
                }

                if ( (now - sensor.time) >= 59)
                    continue;

                Reading mine_sensor = new Reading();
                mine_sensor.amount = sensor.value;
                mine_sensor.text = sensor.gpio;
                mine_sensor.timestamp = sensor.time;
                mine_sensor.enabled = false;

                // On the first send, every item carries the sensor name as its note. Afterwards
                // only RSSI and SCREEN items carry it, and only when the matching is_wifi_send or
                // is_screen_send setting is already true.
                if (fds) {
                    mine_sensor.note = sensor.name;
                } else {
                    mine_sensor.note = "";
                    if (is_wifi == true && isRssi == true) {
                        mine_sensor.note = sensor.name;
                        prefs.edit().putBoolean("is_wifi_send", true).apply();
                    }
                    if (is_screen == true && sensor.gpio.equals("SCREEN")) {
                        mine_sensor.note = sensor.name;
                        prefs.edit().putBoolean("is_screen_send", true).apply();
                    }
                }

                listToSend.add(mine_sensor);
            }
            SensorHelper.saveSavedSensors(prefs,listToSend);
            SendSensorsService.startIfDue(this);
        } else {
            AppUtils.logMessage("SensorService", "no sensors");
        }

        finishRun(false);
    }

    /**
     * For each of five environment sensor types the device has, registers a listener, marks the
     * type pending and clears its cached event. Types the device lacks are left untouched.
     */
    private void registerSensors() {
        Sensor ambientTemperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        if (ambientTemperature != null) {
            sensorManager.registerListener(this, ambientTemperature, SensorManager.SENSOR_DELAY_NORMAL);
            ambientTemperaturePending = true;
            ambientTemperatureEvent = null;
        }

        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (light != null) {
            sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
            lightPending = true;
            lightEvent = null;
        }

        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetic != null) {
            sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_NORMAL);
            magneticPending = true;
            magneticEvent = null;
        }

        Sensor pressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pressure != null) {
            sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);
            pressurePending = true;
            pressureEvent = null;
        }

        Sensor humidity = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        if (humidity != null) {
            sensorManager.registerListener(this, humidity, SensorManager.SENSOR_DELAY_NORMAL);
            humidityPending = true;
            humidityEvent = null;
        }
    }

    /**
     * True while any registered sensor has not yet delivered an event.
     */
    private boolean hasPendingSensors() {
        return ambientTemperaturePending
                || lightPending
                || pressurePending
                || humidityPending
                || magneticPending;
    }

    /**
     * Keeps only the latest event per type. Once every registered type has reported, the listeners
     * are removed early and sensorManager is set to null; the collector and onDestroy check for
     * null before unregistering.
     */
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_AMBIENT_TEMPERATURE: {
                ambientTemperaturePending = false;
                ambientTemperatureEvent = event;
                break;
            }
            case Sensor.TYPE_MAGNETIC_FIELD: {
                magneticPending = false;
                magneticEvent = event;
                break;
            }
            case Sensor.TYPE_LIGHT: {
                lightPending = false;
                lightEvent = event;
                break;
            }
            case Sensor.TYPE_PRESSURE: {
                pressurePending = false;
                pressureEvent = event;
                break;
            }
            case Sensor.TYPE_RELATIVE_HUMIDITY: {
                humidityPending = false;
                humidityEvent = event;
                break;
            }
        }

        if (!hasPendingSensors() && sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        AppUtils.logMessage("SensorService", "destroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ends a run. When send_internal_sensors is on, the next run is planned: a scheduler job on
     * API 21 and up, otherwise a wake-up alarm that restarts this service with get_sensors_values.
     * The delay is getSensorsSendDelay, or 60000 ms when scheduleShort is set. The method then
     * clears running, releases a held wake lock, removes notification 2 and stops the service.
     */
    private void finishRun(boolean scheduleShort) {

        if (context != null && prefs != null) {
            if (prefs.getBoolean("send_internal_sensors", false)) {
                if (android.os.Build.VERSION.SDK_INT > 20) {
                    scheduleSensorJob(scheduleShort);
                } else {
                    Intent intent = new Intent(context, SensorService.class);
                    intent.setAction("get_sensors_values");
                    PendingIntent pintentServ = PendingIntent.getService(context, 0, intent, 0);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    long interval = SensorHelper.getSensorsSendDelay(prefs);
                    if (scheduleShort) {
                        interval = 1 * 60 * 1000;
                    }
                    long when = System.currentTimeMillis() + interval;
                    if (alarmManager != null) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, when, pintentServ);
                        AppUtils.logMessage("SensorService", "SetWake " + Long.toString(interval) + "ms to get_sensors_values");
                    } else {
                        AppUtils.logMessage("SensorService", "alarmManager is null!");
                    }
                }
            }
        }

        running = false;

        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                AppUtils.logMessage("SensorService", "wakeLock release");
                wakeLock.release();
            } catch (Exception e) {
                AppUtils.logMessage("SensorService", "error release wakelock");
            }
        }

        AppUtils.cancelNotification(context, 2);

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        }

        this.stopSelf();
    }

    /**
     * Plans JobReadSensors under job id 2886 with no network requirement. Cancelling first leaves
     * at most one pending read job. With scheduleShort set, the minimum latency is 60 s.
     */
    private void scheduleSensorJob(boolean scheduleShort) {
        long delay;

        if (android.os.Build.VERSION.SDK_INT > 20) {
            final ComponentName mServiceComponent = new ComponentName(this, JobReadSensors.class);
            int jobId = 2886;
            JobInfo.Builder builder = new JobInfo.Builder(jobId, mServiceComponent);

            delay = SensorHelper.getSensorsSendDelay(prefs);

            if (scheduleShort) {
                delay = 1 * 60 * 1000;
            }
            builder.setMinimumLatency(delay);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                try {
                    jobScheduler.cancel(jobId);
                } catch (Exception e) {
                    AppUtils.logMessage("SensorService", "error removing job");
                }
                jobScheduler.schedule(builder.build());
                AppUtils.logMessage("SensorService", "Sensor job planned to " + delay / 1000 + "s");
            } else {
                AppUtils.logMessage("SensorService", "jobScheduler is null");
            }
        }
    }
}
