/*
 * Hosts one PreferenceSettingsFragment for a nested settings screen chosen by the "SCREEN" intent
 * extra, and sets the action bar title to match. When it closes, it returns RESULT_OK to its
 * caller if the fragment's static settingsChanged flag is set, and RESULT_CANCELED otherwise.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class NestedPrefActivity extends AppCompatActivity {
	private int screen;
	private ActionBar actionBar;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Every resource lookup in this activity goes through the context returned by
		// LocaleContextWrapper.wrap.
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}
	
	public void recreateActivity() {
		recreate();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		AppUtils.applyTheme(this, false);
		
		setContentView(R.layout.activity_nested_pref);
		
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true); // set home arrow ||<
			AppUtils.applyToolbarColor(this, actionBar, null);
		}
		
		Intent intent = getIntent();
		// A missing intent or extra leaves screen at 0, the list screen.
		if (intent != null)
			screen = intent.getIntExtra("SCREEN", 0);
		
		// set screen title
		switch (screen) {
			case 0:
				setActionBarTitle(R.string.spNestedList);
				break;
			case 1:
				setActionBarTitle(R.string.spNestedWidget);
				break;
			case 2:
				setActionBarTitle(R.string.spNestedLocation);
				break;
			case 3:
				setActionBarTitle(R.string.spNestedView);
				break;
			case 4:
				setActionBarTitle(R.string.spNestedSensors);
				break;
			case 5:
				setActionBarTitle(R.string.spMyTrackTitle);
				break;
			case 6:
				setActionBarTitle(R.string.spExtTitle);
				break;
		}
		
		// put PreferenceSettingsFragment into the container
		PreferenceSettingsFragment nestedFragment = new PreferenceSettingsFragment();
		Bundle setArgs = new Bundle();
		// The fragment receives the same screen number under its own "SCREEN" argument.
		setArgs.putInt("SCREEN", screen);
		nestedFragment.setArguments(setArgs);
		
		// replace() swaps out any fragment already in nested_container, such as one left after
		// recreate().
		getFragmentManager().beginTransaction().replace(R.id.nested_container, nestedFragment).commit();
	}
	
	private void setActionBarTitle(int resId) {
		if (actionBar != null)
			actionBar.setTitle(resId);
	}
	
	/**
	 * The home arrow below reports the same result, so both ways out tell the caller whether a
	 * setting changed.
	 */
	@Override
	public void onBackPressed() {
		// OK button do the same way
		if (!PreferenceSettingsFragment.settingsChanged)
			setResult(RESULT_CANCELED);
		else // settings changed
			setResult(RESULT_OK);
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			    // OK button do the same way
				if (!PreferenceSettingsFragment.settingsChanged)
					setResult(RESULT_CANCELED);
				else
					setResult(RESULT_OK);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
