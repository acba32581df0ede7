/*
 * Shows the morning-notification settings and lets the user pick the sensor those settings use.
 * Tapping the sensor entry opens MainActivity for a result. onActivityResult accepts the returned
 * sensor only if it is a type 1 device, and stores its JSON under "morning_id". updateSummaries
 * rebuilds the hour-range and sensor summaries from the shared preferences. It runs after a
 * result, on create, on resume and whenever a preference changes while the fragment is resumed.
 * The context captured in onAttach gates the setup in onCreate; without it prefs stays null and
 * updateSummaries does nothing.
 */
package com.velberex.narodmon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MorningPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;
    /**
     * Set in onAttach, which runs before onCreate; if it is still null there, prefs is never
     * assigned and later methods skip their work.
     */
    private Context context;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancel, leaves the stored sensor unchanged, but the
        // summaries are still refreshed below.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && context != null) {
                String sensor = data.getStringExtra("new_sensor");
                // Starts true, so a missing or empty extra, unparsable JSON or a device of another
                // type all end in the toast.
                boolean wrongSensor = true;
                if (sensor != null && !sensor.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(sensor);
                        DeviceItem device = DeviceListParser.fromJson(json);
                        // only devices of type 1 are accepted as the morning sensor
                        if (device.type == 1) {
                            wrongSensor = false;
                            // The whole object is stored, re-serialized, so updateSummaries can
                            // later rebuild both name and ID from it.
                            prefs.edit().putString("morning_id", json.toString()).apply();
                        }
                    } catch (JSONException e) {
                    }
                }
                if (wrongSensor) {
                    AppUtils.showToast(context, getResources().getString(R.string.spMorningWrongSensor));
                }
            }
        }
        updateSummaries();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_morning);
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Preference dummySwitch = findPreference("morning_dummy_sensor");
            if (dummySwitch != null) {
                dummySwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The extra morning = 1 goes to MainActivity, and the chosen sensor comes
                        // back through onActivityResult with request code 0.
                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra("morning", 1);
                        startActivityForResult(i, 0);
                        // Returning false reports the click as not consumed by this listener.
                        return false;
                    }
                });
            }
        }
        updateSummaries();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (context == null) {
            return;
        }
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        // Restyles the preference list's divider with the theme's div_color and the
        // pref_div_height dimension.
        ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        if (lv != null) {
            lv.setDivider(new ColorDrawable(AppUtils.getThemeColor(context, R.attr.div_color)));
            lv.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.pref_div_height));
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // Both overloads are kept so context is set whichever one the platform calls.
        context = c;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        context = a.getApplicationContext();
    }

    private void updateSummaries() {
        if (prefs == null) {
            return;
        }
        Preference hoursPref = findPreference("morning_hour");
        if (hoursPref != null) {
            int from = prefs.getInt("morning_hour", 7);
            // The range is always two hours and wraps past midnight: a stored 22 gives 24, which
            // becomes 0, so the summary reads "22:00 - 00:00".
            int to = from + 2;
            if (to > 23) {
                to -= 24;
            }
            hoursPref.setSummary(String.format(Locale.US,"%02d", from) + ":00 - " + String.format(Locale.US, "%02d", to) + ":00");
        }
        Preference dummySwitch = findPreference("morning_dummy_sensor");
        if (dummySwitch != null) {
            String sensor = prefs.getString("morning_id","");
            // With nothing stored, the summary from the XML is left in place; only unparsable JSON
            // switches it to the not-set text.
            if (!sensor.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(sensor);
                    DeviceItem device = DeviceListParser.fromJson(json);
                    dummySwitch.setSummary(device.name + ", ID = " + device.itemId);
                } catch (JSONException e) {
                    dummySwitch.setSummary(R.string.spMorningSensorNotSet);
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts to any key, not only the two shown here, because updateSummaries rereads both
        // values each time.
        updateSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (prefs != null) {
            // The listener is only registered while the fragment is resumed and is removed in
            // onPause, so off-screen changes are caught by the updateSummaries call below.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
        updateSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
