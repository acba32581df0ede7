/*
 * A form where the user reports temperature, humidity, pressure and wind direction. sendReport
 * checks each field, builds a "weatherReport" JSON command with the last stored coordinates,
 * passes it to WeatherService in the "req" extra, and finishes. Cancel closes the form and may
 * open MainActivity. Both paths save the "ask_weather" checkbox, and attachBaseContext applies the
 * language chosen in settings.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    private EditText tempInput;
    private EditText humidInput;
    private EditText pressureInput;
    private Spinner windSpinner;
    private CheckBox askWeatherCheck;

    private boolean fromPin = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping before super makes every resource this activity loads use the language chosen
        // in settings.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the theme applies to the views inflated there.
        AppUtils.applyTheme(this, false);

        ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getResources().getString(R.string.weather_title));
            AppUtils.applyToolbarColor(this, ab,null);
        }

        setContentView(R.layout.activity_weather);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        tempInput = findViewById(R.id.waTempInput);
        humidInput = findViewById(R.id.waHumidInput);
        pressureInput = findViewById(R.id.waPressureInput);
        windSpinner = findViewById(R.id.waWindSpinner);
        askWeatherCheck = findViewById(R.id.waAskWeather);

        View buttonCancel = findViewById(R.id.waBtnCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        final View buttonSend = findViewById(R.id.waBtnSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });

        askWeatherCheck.setChecked(prefs.getBoolean("ask_weather",false));

        GoogleLocation.startLocationService(this);

        Intent intent = getIntent();
        if (intent != null){
            // Only an intent whose data string is exactly "from_pin" sets fromPin. onCancel uses
            // fromPin to decide whether to open MainActivity.
            fromPin = "from_pin".equals(intent.getDataString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onCancel();
            return true;
        } else if (id == R.id.menu_OK) {
            sendReport();
            return true;
        }
        return false;
    }

    private void sendReport(){
        // -9999.0 means "not given", and any value still equal to it is left out of the request.
        // At least one valid field must set hasValue, or nothing is sent.
        double temp = -9999.0;
        double humid = -9999.0;
        double pressure = -9999.0;
        double wind = -9999.0;
        boolean hasValue = false;

        String svalue;

        svalue = tempInput.getText().toString();
        if (!svalue.isEmpty()) {
            try {
                // The comma is replaced so "21,5" parses as 21.5. Text that cannot be parsed shows
                // a toast. An out-of-range number, or NaN, is dropped without any message.
                // Temperature must be strictly between -100 and 100.
                temp = Double.parseDouble(svalue.replaceAll(",", "."));
                if ((temp > -100.0) && (temp < 100.0)) hasValue = true; else temp = -9999.0;
            } catch (Exception e) {
                AppUtils.showToast(this, getResources().getString(R.string.waErrorValue));
                temp = -9999.0;
            }
        }

        svalue = humidInput.getText().toString();
        if (!svalue.isEmpty()) {
            try {
                humid = Double.parseDouble(svalue.replaceAll(",", "."));
                // Humidity accepts 0 to 100 inclusive.
                if ((humid >= 0.0) && (humid <= 100.0)) hasValue = true; else humid = -9999.0;
            } catch (Exception e) {
                AppUtils.showToast(this, getResources().getString(R.string.waErrorValue));
                humid = -9999.0;
            }
        }

        svalue = pressureInput.getText().toString();
        if (!svalue.isEmpty()) {
            try {
                pressure = Double.parseDouble(svalue.replaceAll(",", "."));
                // Pressure must be strictly between 300 and 1500.
                if ((pressure > 300.0) && (pressure < 1500.0)) hasValue = true; else pressure = -9999.0;
            } catch (Exception e) {
                AppUtils.showToast(this, getResources().getString(R.string.waErrorValue));
                pressure = -9999.0;
            }
        }

        int spnValue = windSpinner.getSelectedItemPosition();
        // Position 0 means no wind. Position p maps to (p-1)*45 degrees, so position 1 gives 0 and
        // position 3 gives 90.
        if (spnValue != 0){
            spnValue--;
            wind = spnValue * 45;
            hasValue = true;
        }

        if (hasValue){
            try {
                JSONObject obj = new JSONObject();
                obj.put("cmd","weatherReport");
                obj.put("uuid",AppUtils.getUuidHash(this));
                obj.put("api_key","YOUR_API_KEY");
                obj.put("lang",AppUtils.getAppLanguage(this));
                // These are the last coordinates stored in preferences. Both are 0.0 if none were
                // ever saved.
                obj.put("lat",AppUtils.getDouble(prefs,"prev_lat", 0.0));
                obj.put("lng",AppUtils.getDouble(prefs,"prev_lng", 0.0));

                if (temp != -9999.0) obj.put("temp", temp);
                if (humid != -9999.0) obj.put("humid", humid);
                if (pressure != -9999.0) obj.put("press", pressure);
                if (wind != -9999.0) obj.put("wind", wind);

                Intent intent = new Intent(WeatherActivity.this, WeatherService.class);
                intent.putExtra("req",obj.toString());
                // On API 26+ the service must call startForeground soon after this call, and
                // WeatherService does so on start.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                // The checkbox is saved and the form closes only after the request is handed off.
                // On a JSON error the activity stays open.
                prefs.edit().putBoolean("ask_weather",askWeatherCheck.isChecked()).apply();
                finish();
            } catch (JSONException e) {
                AppUtils.logMessage("WeatherActivity","json error in buttonOK");
            }
        }
        else{
            AppUtils.showToast(this, getResources().getString(R.string.waNoValues));
        }
    }

    private void onCancel(){
        prefs.edit().putBoolean("ask_weather",askWeatherCheck.isChecked()).apply();
        // The form opens MainActivity only when fromPin is set and "return_direction" is "0",
        // which is also its default. In every other case it just finishes.
        if (fromPin){
            // go back to the main screen
            String direction = prefs.getString("return_direction","0");
            if(direction.equals("0")){
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenu(menu);
        return true;
    }

    /**
     * The menu is rebuilt each time it is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        inflateMenu(menu);
        return true;
    }

    private void inflateMenu(Menu menu){
        // Clearing first stops onPrepareOptionsMenu from adding a second copy of the items that
        // onCreateOptionsMenu already inflated.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_ok, menu);
    }
}
