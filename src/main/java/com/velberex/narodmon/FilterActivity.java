/*
 * Lets the user pick which sensor types are shown and how the sensor list is sorted, storing every
 * choice in the default SharedPreferences. onCreate reads the "sensorsTypes" JSON array of objects
 * with "name" and "type", lists the names as checkable rows, and checks each row unless its type
 * id is in the "showTypes" array. It then restores the sort radios and option boxes. The "all" box
 * and the rows stay in step through setAllItemsChecked and updateAllCheck. Leaving by
 * up-navigation or back calls saveSettings, which writes unchecked types to "showTypes" plus the
 * sort options, and returns RESULT_OK.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends AppCompatActivity {

    /**
     * Row i stands for element i of the stored "sensorsTypes" array, both when loading and saving;
     * a checked row means that type is shown.
     */
    private ListView sensorList;
    private RadioButton distanceRadio;
    private RadioButton timeRadio;
    private RadioButton valueRadio;
    private RadioButton nameRadio;
    private RadioButton typeRadio;
    private CheckBox allCheck;
    private CheckBox reverseCheck;
    private CheckBox myUpCheck;
    private CheckBox favUpCheck;
    private CheckBox hideMyCheck;
    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so every resource lookup afterwards, including
        // the title and layout strings, goes through the wrapped context.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView because views take their theme attributes
        // when they are inflated.
        AppUtils.applyTheme(this, false);

        setContentView(R.layout.activity_filter);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setTitle(R.string.faTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
            AppUtils.applyToolbarColor(this, actionBar, null);
        }

        sensorList = findViewById(R.id.lvSort);

        reverseCheck = findViewById(R.id.faCheckReverse);
        myUpCheck = findViewById(R.id.faCheckMyUp);
        favUpCheck = findViewById(R.id.faCheckFavUp);
        hideMyCheck = findViewById(R.id.faHideMy);

        distanceRadio = findViewById(R.id.faRadioDistance);
        // Radio clicks go through setSortKind, which sets all five buttons by hand; codes are
        // distance 0, time 1, type 2, value 3, name 4, and getSortKind must map them back the same
        // way.
        distanceRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortKind(0);
            }
        });

        nameRadio = findViewById(R.id.faRadioName);
        nameRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortKind(4);
            }
        });

        valueRadio = findViewById(R.id.faRadioValue);
        valueRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortKind(3);
            }
        });

        timeRadio = findViewById(R.id.faRadioTime);
        timeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortKind(1);
            }
        });

        typeRadio = findViewById(R.id.faRadioType);
        typeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortKind(2);
            }
        });

        allCheck = findViewById(R.id.faCheckAll);
        allCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On click the box already holds its new state, so that state is copied to every
                // row.
                setAllItemsChecked(allCheck.isChecked());
            }
        });

        List<String> sensors = new ArrayList<>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty string means no type list is stored; the list then stays empty.
        String shortTypes = prefs.getString("sensorsTypes", "");

        if (!shortTypes.equals("")) {

            try {

                JSONArray arrShortTypes = new JSONArray(shortTypes);

                if (arrShortTypes.length() > 0) {

                    for (int i = 0; i < arrShortTypes.length(); i++) {

                        // A malformed element throws and ends the loop; names added before it stay
                        // in the list.
                        JSONObject jsonObj = arrShortTypes.getJSONObject(i);

                        sensors.add(jsonObj.getString("name"));
                    }
                }

            } catch (JSONException ignored) {
            }
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                R.layout.filter_item, sensors);

        // The adapter is attached before any row is checked, since setItemChecked works on
        // positions the adapter already holds.
        sensorList.setAdapter(arrayAdapter);

        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs after the tap has toggled the row, so the "all" box reflects the new count.
                updateAllCheck();
            }
        });

        if (!shortTypes.equals("")) {

            try {

                JSONArray arrShortTypes = new JSONArray(shortTypes);

                String hideTypes = prefs.getString("showTypes", "");

                // Stays null when "showTypes" is absent and is passed on as null.
                JSONArray arrHideTypes = null;

                if (!hideTypes.equals("")) {
                    arrHideTypes = new JSONArray(hideTypes);
                }

                if (arrShortTypes.length() > 0) {

                    for (int i = 0; i < arrShortTypes.length(); i++) {

                        JSONObject jsonObj = arrShortTypes.getJSONObject(i);

                        // Example: sensorsTypes [{type 1},{type 5}] with showTypes [5] leaves row
                        // 0 checked and row 1 unchecked, as long as notContainsId reports whether
                        // the id is absent.
                        sensorList.setItemChecked(i,
                                AppUtils.notContainsId(arrHideTypes, jsonObj.getInt("type")));
                    }
                }

            } catch (JSONException ignored) {
            }
        }

        updateAllCheck();

        // Default 0 selects distance sorting.
        setSortKind(prefs.getInt("sortKind", 0));
        myUpCheck.setChecked(prefs.getBoolean("sortMyUp", false));
        favUpCheck.setChecked(prefs.getBoolean("sortFavUp", false));
        reverseCheck.setChecked(prefs.getBoolean("sortInv", false));

        // The box means the opposite of the "my_in_all" flag, and saveSettings inverts it back.
        hideMyCheck.setChecked(!prefs.getBoolean("my_in_all", false));

        AppUtils.saveActiveTime(prefs);
    }

    /**
     * A code outside 0 to 4 changes no radio; if none ends up checked, getSortKind returns 0, so a
     * stored 7 is saved back as 0.
     */
    private void setSortKind(int sortKind) {

        switch (sortKind) {

            case 0:
                distanceRadio.setChecked(true);
                typeRadio.setChecked(false);
                valueRadio.setChecked(false);
                nameRadio.setChecked(false);
                timeRadio.setChecked(false);
                break;

            case 4:
                distanceRadio.setChecked(false);
                typeRadio.setChecked(false);
                valueRadio.setChecked(false);
                nameRadio.setChecked(true);
                timeRadio.setChecked(false);
                break;

            case 3:
                distanceRadio.setChecked(false);
                typeRadio.setChecked(false);
                valueRadio.setChecked(true);
                nameRadio.setChecked(false);
                timeRadio.setChecked(false);
                break;

            case 1:
                distanceRadio.setChecked(false);
                typeRadio.setChecked(false);
                valueRadio.setChecked(false);
                nameRadio.setChecked(false);
                timeRadio.setChecked(true);
                break;

            case 2:
                distanceRadio.setChecked(false);
                typeRadio.setChecked(true);
                valueRadio.setChecked(false);
                nameRadio.setChecked(false);
                timeRadio.setChecked(false);
                break;
        }
    }

    private int getSortKind() {

        // Checks run in the order value, time, type, name; distance is the fallback when none of
        // these is checked.
        if (valueRadio.isChecked()) {
            return 3;
        } else if (timeRadio.isChecked()) {
            return 1;
        } else if (typeRadio.isChecked()) {
            return 2;
        } else if (nameRadio.isChecked()) {
            return 4;
        } else {
            return 0;
        }
    }

    private void updateAllCheck() {

        switch (getCheckedState()) {
            // Both "none checked" and "some checked" clear the box; only a full selection sets it.
            case -1:
                allCheck.setChecked(false);
                break;

            case 0:
                allCheck.setChecked(false);
                break;

            case 1:
                allCheck.setChecked(true);
                break;
        }
    }

    private void setAllItemsChecked(boolean checked) {

        // The "all" box is not refreshed here, because its own click is the only caller and it
        // already shows the matching state.
        for (int i = 0; i < sensorList.getAdapter().getCount(); i++) {
            sensorList.setItemChecked(i, checked);
        }
    }

    // -1: nothing checked, 1: everything checked, 0: some checked
    private int getCheckedState() {

        int checkedCount = 0;

        for (int i = 0; i < sensorList.getAdapter().getCount(); i++) {

            if (sensorList.isItemChecked(i)) {
                checkedCount++;
            }
        }

        // With an empty list the count is 0 and this branch wins, so an empty list reports
        // "nothing checked" and not "everything".
        if (checkedCount == 0) {
            return -1;
        } else if (checkedCount == sensorList.getAdapter().getCount()) {
            return 1;
        } else {
            return 0;
        }
    }

    private void saveSettings() {

        // The type list is read again from prefs rather than from the adapter, relying on rows and
        // array indices still matching.
        String typeString = prefs.getString("sensorsTypes", "");

        SharedPreferences.Editor editor = prefs.edit();

        if (!typeString.equals("")) {

            try {

                JSONArray arrShortTypes = new JSONArray(typeString);

                JSONArray arrHide = new JSONArray();

                if (arrShortTypes.length() > 0) {

                    for (int i = 0; i < arrShortTypes.length(); i++) {

                        // Example: three types with row 1 unchecked stores only the type id of
                        // element 1, e.g. [5].
                        if (!sensorList.isItemChecked(i)) {
                            JSONObject jsonObj = arrShortTypes.getJSONObject(i);

                            arrHide.put(jsonObj.getInt("type"));
                        }
                    }

                    // Written only when the type array is non-empty and parses fully; otherwise
                    // the previous "showTypes" value is kept.
                    editor.putString("showTypes", arrHide.toString());
                    editor.apply();
                }

            } catch (JSONException ignored) {
            }
        }

        editor.putInt("sortKind", getSortKind());
        editor.putBoolean("sortMyUp", myUpCheck.isChecked());
        editor.putBoolean("sortFavUp", favUpCheck.isChecked());
        editor.putBoolean("sortInv", reverseCheck.isChecked());
        // Stored inverted so "my_in_all" is true when the hide box is cleared.
        editor.putBoolean("my_in_all", !hideMyCheck.isChecked());

        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The result is set and settings saved before finish, so the caller gets RESULT_OK
            // with the new preferences already applied.
            setResult(RESULT_OK);
            saveSettings();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed finishes the activity, so the result and the save must come first.
        setResult(RESULT_OK);
        saveSettings();
        super.onBackPressed();
    }
}
