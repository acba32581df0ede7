/*
 * Drives the app end to end under Robolectric against the test API server: charts opened from
 * sensor rows, sensor bounds, triggers, and device commands sent from the list or from a widget.
 * The helpers share the main activity controller and the intent it last started. As a result, open
 * must follow the action that started a screen, and back must follow open to return that screen's
 * result to main. Child screens run while main is paused and stopped. AppHost.settle lets queued
 * work, the main looper and background requests finish between steps, and rows are found by name
 * in MainActivity.currentList.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/**
 * Charts, triggers and device commands, from the app's start (MainActivity against the API
 * stand-in) or from the widget that Android starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartAlertCommandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences the app itself reads, so tests seed and inspect app state
     * through them; Robolectric gives each test a fresh set.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start(); open, back, drawer and rowMenu all act on it, so start must run first.
     */
    private ActivityController<MainActivity> main;
    /**
     * The intent of the screen last opened; back passes it to receiveResult, which finds the
     * request code by this intent.
     */
    private Intent opened;

    /** Starts the app (on a fresh stand-in unless the test set one up) and passes the privacy consent. */
    private MainActivity start() throws Exception {
        // A test that booted its own server has already stored api_url, and booting again here
        // would replace that server.
        if (!prefs.contains("api_url"))
            AppHost.boot();
        main = AppHost.launch();
        return main.get();
    }

    /** The screen that main started, run while main is stopped. */
    private <T extends Activity> T open(Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started screen can be opened only
        // once; a null here throws on getComponent.
        opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), opened.getComponent().getClassName());
        // Main is paused and stopped before the child is built, the order Android follows when a
        // new screen covers it.
        main.pause().stop();
        return Robolectric.buildActivity(type, opened).setup().get();
    }

    /** Main comes back with the screen's result. */
    private void back(Activity child) throws Exception {
        // The result arrives after onRestart and onStart but before onResume, as on a device.
        main.restart();
        shadowOf(main.get()).receiveResult(opened, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        main.resume();
        // Lets requests started by the result or by onResume finish before the test checks the
        // list.
        AppHost.settle();
    }

    private void drawer(int itemId) throws Exception {
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        AppHost.settle();
    }

    private static AlertDialog dialog() {
        // The app's dialogs are support AlertDialogs; this is the most recently shown dialog in
        // the test.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-clicks the row and picks the item of the popup menu that the window manager shows. */
    @SuppressWarnings("unchecked")
    private void rowMenu(String name, int itemId) throws Exception {
        GridView list = main.get().findViewById(R.id.lvMain);
        // Runs pending list updates so the grid has laid-out children before getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        // The same index serves as child position and adapter position, so the row must be among
        // the grid's laid-out children.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row(name)), row(name), 0);
        // The popup menu is its own window; WindowManagerGlobal's hidden mViews list holds each
        // added window's root view in order, so the last entry is the popup just shown.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global);
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        // Clicks every entry whose item id matches; if the id is absent nothing is clicked, and
        // the miss only shows in later assertions.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
                menu.performItemClick(null, i, i);
        AppHost.settle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself if it matches, otherwise the first match among its children
        // in order, or null if there is none.
        if (type.isInstance(view))
            return type.cast(view);
        // The instanceof check ends the loop at once for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static int row(String name) {
        // Returns the first exact name match, so with duplicate names the earliest row wins; any
        // item before the match with a null name would throw.
        for (int i = 0; i < MainActivity.currentList.size(); i++)
            if (MainActivity.currentList.get(i).name.equals(name))
                return i;
        throw new AssertionError(name + " is not in the list");
    }

    /** Logs in through the drawer's login screen; the list then loads the account's devices. */
    private void logIn(String login, String password) throws Exception {
        // The drawer's login item starts AuthActivity, which open then picks up.
        drawer(R.id.nav_auth_up);
        AuthActivity auth = open(AuthActivity.class);
        ((EditText) auth.findViewById(R.id.apLoginText)).setText(login);
        ((EditText) auth.findViewById(R.id.apPasswordText)).setText(password);
        auth.findViewById(R.id.apBtnLogin).performClick();
        // The login request runs in the background, so this waits, for 15 s at most, until the
        // screen finishes itself.
        AppHost.until(auth::isFinishing);
        back(auth);
        // Advances the main looper's clock by 3 s, running messages that were posted with delays
        // up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.settle();
    }

    /** The status line that the command list shows for the named command. */
    private static String status(String name) {
        // Uses the same helper the command list uses, so the test sees the text a user would see.
        return CommandHelper.getCommandStatusText(RuntimeEnvironment.getApplication(), MainActivity.currentList.get(row(name)));
    }

    /** Taps the row of the named item in the main list. */
    private void tapRow(MainActivity activity, String name) {
        ((GridView) activity.findViewById(R.id.lvMain)).performItemClick(null, row(name), 0);
    }

    /** Hands the app's latest broadcast with this action to its widget provider, as Android would. */
    private void deliver(String action) throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks back from the newest broadcast. The loop has no lower bound, so an action that was
        // never sent ends with an index of -1 and an exception.
        for (int i = sent.size() - 1; ; i--)
            if (action.equals(sent.get(i).getAction())) {
                // A new provider instance receives the intent directly, in place of the system's
                // broadcast delivery.
                new SimpleWidgetClass().onReceive(app, sent.get(i));
                break;
            }
        AppHost.settle();
    }

    /** Opens the chart that the activity started (one sensor as sli, several as sl) and waits for its series. */
    private LineChart openChart(MainActivity from, int series) throws Exception {
        // The activity's next started intent must be the chart; it is consumed here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasExtra(series == 1 ? "sli" : "sl"));
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
        // The chart is taken as the first child of the content frame, so ChartActivity's layout
        // root must be the LineChart.
        LineChart view = (LineChart) ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
        // History loads in the background; this waits until the chart holds exactly the expected
        // number of series.
        AppHost.until(() -> view.getData() != null && view.getData().getDataSetCount() == series);
        return view;
    }

    @Test
    public void sensorRowOpensChartWithHistoryAndMarkerAndPickerAddsSensors() throws Exception {
        MainActivity activity = start();
        tapRow(activity, "Outdoor");
        LineChart chart = openChart(activity, 1);
        LineData data = chart.getData();
        assertEquals("Outdoor", data.getDataSetByIndex(0).getLabel());
        // The server's data gives Outdoor four readings, the last of which is 21.5.
        assertEquals(4, data.getDataSetByIndex(0).getEntryCount());
        assertEquals(21.5f, data.getDataSetByIndex(0).getEntryForIndex(3).getY(), 0);

        // a tap at the top right corner picks the latest point: its value, unit and time
        long up = SystemClock.uptimeMillis();
        // A single ACTION_UP one pixel in from the top right corner, with down time equal to event
        // time, is treated as a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(up, up, MotionEvent.ACTION_UP, chart.getWidth() - 1, 1, 0));
        // Timestamps are in seconds, which is why the expected date multiplies by 1000.
        long latest = ChartActivity.multiSeries.get(0).points.get(3).timestamp;
        TextView marker = ((ViewGroup) chart.getMarker()).findViewById(R.id.tvContent);
        // The expected time uses the JVM's default locale and time zone, the same ones the marker
        // formats with.
        assertEquals("21.5° at " + new SimpleDateFormat("MM/dd/yy h:mm a").format(new Date(latest * 1000)), marker.getText().toString());

        ChartActivity first = (ChartActivity) chart.getContext();
        // After menu item 2 the series is on a log10 scale: 21.5 becomes log10(21.5) ≈ 1.332.
        shadowOf(first).clickMenuItem(2);
        assertEquals(Math.log10(21.5), chart.getData().getDataSetByIndex(0).getEntryForIndex(3).getY(), 1e-6);

        // "add a sensor" goes back to the list in picking mode; the next row tapped joins the chart
        shadowOf(first).clickMenuItem(1);
        // Delivers the chart's intent to the existing main through onNewIntent, so main enters
        // picking mode without being rebuilt.
        main.newIntent(shadowOf(first).getNextStartedActivity());
        tapRow(activity, "Air");
        // The row picked next opens a new chart carrying both sensors under "sl", in the order
        // they were added.
        LineData both = openChart(activity, 2).getData();
        assertEquals("Outdoor", both.getDataSetByIndex(0).getLabel());
        assertEquals("Air", both.getDataSetByIndex(1).getLabel());
        assertEquals(2, both.getDataSetByIndex(1).getEntryCount());
    }

    @Test
    public void sensorBoundsFromTheRowSetupAndTheChartMenuScaleTheChart() throws Exception {
        MainActivity activity = start();
        // Opens the sensor's setup from the row's popup menu.
        rowMenu("Outdoor", R.id.mpPopupSetup);
        SensorSettingsActivity setup = open(SensorSettingsActivity.class);
        ((TextView) setup.findViewById(R.id.ssaMaxYText)).setText("25.5");
        ((TextView) setup.findViewById(R.id.ssaMinYText)).setText("4");
        // OK saves the bounds and finishes the screen; back returns its result to main.
        setup.findViewById(R.id.ssaBtnOk).performClick();
        back(setup);
        tapRow(activity, "Outdoor");
        ChartActivity screen = open(ChartActivity.class);
        LineChart chart = (LineChart) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        AppHost.until(() -> chart.getData() != null);
        // The saved bounds become the left axis's fixed minimum and maximum.
        assertEquals(4, chart.getAxisLeft().getAxisMinimum(), 0);
        assertEquals(25.5f, chart.getAxisLeft().getAxisMaximum(), 0);

        // the chart's menu opens min/max only with the axis as hints; a wrong value gets the screen's error
        shadowOf(screen).clickMenuItem(3);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("from", 0));
        assertEquals(4, edit.getDoubleExtra("def_down", 0), 0);
        SensorSettingsActivity minMax = Robolectric.buildActivity(SensorSettingsActivity.class, edit).setup().get();
        // In this mode the multiplier row is hidden, so only the bounds can be edited.
        assertEquals(View.GONE, minMax.findViewById(R.id.ssaMultRow).getVisibility());
        ((TextView) minMax.findViewById(R.id.ssaMinYText)).setText("");
        ((TextView) minMax.findViewById(R.id.ssaMaxYText)).setText("2x5");
        // "2x5" does not parse, so OK shows the wrong-value toast and the screen stays open.
        minMax.findViewById(R.id.ssaBtnOk).performClick();
        assertEquals(app.getString(R.string.ssaWrongValue), ShadowToast.getTextOfLatestToast());
        ((TextView) minMax.findViewById(R.id.ssaMaxYText)).setText("30");
        // A blank minimum is accepted with a maximum of 30; the blank clears the fixed minimum.
        minMax.findViewById(R.id.ssaBtnOk).performClick();
        // The result goes to the chart, not to main, because the chart started this screen.
        shadowOf(screen).receiveResult(edit, shadowOf(minMax).getResultCode(), shadowOf(minMax).getResultIntent());
        // With no fixed minimum, the axis computes its own, which is 14 for this data.
        assertEquals(14, chart.getAxisLeft().getAxisMinimum(), 0);   // automatic again
        assertEquals(30, chart.getAxisLeft().getAxisMaximum(), 0);

        // back in the list, the row's setup shows what the chart saved
        screen.finish();
        // Back in main with the chart's result, after the chart has finished.
        back(screen);
        rowMenu("Outdoor", R.id.mpPopupSetup);
        SensorSettingsActivity again = open(SensorSettingsActivity.class);
        // The chart stored the bounds for the sensor, so the row's setup now shows 30 and an empty
        // minimum.
        assertEquals("30", ((TextView) again.findViewById(R.id.ssaMaxYText)).getText().toString());
        assertEquals("", ((TextView) again.findViewById(R.id.ssaMinYText)).getText().toString());
    }

    @Test
    public void sensorIdsFromAMillionUpAreNotCharted() throws Exception {
        // a stand-in whose data holds a sensor with such an id, beside the others
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(ApiServer.SEED)), StandardCharsets.UTF_8));
        // The extra sensor goes into the second device, with an id of 1000001.
        seed.getJSONArray("devices").getJSONObject(1).getJSONArray("sensors")
                .put(new JSONObject("{id:1000001,type:1,name:Reported,pub:1,readings:[[60,5]]}"));
        // The modified data is written to a temporary file for ApiServer's path-taking
        // constructor.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // Boot first so preferences and library state are reset, then replace its server with one
        // seeded from the file; start(0) picks a free port.
        AppHost.boot();
        AppHost.server.stop();
        AppHost.server = new ApiServer(file);
        AppHost.server.start(0);
        // api_url must point at the new server; start() then finds it set and skips its own boot.
        prefs.edit().putString("api_url", AppHost.server.apiUrl()).commit();
        MainActivity activity = start();
        tapRow(activity, "Reported");
        shadowOf(Looper.getMainLooper()).idle();
        // No chart is started; a snackbar explains why instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The snackbar's text view is found by the design library's own id.
        TextView bar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.mpReportedByUser), bar.getText().toString());
    }

    @Test
    public void triggerIsCreatedFiredByWidgetRefreshEditedAndDeleted() throws Exception {
        start();
        drawer(R.id.nav_triggers);
        // On the triggers tab, the floating button opens a new trigger in EditAlertActivity.
        main.get().findViewById(R.id.mpFab).performClick();
        EditAlertActivity edit = open(EditAlertActivity.class);
        assertEquals(View.GONE, edit.findViewById(R.id.eaLayoutSound).getVisibility());
        ((EditText) edit.findViewById(R.id.eaTextName)).setText("Warm");
        edit.findViewById(R.id.eaBtnOk).performClick();
        // Saving without a sensor only shows an error; the screen stays open.
        assertEquals(app.getString(R.string.eaErrorSensor), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.eaBtnSelectSensor).performClick();
        // The first entry of the sensor picker is Outdoor, as the row's address below shows.
        dialog().getListView().performItemClick(null, 0, 0);
        ((EditText) edit.findViewById(R.id.eaTextUp)).setText("20");
        edit.findViewById(R.id.eaBtnOk).performClick();
        assertTrue(edit.isFinishing());
        back(edit);
        // The row's address sums up the trigger: sensor name, direction and level.
        assertEquals("Outdoor > 20°", MainActivity.currentList.get(row("Warm")).address);

        // with no widget placed, a forced widget refresh (new_widget, as a tap on a widget's time
        // sends; the periodic one may just have run) asks for the trigger's sensor: 21.5 fires it
        Intent refresh = new Intent(app, SimpleWidgetClass.class).setAction("new_widget");
        new SimpleWidgetClass().onReceive(app, refresh);
        // Fired triggers are stored as a JSON device list under notify_1; this waits until that
        // list is not empty.
        AppHost.until(() -> !prefs.getString("notify_1", "").isEmpty());
        List<DeviceItem> fired = AppUtils.parseDeviceList(prefs.getString("notify_1", ""));
        assertEquals("Warm", fired.get(0).name);
        assertTrue(fired.get(0).body, fired.get(0).body.contains("21.5"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The trigger's notification is posted under id 9, with the trigger name as its text.
        assertEquals("Warm", shadowOf(shadowOf(nm).getNotification(9)).getContentText().toString());

        ((GridView) main.get().findViewById(R.id.lvMain)).performItemClick(null, row("Warm"), 0);
        edit = open(EditAlertActivity.class);
        ((EditText) edit.findViewById(R.id.eaTextUp)).setText("25,5");
        edit.findViewById(R.id.eaBtnOk).performClick();
        back(edit);
        assertEquals(25.5, AlertHelper.getAllAlerts(prefs).get(0).upLevel, 0);
        // After the edit the trigger is no longer marked as fired.
        assertFalse(AlertHelper.getAllAlerts(prefs).get(0).isFire);

        // Removing the only trigger empties both the stored triggers and the list.
        rowMenu("Warm", R.id.mpRemoveTrigger);
        assertTrue(AlertHelper.getAllAlerts(prefs).isEmpty());
        assertTrue(MainActivity.currentList.isEmpty());
    }

    @Test
    public void toggleCommandIsSentLockedAndSettledByLaterValues() throws Exception {
        start();
        // Login loads the account's devices, which the commands are built from.
        logIn("bob", "secret");
        drawer(R.id.nav_devices);
        // the toggle made from the switch sensor sends the state after its last one, 0
        tapRow(main.get(), "Heater");
        // Lets the send request reach the server and return.
        AppHost.settle();
        assertEquals("Command sent \"D5=1\" to the device", ShadowToast.getTextOfLatestToast());
        // The status stays at waiting until a later value from the device confirms the change.
        assertTrue(status("Heater").startsWith("Waiting for the device"));
        tapRow(main.get(), "Heater");
        // A second tap while waiting is refused with a toast, and nothing is sent.
        assertEquals(app.getString(R.string.mpCmdWait), ShadowToast.getTextOfLatestToast());

        // later values: a favourites answer clears the answer cache, so pulling the command list
        // down fetches a fresh one; it shows the output switched by the stand-in and settles the
        // toggle, whose next state is then 0 (sent from the menu, which has no repeat lock)
        drawer(R.id.nav_all_sensors);
        rowMenu("Air", R.id.pmAddToFav);
        drawer(R.id.nav_devices);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // directly does what a pull-down would do, without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.get().findViewById(R.id.swipe_main))).onRefresh();
        AppHost.settle();
        // The stored last state is now 1, matching the state that was sent.
        assertEquals(1, CommandHelper.getAllCommands(prefs).get(0).lastState);
        assertTrue(status("Heater"), status("Heater").startsWith("Sent "));
        // Sending from the menu picks the next state after 1, which is 0.
        rowMenu("Heater", R.id.mpPopupCmdExecute);
        assertEquals("Command sent \"D5=0\" to the device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandsAreCreatedEditedDeletedAndClearedFromTheControlTab() throws Exception {
        start();
        logIn("bob", "secret");
        drawer(R.id.nav_devices);
        main.get().findViewById(R.id.mpFab).performClick();
        // The floating button's simple-command option opens EditCmdActivity.
        main.get().findViewById(R.id.mpAddCmdSimple).performClick();
        EditCmdActivity edit = open(EditCmdActivity.class);
        ((EditText) edit.findViewById(R.id.ceCmdName)).setText("Reboot");
        edit.findViewById(R.id.ceBtnOk).performClick();
        // A blank command string is rejected with an error toast, and the screen stays open.
        assertEquals(app.getString(R.string.ceErrorNoCmd), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.ceCmdString)).setText("REBOOT");
        edit.findViewById(R.id.ceBtnOk).performClick();
        back(edit);
        // The address is made of the command string, the device name and the device id.
        assertEquals("REBOOT, Weather station, ID=10", MainActivity.currentList.get(row("Reboot")).address);

        rowMenu("Reboot", R.id.mpPopupCmdEdit);
        edit = open(EditCmdActivity.class);
        ((EditText) edit.findViewById(R.id.ceCmdName)).setText("Restart");
        edit.findViewById(R.id.ceBtnOk).performClick();
        back(edit);
        rowMenu("Restart", R.id.mpPopupCmdDelete);
        assertEquals(1, MainActivity.currentList.size());

        // the toggle dialog offers the one switch of the one device and names the command after it
        main.get().findViewById(R.id.mpFab).performClick();
        main.get().findViewById(R.id.mpAddCmdToggle).performClick();
        // The positive button accepts the dialog's preselected switch.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(2, MainActivity.currentList.size());
        assertEquals("D5, Weather station, ID=10", MainActivity.currentList.get(1).address);

        // The options menu's delete-all removes every command, which leaves the list empty.
        shadowOf(main.get()).clickMenuItem(R.id.mpDeleteAllCmd);
        assertTrue(MainActivity.currentList.isEmpty());
    }

    @Test
    public void commandWidgetSendsItsCommand() throws Exception {
        start();
        logIn("bob", "secret");
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Places a widget of this provider with the given layout and returns its id.
        int id = shadowOf(widgets).createWidget(SimpleWidgetClass.class, R.layout.simple_widget_new);
        SimpleWidgetConfigActivity config = Robolectric.buildActivity(SimpleWidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The config screen switches to command mode, picks the first command and applies it.
        config.findViewById(R.id.swcBtnByCmd).performClick();
        ((ListView) config.findViewById(R.id.swcList)).performItemClick(null, 0, 0);
        config.findViewById(R.id.swcApply).performClick();
        deliver("new_widget"); // the provider draws the command widget

        // The widget's click sends its execute_command broadcast, which deliver then hands to the
        // provider.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetLayout_new).performClick();
        deliver("execute_command");
        assertEquals("Command sent \"D5=1\" to the device", ShadowToast.getTextOfLatestToast());
        assertEquals(2, CommandHelper.getAllCommands(prefs).get(0).status);
    }

    @Test
    public void legacyCommandsAreConvertedAndNeverSentOnesStayUnsent() throws Exception {
        // commands as an older version stored them: a type 3 switch, a type 2 link, a site command
        prefs.edit().putString("command_list", new JSONArray()
                .put(new JSONObject("{id:0,cmd_type:3,cmd_name:Lamp,command:'D5=1',dev_id:10,sensor_id:102}"))
                .put(new JSONObject("{id:1,cmd_type:2,cmd_name:Link,command:'LINK',dev_id:10}"))
                .put(new JSONObject("{id:2,cmd_type:0,cmd_name:Site,command:'narodmon.ru',dev_id:10}")).toString()).commit();
        start();
        Command lamp = CommandHelper.getCommandById(prefs, 0);
        // The type 3 switch becomes type 1, and the "=1" state is dropped so only the output name
        // D5 remains.
        assertEquals(1, lamp.cmdType);
        assertEquals("D5", lamp.command);

        drawer(R.id.nav_devices);
        // Tapping the link and the site commands sends nothing, so no toast appears and their
        // status stays unsent.
        tapRow(main.get(), "Link");
        tapRow(main.get(), "Site");
        AppHost.settle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(app.getString(R.string.cmdNotSendedYet), status("Link"));
        assertEquals(app.getString(R.string.cmdNotSendedYet), status("Site"));
    }

    @Test
    public void eachTriggerTypeFiresOncePerExcursionOnStrictLimits() throws Exception {
        // Each name sits at the index equal to its trigger type, 0 to 3.
        String[] names = {"up", "low", "out", "in"};
        for (int type = 0; type < 4; type++) {
            AlertItem alert = new AlertItem();
            alert.name = names[type];
            alert.sensorId = 100;
            alert.alertType = type;
            // All four triggers share the limits 10 and 20 on sensor 100.
            alert.lowLevel = 10;
            alert.upLevel = 20;
            assertTrue(AlertHelper.addAlert(prefs, alert));
        }
        // 15 is strictly inside 10..20, so only "in" fires. At 25 "up" and "out" fire and "in"
        // clears. 26 keeps the same ones fired without a new notice. At 20 nothing fires, because
        // the limits are strict. At 5 "low" and "out" fire.
        assertEquals("[in]", fired(15));
        assertEquals("[up, out]", fired(25));
        assertEquals("[up, out]", fired(26));
        assertEquals("[]", fired(20));
        assertEquals("[low, out]", fired(5));
        // one notice per excursion: in, up, out, low, out
        assertEquals(5, AppUtils.parseDeviceList(prefs.getString("notify_1", "")).size());
    }

    /** Checks a value of sensor 100 as the list's answer handler does; returns the fired triggers. */
    private String fired(double value) {
        // Fired state is saved in prefs between calls, so each result depends on the values
        // checked before it.
        AlertHelper.checkAlertsForSensor(app, prefs, AlertHelper.getAllAlerts(prefs), 100, value);
        List<String> names = new ArrayList<>();
        for (AlertItem alert : AlertHelper.getAllAlerts(prefs))
            if (alert.isFire)
                names.add(alert.name);
        // Names are listed in stored order, which is the order the triggers were added.
        return names.toString();
    }

    @Test
    public void logScaleNormalisesSamples() {
        SampleNormalizer normalizer = new SampleNormalizer();
        // 100 maps to log10(100) = 2; the zero, which has no logarithm, maps to -2.
        normalizer.setSamples(Arrays.asList(sample(0), sample(100)));
        assertTrue(normalizer.normalizeLog());
        assertEquals(-2, normalizer.getLogSamples().get(0).level, 1e-6);
        assertEquals(2, normalizer.getLogSamples().get(1).level, 1e-6);
        // all zero (or below) can't be put on a log scale: the chart keeps the linear values
        normalizer.setSamples(Arrays.asList(sample(0), sample(-3)));
        assertFalse(normalizer.normalizeLog());
    }

    private static SignalSample sample(float level) {
        // Only the level is set, since the normaliser reads nothing else in these checks.
        SignalSample sample = new SignalSample();
        sample.level = level;
        return sample;
    }
}
