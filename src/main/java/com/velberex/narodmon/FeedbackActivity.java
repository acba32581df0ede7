/*
 * Shows a feedback screen where every image and text row shares one click handler, this activity,
 * which routes by view id. Rows that send a message open SendMessageActivity with a "mode" extra
 * of 0, 1 or 2. The request row works only when the "vip" preference is true, and its text colour
 * reflects that flag. The link rows open fixed web pages through openUrl, which shows a toast when
 * no browser handles the link.
 */
package com.velberex.narodmon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class FeedbackActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);
        final Resources r = getResources();
        android.support.v7.app.ActionBar b = getSupportActionBar();
        if (b != null) {
            b.setDisplayHomeAsUpEnabled(true);
            b.setTitle(r.getString(R.string.fbTitle));
            AppUtils.applyToolbarColor(this, b, null);
        }
        setContentView(R.layout.activity_feedback);

        findViewById(R.id.fbImgSendAdmin).setOnClickListener(this);
        findViewById(R.id.fbTextSendAdmin).setOnClickListener(this);
        findViewById(R.id.fbImgSendReq).setOnClickListener(this);
        // The request row's text view is kept so it can be coloured after the vip check below.
        TextView tv = (TextView) findViewById(R.id.fbTextSendReq);
        tv.setOnClickListener(this);
        findViewById(R.id.fbImgSendDeveloper).setOnClickListener(this);
        findViewById(R.id.fbTextSendDeveloper).setOnClickListener(this);
        findViewById(R.id.fbImgSite).setOnClickListener(this);
        findViewById(R.id.fbTextSite).setOnClickListener(this);
        findViewById(R.id.fbImgVK).setOnClickListener(this);
        findViewById(R.id.fbTextVK).setOnClickListener(this);
        findViewById(R.id.fbImgRss).setOnClickListener(this);
        findViewById(R.id.fbTextRss).setOnClickListener(this);
        findViewById(R.id.fbImgTwitter).setOnClickListener(this);
        findViewById(R.id.fbTextTwitter).setOnClickListener(this);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // With vip set, the request text takes the theme's chart_line colour; otherwise it is
        // drawn gray. The colour is only set here, so a later change to the flag is not reflected
        // until the screen is recreated.
        if (pref.getBoolean("vip", false)) {
            tv.setTextColor(AppUtils.getThemeColor(this, R.attr.chart_line));
        } else {
            tv.setTextColor(Color.GRAY);
        }

        // Recorded once per creation, using the same default preferences.
        AppUtils.saveActiveTime(pref);
    }

    public void onClick(View view) {
        // Each image and its text fall through to the same case, so both act as one row.
        switch (view.getId()) {

            case R.id.fbImgSendAdmin:
            case R.id.fbTextSendAdmin:
                DeviceItem d;
                d = new DeviceItem(3);
                d.deviceId = 1;
                d.distance = 0.0d;
                Intent intent = new Intent(this, SendMessageActivity.class);
                // Admin messages use mode 0, developer messages mode 1 and requests mode 2. All
                // three use request code 0.
                intent.putExtra("mode", 0);
                startActivityForResult(intent, 0);
                break;

            case R.id.fbImgSendDeveloper:
            case R.id.fbTextSendDeveloper:
                d = new DeviceItem(3);
                d.deviceId = 0;
                d.distance = 0.0d;
                intent = new Intent(this, SendMessageActivity.class);
                intent.putExtra("mode", 1);
                startActivityForResult(intent, 0);
                break;

            case R.id.fbImgSendReq:
            case R.id.fbTextSendReq:
                // The vip flag is read again at click time rather than taken from onCreate, so the
                // current preference value decides.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vip", false)) {
                    d = new DeviceItem(3);
                    d.deviceId = 1;
                    d.distance = 314.0d;
                    d.name = getResources().getString(R.string.fbVipReqTheme);
                    intent = new Intent(this, SendMessageActivity.class);
                    intent.putExtra("mode", 2);
                    startActivityForResult(intent, 0);
                } else {
                    // Non-vip users get a long toast, and no activity is started.
                    AppUtils.showLongToast(this, getResources().getString(R.string.fbOnlyForVip));
                }
                break;

            case R.id.fbImgSite:
            case R.id.fbTextSite:
                openUrl("https://narodmon.ru");
                break;

            case R.id.fbImgVK:
            case R.id.fbTextVK:
                openUrl("https://vk.com/narodmon");
                break;

            case R.id.fbImgRss:
            case R.id.fbTextRss:
                openUrl("https://narodmon.ru/rss");
                break;

            case R.id.fbImgTwitter:
            case R.id.fbTextTwitter:
                openUrl("https://twitter.com/narodmon");
                break;
        }
    }

    /**
     * ACTION_VIEW throws ActivityNotFoundException when nothing can handle the link. That
     * exception is turned into a toast instead of ending the activity.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            AppUtils.showToast(this, getResources().getString(R.string.noBrowser));
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up simply closes this screen; it holds no state to save.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
