/*
 * Runs a step-by-step setup wizard for a Bluetooth LE device. The user enters its MAC address, and
 * the activity starts BluetoothService with setup flags stored in preferences, then waits up to 20
 * seconds for a broadcast that reports either failure or readings. The user then picks a send
 * interval and, in some cases, the device is registered, with the reply arriving as a second local
 * broadcast. screenStep chooses what updateView shows, and goNext and goBack move between steps.
 * testState, resultCode and the readings are filled in asynchronously by the receiver and the two
 * countdown timers, and every saved choice goes through the default SharedPreferences.
 */
package com.velberex.narodmon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class BluetoothScanActivity extends AppCompatActivity {

    /**
     * Bounds and step for sendInterval; the plus and minus buttons wrap around between them, so
     * stepping up from 55 gives 5 and stepping down from 5 gives 55.
     */
    private final int maxInterval = 55;
    private final int minInterval = 5;
    private final int intervalStep = 5;

    /**
     * Request code matched in onActivityResult to recognise the reply to the Bluetooth enable
     * prompt.
     */
    private final static int REQUEST_ENABLE_BT = 1;

    /**
     * Set only by startConnection on API level 18 and above; otherwise it stays null, which makes
     * startConnection close the activity.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created in onCreate and registered with LocalBroadcastManager only between onStart and
     * onStop, so broadcasts sent while the activity is stopped are not seen.
     */
    private BroadcastReceiver receiver = null;
    private SharedPreferences prefs;
    /**
     * One editor shared by all methods; each batch of puts ends with apply.
     */
    private SharedPreferences.Editor prefsEditor;

    private int screenStep;
    private String resultMessage = "";
    /**
     * Counts 500 ms ticks of testTimer since its last start; reset to 0 before every start so the
     * progress bar begins empty.
     */
    private int tickCount;
    /**
     * 200 after a successful registration reply, otherwise the error number from the server
     * message; it picks the text on step 6 and decides whether goNext schedules a later
     * registration.
     */
    private int resultCode;
    private int testState;
    /**
     * Readings from the last successful test broadcast, shown by buildTestReport; each defaults to
     * 0 when its extra is absent.
     */
    private double battery;
    private double steps;
    private double distance;
    private double heart;
    /**
     * Kept within minInterval..maxInterval; written to preferences only when step 4 is confirmed.
     */
    private int sendInterval;
    /**
     * Both timers are created once in onCreate and restarted as needed; testTimer bounds the
     * connection test and registerTimer delays the registration request.
     */
    private CountDownTimer testTimer;
    private CountDownTimer registerTimer;

    // screenStep:
    // 0 - Приветствие.
    // 1 - Ввод адреса.
    // 2 - Нет VIP.
    // 3 - Тест параметров.
    // 4 - Выбор интервала отправки.
    // 5 - Регистрация устройства.
    // 6 - Результат регистрации.

    // testState:
    // 1 - устройство поключается - ожидание
    // 2 - устройство подключено - проверка пройдена
    // 3 - устройство не подключено или не найдено


    // -------------------------------------------------------------------------------------------------------------------------
    // Views
    private ScrollView welcomeLayout;
    private LinearLayout addressLayout;
    private LinearLayout testLayout;
    private LinearLayout registerLayout;
    private LinearLayout finishLayout;
    private LinearLayout noVipLayout;
    private EditText addressText;
    private TextView addressHint;
    private TextView testCaption;
    private TextView regText;
    private TextView intervalText;
    private TextView lowIntervalText;
    private CheckBox showSensorsCheck;
    private CheckBox batteryCheck;
    private CheckBox heartCheck;
    private Button backButton;
    private Button nextButton;
    private ProgressBar progressBar;
    private ProgressBar regProgress;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets LocaleContextWrapper adjust the base context before any resources are loaded from
        // it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this, false);

        setContentView(R.layout.activity_bluetooth_scan);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Mi Band 2");
            AppUtils.applyToolbarColor(this, ab, null);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        prefsEditor.apply();
        progressBar = findViewById(R.id.blProgressBar);
        welcomeLayout = findViewById(R.id.blWelcomeLayout);
        addressLayout = findViewById(R.id.blAddressLayout);
        noVipLayout = findViewById(R.id.blNoVipLayout);
        testLayout = findViewById(R.id.blTestLayout);
        finishLayout = findViewById(R.id.blFinishLayout);
        registerLayout = findViewById(R.id.blRegisterLayout);
        backButton = findViewById(R.id.blBack);
        nextButton = findViewById(R.id.blNext);
        addressText = findViewById(R.id.blAddressText);
        addressHint = findViewById(R.id.blAddressHint);
        testCaption = findViewById(R.id.blTestCaption);
        batteryCheck = findViewById(R.id.blCheckBattery);
        heartCheck = findViewById(R.id.blCheckHeart);
        showSensorsCheck = findViewById(R.id.blShowSensors);
        intervalText = findViewById(R.id.blIntervalText);
        lowIntervalText = findViewById(R.id.blLowInterval);
        regText = findViewById(R.id.blRegText);
        regProgress = findViewById(R.id.blRegBar);


        // Installs the watcher that keeps addressText in colon-separated form and advances the
        // wizard on Enter.
        setupAddressWatcher();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });


        // Shared by both sensor checkboxes so the rule that at least one stays checked is enforced
        // in one place.
        View.OnClickListener sensorCheckListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSensorCheckClicked(view);
            }
        };

        batteryCheck.setOnClickListener(sensorCheckListener);
        heartCheck.setOnClickListener(sensorCheckListener);

        // Handles two local broadcasts: the test result, which sets testState to 3 when a fail
        // extra is present or to 2 with the four readings, and the registration reply, which goes
        // to handleResult. A test broadcast without extras is ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action == null) return;
                    if (action.equals("MiBand2_intent")) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            if (extras.containsKey("fail")) {
                                testState = 3;
                            } else {
                                testState = 2;
                                battery = extras.getDouble("bat", 0);
                                steps = extras.getDouble("steps", 0);
                                distance = extras.getDouble("dist", 0);
                                heart = extras.getDouble("heart", 0);
                            }
                            updateView();
                        }
                    }
                    if (action.equals("HttpBluetoothScanActivity")) {
                        handleResult(new ServerMessage(intent.getStringExtra("extra_result")));
                    }
                }
            }
        };

        // В случае не нахождения устройства - будет неудачная попытка завершения работы
        testTimer = new CountDownTimer(20000, 500) {
            public void onTick(long msThrough) {
                tickCount++;
                progressBar.setProgress(tickCount * 100 / 40);
            }

            public void onFinish() {
                testState = 3;
                updateView();
            }
        };

        // Попытка зарегистрировать устройство через 15 секунд
        registerTimer = new CountDownTimer(15000, 15000) {
            public void onTick(long msThrough) {}

            public void onFinish() {
                try {
                    MainActivity.registerDevice(BluetoothScanActivity.this,
                            "HttpBluetoothScanActivity",
                            prefs.getString("miband2_device", ""));
                } catch (Exception ignore) {
                }

            }
        };

        // The stored value is clamped into range, so 60 becomes 55 and 0 becomes 5.
        sendInterval = prefs.getInt("mb2_send_interval", maxInterval);
        if (sendInterval > maxInterval) sendInterval = maxInterval;
        if (sendInterval < minInterval) sendInterval = minInterval;

        findViewById(R.id.blBtnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendInterval >= maxInterval) sendInterval = minInterval;
                else sendInterval += intervalStep;
                updateView();
            }
        });
        findViewById(R.id.blBtnMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendInterval <= minInterval) sendInterval = maxInterval;
                else sendInterval -= intervalStep;
                updateView();
            }
        });

        // Redraws so the step 4 confirm button switches between OK and Next along with this box.
        showSensorsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateView();
            }
        });

        // The initial state comes from the saved enable flag, which goNext step 4 writes back from
        // this box.
        showSensorsCheck.setChecked(prefs.getBoolean("miband_enabled", false));
    }

    /**
     * Turns the registration reply into resultCode and resultMessage. Type 0 carries the error
     * number and text, type 13 counts as success (200), and any other type leaves both as they
     * were; in every case the wizard moves to the result screen.
     */
    private void handleResult(ServerMessage msg) {
        switch (msg.resultType) {
            case 0:
                resultCode = msg.errorNumber;
                resultMessage = msg.error;
                break;
            case 13:
                resultCode = 200;
                break;
            default:
                break;
        }
        screenStep = 6;
        updateView();
    }

    /**
     * Steps 0 and 2 close the activity. Step 3 stops the test timer and resets testState so a new
     * attempt can start from the address screen, and steps 4 and 5 return to the test screen with
     * its result kept. Step 6 has no back action.
     */
    private void goBack() {
        switch (screenStep) {
            case 0:
                finish();
                break;
            case 1:
                screenStep = 0;
                updateView();
                break;
            case 2:
                finish();
                break;
            case 3:
                testTimer.cancel();
                screenStep = 1;
                testState = 0;
                updateView();
                break;
            case 4:
            case 5:
                screenStep = 3;
                updateView();
                break;
            default:
                break;
        }
    }

    private void goNext() {

        switch (screenStep) {
            case 0:
                screenStep = 1;
                // Prefers the confirmed device address and falls back to the address saved by the
                // last test attempt, so a repeated setup starts prefilled.
                String deviceAddress = prefs.getString("miband2_device", "");
                if (deviceAddress.isEmpty()) {
                    deviceAddress = prefs.getString("miband2_temp_device", "");
                }

                addressText.setText(deviceAddress);
                updateView();
                break;
            case 1:
                // Only a complete address (checkAddress result 3) starts a test, and the testState
                // 1 check keeps a second connection from starting while one is pending;
                // startConnection itself moves to step 3.
                if (checkAddress(addressText.getText().toString()) == 3) {
                    if (testState != 1) {
                        testState = 1;
                        startConnection();
                    }
                }
                updateView();
                break;
            case 2:
                screenStep = 1;
                updateView();
                break;
            case 3:
                screenStep = 4;
                updateView();
                break;
            case 4:
                // Without a passed test the wizard ends and nothing is saved. Otherwise the
                // formatted address and all choices are stored before the service starts, so it
                // reads the final settings.
                boolean nameSend = showSensorsCheck.isChecked();
                if (testState != 2) {
                    finish();
                } else {
                    // Включим datafeed и зададим интервал
                    String hash = formatAddress(addressText.getText().toString());
                    // The names-sent flag is the inverse of isNew from SensorHelper, and the
                    // show-sensors flag is the inverse of the checkbox.
                    boolean isNew = SensorHelper.isNewMac(prefs, hash);
                    prefsEditor.putBoolean("mb2_names_send", !isNew);
                    prefsEditor.putBoolean("miband_enabled", nameSend);
                    prefsEditor.putBoolean("mb2_show_sensors", !nameSend);
                    prefsEditor.putString("miband2_device", hash);
                    prefsEditor.putInt("mb2_send_interval", sendInterval);
                    prefsEditor.apply();
                    saveSensorPrefs();

                    Intent i = new Intent(this, BluetoothService.class);
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(i);
                        AppUtils.logMessage("BlutoothActivity", "start BluetoothService_F");
                    } else {
                        startService(i);
                        AppUtils.logMessage("BlutoothActivity", "start BluetoothService");
                    }

                    // Registration is attempted only for an address that is not new while the
                    // checkbox is on; it runs after registerTimer's 15 s delay, with step 5
                    // showing its progress meanwhile.
                    if (!isNew && nameSend) {
                        screenStep = 5;
                        registerTimer.start();
                        updateView();
                    } else finish();
                }
                break;

            case 6:
                // A 404 or a code above 500 sets reg_count to 1 and schedules an alarm that
                // broadcasts REG_DEVICE with the saved address to SimpleWidgetClass 70 s later.
                // Above API 22 setAndAllowWhileIdle lets it fire in idle mode. The activity closes
                // in every case.
                if (resultCode == 404 || resultCode > 500) {
                    prefsEditor.putInt("reg_count", 1);
                    prefsEditor.apply();

                    Intent reg = new Intent(this, SimpleWidgetClass.class);
                    reg.setAction("REG_DEVICE");
                    reg.putExtra("mac", prefs.getString("miband2_device", ""));
                    PendingIntent pregIntent = PendingIntent.getBroadcast(this, 0, reg, 0);

                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    if (alarmManager != null) {
                        if (Build.VERSION.SDK_INT > 22) {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 70000, pregIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 70000, pregIntent);
                        }
                        AppUtils.logMessage("BlueScan", "SetWake 70000 ms to REG_DEVICE");
                    } else {
                        AppUtils.logMessage("BlueScan", "alarmManager is null!");
                    }
                }
                finish();
                break;
        }
    }

    /**
     * Keeps at least one of the battery and heart boxes checked: if a click leaves both unchecked,
     * the clicked box is checked again. With only heart checked, unchecking heart leaves it
     * checked.
     */
    private void onSensorCheckClicked(View view) {

        if (view instanceof CheckBox) {
            int checkboxCount = 0;
            if (batteryCheck.isChecked()) checkboxCount++;
            if (heartCheck.isChecked()) checkboxCount++;

            if (checkboxCount < 1) {
                CheckBox checkBox = (CheckBox) view;
                checkBox.setChecked(true);
            }
        }
    }

    /**
     * Redraws from screenStep, testState, resultCode and sendInterval by showing one content
     * layout and setting the button texts and states; callers change those fields first and then
     * call it.
     */
    private void updateView() {

        switch (screenStep) {

            case 0:
                welcomeLayout.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);
                noVipLayout.setVisibility(View.GONE);
                testLayout.setVisibility(View.GONE);
                finishLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                nextButton.setEnabled(true);
                nextButton.setText(R.string.swcNextBtn);
                backButton.setText(R.string.blExit);
                break;

            case 1:
                welcomeLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.VISIBLE);
                noVipLayout.setVisibility(View.GONE);
                testLayout.setVisibility(View.GONE);
                finishLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // Next is enabled only for a complete address. Result 0 (empty) hides the hint, 1
                // means an invalid character and 2 an address that is valid but incomplete.
                switch (checkAddress(addressText.getText().toString())) {
                    case 0:
                        addressHint.setVisibility(View.GONE);
                        nextButton.setEnabled(false);
                        break;
                    case 1:
                        addressHint.setVisibility(View.VISIBLE);
                        addressHint.setText(R.string.blAddressNotLike);
                        nextButton.setEnabled(false);
                        break;
                    case 2:
                        addressHint.setVisibility(View.VISIBLE);
                        addressHint.setText(R.string.blAddressLike);
                        nextButton.setEnabled(false);
                        break;
                    case 3:
                        addressHint.setVisibility(View.VISIBLE);
                        addressHint.setText(R.string.blAddressOk);
                        nextButton.setEnabled(true);
                        break;
                    default:
                        break;
                }

                nextButton.setText(R.string.swcNextBtn);
                backButton.setText(R.string.swcBtnBacktoName);
                break;

            case 2:
                welcomeLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                noVipLayout.setVisibility(View.VISIBLE);
                testLayout.setVisibility(View.GONE);
                finishLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                nextButton.setText(R.string.swcNextBtn);
                nextButton.setEnabled(true);
                backButton.setText(R.string.swcBtnBacktoName);
                break;

            case 3:
                welcomeLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                noVipLayout.setVisibility(View.GONE);
                testLayout.setVisibility(View.VISIBLE);
                finishLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.GONE);
                // testState 0 falls to default and leaves the caption and buttons unchanged.
                // States 2 and 3 cancel testTimer so that a late onFinish cannot turn a success
                // into a failure.
                switch (testState) {


                    case 1:
                        nextButton.setEnabled(false);
                        testCaption.setText(R.string.blTestWait);
                        progressBar.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        testTimer.cancel();
                        nextButton.setEnabled(true);
                        testCaption.setText(buildTestReport());
                        progressBar.setVisibility(View.GONE);
                        break;

                    case 3:
                        testTimer.cancel();
                        // After a failure Next stays disabled, so a retry has to go back to the
                        // address screen.
                        nextButton.setEnabled(false);
                        testCaption.setText(R.string.blTestFail);
                        progressBar.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }

                nextButton.setText(R.string.swcNextBtn);
                backButton.setText(R.string.swcBtnBacktoName);
                break;

            case 4:
                String mInterval = Integer.toString(sendInterval) + " " + getResources().getString(R.string.spMinute);
                // Values below 15 show the warning text.
                if (sendInterval < 15) lowIntervalText.setVisibility(View.VISIBLE);
                else lowIntervalText.setVisibility(View.GONE);

                intervalText.setText(mInterval);

                welcomeLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                noVipLayout.setVisibility(View.GONE);
                testLayout.setVisibility(View.GONE);
                finishLayout.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // With the checkbox off, step 4 is the last screen, so the button reads OK.
                if (!showSensorsCheck.isChecked()) nextButton.setText(R.string.btnOK);
                else nextButton.setText(R.string.swcNextBtn);
                nextButton.setEnabled(true);
                backButton.setText(R.string.swcBtnBacktoName);
                break;

            case 5:
                welcomeLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                noVipLayout.setVisibility(View.GONE);
                testLayout.setVisibility(View.GONE);
                finishLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                regText.setText(R.string.blWeTryRegister);
                regProgress.setVisibility(View.VISIBLE);
                // Both buttons are disabled while the request is pending; only the reply, by
                // moving to step 6, enables Next again.
                nextButton.setEnabled(false);
                backButton.setEnabled(false);
                break;

            case 6:
                welcomeLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                noVipLayout.setVisibility(View.GONE);
                testLayout.setVisibility(View.GONE);
                finishLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                regProgress.setVisibility(View.GONE);

                // 200 shows the success message with a device name filled in, 404 a separate fixed
                // message, and any other code the error text from the server.
                switch (resultCode) {
                    case 200:
                        regText.setText(getResources().getString(R.string.msgRegDeviceSuccessMsg, "Mi band 2"));
                        break;
                    case 404:
                        regText.setText(R.string.blRegSuccess);
                        break;
                    default:
                        regText.setText(resultMessage);
                        break;
                }


                // Next is the only way out here, and goNext step 6 may schedule another
                // registration before closing.
                nextButton.setEnabled(true);
                break;

            default:
                break;
        }

    }

    /**
     * Builds the success caption with the four readings, each formatted by
     * AppUtils.formatRoundedValue with pattern "0"; the battery value gets a percent sign.
     */
    private String buildTestReport() {

        String res = getResources().getString(R.string.blTestSuccess) + "\n\n" +
                getResources().getString(R.string.blCheckBattery) + " = " +
                AppUtils.formatRoundedValue(battery, "0", false) + "%\n" +
                getResources().getString(R.string.blCheckSteps) + " = " +
                AppUtils.formatRoundedValue(steps, "0", false) + "\n" +
                getResources().getString(R.string.blCheckDistance) + " = " +
                AppUtils.formatRoundedValue(distance, "0", false) + "\n" +
                getResources().getString(R.string.blCheckHeart) + " = " +
                AppUtils.formatRoundedValue(heart, "0", false) + "\n";

        return res;
    }


    // Если в конце сроки добавлен символ \n подтверждаем ввод кнопкой
    private void setupAddressWatcher() {

        // Reformats every edit: it uppercases, keeps only hex digits and puts a colon after each
        // pair, then drops the trailing colon once all 12 digits are present. So a1b2 becomes
        // A1:B2: and a1b2c3d4e5f6 becomes A1:B2:C3:D4:E5:F6.
        addressText.addTextChangedListener(new TextWatcher() {

            // The last text this watcher wrote; used to detect a deleted colon and to restore the
            // field when too many digits are typed.
            String lastText = null;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Если сработало по нажатию Enter
                boolean isEnter = charSequence.length() > 0 && charSequence.charAt(charSequence.length() - 1) == '\n';

                String str;
                String strOrg = addressText.getText().toString();
                strOrg = strOrg.toUpperCase();
                str = strOrg;

                // Снимем лишние символы и вставим : в нужные места
                str = str.replaceAll("[^A-Fa-f0-9]", "");
                String hexDigits = str;
                StringBuilder sb = new StringBuilder();
                int j = 0;
                for (int k = 0; k < str.length(); k++) {
                    sb.append(str.charAt(k));
                    j++;
                    if (j == 2) {
                        sb.append(':');
                        j = 0;
                    }
                }
                if (str.length() == 12) str = sb.toString().substring(0, sb.toString().length() - 1);
                else str = sb.toString();

                int selectionStart = addressText.getSelectionStart();

                // Попытка восстановить сдвиг после удаления
                try {
                    // When an edit removed a colon, reformatting alone would put it back, so the
                    // character before the cursor is also removed. Backspace on A1:B2: leaves
                    // A1:B2 with the cursor at 5; the reformatted A1:B2: then loses index 4,
                    // giving A1:B. Index errors are swallowed and the plain reformatted text is
                    // kept.
                    if (lastText != null && lastText.length() > 1) {
                        int oldColonCount = lastText.replaceAll("[^:]", "").length();
                        int newColonCount = strOrg.replaceAll("[^:]", "").length();
                        if (newColonCount < oldColonCount) {
                            int cursorPosition = selectionStart - 1;
                            str = str.substring(0, cursorPosition) + str.substring(cursorPosition + 1);
                            str = str.replaceAll("[^A-Fa-f0-9]", "");
                            sb = new StringBuilder();
                            j = 0;
                            for (int k = 0; k < str.length(); k++) {
                                sb.append(str.charAt(k));
                                j++;
                                if (j == 2) {
                                    sb.append(':');
                                    j = 0;
                                }
                            }
                            if (str.length() == 12) str = sb.toString().substring(0, sb.toString().length() - 1);
                            else str = sb.toString();
                        }
                    }
                } catch (Exception e) {
                    // Нихуя не делаем
                }

                // Значение без : может быть не более 12 символов
                if (hexDigits.length() <= 12) {
                    // The listener is detached around setText so that writing the formatted text
                    // does not call this method again. The cursor shifts by the change in length
                    // so it stays after the same digit.
                    addressText.removeTextChangedListener(this);
                    addressText.setText(str);
                    try {
                        addressText.setSelection(selectionStart + (str.length() - strOrg.length()));
                    } catch (Exception ignore) {
                        // Просто не повезло
                    }
                    lastText = str;
                    addressText.addTextChangedListener(this);
                } else {
                    addressText.removeTextChangedListener(this);
                    addressText.setText(lastText);
                    addressText.setSelection(lastText.length());
                    addressText.addTextChangedListener(this);
                }

                // Если все символы введены и нажат Enter
                if (isEnter && checkAddress(addressText.getText().toString()) == 3) {
                    AppUtils.hideKeyboard(BluetoothScanActivity.this);
                    goNext();
                } else
                    updateView();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Checks for BLE support and an adapter, and asks the user to turn Bluetooth on if it is off
     * (continued in onActivityResult). Otherwise it starts the test: step 3, the timer restarted
     * from zero, and the temporary address and setup flags saved before the service starts.
     */
    private void startConnection() {
        testState = 1;
        // Для использования этой функции обязательно указание версии 18 (набор API версии 4,3
        // и выше)
        if (Build.VERSION.SDK_INT > 17) {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.blBleNotSupported, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Для доступа к адаптеру Bluetooth мы используем BluetoothManager
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Проверка Bluetooth на поддержку
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.blConnectError, Toast.LENGTH_SHORT).show();
            finish();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            screenStep = 3;
            updateView();
            // Cancelling before start makes a repeated attempt run the full 20 s, and tickCount is
            // reset to match.
            testTimer.cancel();
            tickCount = 0;
            testTimer.start();
            String hash = formatAddress(addressText.getText().toString());
            prefsEditor.putString("miband2_temp_device", hash);
            prefsEditor.putBoolean("mb2_single_get", true);
            prefsEditor.putBoolean("mb2_setup", true);
            prefsEditor.apply();

            Intent i = new Intent(this, BluetoothService.class);
            // From API 26 on, the service is started with startForegroundService because of the
            // platform's background start limits.
            if (Build.VERSION.SDK_INT < 26) {
                startService(i);
                AppUtils.logMessage("BluetoothScan", "start BluetoothService");
            } else {
                startForegroundService(i);
                AppUtils.logMessage("BluetoothScan", "start BluetoothService_F");
            }
        }
    }

    /**
     * Returns the address uppercased with colons, or an empty string for empty input or any
     * character other than hex digits and colons. A fully colon-separated address is returned as
     * it is; otherwise a colon goes before each character at positions 2, 4, 6, 8 and 10 that is
     * not already one, so a1b2c3d4e5f6 gives A1:B2:C3:D4:E5:F6.
     */
    private String formatAddress(String value) {
        String res = "";
        if (!value.isEmpty()) {
            String regex = "[^:]";
            String strEmpty = value.replaceAll(regex, "");
            String strData = value.replaceAll(":", "");
            String strMAC = "";

            String strOk = "0123456789ABCDEF" + ":";
            boolean failed = false;
            String s1 = value.toUpperCase();
            for (int i = 0; i < s1.length(); i++) {
                if (strOk.indexOf(s1.charAt(i)) == -1) failed = true;
            }
            if (failed) res = "";
            else if (strEmpty.length() == 5 && strData.length() == 12) res = s1;
            else {
                for (int i = 0; i < s1.length(); i++) {
                    switch (i) {
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        case 10:
                            if (s1.charAt(i) != ':') strMAC += ":";
                            strMAC += s1.charAt(i);

                            break;
                        default:
                            strMAC += s1.charAt(i);
                            break;
                    }
                }
                res = strMAC;
            }
        }
        return res;
    }

    /**
     * The battery box sets three send flags at once (battery, steps and distance), while the heart
     * box sets only its own.
     */
    private void saveSensorPrefs() {

        CheckBox mchkBox = findViewById(R.id.blCheckBattery);
        if (mchkBox != null) {
            prefsEditor.putBoolean("mb2_send_bat", mchkBox.isChecked());
            prefsEditor.putBoolean("mb2_send_steps", mchkBox.isChecked());
            prefsEditor.putBoolean("mb2_send_dist", mchkBox.isChecked());
        }
        mchkBox = findViewById(R.id.blCheckHeart);
        if (mchkBox != null) {
            prefsEditor.putBoolean("mb2_send_heart", mchkBox.isChecked());
        }
        prefsEditor.apply();
    }

    // Обработчик введения MAC адреса устройства
    private int checkAddress(String address) {
        // Classifies the text for updateView and goNext: 0 for empty, 1 for any character other
        // than hex or colon (compared uppercased), 3 for twelve hex digits with five colons or
        // none, and 2 for anything else. A1:B2 gives 2 and a1b2c3d4e5f6 gives 3.
        int resp = 0;
        if (!address.isEmpty()) {
            String regex = "[^:]";
            String strEmpty = address.replaceAll(regex, "");
            String strData = address.replaceAll(":", "");

            String strOk = "0123456789ABCDEF" + ":";
            boolean failed = false;
            String s1 = address.toUpperCase();
            for (int i = 0; i < s1.length(); i++) {
                if (strOk.indexOf(s1.charAt(i)) == -1) failed = true;
            }
            if (failed) resp = 1;
            else if (strEmpty.length() == 5 && strData.length() == 12) resp = 3;
            else if (strEmpty.length() == 0 && strData.length() == 12) resp = 3;
            else resp = 2;
        }
        return resp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the active time and redraws, so the screen matches any state changed while the
        // activity was paused.
        AppUtils.saveActiveTime(prefs);
        updateView();
    }

    /**
     * Only RESULT_CANCELED ends the activity. Any other reply to the enable prompt continues with
     * the same steps as the success branch of startConnection: step 3, the timer restarted, the
     * address and flags saved, and the service started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Трактуем результат включения Bluetooth адаптера
        if (requestCode == REQUEST_ENABLE_BT) {
            // пользователь не позволил включить Bluetooth, завершение работы
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
                return;
            } else {
                screenStep = 3;
                updateView();
                testTimer.cancel();
                tickCount = 0;
                testTimer.start();
                prefsEditor.putString("miband2_temp_device", formatAddress(addressText.getText().toString()));
                prefsEditor.putBoolean("mb2_single_get", true);
                prefsEditor.putBoolean("mb2_setup", true);
                prefsEditor.apply();
                Intent i = new Intent(this, BluetoothService.class);
                if (Build.VERSION.SDK_INT < 26) {
                    startService(i);
                    AppUtils.logMessage("BluetoothScan", "start BluetoothService");
                } else {
                    startForegroundService(i);
                    AppUtils.logMessage("BluetoothScan", "start BluetoothService_F");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the whole wizard instead of stepping back.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both actions share one filter; the receiver is unregistered in onStop.
        if (receiver != null) {
            IntentFilter iFilter = new IntentFilter("MiBand2_intent");
            iFilter.addAction("HttpBluetoothScanActivity");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, iFilter);
        }

    }

    @Override
    protected void onStop() {
        // Отключаем приёмник сообщений

        if (receiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Hardware back walks back through the wizard steps; it closes the activity only on steps
        // 0 and 2 and does nothing on step 6.
        goBack();
    }
}
