/*
 * Edits one alert on one sensor: its name, its trigger type (upper limit, lower limit, out of
 * range, in range), its threshold values, its sensor and an optional notification sound. The alert
 * lives in a static field, so it survives a recreated screen, and the sensor list arrives as JSON
 * in the launching intent. Listeners change the alert and then call updateViews, which redraws the
 * buttons and, depending on its flag, either pulls the text fields into the alert or pushes the
 * alert into them. The OK button runs validateAndSave, which parses the visible limits, stores the
 * alert through AlertHelper.addAlert and returns a code that the listener turns into a toast.
 */
package com.velberex.narodmon;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

public class EditAlertActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Static, so it outlives the activity instance. onCreate keeps it only when the screen is
     * rebuilt from saved state, and otherwise replaces it with a blank or stored alert.
     */
    private static AlertItem currentAlert;
    /**
     * Static and replaced only when the launch extras contain "sensors", so a launch without that
     * key reuses whatever list an earlier launch left here.
     */
    private static List<DeviceItem> sensors = new ArrayList<>();

    private SharedPreferences prefs;
    private EditText nameEdit;
    private EditText upEdit;
    private EditText lowEdit;
    private Button sensorButton;
    private Button typeButton;
    private TableRow upRow;
    private TableRow lowRow;
    private Button soundButton;

    /**
     * With the flag true, reads the name and limit fields into the alert. With it false, writes
     * the alert into those fields. In both cases it redraws the type, sound and sensor buttons and
     * shows only the limit rows the type needs.
     */
    private void updateViews(boolean less) {
        // alert type: 0 upper limit, 1 lower limit, 2 out of range, 3 in range
        switch (currentAlert.alertType) {
            case 0:
                typeButton.setText(R.string.eaTypeUp);
                lowRow.setVisibility(View.GONE);
                upRow.setVisibility(View.VISIBLE);
                break;
            case 1:
                typeButton.setText(R.string.eaTypeLow);
                lowRow.setVisibility(View.VISIBLE);
                upRow.setVisibility(View.GONE);
                break;
            case 2:
                typeButton.setText(R.string.eaTypeOutRange);
                lowRow.setVisibility(View.VISIBLE);
                upRow.setVisibility(View.VISIBLE);
                break;
            case 3:
                typeButton.setText(R.string.eaTypeInRange);
                lowRow.setVisibility(View.VISIBLE);
                upRow.setVisibility(View.VISIBLE);
                break;
            // An unknown type is drawn like an upper limit, but alertType itself is left
            // unchanged.
            default:
                typeButton.setText(R.string.eaTypeUp);
                lowRow.setVisibility(View.GONE);
                upRow.setVisibility(View.VISIBLE);
                break;
        }
        // An empty string, which onActivityResult stores when no tone is picked, counts the same
        // as null and shows the select-sound caption.
        if (currentAlert.sound != null && !currentAlert.sound.isEmpty()) {
            soundButton.setText(getSoundName(Uri.parse(currentAlert.sound)));
        } else {
            soundButton.setText(getResources().getString(R.string.faSelectSound));
        }
        if (less) {
            // Empty or unparsable fields keep the previous limit. Commas are not converted here,
            // so "12,5" is silently skipped now and parsed later by validateAndSave.
            currentAlert.name = nameEdit.getText().toString();

            try {
                String value = upEdit.getText().toString();
                if (!value.equals("")) {
                    currentAlert.upLevel = Double.parseDouble(value);
                }
            } catch (Exception ignore) {}

            try {
                String value = lowEdit.getText().toString();
                if (!value.equals("")) {
                    currentAlert.lowLevel = Double.parseDouble(value);
                }
            } catch (Exception ignore) {}
        } else {
            // Writes the stored values back into the fields, for example on first display, so
            // typed text is overwritten only in this direction.
            nameEdit.setText(currentAlert.name);
            lowEdit.setText(AppUtils.formatRoundedValue(currentAlert.lowLevel, "1", false));
            upEdit.setText(AppUtils.formatRoundedValue(currentAlert.upLevel, "1", false));
        }
        // A sensorId of 0 means no sensor is chosen, and validateAndSave refuses to save with code
        // 1.
        if (currentAlert.sensorId == 0) {
            sensorButton.setText(R.string.eaBtnSensorNoSensor);
            sensorButton.setMaxLines(1);
        } else {
            // A sensor named "Street" with id 123 gives the two-line caption "Street\r\nID = 123",
            // which is why maxLines goes up to 2.
            String caption = currentAlert.sensorName;
            caption += "\r\nID = " + Integer.toString(currentAlert.sensorId);
            sensorButton.setText(caption);
            sensorButton.setMaxLines(2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        AppUtils.applyTheme(this, false);
        Resources res = getResources();

        final android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(res.getString(R.string.eaPageTitle));
            AppUtils.applyToolbarColor(this, bar, null);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_edit_alert);

        nameEdit = findViewById(R.id.eaTextName);
        upEdit = findViewById(R.id.eaTextUp);
        lowEdit = findViewById(R.id.eaTextLow);
        Button okBtn = findViewById(R.id.eaBtnOk);
        Button cancelBtn = findViewById(R.id.eaBtnCancel);
        sensorButton = findViewById(R.id.eaBtnSelectSensor);
        typeButton = findViewById(R.id.eaBtnSelectType);
        lowRow = findViewById(R.id.eaLayoutLow);
        upRow = findViewById(R.id.eaLayoutUp);
        soundButton = findViewById(R.id.eaSelectSoundBtn);

        Bundle extras = getIntent().getExtras();

        // Start from a blank alert. The stored one replaces it below only when a valid id is
        // passed. A screen recreated with its state keeps the alert being edited.
        boolean keepAlert = savedInstanceState != null && currentAlert != null;
        if (!keepAlert)
            currentAlert = new AlertItem();

        TableRow soundSelectRow = findViewById(R.id.eaLayoutSound);
        // The sound row is made visible only for the "vip" preference or the "demo_user" login;
        // otherwise it keeps whatever visibility the layout gives it.
        if (prefs.getBoolean("vip", false) || prefs.getString("login", "").equals("demo_user")) {
            soundSelectRow.setVisibility(View.VISIBLE);
        }

        // On a rebuilt screen the kept alert is not overwritten by the extras again.
        if (extras != null && !keepAlert) {
            // A missing "id" gives -1, so the blank alert created above stays in place.
            int alertId = extras.getInt("id", -1);
            if (alertId >= 0) {
                currentAlert = AlertHelper.getAlertById(prefs, alertId);
                // A failed lookup, returned as null or as an alert whose id is -1, falls back to a
                // new blank alert rather than leaving the field null.
                if ((currentAlert == null) || (currentAlert.id == -1)) {
                    currentAlert = new AlertItem();
                }
            }
            // The "sensor_id" extra only fills an empty sensor and never replaces one that the
            // stored alert already has.
            if (currentAlert.sensorId == 0) {
                currentAlert.sensorId = extras.getInt("sensor_id", 0);
            }
            if (extras.containsKey("sensors")) {
                sensors = DeviceListParser.listFromJson(extras.getString("sensors"));
                if (currentAlert.sensorId != 0) {
                    // Copies the name and unit of the matching sensor. If no item matches, the
                    // name and unit stay as they were.
                    for (int i = 0; i < sensors.size(); i++) {
                        if (sensors.get(i).itemId == currentAlert.sensorId) {
                            currentAlert.sensorName = sensors.get(i).name;
                            currentAlert.sensorUnit = sensors.get(i).unit;
                            break;
                        }
                    }
                }
            }
        }

        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.widget.PopupMenu typePopupMenu = new android.support.v7.widget.PopupMenu(EditAlertActivity.this, v);
                typePopupMenu.inflate(R.menu.alert_type);
                typePopupMenu.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem affectedItem) {
                        // An unrecognised menu id leaves the type unchanged but still redraws.
                        if (affectedItem == null) return false;
                        switch (affectedItem.getItemId()) {
                            case R.id.eaItemTypeUp:
                                currentAlert.alertType = 0;
                                break;
                            case R.id.eaItemTypeLow:
                                currentAlert.alertType = 1;
                                break;
                            case R.id.eaItemTypeOutRange:
                                currentAlert.alertType = 2;
                                break;
                            case R.id.eaItemTypeInRange:
                                currentAlert.alertType = 3;
                                break;
                            default:
                                break;
                        }
                        // Passing true keeps whatever the user has typed, and also copies it into
                        // the alert before the limit rows are shown or hidden.
                        updateViews(true);
                        return true;
                    }
                });
                typePopupMenu.show();
            }
        });

        sensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(EditAlertActivity.this);
                builder.setTitle(R.string.ceCmdSelSensorCaption);

                // With no sensors the builder is discarded and only a toast appears.
                if (sensors.size() == 0) {
                    AppUtils.showToast(EditAlertActivity.this, "No sensors");
                    return;
                }

                String[] metrics = new String[sensors.size()];
                // -1 tells the dialog to preselect no item when the alert's sensor is not in the
                // list.
                int selected = -1;
                for (int i = 0; i < sensors.size(); i++) {
                    metrics[i] = sensors.get(i).name;
                    if ((currentAlert.sensorId != 0) && (currentAlert.sensorId == sensors.get(i).itemId)) {
                        selected = i;
                    }
                }

                builder.setSingleChoiceItems(metrics, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Tapping an item applies the choice at once and closes the dialog, so the
                        // OK button below only closes it and refreshes.
                        currentAlert.sensorId = sensors.get(item).itemId;
                        currentAlert.sensorName = sensors.get(item).name;
                        currentAlert.sensorUnit = sensors.get(item).unit;
                        dialog.dismiss();
                        updateViews(true);
                    }
                });

                builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateViews(true);
                    }
                });

                // A failure to show the dialog is only logged, and the alert stays unchanged.
                try {
                    builder.show();
                } catch (Exception e) {
                    AppUtils.logMessage("EditAlertActivity", "error show output dialog");
                }
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 5 is the value onActivityResult checks to recognise this picker's
                // reply.
                Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
                intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION );
                intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE, "Select tone" );
                // When a sound is stored, its URI is passed so the picker opens with that tone
                // marked.
                if (currentAlert.sound == null) {
                    intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null );
                } else {
                    intent.putExtra( RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentAlert.sound) );
                }
                EditAlertActivity.this.startActivityForResult( intent, 5);
            }
        });

        // Code 0 means saved, so the screen closes. Codes 1 to 4 show the matching error and keep
        // the screen open for correction.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int result = validateAndSave();
                switch (result) {
                    case 1: {
                        Resources res = getResources();
                        AppUtils.showToast(EditAlertActivity.this, res.getString(R.string.eaErrorSensor));
                        break;
                    }
                    case 2: {
                        Resources res = getResources();
                        AppUtils.showToast(EditAlertActivity.this, res.getString(R.string.eaErrorUpValue));
                        break;
                    }
                    case 3: {
                        Resources res = getResources();
                        AppUtils.showToast(EditAlertActivity.this, res.getString(R.string.eaErrorLowValue));
                        break;
                    }
                    case 4: {
                        Resources res = getResources();
                        AppUtils.showToast(EditAlertActivity.this, res.getString(R.string.eaErrorSave));
                        break;
                    }
                    case 0: {
                        Resources res = getResources();
                        AppUtils.showToast(EditAlertActivity.this, res.getString(R.string.ceErrorOk));
                        finish();
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        // Leaves without saving. The edits stay only in the static alert until the next fresh
        // launch replaces it.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Copies the name on every key event. Returning false lets the field still handle
                // the key.
                currentAlert.name = nameEdit.getText().toString();
                return false;
            }
        });

        // Fills the fields from the loaded or kept alert once all views and listeners are set up.
        updateViews(false);
        AppUtils.saveActiveTime(prefs);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or a cancelled picker leaves the sound as it was.
        if (resultCode == RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI );
            if (uri != null) {
                // A null picked URI is stored as an empty string, which updateViews shows as the
                // select-sound caption.
                currentAlert.sound = uri.toString();
            } else {
                currentAlert.sound = "";
            }

            updateViews(true);
        }
    }

    /**
     * Returns a readable name for a sound URI. A content URI is queried for its DISPLAY_NAME
     * column. If that gives nothing, the last path segment is used, and the placeholder is kept
     * only when neither works.
     */
    private String getSoundName(Uri uri) {
        final String WRONG_NAME = "SELECT SOUND";
        String result = WRONG_NAME;

        if (uri == null) {
            return result;
        }
        if ((uri.getScheme() != null) && (uri.getScheme().equals("content"))) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            // Any exception while reading the row leaves the placeholder. The cursor is closed in
            // finally either way.
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                }
            } catch (Exception ignore) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // For example, a path of "/audio/media/42" whose query gave no name becomes "42". A path
        // with no slash keeps the placeholder.
        if (result.equals(WRONG_NAME)) {
            // fall back to the last path segment
            String path = uri.getPath();
            if (path != null) {
                int cut = path.lastIndexOf('/');
                if (cut != -1) {
                    result = path.substring(cut + 1);
                }
            }
        }

        return result;
    }

    /**
     * Returns 0 on success, 1 when no sensor is chosen, 2 for a bad upper value, 3 for a bad lower
     * value, and 4 when AlertHelper.addAlert reports failure. The first problem found decides the
     * code.
     */
    private int validateAndSave() {
        int result = 0;

        // Pulls the name and any plain dot-formatted limits into the alert before they are
        // checked.
        updateViews(true);

        // The sensor check comes first, so an alert without a sensor gets code 1 even if its
        // limits are also invalid.
        if (currentAlert.sensorId == 0) {
            result = 1;
            return result;
        }
        // Only the limits that the chosen type uses are parsed. Commas become dots, so "12,5" is
        // read as 12.5, and an empty field keeps the earlier value.
        switch (currentAlert.alertType) {
            case 0:
                try {
                    String value = upEdit.getText().toString();
                    if (!value.equals("")) {
                        value = value.replace(',', '.');
                        currentAlert.upLevel = Double.parseDouble(value);
                    }
                } catch (Exception e) {
                    result = 2;
                    return result;
                }
                break;
            case 1:
                try {
                    String value = lowEdit.getText().toString();
                    if (!value.equals("")) {
                        value = value.replace(',', '.');
                        currentAlert.lowLevel = Double.parseDouble(value);
                    }
                } catch (Exception e) {
                    result = 3;
                    return result;
                }
                break;
            // For range types the lower field is checked first, so when both fields are invalid
            // the code is 3.
            case 2:
                try {
                    String value = lowEdit.getText().toString();
                    if (!value.equals("")) {
                        value = value.replace(',', '.');
                        currentAlert.lowLevel = Double.parseDouble(value);
                    }
                } catch (Exception e) {
                    result = 3;
                    return result;
                }
                try {
                    String value = upEdit.getText().toString();
                    if (!value.equals("")) {
                        value = value.replace(',', '.');
                        currentAlert.upLevel = Double.parseDouble(value);
                    }
                } catch (Exception e) {
                    result = 2;
                    return result;
                }
                break;
            case 3:
                try {
                    String value = lowEdit.getText().toString();
                    if (!value.equals("")) {
                        value = value.replace(',', '.');
                        currentAlert.lowLevel = Double.parseDouble(value);
                    }
                } catch (Exception e) {
                    result = 3;
                    return result;
                }
                try {
                    String value = upEdit.getText().toString();
                    if (!value.equals("")) {
                        value = value.replace(',', '.');
                        currentAlert.upLevel = Double.parseDouble(value);
                    }
                } catch (Exception e) {
                    result = 2;
                    return result;
                }
                break;
            default:
                break;
        }
        // Saving is attempted only after every visible field has parsed.
        if (AlertHelper.addAlert(prefs, currentAlert)) {
            return result;
        } else {
            result = 4;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without saving, like Cancel.
        if (item.getItemId() == android.R.id.home) {
            EditAlertActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
