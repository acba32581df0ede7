/*
 * Builds each activity that the app's manifest declares under Robolectric and checks that it comes
 * up showing content. intentFor supplies the extras each screen reads when it is created, built
 * around one sample camera item whose image URL points at the test API server that AppHost.boot
 * starts. The single test boots that server, records the privacy consent, reads the declared
 * activities from the package manager, and runs each one through setup. It collects every failure
 * rather than stopping at the first, so one assertion reports them all.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every activity that the manifest declares builds, and its own onCreate inflates its layout. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesStartTest {
    /** The intent that the activity's callers give it (the launcher's widget id for the widget set-ups). */
    private static Intent intentFor(Application app, Class<?> type) throws Exception {
        // The extras below are chosen by simple class name, so an activity whose name is not
        // listed falls to the default branch and gets a bare intent.
        Intent intent = new Intent(app, type);
        DeviceItem camera = new DeviceItem(3);
        camera.itemId = 7;
        // AppHost.server must already be set by AppHost.boot, or this line throws; swapping "/api"
        // for the image path keeps the URL on the same host and port as the API.
        camera.image = AppHost.server.apiUrl().replace("/api", "/img/7/1.png");
        // The same camera is serialised twice: as one object for screens that take a single item,
        // and as a one-element array for screens that take a list.
        String item = DeviceListParser.toJson(camera).toString();
        String list = DeviceListParser.toJsonArray(Collections.singletonList(camera)).toString();
        switch (type.getSimpleName()) {
            case "NotifyViewActivity":
            case "ChartActivity":
                return intent.putExtra("sli", item);
            case "WebcamNewActivity":
                // "id" 0 is the position of the only camera in the list passed as "sl".
                return intent.putExtra("id", 0).putExtra("sl", list);
            case "TrackMapActivity":
                return intent.putExtra("TRACK", TrackHelper.tracksToJsonString(Collections.singletonList(new TrackPoint())));
            case "EditAlertActivity":
            case "EditCmdActivity":
                return intent.putExtra("id", -1).putExtra("sensor_id", 0).putExtra("dev", "[]").putExtra("sensors", list);
            case "SensorSettingsActivity":
                return intent.putExtra("from", 0).putExtra("sensor", new Calibration(100).toJson().toString());
            case "ReportActivity":
                return intent.putExtra("item_type", 1).putExtra("id", 100);
            case "ImageViewActivity":
                return intent.putExtra("link", camera.image).putExtra("title", "t");
            case "NestedPrefActivity":
                return intent.putExtra("SCREEN", 0);
            case "SendMessageActivity":
                return intent.putExtra("mode", 0);
            case "SimpleWidgetConfigActivity":
            case "CameraWidgetConfig":
            case "StringWidgetConfigActivity":
                return intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
            default:
                return intent;
        }
    }

    @Test
    public void everyDeclaredActivityInflatesItsLayout() throws Exception {
        // Boot before anything reads AppHost.server, since intentFor builds its URL from it.
        AppHost.boot();
        Application app = RuntimeEnvironment.getApplication();
        // the user has passed the consent screen, as PrivacyPolicy stores it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_agree_with_terms_and_policy", true).commit();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Without a lower bound, an empty or unreadable activity list would let the loop pass with
        // nothing checked.
        assertTrue(activities.length > 30);
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            try {
                // setup() takes the activity through create, start, post-create, resume and
                // visible, so both onCreate and onResume run.
                Activity activity = Robolectric.buildActivity(type, intentFor(app, type)).setup().get();
                ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                // Either case counts as a failure: an activity can inflate its layout and still
                // finish itself in onCreate, for example when it rejects its extras.
                if (content.getChildCount() == 0 || activity.isFinishing())
                    failed.add(type.getSimpleName() + (activity.isFinishing() ? " finished" : " shows nothing"));
            } catch (Exception e) {
                failed.add(type.getSimpleName() + ": " + e);
            }
        }
        // The failure list is the assertion message, so a single run names every activity that
        // failed.
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
