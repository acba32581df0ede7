/*
 * Shows MorningPrefsFragment in the nested container under a themed, locale-wrapped action bar
 * titled with the good-morning string. Pressing Up finishes with RESULT_OK if the static
 * PreferenceSettingsFragment.settingsChanged flag is set, otherwise with RESULT_CANCELED. System
 * Back is not overridden, so it finishes with Android's default result, RESULT_CANCELED.
 */
package com.velberex.narodmon;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

public class PrefMorningActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);
        setContentView(R.layout.activity_nested_pref);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            AppUtils.applyToolbarColor(this, actionBar, null);
            actionBar.setTitle(R.string.spGoodMorningTitle);
        }

        // Display the fragment as the main content.
        Fragment newFragment;

        // The fragment is created and put in place on every onCreate, including when the activity
        // is rebuilt.
        newFragment = new MorningPrefsFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.nested_container, newFragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The result depends on a static flag shared with PreferenceSettingsFragment, so it
            // reflects changes made anywhere in the process since that flag was last set.
            if (!PreferenceSettingsFragment.settingsChanged)
                setResult(RESULT_CANCELED);
            else
                setResult(RESULT_OK);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
