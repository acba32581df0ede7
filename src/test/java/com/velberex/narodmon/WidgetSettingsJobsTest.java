/*
 * Robolectric tests that drive the home-screen widgets, their refresh jobs, the settings screens,
 * the morning notice and the weather report from the components Android would start, with a local
 * API server behind them. Each test begins in setUp, which boots AppHost, accepts the terms and
 * takes the shadow widget manager. The widget helpers build on one another: placeSimpleWidget
 * feeds simpleWidgetOf, which feeds widgetShowing. Results are read back from the "simple_widgets"
 * preference through entry. Work that finishes later is awaited with AppHost.until or
 * AppHost.settle, and schedules are checked through the minimum latency of pending jobs.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

/**
 * The widgets, the settings screens, the good-morning notice and the weather report, each run from
 * the component Android starts (widget provider, job, service, configure activity, notification)
 * or from the app's own screens, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsJobsTest {
    /**
     * Assigned anew in setUp before each test; prefs is the default preference file that the app
     * code reads and writes, so tests arrange state and read results through it.
     */
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Booted first, because the helpers and tests rely on AppHost.server, AppHost.until and
        // AppHost.settle.
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Accepting the terms lets code that checks this key go on instead of stopping at the
        // consent step.
        prefs.edit().putBoolean("user_agree_with_terms_and_policy", true).commit();
        // The shadow creates widgets through their providers and hands back each widget's rendered
        // view for clicks and checks.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Builds the row view from the adapter and passes the position as both position and id, so the
     * list's item click listener gets a tap as if the user made it.
     */
    private static void click(AbsListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The list position of the item with this sensor id or key, -1 while it isn't there. */
    private static int find(AbsListView list, Object idOrKey) {
        // While the list has no adapter the loop doesn't run and -1 comes back, so AppHost.until
        // conditions that call find keep waiting until data arrives.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Sensor rows match on itemId and preference rows match on getKey. An int sensor id
            // arrives boxed as Integer, so equals compares it against the boxed itemId.
            if (item instanceof DeviceItem && idOrKey.equals(((DeviceItem) item).itemId)
                    || item instanceof Preference && idOrKey.equals(((Preference) item).getKey()))
                return i;
        }
        return -1;
    }

    /**
     * The whole stored array is parsed on each call, so the result always reflects the latest
     * commit. A missing preference parses as "[]" and gives null.
     */
    private JSONObject entry(int widgetId) {
        try {
            JSONArray all = new JSONArray(prefs.getString("simple_widgets", "[]"));
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getInt("id") == widgetId)
                    return all.getJSONObject(i);
            return null;
        } catch (JSONException e) {
            // Rethrown unchecked, so lambdas passed to AppHost.until can call entry without
            // declaring exceptions.
            throw new AssertionError(e);
        }
    }

    private void runJob(Class<? extends JobService> job) throws Exception {
        // onStartJob receives null parameters, so this works only for jobs that don't read them.
        // settle then lets the requests the job starts finish before assertions.
        Robolectric.buildService(job).create().get().onStartJob(null);
        AppHost.settle();
    }

    private long jobDelay(int jobId) {
        // The delay is the minimum latency of the job now pending under that id, which is how the
        // tests read the next scheduled refresh.
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId).getMinLatencyMillis();
    }

    /** Android places the widget (onUpdate sends appInit, which stores the sensor types) and opens its setup. */
    private SimpleWidgetConfigActivity placeSimpleWidget() throws Exception {
        int id = widgets.createWidget(SimpleWidgetClass.class, R.layout.simple_widget_new);
        // The config screen lists sensor types from this preference, so the activity is built only
        // after appInit's answer has stored them.
        AppHost.until(() -> !prefs.getString("sensorsTypes", "").isEmpty());
        // setup() runs create, start and resume, with the widget id in the same extra that Android
        // would send.
        return Robolectric.buildActivity(SimpleWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    private static int widgetId(Activity config) {
        // A missing extra gives 0.
        return config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    /**
     * Stops on the style page without pressing apply, so callers can change the style or stop the
     * server before applying.
     */
    private SimpleWidgetConfigActivity simpleWidgetOf(int sensorId) throws Exception {
        SimpleWidgetConfigActivity config = placeSimpleWidget();
        config.findViewById(R.id.swcBtnByID).performClick();
        AbsListView list = config.findViewById(R.id.swcList);
        // Row 0 is the all-types entry, and tapping it loads the sensor list.
        click(list, 0); // all types
        // The sensor rows come from a server answer, so the wanted row is awaited before it is
        // tapped.
        AppHost.until(() -> find(list, sensorId) >= 0);
        click(list, find(list, sensorId));
        config.findViewById(R.id.swcGoToStyle).performClick();
        return config;
    }

    /** A widget set up on the sensor, once the provider has stored the server's answer. */
    private int widgetShowing(int sensorId) throws Exception {
        SimpleWidgetConfigActivity config = simpleWidgetOf(sensorId);
        config.findViewById(R.id.swcApply).performClick();
        // "changed" appears in the entry only after the provider has stored the server's answer,
        // so it marks the widget as filled.
        AppHost.until(() -> entry(widgetId(config)).has("changed"));
        return widgetId(config);
    }

    @Test
    public void simpleWidgetByIdShowsTheServerValueAndOpensTheChart() throws Exception {
        SimpleWidgetConfigActivity config = simpleWidgetOf(100);
        int id = widgetId(config);
        config.findViewById(R.id.wcMainColorImg).performClick();
        Intent pick = shadowOf(config).getNextStartedActivityForResult().intent;
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
        picker.findViewById(R.id.cpRed).performClick();
        picker.findViewById(R.id.cpBtnOk).performClick();
        // No data intent is passed back, so the config screen has to take the picked colour
        // without it.
        shadowOf(config).receiveResult(pick, shadowOf(picker).getResultCode(), null);
        // Back from the picker, opened again, keeps the colour picked
        config.findViewById(R.id.wcMainColorImg).performClick();
        pick = shadowOf(config).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
        // The second picker is left with back, and the colour must stay red afterwards.
        picker.onBackPressed();
        shadowOf(config).receiveResult(pick, shadowOf(picker).getResultCode(), null);
        config.findViewById(R.id.swcRadioSquare).performClick();
        config.findViewById(R.id.swcApply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // new_widget makes the provider fetch sensorsValues; the answer rewrites the entry
        AppHost.until(() -> entry(id) != null && entry(id).has("changed"));
        JSONObject widget = entry(id);
        assertEquals(100, widget.getInt("sensor_id"));
        assertEquals("Outdoor", widget.getString("caption"));
        assertEquals("+22", widget.getString("value"));
        // OR-ing with 0xFF000000 forces the alpha byte to 255, so the check holds whether or not
        // the resource colour carries full alpha.
        assertEquals(ContextCompat.getColor(app, R.color.red) | 0xFF000000, widget.getInt("colorWidget"));
        assertEquals(0, widget.getInt("kind"));
        View view = widgets.getViewFor(id);
        // A bitmap on the image view shows that the widget was drawn, not just stored.
        assertNotNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.ivSimpleWidget)).getDrawable()).getBitmap());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        view.findViewById(R.id.widgetLayout_new).performClick();
        Intent chart = shadowOf(app).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        // The chart gets the sensor as a JSON string in the "sli" extra.
        assertEquals(100, new JSONObject(chart.getStringExtra("sli")).getInt("id"));
    }

    @Test
    public void refreshEngineJobsFetchValuesSendAppInitAndBackOffOffline() throws Exception {
        int id = widgetShowing(200);
        // a day later: JobWidgets fires get_widgets_values, appInit is due again and values are fetched
        prefs.edit().putLong("appInit_send", 1).remove("my_uid").putLong("last_widget_update", 1)
                .putString("simple_widgets", prefs.getString("simple_widgets", "").replace("\"+17\"", "\"0\"")).commit();
        assertEquals("0", entry(id).getString("value"));
        runJob(JobWidgets.class);
        AppHost.until(() -> prefs.contains("my_uid") && "+17".equals(entry(id).optString("value")));
        // 900000 ms is 15 minutes, and the 10 s lower bound allows for time that passes after the
        // job reschedules itself.
        assertTrue(jobDelay(2381) > 890000 && jobDelay(2381) <= 900000);
        // pending delivery states go out through JobSendStatus and are trimmed by the answer
        prefs.edit().putString("status", "[{\"id\":5,\"state\":201}]").commit();
        runJob(JobSendStatus.class);
        // The default "x" keeps a missing key from passing, so the key must still exist and be
        // empty after the answer trims it.
        AppHost.until(() -> prefs.getString("status", "x").isEmpty());
        // offline: redrawn from stored values, retried after 2, 4, 8, 16, 32 s, then every 30 s
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Each offline run doubles the wait from 2 s to 32 s. After that the wait drops to a flat
        // 30 s.
        for (long delay : new long[]{2000, 4000, 8000, 16000, 32000, 30000}) {
            // Reset on each round so that every run is due again.
            prefs.edit().putLong("last_widget_update", 1).commit();
            runJob(JobWidgets.class);
            assertEquals(delay, jobDelay(2381));
        }
    }

    @Test
    public void serverFailureRetriesTheWidgetValuesInAMinute() throws Exception {
        SimpleWidgetConfigActivity config = simpleWidgetOf(100);
        int id = widgetId(config);
        // With the server down before apply, the new_widget request fails.
        AppHost.server.stop();
        config.findViewById(R.id.swcApply).performClick();
        AppHost.until(() -> jobDelay(2381) == 60000);
        // last_widget_update stays 0, so the next run still counts as due.
        assertEquals(0, prefs.getLong("last_widget_update", -1));
        // "+22" remains even though the server is down, so it was stored without the failed
        // request.
        assertEquals("+22", entry(id).getString("value"));
    }

    @Test
    public void nearbyWidgetsTakeTheNearestSensorOfTheirTypeOrShowNoneFound() throws Exception {
        int[] ids = new int[2];
        // One widget asks for type 1 and the other for type 17, matched against each row's
        // DeviceItem.type.
        int[] types = {1, 17};
        for (int n = 0; n < 2; n++) {
            SimpleWidgetConfigActivity config = placeSimpleWidget();
            ids[n] = widgetId(config);
            config.findViewById(R.id.swcBtnByNearby).performClick();
            AbsListView list = config.findViewById(R.id.swcList);
            int at = 0;
            // Takes the first row of the wanted type; a list without one ends in an exception.
            while (((DeviceItem) list.getAdapter().getItem(at)).type != types[n])
                at++;
            click(list, at);
            config.findViewById(R.id.swcGoToStyle).performClick();
            config.findViewById(R.id.swcApply).performClick();
            // Each widget's requests finish before the next widget is placed.
            AppHost.settle();
        }
        // the temperature widget is bound to the nearest temperature sensor, whose name it shows (dyn_name)
        JSONObject temperature = entry(ids[0]);
        assertFalse(temperature.getBoolean("is_static"));
        // Either seeded sensor is accepted here; the check is only that the widget was bound to
        // one of them.
        assertTrue(temperature.getInt("sensor_id") == 100 || temperature.getInt("sensor_id") == 200);
        assertEquals(temperature.getJSONObject("sli").getString("name"), temperature.getString("caption"));
        // no water sensor nearby: JobTransformNearby retries the type, then gives the widget up
        assertEquals(10000, jobDelay(2583));
        runJob(JobTransformNearby.class);
        runJob(JobTransformNearby.class);
        // After two runs with nothing found, sensor_id 0 is left in the entry.
        assertEquals(0, entry(ids[1]).getInt("sensor_id"));
    }

    @Test
    public void screenOnReachesTheWidgetsThroughScreenControlService() throws Exception {
        int id = widgetShowing(100);
        // Flags 0 and start id 1 start the service as a plain startService would.
        ServiceController<ScreenControlService> service = Robolectric.buildService(ScreenControlService.class).create().startCommand(0, 1);
        // The stored array with "+22" replaced by "0" is kept, so the same stale state can be
        // restored after the service is gone.
        String stored = prefs.getString("simple_widgets", "").replace("\"+22\"", "\"0\"");
        prefs.edit().putString("simple_widgets", stored).putLong("last_widget_update", 1).commit();
        // last_widget_update 1 makes the refresh due, so a screen-on that arrives brings "+22"
        // back.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.until(() -> "+22".equals(entry(id).optString("value")));
        // once the service is gone, screen-on no longer reaches the widgets
        service.destroy();
        prefs.edit().putString("simple_widgets", stored).putLong("last_widget_update", 1).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        AppHost.settle();
        // Still "0" after settle, so nothing refreshed the widget.
        assertEquals("0", entry(id).getString("value"));
    }

    /** Starts MainActivity as the picker the intent asks for and taps the sensor; returns its result. */
    private Intent pickInMain(Intent request, int sensorId) throws Exception {
        // The request intent sets MainActivity's picking mode, so a tap returns the sensor instead
        // of opening it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, request).setup().get();
        AbsListView list = main.findViewById(R.id.lvMain);
        AppHost.until(() -> find(list, sensorId) >= 0);
        click(list, find(list, sensorId));
        // Finishing right after the tap shows the picker handed back a result.
        assertTrue(main.isFinishing());
        return shadowOf(main).getResultIntent();
    }

    @Test
    public void stringWidgetListsThePickedSensorsWithTheirValues() throws Exception {
        int id = widgets.createWidget(StringWidgetProvider.class, R.layout.string_widget);
        StringWidgetConfigActivity config = Robolectric.buildActivity(StringWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The config screen is addressed by child order in its root layout: child 0 starts the
        // sensor pick and child 3 applies.
        ViewGroup root = (ViewGroup) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        Intent request = shadowOf(config).getNextStartedActivityForResult().intent;
        shadowOf(config).receiveResult(request, Activity.RESULT_OK, pickInMain(request, 101));
        root.getChildAt(3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // the refresh job asks for the list's sensors too, and the answer fills the rows
        prefs.edit().putString("string_widgets", prefs.getString("string_widgets", "").replaceAll("\"v\":[0-9.]+", "\"v\":1")).commit();
        runJob(JobWidgets.class);
        Intent bind = new Intent(app, StringWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The factory is built directly with the widget id that the host would send when binding.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(StringWidgetService.class).create().get().onGetViewFactory(bind);
        // Rows load here, so getCount is read only after this call.
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        // apply inflates the RemoteViews into a real view with no parent, so its text can be read.
        View row = rows.getViewAt(0).apply(app, null);
        assertEquals("Humidity", ((TextView) row.findViewById(R.id.swiName)).getText().toString());
        assertEquals("58%", ((TextView) row.findViewById(R.id.swiValue)).getText().toString());
    }

    /** Clicks the preference with this key in the screen's list. */
    private static void clickPref(Activity screen, String key) {
        // android.R.id.list is the list the preference screens show their entries in.
        AbsListView list = screen.findViewById(android.R.id.list);
        // The key is the failure message, so a missing entry is named in the report.
        assertTrue(key, find(list, key) >= 0);
        click(list, find(list, key));
    }

    /**
     * Depth-first search that returns the first NumberPicker under the view, or null when there is
     * none.
     */
    private static NumberPicker picker(View view) {
        if (view instanceof NumberPicker)
            return (NumberPicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            NumberPicker found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the number preference's dialog, checks the wheel's bounds, turns it to the value and confirms. */
    private static void setNumber(Activity screen, String key, int min, int max, int value) {
        clickPref(screen, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The wheel is looked up inside the dialog's window, because it is built by the dialog,
        // not the screen.
        NumberPicker wheel = picker(dialog.getWindow().getDecorView());
        assertEquals(min, wheel.getMinValue());
        assertEquals(max, wheel.getMaxValue());
        wheel.setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, so the preference is stored before callers
        // check it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an entry of the open list preference; the dismiss it posts to the dialog's window is run here. */
    private static void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getListView(), item);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<NestedPrefActivity> nested(Intent intent) {
        // setup() takes the screen through create, start and resume, so its list is filled. The
        // controller is returned so callers can keep it.
        return Robolectric.buildActivity(NestedPrefActivity.class, intent).setup();
    }

    @Test
    public void settingsScreensOpenAndThemeAndLanguageApplyAndMainRestarts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets MainActivity's startup requests finish before the menu is used.
        AppHost.settle();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, open).setup().get();
        // entries and shows are parallel arrays: entries[i] opens the nested screen with SCREEN i,
        // and shows[i] is a key that screen must list.
        String[] entries = {"nestedList", "nestedWidget", "nestedLocation", "nestedView", "nestedSensors", "nestedTracks", "nestedExtended"};
        String[] shows = {"round_value_list", "int_updateWidgetPeriod", "int_updateLocationTime", "app_theme", "send_internal_sensors", "track_server", "morning_dummy_sensor"};
        ActivityController<NestedPrefActivity> view = null;
        for (int screen = 0; screen < 7; screen++) {
            clickPref(settings, entries[screen]);
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screen, next.getIntExtra("SCREEN", -1));
            ActivityController<NestedPrefActivity> nested = nested(next);
            assertTrue(shows[screen], find(nested.get().findViewById(android.R.id.list), shows[screen]) >= 0);
            // Screen 3 holds app_theme and set_lang, so its controller is kept for the theme and
            // language steps.
            if (screen == 3)
                view = nested;
        }
        // the chosen theme and language rebuild the screen with them
        int bar = AppUtils.getThemeColor(view.get(), R.attr.def_bar_color);
        clickPref(view.get(), "app_theme");
        choose(3);
        assertEquals("dk", prefs.getString("app_theme", ""));
        assertTrue(bar != AppUtils.getThemeColor(view.get(), R.attr.def_bar_color));
        clickPref(view.get(), "set_lang");
        choose(2);
        assertEquals("ru", view.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // back in MainActivity the changed look restarts it
        settings.onBackPressed();
        // MainActivity gets the settings screen's result code, and that result makes it finish and
        // start itself again.
        shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipMinimumsAndNumberPickerBoundsHold() throws Exception {
        prefs.edit().putInt("int_updateLocationTime", 5).putInt("int_updateWidgetPeriod", 2).commit();
        // Opening screen 2 raises a stored 5 to 15.
        nested(new Intent().putExtra("SCREEN", 2));
        assertEquals(15, prefs.getInt("int_updateLocationTime", 0));
        // With this boolean set, a stored 30 is raised to 60 on the next opening.
        prefs.edit().putBoolean("use_Yandex", true).putInt("int_updateLocationTime", 30).commit();
        nested(new Intent().putExtra("SCREEN", 2));
        assertEquals(60, prefs.getInt("int_updateLocationTime", 0));
        // the widget period is kept in steps of 5 minutes (wheel 1..18), a stored 2 is raised
        NestedPrefActivity widget = nested(new Intent().putExtra("SCREEN", 1)).get();
        assertEquals(15, prefs.getInt("int_updateWidgetPeriod", 0));
        setNumber(widget, "int_updateWidgetPeriod", 1, 18, 12);
        // The wheel counts 5-minute steps: 12 × 5 = 60 minutes are stored.
        assertEquals(60, prefs.getInt("int_updateWidgetPeriod", 0));
        setNumber(nested(new Intent().putExtra("SCREEN", 0)).get(), "int_device_count", 1, 50, 7);
        assertEquals(7, prefs.getInt("int_device_count", 0));
    }

    @Test
    public void settingsBackupAndRestoreAreRefusedWithoutVip() throws Exception {
        NestedPrefActivity view = nested(new Intent().putExtra("SCREEN", 3)).get();
        for (String key : new String[]{"dummy_save_key", "dummy_restore_key"}) {
            clickPref(view, key);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.fbOnlyForVip),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Dismissed so the next key's dialog becomes the latest one.
            dialog.dismiss();
        }
    }

    @Test
    public void goodMorningNoticeComesFromTheChosenSensorAtTheChosenHour() throws Exception {
        NestedPrefActivity extended = nested(new Intent().putExtra("SCREEN", 6)).get();
        clickPref(extended, "morning_dummy_sensor");
        PrefMorningActivity morning = Robolectric.buildActivity(PrefMorningActivity.class,
                shadowOf(extended).getNextStartedActivity()).setup().get();
        clickPref(morning, "morning_dummy_sensor");
        Intent request = shadowOf(morning).getNextStartedActivityForResult().intent;
        // The "morning" extra marks MainActivity's pick as one for the morning notice.
        assertTrue(request.hasExtra("morning"));
        shadowOf(morning).receiveResult(request, Activity.RESULT_OK, pickInMain(request, 100));
        assertEquals(100, new JSONObject(prefs.getString("morning_id", "")).getInt("id"));
        // The current hour makes the notice due in this run.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        setNumber(morning, "morning_hour", 0, 23, hour);
        assertEquals(hour, prefs.getInt("morning_hour", -1));
        // the widget refresh sends the type-21 history request; the day's change becomes notice 5
        runJob(JobWidgets.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.until(() -> shadowOf(manager).getNotification(5) != null);
        String text = shadowOf(manager).getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text ends with the sensor's current reading.
        assertTrue(text, text.endsWith(", 21.5°"));
        // The lock is freed once the notice is out.
        assertFalse(prefs.getBoolean("morning_lock", true));
        // from -3° to 2° is 5 degrees warmer
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(ApiServer.SEED)), StandardCharsets.UTF_8));
        // The first sensor of the first seeded device gets two readings, which take it from -3.0
        // to 2.0.
        seed.getJSONArray("devices").getJSONObject(0).getJSONArray("sensors").getJSONObject(0)
                .put("readings", new JSONArray("[[86000,-3.0],[600,2.0]]"));
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        AppHost.server.stop();
        AppHost.server = new ApiServer(file);
        // Port 0 lets the server take any free port. api_url then points the app at that port, and
        // morning_time 0 makes the notice due again.
        AppHost.server.start(0);
        prefs.edit().putString("api_url", AppHost.server.apiUrl()).putLong("morning_time", 0).commit();
        manager.cancelAll();
        // Deleting the cached answers makes the history request go to the new server.
        app.deleteFile("http_cache.json");
        runJob(JobWidgets.class);
        AppHost.until(() -> shadowOf(manager).getNotification(5) != null);
        // 2.0 - (-3.0) = 5 degrees warmer, followed by the latest reading.
        assertEquals(app.getString(R.string.gmWarm, "5 " + app.getString(R.string.gmFiveDegree)) + ", 2.0°",
                shadowOf(manager).getNotification(5).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // a failed request only frees the lock: no notice, no stamp (a minute later the cached answer is stale)
        manager.cancelAll();
        prefs.edit().putLong("morning_time", 0).commit();
        app.deleteFile("http_cache.json");
        // The cache is gone and the server is stopped, so the history request fails.
        AppHost.server.stop();
        runJob(JobWidgets.class);
        assertNull(shadowOf(manager).getNotification(5));
        assertFalse(prefs.getBoolean("morning_lock", true));
        // morning_time stays 0, so the notice is still due on the next refresh.
        assertEquals(0, prefs.getLong("morning_time", -1));
    }

    @Test
    public void aStoredRenameIsSentAgainByTheWidgetRefreshUntilTheServerTakesIt() throws Exception {
        Calibration garden = new Calibration(100);   // a rename kept as MainActivity keeps it, not yet on the server
        garden.name = "Garden";
        // Stored with SensorHelper, the same way the app stores sensor settings.
        SensorHelper.saveSensorSettings(prefs, java.util.Collections.singletonList(garden));
        runJob(JobWidgets.class);
        // only the server's OK clears it (an error answer carries its errno in place of the id)
        AppHost.until(() -> SensorHelper.loadSensorSettings(prefs).get(0).name.isEmpty());
    }

    @Test
    public void weatherReportFromTheDailyQuestionIsSentAndAnswered() throws Exception {
        // ask_weather on, with next_weather_time 1 ms after the epoch, makes the daily question
        // due in this refresh.
        prefs.edit().putBoolean("ask_weather", true).putLong("next_weather_time", 1).commit();
        runJob(JobWidgets.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The question's tap intent is taken from the notification's pending intent and used to
        // open WeatherActivity.
        Intent question = shadowOf(shadowOf(manager).getNotification(3593).contentIntent).getSavedIntent();
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, question).setup().get();
        while (shadowOf(app).getNextStartedService() != null) ;
        weather.findViewById(R.id.waBtnSend).performClick();
        assertEquals(app.getString(R.string.waNoValues), ShadowToast.getTextOfLatestToast());
        // With every field empty, a toast is shown and no service is started.
        assertNull(shadowOf(app).getNextStartedService());
        // a temperature that doesn't parse is dropped with a toast, a pressure out of range is dropped; the humidity alone is a value
        ((EditText) weather.findViewById(R.id.waTempInput)).setText("abc");
        ((EditText) weather.findViewById(R.id.waHumidInput)).setText("55,5");
        ((EditText) weather.findViewById(R.id.waPressureInput)).setText("20");
        ((Spinner) weather.findViewById(R.id.waWindSpinner)).setSelection(3);
        weather.findViewById(R.id.waBtnSend).performClick();
        assertTrue(weather.isFinishing());
        Intent send = shadowOf(app).getNextStartedService();
        // The weather service is run by hand with the intent the activity started.
        Robolectric.buildService(WeatherService.class, send).create().startCommand(0, 1);
        AppHost.until(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        // The request travels as a JSON string in the "req" extra.
        JSONObject sent = new JSONObject(send.getStringExtra("req"));
        assertEquals("weatherReport", sent.getString("cmd"));
        assertEquals(55.5, sent.getDouble("humid"), 0);
        // Wind selection 3 is sent as 90.
        assertEquals(90, sent.getDouble("wind"), 0);
        assertFalse(sent.has("temp"));
        assertFalse(sent.has("press"));
    }

    @Test
    public void dashboardIsRegisteredAndOpens() {
        // Resolving the activity proves it is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, DashboardActivity.class), 0));
        DashboardActivity board = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertNotNull(board.findViewById(R.id.dbBoard));
        // RoboMenu stands in for the action bar, and onCreateOptionsMenu fills it.
        Menu menu = new RoboMenu(board);
        board.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.btnRefresh));
    }

    @Test
    public void widgetValuesAreFormattedAndStaleAnswersSkipDynamicWidgets() throws Exception {
        // Server times are in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        prefs.edit().putString("simple_widgets", "[{\"id\":1,\"sensor_id\":100,\"caption\":\"a\",\"type\":1,\"unit\":\"°\",\"sli\":{},\"is_static\":false},"
                + "{\"id\":2,\"sensor_id\":102,\"caption\":\"b\",\"type\":10,\"unit\":\"\",\"sli\":{},\"is_static\":true},"
                + "{\"id\":3,\"sensor_id\":200,\"caption\":\"c\",\"type\":1,\"unit\":\"°\",\"sli\":{},\"is_static\":false,\"value\":\"old\"}]").commit();
        ServerMessage answer = new ServerMessage("{}", "HttpSWCActivity", 8, 0, 0L, "");
        answer.answer = "{\"sensors\":[{\"id\":100,\"value\":14.6,\"time\":" + now + ",\"changed\":" + now + "},"
                + "{\"id\":102,\"value\":0,\"time\":" + now + ",\"changed\":" + now + "},"
                + "{\"id\":200,\"value\":9,\"time\":" + (now - 7200) + ",\"changed\":" + (now - 7200) + "}]}";
        // The answer is handed to the provider's handler directly, with no network involved.
        SimpleWidgetClass.handleServerAnswer(app, answer);
        // 14.6 is rounded to 15 and shown with its sign as "+15".
        assertEquals("+15", entry(1).getString("value"));
        // For the type-10 widget, 0 is shown as the swOff text.
        assertEquals(app.getString(R.string.swOff), entry(2).getString("value"));
        // Sensor 200's time is 7200 s, that is two hours, old, so the dynamic widget keeps "old".
        assertEquals("old", entry(3).getString("value"));
    }

    @Test
    public void aWidgetPeriodUnderFiveMinutesCountsAsFiveAndNotDueWaitsTheRest() throws Exception {
        // appInit_send set to now keeps appInit from being due. The stored period of 2 minutes is
        // below the minimum.
        prefs.edit().putLong("appInit_send", System.currentTimeMillis()).putInt("int_updateWidgetPeriod", 2)
                .putLong("last_widget_update", System.currentTimeMillis() - 100000).commit();
        runJob(JobWidgets.class);
        // The period counts as 5 minutes, 300000 ms. With 100000 ms already gone, 200000 ms
        // remain, and the lower bound allows 10 s of elapsed time.
        assertTrue(jobDelay(2381) > 190000 && jobDelay(2381) <= 200000);
    }
}
