/*
 * Runs a short-lived started service that connects to a saved wearable over Bluetooth LE GATT,
 * reads its battery and step/distance characteristics, optionally measures heart rate or triggers
 * a vibration, and then saves or broadcasts the results before stopping itself. onStartCommand
 * decides whether a read is due, starts the connection and arms a 19-second timeout. The GATT
 * callbacks then drive a numeric state machine held in the state field through
 * onCharacteristicData, and each finished step issues the next request. sendSensorData decodes the
 * collected byte arrays into Reading objects for SensorHelper. Finished and failed runs end in
 * disconnect, which closes the link, releases the wake lock, may schedule the next run and stops
 * the service.
 */
package com.velberex.narodmon;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The service cannot be bound. Each run comes from a start intent, which may carry a "ui" extra
 * (no wake lock is taken) or a non-zero "VIBRATE" int (vibrate instead of reading values).
 */
public class BluetoothService extends Service {

    private SharedPreferences prefs;

    /**
     * True for a one-off read requested through pref mb2_single_get. Results then go to the UI by
     * local broadcast, and the pref is cleared when the run ends, whether it succeeded or failed.
     */
    private boolean singleGet;
    /**
     * Decide which values are read. Distance is decoded from the same characteristic as steps, so
     * either sendSteps or sendDistance triggers the steps read.
     */
    private boolean sendSteps;
    private boolean sendBattery;
    private boolean sendHeart;
    private boolean sendDistance;
    /**
     * Gates saving readings, resetting the send time and scheduling the next automatic run. It is
     * false whenever pref miband_enabled is off or pref mb2_show_sensors is on.
     */
    private boolean sensorsEnabled;

    /**
     * state values: 0 idle, 1 connecting, 2 connected, 3 discovering services, 4 battery read
     * pending, 5 steps read pending, 6 heart-rate control write pending, 7 waiting for heart-rate
     * notifications, 8 vibration write pending. connectionState holds BluetoothProfile constants,
     * and 0 is STATE_DISCONNECTED.
     */
    private int state, connectionState=0;
    /**
     * Once set by a start intent it stays true for this instance, so service discovery leads to
     * vibration instead of reads.
     */
    private boolean vibrateRequested=false;
    /**
     * disconnect sets this to false, so onDestroy skips a second round of cleanup. It stays true
     * only if the service is destroyed without disconnect having run, and then onDestroy does the
     * teardown itself.
     */
    private boolean cleanupNeeded = true; // for onDestroy
    /**
     * Held only for runs not started from the UI while the screen is off. It auto-expires after 20
     * s and is released early in disconnect.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * A single 19 s countdown that aborts a run stuck in any state. It is started only after a
     * successful connect call.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Static, so it survives between service instances. It records when the last session began,
     * and onStartCommand uses it to force-stop a session still connected more than 30 s later.
     */
    private static long lastStartTime;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Address of the device the current bluetoothGatt was opened for. connectToDevice compares it
     * to decide whether it can reuse the existing GATT object.
     */
    private String deviceAddress="";
    private BluetoothGattCallback gattCallback;
    // gatt data
    private byte []batteryData;
    /**
     * Raw characteristic values, kept until sendSensorData decodes them. An array that stays null
     * or empty skips that reading.
     */
    private byte []stepsData;
    private byte []heartData;


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes binding fail, so the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logMessage("Bluetooth","onCreate");
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        // A fresh instance starts idle. onStartCommand treats connectionState 0
        // (STATE_DISCONNECTED) as "free to start a session".
        state=0;
        connectionState=0;
        singleGet=prefs.getBoolean("mb2_single_get",false);
        boolean setupMode=prefs.getBoolean("mb2_setup",false);
        // check what should be read
        sendBattery=prefs.getBoolean("mb2_send_bat",true)||setupMode;
        sendSteps=prefs.getBoolean("mb2_send_steps",true)||setupMode;
        sendDistance=prefs.getBoolean("mb2_send_dist", true) || setupMode;
        sendHeart=prefs.getBoolean("mb2_send_heart",true)||setupMode;

