/*
 * Shows a consent screen that needs both the terms box and the privacy box checked before OK can
 * be used. OK saves "user_agree_with_terms_and_policy" = true in the default shared preferences
 * and finishes with RESULT_OK. Cancel and any other way out finish with RESULT_CANCELED, because
 * that result is set first in onCreate. The two link labels open narodmon.ru pages in the app
 * language, and their compound drawables are tinted with the theme's chart_line color.
 */
package com.velberex.narodmon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class PrivacyPolicy extends android.support.v7.app.AppCompatActivity {
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * The "ru" default is replaced in onCreate by the app language and is put into both link URLs.
     */
    private String language = "ru";
    private CheckBox termsCheck, policyCheck;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_name));
            AppUtils.applyToolbarColor(this, actionBar, null);
        }

        setContentView(R.layout.activity_privacy_policy);
        // The result is set to cancelled up front, so Back or any exit other than a confirmed OK
        // reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        language = AppUtils.getAppLanguage(this);
        termsCheck = (CheckBox) findViewById(R.id.ppAgreeTermsCheck);
        policyCheck = (CheckBox) findViewById(R.id.ppAgreePolicyCheck);
        okButton = (Button) findViewById(R.id.ppOkButton);
        TextView ppReadTerms = (TextView) findViewById(R.id.ppReadTerms);
        TextView ppReadPolicy = (TextView) findViewById(R.id.ppReadPolicy);
        tintLinkDrawables(ppReadTerms);
        tintLinkDrawables(ppReadPolicy);

        ppReadTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is built at click time from the language field, and the fragment (#rules
                // or #privacy) picks the section. If no app can handle ACTION_VIEW, the exception
                // is caught and the click does nothing.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://narodmon.ru/?lang=" + language + "#rules"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {}
            }
        });

        ppReadPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://narodmon.ru/?lang="+language+"#privacy"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {}
            }
        });

        // Both checkboxes share updateOkButton, so the OK button's enabled state is recomputed
        // after every toggle. Until the first toggle, the button keeps the enabled state the
        // layout gives it.
        policyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateOkButton();
            }
        });
        termsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateOkButton();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkboxes are checked again on click, so consent is saved only when both
                // boxes are ticked, whatever the button's current enabled state.
                if (updateOkButton()) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrivacyPolicy.this);
                    // apply() writes the preference asynchronously, so finish() below does not
                    // wait for the disk write.
                    sharedPref.edit().putBoolean("user_agree_with_terms_and_policy", true).apply();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        View cancelButton = findViewById(R.id.ppCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Sets the OK button's enabled state and returns the same value. For example, terms checked
     * and policy unchecked disables the button and returns false.
     */
    private boolean updateOkButton() {
        if (termsCheck.isChecked() && policyCheck.isChecked()) {
            okButton.setEnabled(true);
            return true;
        } else {
            okButton.setEnabled(false);
            return false;
        }
    }

    private void tintLinkDrawables(TextView view) {
        int color = AppUtils.getThemeColor(this, R.attr.chart_line);
        Drawable[] result = view.getCompoundDrawables();
        // getCompoundDrawables returns four slots (left, top, right, bottom), and an empty slot is
        // null, hence the null check.
        for (Drawable drawable : result) {
            if (drawable != null) {
                // mutate() gives this view its own drawable state, so the color filter does not
                // spread to other views that use the same drawable resource.
                drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
