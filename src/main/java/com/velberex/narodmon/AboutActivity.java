/*
 * Shows the About screen: the app version text, plus buttons that open pages of the project site
 * in a browser. The links carry the app language as the lang query parameter. One button shows a
 * release-notes dialog, which gets a beta note when AppUtils reports a multi-dot version. A
 * summary panel and a privacy panel share the screen. A static flag records which panel is
 * visible, and both the Up arrow and the Back button use it to either close the activity or switch
 * back to the summary. onCreate also records the active time in the default preferences.
 */
package com.velberex.narodmon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it. onCreate sets it to true. When it is true, Up and Back
     * finish the activity; when it is false, they restore the summary panel instead.
     */
    private static boolean summaryVisible = true;
    /**
     * Holds "ru" only until onCreate replaces it with AppUtils.getAppLanguage. The click handlers
     * read it when the user clicks, so they pick up the replaced value.
     */
    private String language = "ru";
    private ScrollView summaryView;
    private LinearLayout privacyView;

    /**
     * Wraps the base context with LocaleContextWrapper before any resources are resolved, so the
     * strings looked up in onCreate come from the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that the layout inflates with the chosen theme.
        AppUtils.applyTheme(this, false);
        Resources res = getResources();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(res.getString(R.string.abAboutTitle));
            AppUtils.applyToolbarColor(this, actionBar, null);
        }

        setContentView(R.layout.activity_about);
        language = AppUtils.getAppLanguage(this);

        TextView version = findViewById(R.id.abVersion);
        version.setText(AppUtils.getAboutText(this));

        Button abPrivacyButton = findViewById(R.id.abBtnPrivacy);
        Button abAboutButton = findViewById(R.id.abBtnAboutProject);
        Button abRulesButton = findViewById(R.id.abBtnRules);
        Button abAboutReleaseButton = findViewById(R.id.abBtnWhatNew);

        summaryView = findViewById(R.id.abSummary);
        privacyView = findViewById(R.id.abPrivacy);
        // Every new screen starts on the summary panel, with the privacy panel removed from
        // layout, and the flag is kept in step with that state.
        summaryView.setVisibility(View.VISIBLE);
        privacyView.setVisibility(View.GONE);
        summaryVisible = true;

        abAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webAbout = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sensormap.example/?lang="
                        + language + "#about"));
                // If no app can handle ACTION_VIEW, the exception is swallowed and the click does
                // nothing.
                try {
                    startActivity(webAbout);
                } catch (ActivityNotFoundException ex) {
                }
            }
        });

        abRulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webAbout = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sensormap.example/?lang="
                        + language + "#rules"));
                try {
                    startActivity(webAbout);
                } catch (ActivityNotFoundException ex) {
                }
            }
        });

        abPrivacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent privacyPolicy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sensormap.example/?lang="
                        + language + "#privacy"));
                try {
                    startActivity(privacyPolicy);
                } catch (ActivityNotFoundException ex) {
                }
            }
        });
        abAboutReleaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                AlertDialog.Builder whatnewDialog = new AlertDialog.Builder(AboutActivity.this);
                whatnewDialog.setTitle(R.string.mpDialogHistoryTitle);
                // The message is built from the version text, then the optional beta line, then
                // the release notes, with the parts separated by newlines.
                message = AppUtils.getAboutText(AboutActivity.this) + "\n";
                if (AppUtils.isVersionMultiDots())
                    message = message + AboutActivity.this.getResources().getString(R.string.thisBeta) + "\n";
                message = message + AboutActivity.this.getResources().getString(R.string.AppNew);
                whatnewDialog.setMessage(message);

                whatnewDialog.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                whatnewDialog.setCancelable(true);
                // show() is guarded so that a failure to show the dialog is only logged and does
                // not crash the screen.
                try {
                    whatnewDialog.show();
                } catch (Exception ex) {
                    AppUtils.logMessage("AboutActivity", "error show ver dialog");
                }
            }
        });

        // Records the time of this visit in the default shared preferences through AppUtils.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppUtils.saveActiveTime(prefs);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the action bar Up arrow. setDisplayHomeAsUpEnabled in onCreate
        // turned it on.
        if (id == android.R.id.home) {
            if (summaryVisible) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                summaryView.setVisibility(View.VISIBLE);
                privacyView.setVisibility(View.GONE);
                summaryVisible = true;
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When the privacy panel is showing, Back swaps back to the summary and does not leave the
        // screen.
        if (summaryVisible) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            super.onBackPressed();
        } else {
            summaryView.setVisibility(View.VISIBLE);
            privacyView.setVisibility(View.GONE);
            summaryVisible = true;
        }
    }
}
