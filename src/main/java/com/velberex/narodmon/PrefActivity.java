/*
 * Hosts the main settings screen by showing SettingsFragment under a themed action bar, with the
 * base context wrapped by LocaleContextWrapper. When it is started with a non-negative "SCREEN"
 * int extra, it opens NestedPrefActivity with that value straight away. Back and Up both finish
 * with RESULT_OK.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class PrefActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);
        setContentView(R.layout.activity_pref);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_settings);
            AppUtils.applyToolbarColor(this, actionBar, null);
        }

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();

        // Если открываем Активность с указанием перейти на нужный экран, переходим на этот экран сразу
        Intent intent = getIntent();
        // The nested screen is opened only on a fresh start, not when the activity is rebuilt from
        // saved state, so rotating the device does not push NestedPrefActivity a second time.
        if (intent != null && savedInstanceState == null) {
            // A missing extra yields -1, which fails the check below, so no nested screen is
            // opened.
            int itemPos = intent.getIntExtra("SCREEN", -1);
            if (itemPos >= 0) {
                Intent prefsIntent = new Intent(this, NestedPrefActivity.class);
                prefsIntent.putExtra("SCREEN", itemPos);
                startActivity(prefsIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing because a result set after finish() does not reach
        // the caller.
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * recreate() runs attachBaseContext and onCreate again, so the locale wrapping and theme are
     * applied anew; this public method lets other code trigger that.
     */
    public void recreateActivity() {
        recreate();
    }
}
