/*
 * Edits one saved command, either a new one or one loaded by id from shared preferences, through a
 * type button, device and sensor pickers, a name field and a value field. Every edit lands in the
 * static cmdState, which outlives a recreated activity. onCreate fills it from the intent extras,
 * and each click handler changes it and then calls updateViews to redraw captions and row
 * visibility from it. On OK, validateAndSave checks the fields in a fixed order, copies them into
 * cmdState and stores it through CommandHelper.addCommand; the code it returns picks the toast.
 * The device and sensor lists arrive as JSON extras.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EditCmdActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Id of the command being edited, or -1 for a new one. Being static, it keeps its last value
     * when a later start carries no extras.
     */
    private static int editId = -1;
    /**
     * Single working copy of the command, shared by every instance of this activity. All listeners
     * and both helper methods read and write it directly, so it carries unsaved edits across
     * recreation.
     */
    private static Command cmdState = new Command();
    /**
     * Both lists are parsed from the "dev" and "sensors" extras in onCreate. The pickers and
     * validateAndSave index into them, so they must not change while a dialog is open.
     */
    private static List<DeviceItem> devices = new ArrayList<>();
    private static List<DeviceItem> sensors = new ArrayList<>();
    /**
     * Becomes true after the first onCreate in the process and stays true. Together with a
     * non-null savedInstanceState it tells onCreate to keep cmdState rather than reset or reload
     * it.
     */
    private static boolean stateLoaded = false;
    /**
     * Values of cmdState.cmdType. The toggle type is written as the literal 1 in every switch and
     * check below.
     */
    private final int typeSimple = 0;
    private final int typeHttp = 2;
    private final int typeThird = 3;
    private final int typeFourth = 4;
    private final int typeFifth = 5;
    private Button typeButton;
    private Button deviceButton;
    private Button sensorButton;
    private EditText nameInput;
    private EditText valueInput;
    private TextView captionView;
    private TableRow sensorRow;
    private TableRow deviceRow;
    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before it is attached, so resources looked up later in this
        // activity resolve through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * With updateOnly true, the value field's text is copied into cmdState. With false, cmdState
     * is pushed into the fields. A non-empty name field always wins over cmdState.cmdName.
     */
    private void updateViews(boolean updateOnly) {
        // Reused, first for the device caption and then for the sensor caption.
        String sn = "";
        if (!nameInput.getText().toString().isEmpty())
            cmdState.cmdName = nameInput.getText().toString();
        if (updateOnly) {
            cmdState.command = valueInput.getText().toString();
        } else {
            if (cmdState.command != null) {
                valueInput.setText(cmdState.command);
                // The name field is filled from cmdState only while it is empty, so a name already
                // typed is not overwritten.
                if (nameInput.getText().toString().isEmpty()) nameInput.setText(cmdState.cmdName);
            } else
                valueInput.setText("");
        }

        // Device caption has three forms. With a name it reads "name\r\nID n", e.g. "Home\r\nID
        // 42". With no name but a known id it reads "ID 42". When devId is -1 it shows the
        // select prompt.
        if (cmdState.devName.equals(""))
            if (cmdState.devId != -1)
                sn = "ID " + Integer.toString(cmdState.devId);
            else sn = getResources().getString(R.string.ceCmdSelDeviceCaption);
        else
            sn = cmdState.devName + "\r\nID " + Integer.toString(cmdState.devId);

        deviceButton.setText(sn);

        // Chooses the type label, the value hint and which rows are visible. Any type not matched
        // here is drawn like the simple type.
        switch (cmdState.cmdType) {
            case typeSimple:
                valueInput.setVisibility(View.VISIBLE);
                captionView.setVisibility(View.VISIBLE);
                typeButton.setText(R.string.ceCmdSimple);
                valueInput.setHint(R.string.ceCmdStringHint);
                sensorRow.setVisibility(View.GONE);
                deviceRow.setVisibility(View.VISIBLE);
                break;
            // The HTTP type hides both the device and the sensor rows and shows the value field
            // with the name hint.
            case typeHttp:
                valueInput.setVisibility(View.VISIBLE);
                captionView.setVisibility(View.VISIBLE);
                typeButton.setText(R.string.ceCmdHttp);
                valueInput.setHint(R.string.ceCmdNameHint);
                sensorRow.setVisibility(View.GONE);
                deviceRow.setVisibility(View.GONE);
                break;
            // Toggle type: the sensor row is shown and the free-text value is hidden. This case
            // requires command and metrics to be non-null.
            case 1:
                typeButton.setText(R.string.ceCmdToggle);
                valueInput.setVisibility(View.GONE);
                captionView.setVisibility(View.GONE);
                sensorRow.setVisibility(View.VISIBLE);
                deviceRow.setVisibility(View.VISIBLE);

                // restore value and output
                if (cmdState.command.isEmpty() && !cmdState.metrics.isEmpty()) {
                    cmdState.command = cmdState.metrics;
                }
                break;
            default:
                valueInput.setVisibility(View.VISIBLE);
                captionView.setVisibility(View.VISIBLE);
                typeButton.setText(R.string.ceCmdSimple);
                valueInput.setHint(R.string.ceCmdStringHint);
                sensorRow.setVisibility(View.GONE);
                deviceRow.setVisibility(View.VISIBLE);
                break;
        }

        // Runs after the switch, so a command restored in the toggle case reaches the field. An
        // empty or null command never clears the field here.
        if (!updateOnly && cmdState.command != null && !cmdState.command.isEmpty())
            valueInput.setText(cmdState.command);

        // Unlike devId, which uses -1 for "none", sensorId uses 0. For example, an empty name with
        // sensorId 7 gives "ID 7", and 0 gives the select prompt.
        if (cmdState.sensorName.equals(""))
            if (cmdState.sensorId != 0)
                sn = "ID " + Integer.toString(cmdState.sensorId);
            else sn = getResources().getString(R.string.ceCmdSelSensorName);
        else
            sn = cmdState.sensorName + "\r\nID " + Integer.toString(cmdState.sensorId);

        sensorButton.setText(sn);
    }

    /**
     * Returns 0 on success. Otherwise it returns the first failing check in this order: 1 empty
     * name, 2 empty value, 3 no device, 4 toggle type without a sensor. A 5 means addCommand
     * returned false. Nothing is stored unless every check passes.
     */
    private int validateAndSave() {
        int result = 0;

        if (nameInput.getText().toString().equals("")) return 1;
        if (valueInput.getText().toString().equals("")) return 2;
        if (cmdState.devId == -1) return 3;
        if (cmdState.cmdType == 1 && cmdState.sensorId == 0) return 4;

        String cm = valueInput.getText().toString();

        if (cmdState.cmdType == 1) {
            // lastState takes the current reading of the chosen sensor, truncated to int. If
            // several items match, the last one wins. If none match, lastState is left unchanged.
            for (int i = 0; i < sensors.size(); i++) {
                if (sensors.get(i).itemId == cmdState.sensorId) {
                    cmdState.lastState = (int) sensors.get(i).value;
                }
            }

            cm = CommandHelper.textBeforeEquals(cm);

            valueInput.setText(cm);
        }

        // Both fields are copied right before saving, so text entered without a key event still
        // reaches cmdState.
        cmdState.cmdName = nameInput.getText().toString();
        cmdState.command = valueInput.getText().toString();

        // The whole cmdState is handed over, including its id, which is -1 for a new command and
        // the loaded id when editing.
        boolean saveResult = CommandHelper.addCommand(prefs, cmdState);

        if (!saveResult) result = 5;

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate and before setContentView, so the layout
        // inflates with it.
        AppUtils.applyTheme(this, false);
        final Resources r = getResources();
        android.support.v7.app.ActionBar b = getSupportActionBar();
        if (b != null) {
            b.setDisplayHomeAsUpEnabled(true);
            b.setTitle(r.getString(R.string.ceTitle));
            AppUtils.applyToolbarColor(this, b, null);
        }

        setContentView(R.layout.activity_edit_cmd);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        typeButton = (Button) findViewById(R.id.ceCmdBtnType);
        deviceButton = (Button) findViewById(R.id.ceCmdBtnDevice);
        sensorButton = (Button) findViewById(R.id.ceCmdBtnSensor);
        nameInput = (EditText) findViewById(R.id.ceCmdName);
        valueInput = (EditText) findViewById(R.id.ceCmdString);
        captionView = (TextView) findViewById(R.id.ceCmdCaption);
        sensorRow = (TableRow) findViewById(R.id.ceSensorLayout);
        deviceRow = (TableRow) findViewById(R.id.ceDeviceLayout);

        Intent intent = getIntent();
        int prefType = 0;
        Bundle extras = intent.getExtras();
        // Without extras, editId, devices and sensors keep the static values left by an earlier
        // instance.
        if (extras != null) {
            editId = extras.getInt("id", -1);
            devices = DeviceListParser.listFromJson(extras.getString("dev", ""));
            sensors = DeviceListParser.listFromJson(extras.getString("sensors", ""));
            prefType = extras.getInt("prefType", 0);
        }
        // True only when the activity is recreated with saved state after a load in this process.
        // In that case cmdState, including unsaved edits, is kept as it is.
        boolean keepState = savedInstanceState != null && stateLoaded;
        // A new command starts from fixed defaults. Its type comes from the "prefType" extra (0
        // when missing), and lastState starts at -9997.
        if (!keepState && editId == -1) {
            cmdState.id = -1;
            cmdState.cmdName = "";
            cmdState.lastState = -9997;
            cmdState.cmdType = prefType;
            cmdState.widgetId = 0;
            cmdState.command = "";
            cmdState.devName = "";
            cmdState.sensorName = "";
            cmdState.sendTime = 0;
            cmdState.status = 0;
            cmdState.metrics = "";
            // With exactly one device it is preselected. Otherwise devId stays -1 until the
            // user picks one.
            if (devices.size() == 1) {
                cmdState.devId = devices.get(0).deviceId;
                cmdState.devName = devices.get(0).name;
            } else
                cmdState.devId = -1;

            cmdState.sensorId = 0;
            cmdState.lastError = 0;
        } else if (!keepState) {
            // When editing, the stored command replaces the cmdState object entirely, and nothing
            // from any earlier edit carries over.
            cmdState = CommandHelper.getCommandById(prefs, editId);
        }
        stateLoaded = true;

        // false pushes cmdState into the fields rather than reading them back.
        updateViews(false);

        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The type button flips between simple and toggle. Toggle, HTTP and any other type
                // all return to simple, clearing the sensor and the command.
                switch (cmdState.cmdType) {
                    case typeSimple:
                        // With an empty sensor list the click leaves the type unchanged and only
                        // redraws.
                        if (sensors.size() > 0) {
                            cmdState.cmdType = 1;

                            List<DeviceItem> singleOutput = new ArrayList<>();
                            // Only items of type 10 are candidates here. Unlike the two dialogs
                            // below, they are not filtered by the selected device.
                            for (int i = 0; i < sensors.size(); i++)
                                if (sensors.get(i).type == 10)
                                    singleOutput.add(sensors.get(i));

                            // A sole candidate is preselected. If it has a gpio value, that value
                            // plus "=1" becomes the command; for example, gpio "g2" gives "g2=1".
                            // waitState starts equal to the current reading.
                            if (singleOutput.size() == 1) {
                                AppUtils.logMessage("EditCmdActivity", "single sensor");
                                cmdState.sensorId = singleOutput.get(0).itemId;
                                cmdState.sensorName = singleOutput.get(0).name;
                                cmdState.lastState = (int) singleOutput.get(0).value;
                                cmdState.waitState = cmdState.lastState;
                                if (singleOutput.get(0).gpio != null) {
                                    cmdState.metrics = singleOutput.get(0).gpio;
                                    cmdState.command = cmdState.metrics + "=1";
                                    valueInput.setText(cmdState.command);
                                } else
                                    AppUtils.logMessage("EditCmdActivity", "sensor " + singleOutput.get(0).name + " have not gpio");
                            } else {
                                AppUtils.logMessage("EditCmdActivity", "several or not sensors");
                                cmdState.sensorId = 0;
                                cmdState.sensorName = "";
                                cmdState.command = singleOutput.size() == 0 ? valueInput.getText().toString() : "";
                                valueInput.setText(cmdState.command);
                            }

                            if (singleOutput.size() == 0) {
                                AppUtils.logMessage("EditCmdActivity", "no sensors");
                                cmdState.cmdType = typeSimple;
                            }
                        }
                        break;
                    case 1:
                        cmdState.cmdType = typeSimple;
                        cmdState.sensorId = 0;
                        cmdState.sensorName = "";
                        cmdState.command = "";
                        valueInput.setText(cmdState.command);
                        break;
                    case typeHttp:
                        cmdState.cmdType = typeSimple;
                        cmdState.sensorId = 0;
                        cmdState.sensorName = "";
                        cmdState.command = "";
                        valueInput.setText(cmdState.command);
                        break;
                    default:
                        cmdState.cmdType = typeSimple;
                        cmdState.sensorId = 0;
                        cmdState.sensorName = "";
                        cmdState.command = "";
                        valueInput.setText(cmdState.command);
                        break;
                }

                // false pushes the new type and command into the views.
                updateViews(false);
            }
        });

        deviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(EditCmdActivity.this);
                // With no devices, a dialog offers a neutral button that opens a page in the
                // browser. show() is wrapped in try, so a failure is logged and not thrown.
                if (devices.size() == 0) {
                    b.setTitle(R.string.ecNoDevices);
                    b.setMessage(R.string.ecNoDevicesMessage);
                    b.setNeutralButton(R.string.ecNoDevicesNeutralBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AppUtils.openPageInBrowser(EditCmdActivity.this, "#mysens");
                            dialog.dismiss();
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
                        AppUtils.logMessage("EditCmdActivity", "error show device dialog");
                    }

                } else {
                    b.setTitle(R.string.ceCmdSelDeviceCaption);
                    String[] items = new String[devices.size()];

                    for (int i = 0; i < devices.size(); i++)
                        items[i] = devices.get(i).name;

                    b.setSingleChoiceItems(items, -1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    // Picking a device also preselects its sensor when exactly one
                                    // type-10 item belongs to that device.
                                    cmdState.devId = devices.get(i).deviceId;
                                    cmdState.devName = devices.get(i).name;

                                    List<DeviceItem> singleOutput = new ArrayList<>();
                                    for (int s = 0; s < sensors.size(); s++)
                                        if (sensors.get(s).type == 10
                                                && sensors.get(s).deviceId == cmdState.devId)
                                            singleOutput.add(sensors.get(s));
                                    if (singleOutput.size() == 1) {
                                        cmdState.sensorId = singleOutput.get(0).itemId;
                                        cmdState.sensorName = singleOutput.get(0).name;
                                        cmdState.lastState = (int) singleOutput.get(0).value;
                                        cmdState.waitState = cmdState.lastState;
                                        if (singleOutput.get(0).gpio != null) {
                                            // Here the command is the bare gpio value, without the
                                            // "=1" that the type button appends.
                                            cmdState.command = singleOutput.get(0).gpio;
                                            cmdState.metrics = singleOutput.get(0).gpio;
                                            valueInput.setText(cmdState.command);
                                        }

                                    } else {
                                        AppUtils.logMessage("EditCmdActivity", "several sensor");
                                        cmdState.sensorId = 0;
                                        cmdState.sensorName = "";
                                        cmdState.command = "";
                                    }

                                    // updateViews(true) copies the field text back into
                                    // cmdState.command. A value set above only persists if it was
                                    // also written to valueInput.
                                    updateViews(true);
                                }
                            });

                    b.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK only reads the field back into cmdState. The selection itself was
                            // already applied when the item was tapped.
                            updateViews(true);
                        }
                    });

                    try {
                        b.show();
                    } catch (Exception e) {
                        AppUtils.logMessage("EditCmdActivity", "error show sensor dialog");
                    }
                }

            }
        });

        sensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A sensor can be chosen only after a device. The list holds only type-10 items of
                // that device.
                if (cmdState.devId == -1) {
                    AppUtils.showToast(EditCmdActivity.this, r.getString(R.string.spSelectDeviceFirst));
                } else {
                    List<DeviceItem> singleOutput = new ArrayList<>();
                    for (int s = 0; s < sensors.size(); s++)
                        if (sensors.get(s).type == 10 && sensors.get(s).deviceId == cmdState.devId)
                            singleOutput.add(sensors.get(s));
                    if (singleOutput.size() == 0) {
                        AppUtils.showToast(EditCmdActivity.this, r.getString(R.string.ecNoSupportedSensors));
                    } else {
                        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(EditCmdActivity.this);
                        b.setTitle(R.string.ceCmdSelSensorCaption);
                        String[] items = new String[singleOutput.size()];

                        for (int i = 0; i < singleOutput.size(); i++)
                            items[i] = singleOutput.get(i).name;

                        b.setSingleChoiceItems(items, -1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        // Choosing a sensor records its current reading, truncated
                                        // to int, as both lastState and waitState. When the sensor
                                        // has a gpio value, that value is copied into metrics,
                                        // command and the field.
                                        cmdState.sensorId = singleOutput.get(i).itemId;
                                        cmdState.sensorName = singleOutput.get(i).name;
                                        cmdState.lastState = (int) singleOutput.get(i).value;
                                        cmdState.waitState = cmdState.lastState;
                                        if (singleOutput.get(i).gpio != null) {
                                            cmdState.metrics = singleOutput.get(i).gpio;
                                            cmdState.command = singleOutput.get(i).gpio;
                                            valueInput.setText(cmdState.command);
                                        }
                                        updateViews(true);
                                    }
                                });

                        b.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                updateViews(true);
                            }
                        });

                        try {
                            b.show();
                        } catch (Exception e) {
                            AppUtils.logMessage("EditCmdActivity", "error show output dialog");
                        }
                    }

                }
            }
        });

        ((Button) findViewById(R.id.ceBtnOk))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only result 0 closes the screen. Every other code keeps the form open so
                        // it can be corrected.
                        int result = validateAndSave();

                        switch (result) {
                            case 0:
                                AppUtils.showToast(EditCmdActivity.this, getResources().getString(R.string.ceErrorOk));
                                EditCmdActivity.this.finish();
                                break;
                            case 1:
                                // Empty name
                                break;
                            case 2:
                                AppUtils.showToast(EditCmdActivity.this, getResources().getString(R.string.ceErrorNoCmd));
                                break;
                            case 3:
                                AppUtils.showToast(EditCmdActivity.this, getResources().getString(R.string.ceErrorNoDevice));
                                break;
                            case 4:
                                AppUtils.showToast(EditCmdActivity.this, getResources().getString(R.string.ceErrorNoSensor));
                                break;
                            case 5:
                                AppUtils.showToast(EditCmdActivity.this, "Pattern error");
                                break;
                        }
                    }
                });
        ((Button) findViewById(R.id.ceBtnCancel))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        EditCmdActivity.this.finish();
                    }
                });

        // Both key listeners mirror the field text into cmdState on each key event and return
        // false, so the event still reaches the field. They only see key events, which is why
        // updateViews and validateAndSave also read the fields directly.
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                cmdState.cmdName = nameInput.getText().toString();
                return false;
            }
        });

        valueInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                cmdState.command = valueInput.getText().toString();
                return false;
            }
        });

        // Uses the same default preferences that load and save the command.
        AppUtils.saveActiveTime(prefs);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes without saving. cmdState keeps the unsaved edits in the static field.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
