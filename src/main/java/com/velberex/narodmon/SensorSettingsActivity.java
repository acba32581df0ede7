/*
 * Edits one sensor's calibration, passed in as a JSON string in the "sensor" extra, and returns
 * the edited JSON in the same extra with RESULT_OK. onCreate parses the extra into the sensor
 * field, fills the inputs and decides which rows are shown from the "from" mode. It also locks the
 * offset, unit and multiplier inputs unless the "vip" preference is true. The OK button and the OK
 * menu item both call saveSensor, which writes the inputs back into that same sensor object.
 * Delete clears values and returns them, while Cancel and Up return RESULT_CANCELED with no data.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorSettingsActivity extends AppCompatActivity {
	private EditText		minEdit;
	private EditText		maxEdit;
	private EditText		nameEdit;
	private EditText		unitEdit;
	private EditText		offsetEdit;
	private EditText		multEdit;
	/**
	 * Stays null until the "sensor" extra parses, and the Delete handler relies on that to tell
	 * whether there is anything to return.
	 */
	private Calibration sensor = null;
	/**
	 * Any value other than 0 hides the scale and unit rows, but only 0 and 1 change what Delete
	 * clears.
	 */
	private int             mode = 0; //0 - full sensor settings, 1 - min/max only
	private SharedPreferences prefs;


	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this, false);

        setContentView(R.layout.activity_sensor_settings);

		// Setup action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setTitle(getResources().getString(R.string.ssaTitle));
	        AppUtils.applyToolbarColor(this, actionBar, null);
		}

		TableRow multRow = (TableRow) findViewById(R.id.ssaMultRow);
		TableRow offsetRow = (TableRow) findViewById(R.id.ssaOffsetRow);
		TableRow unitRow = (TableRow) findViewById(R.id.ssaUnitRow);

		nameEdit = (EditText) findViewById(R.id.ssaNameText);
        maxEdit = (EditText) findViewById(R.id.ssaMaxYText);
        minEdit = (EditText) findViewById(R.id.ssaMinYText);
        multEdit = (EditText) findViewById(R.id.ssaMultText);
        offsetEdit = (EditText) findViewById(R.id.ssaOffsetText);
        unitEdit = (EditText) findViewById(R.id.ssaUnitText);
        Button okButton = (Button) findViewById(R.id.ssaBtnOk);
        TextView scaleTitle = (TextView) findViewById(R.id.ssaScaleTitle);
        TextView miscTitle = (TextView) findViewById(R.id.ssaMiscTitle);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without the "vip" key the default false applies, so the locked branch is taken.
        if (prefs.getBoolean("vip", false)) {
            // Unlock parameters for VIP users.
            offsetEdit.setEnabled(true);
            unitEdit.setEnabled(true);
            multEdit.setEnabled(true);
            scaleTitle.setCompoundDrawables(null, null, null, null);
            miscTitle.setCompoundDrawables(null, null, null, null);
        } else {
            // Lock VIP-only parameters.
            offsetEdit.setEnabled(false);
            unitEdit.setEnabled(false);
            multEdit.setEnabled(false);
            // The lock icon on both section titles is tinted with the theme's chart_line colour so
            // it matches the current theme.
            scaleTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.baseline_lock_black_18), null);
            miscTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.baseline_lock_black_18), null);
            int color = AppUtils.getThemeColor(this, R.attr.chart_line);
            MainActivity.tintCompoundDrawables(scaleTitle, color);
            MainActivity.tintCompoundDrawables(miscTitle, color);
        }

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String sensorString = bundle.getString("sensor", "");
			mode = bundle.getInt("from", 0);
			// An empty or absent "sensor" string leaves nothing to save, so OK is disabled.
			if (!sensorString.isEmpty()){
				okButton.setEnabled(true);
				try {
					final JSONObject jsensor = new JSONObject(sensorString);
					sensor = new Calibration(jsensor);
					if (mode == 0) {
						multRow.setVisibility(View.VISIBLE);
						offsetRow.setVisibility(View.VISIBLE);
						unitRow.setVisibility(View.VISIBLE);
				    }else{
						multRow.setVisibility(View.GONE);
						offsetRow.setVisibility(View.GONE);
						unitRow.setVisibility(View.GONE);
					}
					// With id 0 no input is prefilled, so saving stores blank-field defaults.
					if (sensor.id != 0){
						// The name input's text is never set, only its hint, so pressing OK
						// without typing saves an empty name.
						if (!sensor.displayName.isEmpty()) {
							nameEdit.setHint(sensor.name);
						}
                        unitEdit.setText(sensor.unit);
						// defaultValue marks an unset bound. The "def_up" default is only a hint, so
						// leaving the field blank saves defaultValue again.
						if (sensor.upper != sensor.defaultValue) {
							maxEdit.setText(AppUtils.formatRoundedValue(sensor.upper, "1",  false));
						}else{
							// The caller's "def_up" value is shown only as a hint, and only when
							// it differs from defaultValue.
							double defValue = bundle.getDouble("def_up", sensor.defaultValue);
							if (defValue != sensor.defaultValue) {
								maxEdit.setHint(AppUtils.formatRoundedValue(defValue, "1", false));
							}
						}
						if (sensor.lower != sensor.defaultValue) {
			                minEdit.setText(AppUtils.formatRoundedValue(sensor.lower, "1",  false));
						}else{
							double defValue = bundle.getDouble("def_down", sensor.defaultValue);
							if (defValue != sensor.defaultValue) {
								minEdit.setHint(AppUtils.formatRoundedValue(defValue, "1", false));
							}
						}
						if (!sensor.displayName.isEmpty() && (actionBar != null)) {
							actionBar.setSubtitle(sensor.displayName);
						}
						// Offset 0 and multiplier 1 stay blank because saveSensor maps a blank
						// input back to those same values.
						if (sensor.offset != 0) {
							offsetEdit.setText(AppUtils.formatRoundedValue(sensor.offset, "1", false));
						}
						if (sensor.multiplier != 1) {
							multEdit.setText(AppUtils.formatRoundedValue(sensor.multiplier, "1", false));
						}
					}
				} catch (JSONException e) {
					//Ignore
				}
			} else {
				okButton.setEnabled(false);
			}
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveSensor();
				}
			});
		} else {
			okButton.setEnabled(false);
		}
		findViewById(R.id.ssaBtnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Cancel pressed
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.ssaBtnDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Delete pressed
				if (sensor == null){
					setResult(RESULT_CANCELED);
					finish();
				}else{
					// Mode 0 hands clearing to Calibration.reset, and mode 1 clears only the two
					// bounds; other modes clear neither.
					if (mode == 0) {
						sensor.reset();
					}else if (mode == 1){
						sensor.upper = sensor.defaultValue;
						sensor.lower = sensor.defaultValue;
					}
					// The name is set to "-" in every mode before the result is built.
					sensor.name = "-";
					Intent data = new Intent();
					JSONObject jres = sensor.toJson();
					// If toJson returns null, the result still carries RESULT_OK but has no
					// "sensor" extra.
					if (jres != null){
						data.putExtra("sensor", jres.toString());
					}
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
    }

	/**
	 * Blank fields map to defaults: bounds defaultValue, multiplier 1, offset 0, unit "".
	 */
	private void saveSensor(){
		try{
			// Fields are assigned in order, so a parse failure further down leaves the earlier
			// fields already changed on the sensor object.
			sensor.name = nameEdit.getText().toString();

			String aNum = maxEdit.getText().toString();
			// For example, an empty input gives upper = defaultValue, "12.5" gives 12.5, and "abc"
			// throws NumberFormatException.
			if (aNum.isEmpty()){
				sensor.upper = sensor.defaultValue;
			}else{
				sensor.upper = Double.parseDouble(aNum);
			}

			aNum = minEdit.getText().toString();
			if (aNum.isEmpty()){
				sensor.lower = sensor.defaultValue;
			}else{
				sensor.lower = Double.parseDouble(aNum);
			}

			aNum = multEdit.getText().toString();
			if (aNum.isEmpty()){
				sensor.multiplier = 1;
			}else{
				sensor.multiplier = Double.parseDouble(aNum);
			}

			aNum = offsetEdit.getText().toString();
			if (aNum.isEmpty()){
				sensor.offset = 0;
			}else{
				sensor.offset = Double.parseDouble(aNum);
			}

			aNum = unitEdit.getText().toString();
			if (aNum.isEmpty()){
				sensor.unit = "";
			}else{
				sensor.unit = aNum;
			}

			Intent data = new Intent();
			JSONObject jres = sensor.toJson();
			if (jres != null){
				data.putExtra("sensor", jres.toString());
			}
			setResult(RESULT_OK, data);
			finish();
		}catch (Exception e) {
			AppUtils.showToast(this, getResources().getString(R.string.ssaWrongValue));
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case android.R.id.home:
	        // Respond to the action bar's Up/Home button
	        setResult(RESULT_CANCELED);
	        finish();
	        return true;

		case R.id.menu_OK:
			// Save the sensor and close the activity.
			saveSensor();
			return true;

		}
        // Returning false leaves unhandled items to the default handling.
        return false;
	}



	@Override
    public boolean onCreateOptionsMenu(Menu mainMenu) {
		fillMenu(mainMenu);
		return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The menu is rebuilt each time it is prepared.
	    fillMenu(menu);
	    return true;
	}

	private void fillMenu(Menu mainMenu) {
		// Clearing first stops duplicate OK items when fillMenu runs again from
		// onPrepareOptionsMenu.
		mainMenu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_ok, mainMenu);
	}

}