        // Example: singleGet false, miband_enabled true and mb2_show_sensors false gives true,
        // whatever isTimeToSendMiBand returns. With singleGet true, it also requires
        // isTimeToSendMiBand(prefs, true) to hold.
        sensorsEnabled=(!singleGet||SensorHelper.isTimeToSendMiBand(prefs,true))
                &&prefs.getBoolean("miband_enabled",false) && !prefs.getBoolean("mb2_show_sensors",true);

        // Interval and total are both 19 s, so onTick does nothing and onFinish fires once. It
        // fires before the 20 s wake lock and notification timeouts expire.
        timeoutTimer=new CountDownTimer(19000L, 19000L) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                AppUtils.logMessage("Bluetooth","timeout");
                // During a heart-rate measurement (states 6 or 7), the battery and steps already
                // read are still saved before the forced disconnect.
                if(state==6||state==7)
                    sendSensorData();
                disconnect(true);
            }
        };
        // From API 26 on, the service posts a foreground notification under channel
        // narodmon_sensor, which auto-dismisses after 20 s.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.ensureNotificationChannel(this,"narodmon_sensor");
            Notification notification = new NotificationCompat.Builder(this,"narodmon_sensor")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.btReadMiBand))
                    .setAutoCancel(true)
                    .setTimeoutAfter(20000L)
                    .setSmallIcon(R.drawable.baseline_bluetooth_connected_white_24dp)

                    .build();
            // Notification id 3 is the same id that onDestroy cancels.
            startForeground(3, notification);
        }

        // The callback exists only on API 18+. connectToDevice also refuses to connect below that,
        // so gattCallback is never null when it is passed to connectGatt.
        if (Build.VERSION.SDK_INT >= 18) {
            gattCallback = new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                    // Discovery is cancelled before service discovery starts. Discovery is
                    // requested on the bluetoothGatt field, which connectToDevice has already set.
                    if (newState == BluetoothProfile.STATE_CONNECTED){
                        connectionState = BluetoothProfile.STATE_CONNECTED;
                        state = 2;
                        AppUtils.logMessage("Bluetooth","Connected");
                        if(bluetoothAdapter != null)
                            bluetoothAdapter.cancelDiscovery();
                        // If the discovery request cannot be issued, the run ends as a failure,
                        // which resets the send time when sensorsEnabled is true.
                        if(bluetoothGatt.discoverServices())
                            state = 3; // discovering
                        else
                            disconnect(true);
                    }
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                        // A drop while a session is active (state not 0) counts as a failure. A
                        // drop after disconnect has already reset state to 0 does not.
                        boolean sendFail=(state!=0);
                        try {
                            state = 0;
                            connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        }catch(Exception e){
                            AppUtils.logMessage("Bluetooth","error on disconnect");
                        }

                        AppUtils.logMessage("Bluetooth","Disconnected");
                        // Runs the shared teardown: broadcast or reschedule, release the wake lock
                        // and stop the service.
                        disconnect(sendFail); // call for broadcast
                    }
                }
                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                    AppUtils.logMessage("Bluetooth","onServicesDiscovered");
                    if(status == BluetoothGatt.GATT_SUCCESS){
                        AppUtils.logMessage("Bluetooth", "services discovered");
                        // Passing null is safe because state is 3 here, and case 3 never reads its
                        // argument. A true result means nothing further was requested, so the
                        // session ends as a failure.
                        if(onCharacteristicData(null)) {
                            disconnect(true);
                        }
                    }
                    else {
                        disconnect(true);
                    }
                }
                @Override
                public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                    AppUtils.logMessage("Bluetooth","onCharacteristicRead");
                    if(status == BluetoothGatt.GATT_SUCCESS){
                        // Each successful read moves the state machine on: battery (4) then steps
                        // (5) then heart rate (6), or sending the data.
                        if(onCharacteristicData(characteristic)) {
                            disconnect(true);
                        }
                    }
                    else {
                        disconnect(true);
                    }
                }
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    AppUtils.logMessage("Bluetooth","onCharacteristicChanged");

                    // Heart-rate values arrive as notifications once the descriptor write is done.
                    // The first value received completes the run, because sendSensorData ends by
                    // disconnecting.
                    if(state==6||state==7){ // 6 - heartrate started, 7 - heartrate notification started
                        heartData=characteristic.getValue();
                        sendSensorData();
                    }
                }
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    AppUtils.logMessage("Bluetooth","onCharacteristicWrite");
                    if(status == BluetoothGatt.GATT_SUCCESS){
                        // In state 6, a successful write means the heart-rate control point
                        // accepted the command. The next step is subscribing to measurement
                        // notifications, and that subscription must follow the control write.
                        if(state==6){
                            //after write char got notification on WRITE
                            state=7;
                            if(enableNotifications())
                            {
                                // work now... see notifications
                            }else{
                                //something wrong
                                disconnect(true);
                            }
                        }
                        // Vibration needs only the write itself, so the run ends without counting
                        // as a failure.
                        if(state==8){ // 8 - vibration started
                            //after write char got notification on WRITE
                            disconnect(false);
                        }
                    }
                    else {
                        disconnect(true);
                    }
                }
            };
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated here because onCreate runs once per instance, while each start command posts
        // the foreground notification again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.ensureNotificationChannel(this,"narodmon_sensor");
            Notification notification = new NotificationCompat.Builder(this,"narodmon_sensor")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.btReadMiBand))
                    .setAutoCancel(true)
                    .setTimeoutAfter(20000L)
                    .setSmallIcon(R.drawable.baseline_bluetooth_connected_white_24dp)
                    .build();
            startForeground(3, notification);
        }
        // A new session starts only when none is active. A start command arriving mid-session goes
        // to the "still connected" branch.
        if(connectionState==BluetoothProfile.STATE_DISCONNECTED) {
            // Runs started from the UI (with a "ui" extra) never take a wake lock. Other runs take
            // one only while the screen is off.
            if(intent==null || !intent.hasExtra("ui")) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null && AppUtils.isScreenOff(pm)) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "narodmon:BluetoothService");
                    if (wakeLock != null) {
                        AppUtils.logMessage("Bluetooth", "wakeLock acquire");
                        // The timed acquire releases itself after 20 s even if disconnect is never
                        // reached.
                        wakeLock.acquire(20000L);
                    }
                }
            }
            lastStartTime=System.currentTimeMillis();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                // Any non-zero VIBRATE int switches this run to vibration.
                if (extras != null)
                    if (extras.getInt("VIBRATE", 0) != 0)
                        vibrateRequested = true;
            }
            // The BLE GATT API needs API 18. Below that, the service just tears down without
            // counting a failure.
            if (Build.VERSION.SDK_INT > 17) { // usually 18
                // A run goes ahead if a scheduled send is due, a one-off read was asked for, or a
                // vibration was requested. Otherwise it ends without counting as a failure.
                if (SensorHelper.isTimeToSendMiBand(prefs,true) || prefs.getBoolean("mb2_single_get", false) || vibrateRequested) {
                    if (initAdapter()) {
                        // This local variable shadows the field. The temporary device address is
                        // used only when no saved device address exists.
                        String deviceAddress = prefs.getString("miband2_device", "");
                        if (deviceAddress.isEmpty())
                            deviceAddress = prefs.getString("miband2_temp_device", "");
                        if (!deviceAddress.isEmpty()) {
                            // On a successful connect request, the service stays alive waiting for
                            // callbacks, guarded by the 19 s timer.
                            if (connectToDevice(deviceAddress)) {
                                state = 1; // connecting
                                timeoutTimer.start();
                                return START_STICKY;
                            }
                            AppUtils.logMessage("Bluetooth", "connect fail");
                            // A failed connect request counts as a failure and resets the send
                            // time. A missing address below does not count as a failure.
                            disconnect(true); //ошибка соединения
                        } else {
                            AppUtils.logMessage("Bluetooth", "no device address");
                            disconnect(false); //нет адреса
                        }
                    } else {
                        AppUtils.logMessage("Bluetooth", "init fail");
                        disconnect(true); //ошибка инициализации
                    }
                } else {
                    AppUtils.logMessage("Bluetooth", "time not come");
                    disconnect(false); //еще не пришло время
                }
            }else{
                AppUtils.logMessage("Bluetooth", "API < 18");
                disconnect(false);
            }
        } else {
            AppUtils.logMessage("Bluetooth", "still connected");
            // Example: a session started at t=0 and a new start command at t=31 s gives 31000 >
            // 30000, so the stuck session is forcibly closed as a failure.
            if(System.currentTimeMillis()-lastStartTime>30000L)
                disconnect(true);
        }
        return START_STICKY;
    }

    /**
     * Advances the read sequence after discovery or after each read. It returns true when the
     * session should end as a failure, and false when a request is pending or the data has already
     * been sent. Each helper's return value is passed through, or negated, to match this rule.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean onCharacteristicData(BluetoothGattCharacteristic characteristic)
    {
        switch (state) {
            case 3: // discovered services
                // Vibration takes precedence over every read when both are requested.
                if (vibrateRequested) {
                    state = 8;
                    return startVibration();
                } else {
                    if (sendBattery) {
                        state = 4;
                        // readBattery returns true on success, unlike the other helpers, hence the
                        // negation.
                        return !readBattery();
                    } else if (sendSteps || sendDistance) {
                        state = 5;
                        return readSteps();
                    } else if (sendHeart) {
                        state = 6;
                        return startHeartRateMeasure();
                    }
                }
                return true; //error in code, nothing to send
            case 4: // empty, get battery data
                if (Build.VERSION.SDK_INT > 17) {
                    // characteristic is non-null here because state 4 is reached only from
                    // onCharacteristicRead.
                    batteryData = characteristic.getValue();
                }
                if (sendSteps || sendDistance) {
                    state = 5;
                    return readSteps();
                } else if (sendHeart) {
                    state = 6;
                    return startHeartRateMeasure();
                }
                // No further reads are needed. sendSensorData already disconnects, so returning
                // false stops the caller from disconnecting a second time.
                sendSensorData();
                return false;
            case 5: // empty, get steps data
                if (Build.VERSION.SDK_INT > 17) {
                    stepsData = characteristic.getValue();
                }
                if (sendHeart) {
                    state = 6;
                    return startHeartRateMeasure();
                }
                sendSensorData();
                return false;
            case 8:
                // Only reached if a read callback arrives while a vibration is pending, and it
                // ends the run without counting as a failure.
                disconnect(false);
                return true;
            default:
                return true;
        }
    }

    /**
     * Decodes the collected byte arrays, saves each reading when a send is due, then records that
     * names were sent, clears setup mode, broadcasts the values for a one-off read, and
     * disconnects.
     */
    private void sendSensorData() {
        // True until the first send, so the localized name is attached to each reading before
        // SensorHelper.saveMiBandSensor stores it.
        boolean numinfo=!prefs.getBoolean("mb2_names_send",false);
        long unixTime=System.currentTimeMillis()/1000L;
        double steps=0;
        double battery=0;
        double distance=0;
        double heart=0;
        List<Reading> readings=new ArrayList<>();
        // Readings are saved only when a send is due and sensorsEnabled holds. The values are
        // still decoded for the one-off broadcast either way.
        boolean sendTime=SensorHelper.isTimeToSendMiBand(prefs,true)&&sensorsEnabled;

        if(sendSteps && stepsData!=null && stepsData.length>0){
            // Steps are bytes 1 and 2, little-endian. Example: 0x10 and 0x27 give 16 + 39*256 =
            // 10000.
            steps=(double)(0xff&stepsData[1]);
            steps+=(double)(0xff&stepsData[2]) *256;

            if(sendTime){
                Reading r=new Reading();
                r.text="MB2STEP";
                if(numinfo)
                    r.note=getResources().getString(R.string.btMB2step_name);
                r.amount=steps;
                r.timestamp=unixTime;
                r.enabled=false; // disabled to not show on main screen
                //id of sensor
                SensorHelper.saveMiBandSensor(prefs, r);

                // After saving, the note is always set to the localized name, whatever numinfo
                // was.
                r.note=getResources().getString(R.string.btMB2step_name);
                readings.add(r);
            }
        }
        if(sendBattery && batteryData!=null && batteryData.length>0){
            // Battery is the unsigned value of byte 1 alone, so it ranges from 0 to 255.
            battery=(double)(0xff&batteryData[1]);
            if(sendTime) {
                Reading r=new Reading();
                r.text="MB2BAT";
                r.amount=battery;
                r.timestamp=unixTime;
                r.enabled=false; // disabled to not show on main screen
                if(numinfo)
                    r.note=getResources().getString(R.string.ssMB2Battery);
                //id of sensor
                SensorHelper.saveMiBandSensor(prefs,r);
                r.note=getResources().getString(R.string.ssBatteryTemp);
                readings.add(r);
            }
        }
        if(sendHeart && heartData!=null && heartData.length>0){
            heart=(double)(0xff&heartData[1]);
            // A heart rate of 0 is not saved, though it is still broadcast for a one-off read.
            if(heart!=0&&sendTime) {
                Reading r=new Reading();
                r.text="MB2HEART";
                r.amount=heart;
                r.timestamp=unixTime;
                r.enabled=false; // disabled to not show on main screen
                if(numinfo)
                    r.note=getResources().getString(R.string.btMB2heart_name);
                //id of sensor
                SensorHelper.saveMiBandSensor(prefs,r);
                r.note=getResources().getString(R.string.btMB2heart_name);
                readings.add(r);
            }
        }
        if(sendDistance && stepsData!=null && stepsData.length>0){
            // Distance is bytes 5 to 7, little-endian. Example: 0x10, 0x27, 0x00 give 16 + 39*256
            // + 0 = 10000.
            distance=(double)(0xff&stepsData[5])
                   +(double)(0xff&stepsData[6]) *256
                   +(double)(0xff&stepsData[7]) *65536;

            if(sendTime) {
                Reading r=new Reading();
                r.text="MB2DIST";
                r.amount=distance;
                r.timestamp=unixTime;
                r.enabled=false; // disabled to not show on main screen
                if(numinfo)
                    r.note=getResources().getString(R.string.blCheckDistance);
                //id of sensor
                SensorHelper.saveMiBandSensor(prefs,r);
                r.note=getResources().getString(R.string.blCheckDistance);
                readings.add(r);
            }
        }
        // The collected readings go to SensorHelper in one call, and only if at least one was
        // built.
        if(readings.size()>0)
            SensorHelper.saveMiBandOnlineSensors(this,prefs,readings);
        // After the first send, mb2_names_send becomes true and numinfo is false from then on.
        if(numinfo) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("mb2_names_send", true); // send names first time
            ed.apply();
        }

        if(prefs.getBoolean("miband_enabled",false)) SendSensorsService.startIfDue(this);
        SensorHelper.isTimeToSendMiBand(prefs,false);
        // Setup mode lasts for one run only.
        prefs.edit().putBoolean("mb2_setup",false).apply();
        // The one-off flag is cleared before broadcasting. The disconnect call below then takes
        // its scheduling branch instead of sending a "fail" broadcast.
        if(singleGet){
            prefs.edit().putBoolean("mb2_single_get",false).apply();
            // send to UI
            Intent i = new Intent("MiBand2_intent");
            i.putExtra("steps", steps);
            i.putExtra("bat",battery);
            i.putExtra("dist", distance);
            i.putExtra("heart", heart);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        // Ends the session as a success. When sensorsEnabled is true, the next run is scheduled.
        disconnect(false);
    }

    /**
     * Resolves the system BluetoothManager once and caches it, then refreshes the adapter on every
     * call. It returns false below API 18 or when either one is unavailable.
     */
    private boolean initAdapter() {
        if (Build.VERSION.SDK_INT > 17) {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    AppUtils.logMessage("Bluetooth","BluetoothManager is null");
                    return false;
                }
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                AppUtils.logMessage("Bluetooth","BluetoothAdapter is null");
                return false;
            }
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean connectToDevice(String address){
        if (bluetoothAdapter == null || address == null) {
            AppUtils.logMessage("Bluetooth","BT is null or invalid address");
            return false;
        }
        if (Build.VERSION.SDK_INT > 17) {
            // Previously connected device. Try to reconnect.
            if (deviceAddress.equals(address) && bluetoothGatt != null) {
                // If a GATT object is still open for the same address, it reconnects on that
                // object instead of opening a new one.
                if (bluetoothGatt.connect()) {
                    connectionState = BluetoothProfile.STATE_CONNECTING;
                    return true;
                } else {
                    return false;
                }
            }

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                AppUtils.logMessage("Bluetooth","Device not found");
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            // Records the address so a later call for the same device can reuse this GATT object.
            deviceAddress = address;
            connectionState = BluetoothProfile.STATE_CONNECTING;
            return true;
        }
        return false;
    }

    /**
     * Shared teardown used by every path that ends a run. sendFail resets the next send time only
     * outside one-off mode and only when sensorsEnabled is true.
     */
    private void disconnect(boolean sendFail){
        try {
            if (Build.VERSION.SDK_INT > 17) {
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
            }
        }catch(Exception e){
            AppUtils.logMessage("Bluetooth","error on close connection");
        }

        // Resetting state to 0 makes any later disconnect callback count as not failed.
        connectionState=BluetoothProfile.STATE_DISCONNECTED;
        state=0;

        // send "fail" to UI
        prefs.edit().putBoolean("mb2_setup",false).apply();
        // In one-off mode, the UI gets an intent with a "fail" extra and nothing is rescheduled.
        // In all other cases, the automatic cycle continues.
        if(prefs.getBoolean("mb2_single_get",false))
        {
            prefs.edit().putBoolean("mb2_single_get",false).apply();
            Intent i = new Intent("MiBand2_intent");
            i.putExtra("fail", false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }else{
            // Resetting the send time on failure happens before scheduling, so scheduleNextRead's
            // delay reflects the reset.
            if(sendFail&&sensorsEnabled) //reset if error or device is enabled
                SensorHelper.resetMiBandSendTime(prefs);
            if(sensorsEnabled)
                scheduleNextRead();
        }
        if(timeoutTimer!=null)
            timeoutTimer.cancel();
        // Checking isHeld first avoids releasing a timed lock that has already expired.
        if(wakeLock!=null&&wakeLock.isHeld()) {
            try {
                AppUtils.logMessage("Bluetooth", "wakeLock release");
                wakeLock.release();
            }catch (Exception ex)
            {
                AppUtils.logMessage("Bluetooth", "error release wakelock");
            }
        }
        // The service is about to stop, so onDestroy must not repeat the broadcast or schedule a
        // second job.
        cleanupNeeded=false; // because scheduled and destroyed

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        // After stopSelf the instance is destroyed, so the next run gets a fresh onCreate.
        stopSelf();
    }

    /**
     * Queues the next run after SensorHelper's delay. Above API 20 it uses a JobScheduler job for
     * JobBluetooth; otherwise it uses a wakeup alarm that restarts this service.
     */
    private void scheduleNextRead() {
        if(Build.VERSION.SDK_INT > 20) { //JobSchedulerService
            ComponentName jobBluetooth = new ComponentName(this, JobBluetooth.class);
            // Fixed job id 2684, so cancelling and rescheduling replaces the pending job instead
            // of adding another.
            JobInfo.Builder builder = new JobInfo.Builder(2684, jobBluetooth);
            long delay = SensorHelper.getMiBandSendDelay(prefs);
            builder.setMinimumLatency(delay);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                try {
                    jobScheduler.cancel(2684);
                } catch (Exception e) {
                    AppUtils.logMessage("Bluetooth", "error removing job");
                }

                jobScheduler.schedule(builder.build());
                // Example: a delay of 600000 ms is logged as "600s".
                AppUtils.logMessage("Bluetooth", "Bluetooth job planned to " + Long.toString(delay / 1000) + "s");
            } else {
                AppUtils.logMessage("Bluetooth", "jobScheduler is null");
            }
        }else {
            Intent in = new Intent(this, BluetoothService.class);
            in.setAction("get_miband_values");
            // Request code 0 and flags 0 make repeated calls match the same PendingIntent, so
            // alarm.set replaces the earlier alarm.
            PendingIntent pintent = PendingIntent.getService(this, 0, in, 0);

            AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            long delay = SensorHelper.getMiBandSendDelay(prefs);
            long nextTime = System.currentTimeMillis() + delay;
            if (alarm != null) {
                alarm.set(AlarmManager.RTC_WAKEUP, nextTime, pintent);
                AppUtils.logMessage("Bluetooth", "SetWake " + Long.toString(delay) + "ms to get_miband_values");
            } else {
                AppUtils.logMessage("Bluetooth", "alarmManager is null!");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean isConnected(){
        if( bluetoothAdapter != null && bluetoothGatt != null && connectionState == BluetoothProfile.STATE_CONNECTED){
            return true;
        }
        return false;
    }

    /**
     * Writes alertBytes to the heart-rate control point. It returns false when the write was
     * queued and true on any failure, matching onCharacteristicData's return rule. The result
     * arrives in onCharacteristicWrite with state 6.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startHeartRateMeasure(){
        if(Build.VERSION.SDK_INT > 17 && isConnected()) {
            BluetoothGattService service = bluetoothGatt.getService(MiBandProfile.MiBandUuids.heartRateService);
            if (service != null) {
                BluetoothGattCharacteristic heartcharacteristic = service.getCharacteristic(MiBandProfile.MiBandUuids.heartRateControlPoint);
                if (heartcharacteristic != null) {
                    heartcharacteristic.setValue(MiBandProfile.MiBandUuids.alertBytes);
                    if (bluetoothGatt.writeCharacteristic(heartcharacteristic)) {
                        // false means "request pending", not failure.
                        return false;
                    }
                }
            }
        }
        AppUtils.logMessage("Bluetooth","start heart rate fail");
        return true;
    }

    /**
     * Writes sequenceBytes to the alert level characteristic of the immediate alert service. It
     * returns false when queued and true on failure, and completion is handled in
     * onCharacteristicWrite with state 8.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startVibration(){
        if(Build.VERSION.SDK_INT > 17 && isConnected()) {
            BluetoothGattService service = bluetoothGatt.getService(MiBandProfile.MiBandUuids.immediateAlertService);
            if (service != null) {
                BluetoothGattCharacteristic vibrationcharacteristic = service.getCharacteristic(MiBandProfile.MiBandUuids.alertLevel);
                if (vibrationcharacteristic != null) {
                    vibrationcharacteristic.setValue(MiBandProfile.MiBandUuids.sequenceBytes);
                    if (bluetoothGatt.writeCharacteristic(vibrationcharacteristic)) {
                        return false;
                    }
                }
            }
        }
        AppUtils.logMessage("Bluetooth","start heart rate fail");
        return true;
    }

    /**
     * Enables local notifications and writes the client configuration descriptor, so measurements
     * reach onCharacteristicChanged. Unlike the other helpers, it returns true on success.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean enableNotifications(){
        if(Build.VERSION.SDK_INT > 17 && isConnected()) {
            BluetoothGattService service = bluetoothGatt.getService(MiBandProfile.MiBandUuids.heartRateService);
            if (service != null) {
                BluetoothGattCharacteristic heart = service.getCharacteristic(MiBandProfile.MiBandUuids.heartRateMeasurement);
                // Android delivers notifications only after both the local flag and the descriptor
                // write; the local flag alone is not enough.
                if (heart != null && bluetoothGatt.setCharacteristicNotification(heart, true)) {
                    BluetoothGattDescriptor descriptor = heart.getDescriptor(MiBandProfile.MiBandUuids.clientConfigDescriptor);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if(bluetoothGatt.writeDescriptor(descriptor))
                            return true;
                    }
                }
            }
        }
        AppUtils.logMessage("Bluetooth","set notification fail");
        return false;
    }

    /**
     * Requests a read of the battery characteristic. It returns true when the request was queued,
     * the opposite of readSteps, so case 3 negates its result.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean readBattery(){
        if(Build.VERSION.SDK_INT > 17 && isConnected()) {
            BluetoothGattService service = bluetoothGatt.getService(MiBandProfile.MiBandUuids.xiaomiService);
            if (service != null) {
                BluetoothGattCharacteristic characteristicBattery = service.getCharacteristic(MiBandProfile.MiBandUuids.vendorServiceA);
                if (characteristicBattery != null) {
                    if(bluetoothGatt.readCharacteristic(characteristicBattery))
                        return true;
                }
            }
        }
        AppUtils.logMessage("Bluetooth","get battery fail");
        return false;
    }

    /**
     * Requests the steps characteristic, which also holds distance. It returns false when queued
     * and true on failure.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean readSteps(){
        if(Build.VERSION.SDK_INT > 17 && isConnected()) {
            BluetoothGattService service = bluetoothGatt.getService(MiBandProfile.MiBandUuids.xiaomiService);
            if (service != null) {
                BluetoothGattCharacteristic characteristicSteps = service.getCharacteristic(MiBandProfile.MiBandUuids.vendorServiceB);
                if (characteristicSteps != null) {
                    if(bluetoothGatt.readCharacteristic(characteristicSteps))
                        return false;
                }
            }
        }
        AppUtils.logMessage("Bluetooth","get steps fail");
        return true;
    }

    /**
     * Runs the teardown itself only when the service was destroyed without disconnect having run.
     * It always removes notification 3.
     */
    @Override
    public void onDestroy() {
        connectionState=BluetoothProfile.STATE_DISCONNECTED;
        // This cleanup copies disconnect's steps, but a destroy outside disconnect outside one-off
        // mode always resets the send time when sensorsEnabled is true, treating the run as
        // failed.
        if(cleanupNeeded) {
            try {
                if (Build.VERSION.SDK_INT > 17) {
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                    }
                }
            } catch (Exception e) {
                AppUtils.logMessage("Bluetooth", "error on close connection");
            }

            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            state = 0;

            // send "fail" to UI
            prefs.edit().putBoolean("mb2_setup", false).apply();
            if (prefs.getBoolean("mb2_single_get", false)) {
                prefs.edit().putBoolean("mb2_single_get", false).apply();
                Intent i = new Intent("MiBand2_intent");
                i.putExtra("fail", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            } else if(sensorsEnabled){ //failed if we anyway need schedule data
                SensorHelper.resetMiBandSendTime(prefs);
                scheduleNextRead();
            }
            if (timeoutTimer != null)
                timeoutTimer.cancel();
            cleanupNeeded=true;
        }
        // The notification is removed here even when disconnect already stopped foreground,
        // covering destruction by the system.
        AppUtils.cancelNotification(this,3);
        AppUtils.logMessage("Bluetooth","onDestroy");
        super.onDestroy();
    }
}
