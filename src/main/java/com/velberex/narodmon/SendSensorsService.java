/*
 * Collects queued sensor readings from shared preferences, packs them into one text message, sends
 * it over a plain TCP socket, and then plans the next send. startIfDue is the entry point: it
 * either enqueues onHandleWork right away or only reschedules. onHandleWork runs sendPendingData,
 * which builds the message and passes it to sendToServer; it then records the send time before
 * scheduleNextSend, so the next delay is measured from this run. The queued readings, device hash,
 * pending device name, first-send flag and last send time all live in the default preferences,
 * which SensorService and SensorHelper also use.
 */
package com.velberex.narodmon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class SendSensorsService extends JobIntentService {

    /**
     * Default preferences, set in onCreate; sendPendingData returns at once while this is still
     * null.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logMessage("SendSensorsService","onCreate");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        AppUtils.logMessage("SendSensorsService","onCreate");
        super.onDestroy();
    }

    /**
     * Called from outside the work queue, for example by SensorService after it stores new
     * readings. A delay of 0 from getTimeToNextSend means a send is due now, so work is enqueued;
     * any other value only plans the next wake-up. The intent's action is a placeholder, because
     * onHandleWork ignores its argument.
     */
    static public void startIfDue(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long timeToSend = getTimeToNextSend(prefs);
        if (timeToSend == 0) {
            AppUtils.logMessage("SendSensorsService","execWork");
            Intent dummyIntent = new Intent();
            dummyIntent.setAction("dummy_action");
            enqueueJob(context, dummyIntent);
        } else {
            scheduleNextSend(context);
        }
    }

    private static void enqueueJob(Context context, Intent work) {
        AppUtils.logMessage("SendSensorsService","enqueueWork");
        // Job id 3189 keys this work queue and differs from the 3290 and 2886 ids used for the
        // scheduler jobs in this code.
        JobIntentService.enqueueWork(context, SendSensorsService.class, 3189, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        AppUtils.logMessage("SendSensorsService","onHandleWork");
        sendPendingData();
        // The send time is stored before scheduling, so getTimeToNextSend sees almost no elapsed
        // time and returns nearly the full interval, such as 900000 ms for the default 15 minutes.
        // In the reverse order the old time would still be stored, and the delay could come out as
        // 0.
        markSendTime(prefs);
        scheduleNextSend(this);
        AppUtils.logMessage("SendSensorsService","onHandleWork complete");
    }


    private void sendPendingData() {
        if (prefs == null) {
            return;
        }
        List<Reading> readings = SensorHelper.loadMiBandSensors(prefs);

        readings.addAll(SensorHelper.loadSavedSensors(prefs));
        readings.addAll(SensorHelper.loadSensorsQuery(prefs));
        readings.addAll(SensorHelper.loadLocationSensors(prefs));

        // All four sources are emptied before anything is sent. From here the readings exist only
        // in this in-memory list until it is passed to saveSensorsQuery below, which happens on
        // both the online and the offline path.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mb2_saved_sensors", "");
        editor.putString("sensors_query", "");
        editor.putString("saved_sensors","");
        editor.putString("loc_sensors","");
        editor.apply();

        if (readings.size() <= 0) {
            return;
        }

        List<Reading> listNew = new ArrayList<Reading>();

        // The enabled flag serves as an already-packed mark. Only readings with it false are
        // candidates, and the loops below set it true for each reading written into the message.
        for (Reading sensor : readings) {
            if (!sensor.enabled)
                listNew.add(sensor);
        }

        int lsize = listNew.size();

        if (lsize <= 0) {
            return;
        }

        final StringBuilder buf = new StringBuilder();
        long now = System.currentTimeMillis()/1000;

        int num=0;

        // Before the first successful send, the device name is copied to send_dev_name so that it
        // goes into the header. sendToServer clears it, and the first-send flag, once the server
        // answers OK.
        if (prefs.getBoolean("first_data_send",true)) {
            editor.putString("send_dev_name", SensorHelper.getDeviceName(prefs,true)).apply();
        }

        // The header is '#' followed by the device hash, then '#' and the device name when a name
        // is pending. The hash is created and stored on first use.
        buf.append("#");

        String devuuid = prefs.getString("dev_uuid","");
        if (devuuid.isEmpty()) {
            devuuid = AppUtils.getUuidHash(this);
            prefs.edit().putString("dev_uuid", devuuid).apply();
        }

        buf.append(SensorHelper.nullToEmpty(SensorHelper.replaceCommaWithDot(devuuid)));

        String devname = prefs.getString("send_dev_name", "");
        if (!devname.isEmpty()) {
            buf.append("#").append(SensorHelper.nullToEmpty(devname));
            num++;
        }

        // Two passes fill the message: readings younger than 60 seconds go first, then the rest.
        // Both passes stop once the text length plus the count of fields written exceeds 3900, so
        // fresh values win when space is short. Readings left out keep enabled false for a later
        // send.
        for (Reading sensor : listNew) {
            // пытаемся сперва отправить данные свежие, не старее минуты
            if (!sensor.enabled) {
                if ( (now - sensor.timestamp) < 60) {
                    if (buf.length() + num > 3900) {
                        break;
                    }
                    num++;
                    appendValue(buf, sensor, now);
                    sensor.enabled = true;
                }
            }
        }

        for (Reading sensor : listNew) {
            // остальные сенсоры
            if (!sensor.enabled) {
                if (buf.length() + num > 3900) {
                    break;
                }
                num++;
                appendValue(buf, sensor, now);
                sensor.enabled = true;
            }
        }

        buf.append("\n").append("##");

        // передаем
        AppUtils.logMessage("SendSensorsService", "send query: " + lsize +" values");

        // Online, the list is stored together with its packed marks. Offline, every mark is reset
        // first, so the whole list is stored as unsent.
        if (AppUtils.isNetworkConnected(this)) {
            SensorHelper.saveSensorsQuery(prefs,listNew);
            sendToServer(buf.toString());
        } else {
            AppUtils.logMessage("SendSensorsService", "finish, no internet");
            for (Reading sensor : listNew) {
                sensor.enabled = false;
            }
            SensorHelper.saveSensorsQuery(prefs,listNew);
        }
    }

    /**
     * Writes one line '#code#value'. It adds '#hextime' when the reading is more than 60 seconds
     * from now or has a note, and puts '#note' after that, so the note always sits in the fourth
     * field. Commas become dots so that a locale decimal comma cannot break the format. Example:
     * timestamp 1600000000 is written as 5F5E1000.
     */
    static private void appendValue(StringBuilder buf,Reading sensor, long now) {
        buf.append("\n");
        buf.append("#").append(SensorHelper.nullToEmpty(sensor.text));

        buf.append("#");

        // LAT and LNG keep full Double.toString precision; all other values go through
        // formatRoundedValue.
        if (sensor.text.equals("LAT") || sensor.text.equals("LNG")) {
            buf.append(SensorHelper.nullToEmpty(SensorHelper.replaceCommaWithDot(Double.toString(sensor.amount))));
        } else {
            String svalue = AppUtils.formatRoundedValue(sensor.amount, "1", false);
            buf.append(SensorHelper.nullToEmpty(SensorHelper.replaceCommaWithDot(svalue)));
        }

        if (Math.abs(now - sensor.timestamp) > 60 || !sensor.note.isEmpty()) {
            buf.append("#").append(String.format("%X", sensor.timestamp));
            if (!sensor.note.isEmpty()) {
                buf.append("#").append(SensorHelper.nullToEmpty(sensor.note));
            }
        }
    }

    /**
     * Connects with 30 second connect and read timeouts, writes the message and reads a single
     * reply line. Any exception, including an unknown host, turns the answer into 'repeat'.
     */
    private void sendToServer(final String mesg) {
        String answer = null;
        Socket socket = null;
        try {
            AppUtils.logMessage("TCP", "started");

            // The host of the api_url setting; a port named there serves these lines too.
            java.net.URL api = new java.net.URL(prefs.getString("api_url", "https://narodmon.ru/api"));
            InetAddress serverAddr = InetAddress.getByName(api.getHost());

            socket = new Socket();
            // URL.getPort returns -1 when the URL names no port, and 8283 is used in that case.
            socket.connect(new InetSocketAddress(serverAddr, api.getPort() < 0 ? 8283 : api.getPort()), 30000);
            socket.setSoTimeout(30000);
            OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream());

            osw.write(mesg);
            osw.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"utf-8"));
            answer = in.readLine();
            in.close();
            osw.close();
            AppUtils.logMessage("TCP", "server answer: " + answer);
        } catch (UnknownHostException e1) {
            answer = "repeat";
            AppUtils.logMessage("TCP", "unknown host: " + e1.getMessage());
        } catch (Exception e2) {
            answer = "repeat";
            AppUtils.logMessage("TCP", "socket error: " + e2.getMessage());
        } finally {
            try {
                if (socket != null && socket.isConnected()) {
                    socket.close();
                }
            } catch (Exception e3) {
                AppUtils.logMessage("TCP", "closing socket: " + e3.getMessage());
            }
        }

        AppUtils.logMessage("TCP", "background finish");

        SharedPreferences.Editor editor = prefs.edit();
        // Reply handling: 'repeat' resets the query flags so the readings can go out again. 'OK'
        // clears the pending device name and the first-send flag. A null or empty reply, or one
        // containing 'error', drops the query. Any other reply changes nothing.
        if (answer != null && !answer.isEmpty() && !answer.contains("error")) {
            if (answer.equals("repeat")) {
                AppUtils.logMessage("SendSensorsService", "non fatal error, save query");
                SensorHelper.resetSensorsQueryFlags(prefs);
            } else if (answer.equals("OK")) {
                // send success!
                editor.putString("send_dev_name", "");
                editor.putBoolean("first_data_send", false);
                editor.apply();
            }
        } else {
            AppUtils.logMessage("SendSensorsService", "server say ERROR, delete query");
            SensorHelper.clearSensorsQuery(editor);
        }
    }

    /**
     * Returns the milliseconds until the next send, with 0 meaning now. A send at most 15 s away
     * counts as due, except at the 300000 ms interval, where the remaining wait is kept and a
     * negative value is clamped to 0. Example: interval 900000 with 890000 ms elapsed gives diff
     * 10000 and returns 0, while at interval 300000 the same 10000 is returned. With no stored
     * send time the elapsed time is huge, so the result is 0.
     */
    static private long getTimeToNextSend(SharedPreferences prefs) {
        long prevSendTime = prefs.getLong("send_sensors_time", 0);
        long now = System.currentTimeMillis();
        long interval = getSendInterval(prefs);
        long diff = interval - (now - prevSendTime);

        if (diff <= 15000L) {
            if (interval <= 300000L) {
                return (diff < 0)? 0: diff;
            } else {
                return 0;
            }
        } else {
            return diff;
        }
    }

    /**
     * Takes the shorter of send_sensors_interval (default 15) and mb2_send_interval (default 55),
     * both in minutes. Each is first raised to at least 300000 ms. Example: settings 2 and 55 give
     * 300000 and 3300000, so the result is 300000; the defaults give 900000.
     */
    static long getSendInterval(SharedPreferences prefs) {
        long interval_m = prefs.getInt("send_sensors_interval", 15);
        long interval = 1000 * 60 * interval_m;

        if (interval < 300000L) {
            interval = 300000L;
        }

        interval_m = prefs.getInt("mb2_send_interval", 55);
        long interval_mb = 1000 * 60 * interval_m;
        if (interval_mb < 300000L) {
            interval_mb = 300000L;
        }

        if (interval_mb < interval) {
            interval = interval_mb;
        }

        return interval;
    }

    static void markSendTime(SharedPreferences prefs) {
        long now = System.currentTimeMillis();
        prefs.edit().putLong("send_sensors_time", now).apply();
    }

    static private void scheduleNextSend(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Nothing is planned unless miband_enabled is on with mb2_show_sensors off, or
        // send_internal_sensors is on. When neither holds, any job planned earlier is left as it
        // is.
        if ((prefs.getBoolean("miband_enabled",false) &&
                !prefs.getBoolean("mb2_show_sensors",true))
                ||
                prefs.getBoolean("send_internal_sensors", false)) {
        } else {
            return;
        }

        long delay = getTimeToNextSend(prefs);
        long delaySec = delay / 1000;

        // API 21 and up schedules a job for JobSendSensors that also waits for any network, and
        // cancelling id 3290 first leaves a single pending job. Older versions set a wake-up alarm
        // that starts SensorService with SEND_SENSORS_ACTION.
        if (android.os.Build.VERSION.SDK_INT > 20) {
            ComponentName mServiceComponent = new ComponentName(context, JobSendSensors.class);
            int jobId = 3290;
            JobInfo.Builder builder = new JobInfo.Builder(jobId, mServiceComponent);

            builder.setMinimumLatency(delay);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                try {
                    jobScheduler.cancel(jobId);
                } catch (Exception e) {
                    AppUtils.logMessage("SendSensorsService", "error removing job");
                }
                jobScheduler.schedule(builder.build());
                AppUtils.logMessage("SendSensorsService", "SendSensor job planned to " + delaySec +"s");
            } else {
                AppUtils.logMessage("SendSensorsService", "jobScheduler is null");
            }
        } else {
            Intent intent = new Intent(context, SensorService.class);
            intent.setAction("SEND_SENSORS_ACTION");
            PendingIntent pintentServ = PendingIntent.getService(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long when = System.currentTimeMillis() + delay;
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, when, pintentServ);
                AppUtils.logMessage("SendSensorsService","SetWake " + Long.toString(delaySec) + "s to SEND_SENSORS_ACTION");
            } else {
                AppUtils.logMessage("SendSensorsService","alarmManager is null!");
            }
        }
    }
}
