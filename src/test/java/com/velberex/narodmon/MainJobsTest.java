/*
 * Drives MainActivity under Robolectric the way a user would, then checks the lists, dialogs,
 * preferences and started screens that result. The helpers form a small driver. start launches the
 * screen and gets past the location question and the consent screen. open and back move to a child
 * screen and return its result. rows, row, click, rowMenu, popup, options, drawer and tab find and
 * work the list and its menus. controller and main always point at the newest MainActivity, and
 * opened holds the intent that back answers. Every helper that acts calls AppHost.settle before
 * returning, and the last tests call AppUtils and RequestSender directly on hand-built items.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs, from the launcher start against the API stand-in: clicks on the real
 * views and menus, the requests they send, and the lists and dialogs that result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp") // a tall phone: every row of the seeded lists is on screen
public class MainJobsTest {
    /**
     * The default shared preferences of this application; tests seed them before start() when the
     * activity must read a value at creation, and read them afterwards to check what was saved.
     */
    private Application app;
    private SharedPreferences prefs;
    /**
     * Replaced on each start(), so pause, stop, restart and resume in the helpers always act on
     * the most recently launched MainActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The intent consumed by the last open(); back() hands it to receiveResult so the result is
     * paired with the request that started the child.
     */
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins from the state AppHost.boot sets up rather
        // than from what an earlier test left.
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The launcher start: the location question declined, the consent given on PrivacyPolicy's screen. */
    private MainActivity start(Intent intent) throws Exception {
        // A null intent gives the plain launcher start; setup() carries the activity through
        // create, start and resume, so its first dialog is already showing.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        // The question is only answered while no choice is stored under "location_enable"; on a
        // second start() in the same test the key may already be there and no dialog is pressed.
        if (!prefs.contains("location_enable"))
            press(DialogInterface.BUTTON_NEGATIVE);
        AppHost.settle();
        // peek leaves the intent queued, so open() below can still take it with
        // getNextStartedActivity; a get here would consume it and make open() fail.
        Intent next = shadowOf(main).peekNextStartedActivity();
        // The consent screen is only started until consent is stored, so on a later start() in the
        // same test this block is skipped.
        if (next != null && next.getComponent().getClassName().equals(PrivacyPolicy.class.getName())) {
            PrivacyPolicy policy = open(PrivacyPolicy.class);
            // Both boxes are ticked before OK, the order a user needs for the OK press to be
            // accepted.
            policy.findViewById(R.id.ppAgreeTermsCheck).performClick();
            policy.findViewById(R.id.ppAgreePolicyCheck).performClick();
            policy.findViewById(R.id.ppOkButton).performClick();
            // Delivers the consent screen's result to main and resumes it, which leaves main ready
            // for the test's next action.
            back(policy);
        }
        return main;
    }

    private MainActivity start() throws Exception {
        return start(null);
    }

    /** The screen that main started, run as Android runs it: main stops while it is on top. */
    private <T extends Activity> T open(Class<T> type) {
        // Consumes the next started intent, so a second call to open() or next() sees the
        // following start, not this one.
        opened = next();
        assertEquals(type.getName(), opened.getComponent().getClassName());
        // Stopping main before the child is built reproduces Android's order, so anything main
        // does on pause or stop has run before the child appears.
        controller.pause().stop();
        // The child is built from the very intent main sent, so the extras main put in it reach
        // the child unchanged.
        return Robolectric.buildActivity(type, opened).setup().get();
    }

    /** Main comes back with the screen's result. */
    private void back(Activity child) throws Exception {
        // The order restart, result, resume matches Android, where onActivityResult runs before
        // onResume; resuming first would let main refresh before it knows the result.
        controller.restart();
        shadowOf(main).receiveResult(opened, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller.resume();
        AppHost.settle();
    }

    private Intent next() {
        // Returns null when nothing was started, and removes what it returns from the queue.
        return shadowOf(main).getNextStartedActivity();
    }

    private String shown() {
        // All visible texts of the latest dialog joined with "|", for example
        // "Title|Message|Button|"; splitting on "|" and taking index 0 gives the first text, which
        // the first test compares with the dialog title.
        return texts(dialog().getWindow().getDecorView());
    }

    private AlertDialog dialog() {
        // Casts the latest dialog to the support AlertDialog, so a test that calls this while
        // another kind of dialog is on top fails with a ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int which) throws Exception {
        // which is one of the DialogInterface.BUTTON_ constants, such as BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        dialog().getButton(which).performClick();
        AppHost.settle();
    }

    private void type(String text) {
        // Writes into the first EditText that find() meets depth-first, which is enough for the
        // dialogs here, each of which holds one input.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    /** Ages the cached answers by 15 s, the time a user takes: the app re-asks only for answers over 10 s old. */
    private void later() {
        // The cache is saved back whole, so every entry is aged, including answers that the next
        // action does not need again.
        List<ServerMessage> cache = RequestSender.loadCache(app);
        for (ServerMessage message : cache)
            message.time -= 15000;
        RequestSender.saveCache(app, cache);
    }

    /**
     * Depth-first, in pre-order and child index order: the view itself is checked first, and the
     * first match wins; returns null when no view in the tree has the type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String texts(View view) {
        // A GONE or INVISIBLE view drops its whole subtree, so text on hidden views or on popups
        // that are not showing never reaches the assertions.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Every TextView, including subclasses such as Button and EditText, adds its text and a
        // "|"; a layout holding two visible TextViews "A" and "B" yields "A|B|".
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private AbsListView list() {
        AbsListView list = main.findViewById(R.id.lvMain);
        // Idling the main looper runs the posted adapter and layout work, so callers read the rows
        // as they stand after the last action; the view is looked up before the idle, but it is
        // the same object.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The names on the shown rows, top down. */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        AbsListView list = list();
        // Only the laid-out child views are read, not the adapter, so the names stay in screen
        // order; the tall-screen qualifiers keep every seeded row laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.idName);
            if (name == null)
                name = list.getChildAt(i).findViewById(R.id.ilCamName);
            names.add(name.getText().toString());
        }
        return names;
    }

    private View row(String name) {
        // The failing message lists the rows on screen, so a missing name shows what was there
        // instead.
        int i = rows().indexOf(name);
        assertTrue(name + " in " + rows(), i >= 0);
        // Child index and adapter position agree only while the list is unscrolled, which the tall
        // screen assures for the seeded data.
        return list().getChildAt(i);
    }

    private void click(String name) throws Exception {
        int position = rows().indexOf(name);
        // The row's index is passed as both position and id, which matches the helpers' assumption
        // that ids are not used for the lookup.
        list().performItemClick(row(name), position, position);
        AppHost.settle();
    }

    /** Long-clicks the row and picks the item of the popup menu that it shows. */
    private void rowMenu(String name, int itemId) throws Exception {
        int position = rows().indexOf(name);
        // The long-click listener is called directly, and the assertion requires it to return
        // true, meaning it handled the press and showed its menu.
        assertTrue(list().getOnItemLongClickListener().onItemLongClick(list(), row(name), position, position));
        popup(itemId);
    }

    /** Picks an item of the popup menu on top, as the window manager holds it. */
    @SuppressWarnings("unchecked")
    private void popup(int itemId) throws Exception {
        // WindowManagerGlobal's mViews holds the root view of each window added in the process,
        // and a popup menu is such a window even though it belongs to no activity or dialog.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = (List<View>) views.get(global);
        // The last window added is taken as the popup just shown; its first ListView is the menu's
        // item list.
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // A fresh row view from getView stands in for the clicked child, because the
                // listener only needs the position to find the MenuItem.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                AppHost.settle();
                return;
            }
        // Reached when no item of the top window has the id, for example when the menu on top is
        // not the one the test expected.
        throw new AssertionError("no item " + itemId + " in the popup");
    }

    private void options(int itemId) throws Exception {
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Fails fast with a clear assertion when the toolbar menu in its current mode does not
        // hold the item, instead of a silent no-op from performIdentifierAction.
        assertNotNull(menu.findItem(itemId));
        // Dispatches the item as if the user chose it, through the activity's own options-item
        // handling.
        menu.performIdentifierAction(itemId, 0);
        AppHost.settle();
    }

    private void drawer(int itemId) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction returns true only when the item was found and handled, so an
        // entry that does nothing fails here.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        AppHost.settle();
    }

    private void tab(int buttonId) throws Exception {
        main.findViewById(buttonId).performClick();
        AppHost.settle();
    }

    private String title() {
        return ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private String string(int id) {
        return app.getString(id);
    }

    /** Logs in as a seeded user through AuthActivity's own screen. */
    private void login(String user, String password) throws Exception {
        // The auth screen is reached through the drawer entry, the same path a user takes, so main
        // records it as the opened screen.
        drawer(R.id.nav_auth_up);
        AuthActivity auth = open(AuthActivity.class);
        ((TextView) auth.findViewById(R.id.apLoginText)).setText(user);
        ((TextView) auth.findViewById(R.id.apPasswordText)).setText(password);
        auth.findViewById(R.id.apBtnLogin).performClick();
        // Waits for the stored login to equal the user, which shows that the login answer has been
        // processed before the screen is closed.
        AppHost.until(() -> prefs.getString("login", "").equals(user));
        back(auth);
        // Moves the main looper's clock on by 3 s, so work main posts with a delay after the login
        // runs before the test reads the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.settle();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void startSendsAppInitAndAsksConsentUntilGiven() throws Exception {
        // Built without start(), so the location question and the consent screen are both reached
        // and answered here by hand.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The first "|"-separated text of the dialog is its title.
        assertEquals(string(R.string.mpDialogReqLocationTitle), shown().split("\\|")[0]);
        press(DialogInterface.BUTTON_NEGATIVE);
        AppHost.settle();
        PrivacyPolicy policy = open(PrivacyPolicy.class);
        // Cancelling consent must end main, which is why isFinishing is checked right after the
        // result returns.
        policy.findViewById(R.id.ppCancelButton).performClick();
        back(policy);
        assertTrue(main.isFinishing());

        // A second, fresh launch; this time start() gives consent, so the checks after it see the
        // state of an agreed first run.
        start();
        assertTrue(prefs.getBoolean("user_agree_with_terms_and_policy", false));
        assertTrue(prefs.getString("sensorsTypes", "").contains("Temperature"));
        // my_uid is expected to be below 0 at this point, with no user logged in.
        assertTrue(prefs.getInt("my_uid", 0) < 0);
        assertFalse(main.isFinishing());
        assertEquals(string(R.string.title_all), title());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mpGPSWarn).getVisibility());
        assertEquals(Arrays.asList("Outdoor", "Humidity", "Air", "Pressure", "Water", "Radiation"), rows());
    }

    @Test
    public void locationQuestionAsksForThePermission() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The positive answer does not store the choice as true yet: location_enable stays false
        // until the grant below arrives.
        press(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertFalse(prefs.getBoolean("location_enable", true));
        // Pausing mirrors the system permission dialog covering main, so the grant arrives the way
        // Android delivers it, between pause and resume.
        controller.pause(); // the system's permission dialog is on top, the user grants
        shadowOf(app).grantPermissions(asked);
        // The results array holds one granted entry per requested permission, which is what
        // onRequestPermissionsResult expects.
        main.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        controller.resume();
        assertTrue(prefs.getBoolean("location_enable", false));
        assertEquals(View.GONE, main.findViewById(R.id.mpGPSWarn).getVisibility());
    }

    @Test
    public void nearbyListShowsValuesUnitsDistancesAndTrends() throws Exception {
        // Set before start() so the activity reads it while it builds the list, not after.
        prefs.edit().putBoolean("show_arrow", true).commit();
        start();
        String outdoor = texts(row("Outdoor"));
        assertTrue(outdoor, outdoor.contains("Riverside, Main Street 1; <1") && outdoor.contains("21.5°"));
        assertTrue(texts(row("Pressure")), texts(row("Pressure")).contains("748 mmHg"));
        assertTrue(texts(row("Water")), texts(row("Water")).contains("; 36"));
        // Read from the static list main fills, because the trend is checked as a number rather
        // than as shown text.
        DeviceItem water = MainActivity.allSensors.stream().filter(i -> i.itemId == 300).findFirst().get();
        assertEquals(0.3, water.trend, 0.001);
    }

    @Test
    public void mySensorsTabShowsTheOwnDevicesAfterLogin() throws Exception {
        start();
        tab(R.id.nvMy);
        assertEquals(string(R.string.title_my), title());
        // Without a login the My tab has no rows.
        assertTrue(rows().isEmpty());
        login("bob", "secret");
        // After logging in as bob, his own devices fill the My tab.
        assertEquals(Arrays.asList("Outdoor", "Humidity", "Heater"), rows());
        assertTrue(texts(row("Heater")).contains(string(R.string.swOff)));
        tab(R.id.nvAll);
        // The All tab had six rows before the login; now Outdoor and Humidity, which belong to
        // bob, are no longer listed there.
        assertEquals(Arrays.asList("Air", "Pressure", "Water", "Radiation"), rows());
    }

    @Test
    public void favouritesAddByIdFromTheRowMenuRemoveAndDeleteAll() throws Exception {
        start();
        // Water has id 300, so adding it from the row menu stores 300 as the first favourite.
        rowMenu("Water", R.id.pmAddToFav);
        drawer(R.id.nav_fav_sensors);
        assertEquals(string(R.string.title_fav), title());
        assertEquals(Arrays.asList("Water"), rows());
        main.findViewById(R.id.mpFab).performClick();
        // The floating button's dialog takes a raw sensor id; 200 is Air.
        type("200");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Air", "Water"), rows());
        // The ids are stored in the order they were added, 300 then 200, even though the rows list
        // Air before Water.
        assertEquals("[300,200]", prefs.getString("favorite_list", ""));
        rowMenu("Water", R.id.pmRemoveFromFav);
        assertEquals(Arrays.asList("Air"), rows());
        options(R.id.mpFavDeleteAll);
        assertTrue(rows().isEmpty());
        // Deleting all leaves an empty JSON array in the preference, not a removed key.
        assertEquals("[]", prefs.getString("favorite_list", ""));
    }

    @Test
    public void searchAnotherPlaceAndBackToMine() throws Exception {
        start();
        options(R.id.mpSearchLocation);
        type("Lake");
        press(DialogInterface.BUTTON_POSITIVE);
        // Searching "Lake" reloads the list around that place, so the nearest row changes to Water
        // at under 1 km.
        assertEquals("Water", rows().get(0));
        assertTrue(texts(row("Water")).contains("; <1"));
        // Back leaves the search mode, so the list returns to the own location and seek_mode is
        // stored as false.
        main.onBackPressed();
        AppHost.settle();
        assertEquals("Outdoor", rows().get(0));
        assertFalse(prefs.getBoolean("seek_mode", true));
    }

    @Test
    public void filterAndSortThroughFilterActivity() throws Exception {
        start();
        options(R.id.mpFilter);
        FilterActivity filter = open(FilterActivity.class);
        // The name radio is expected to store sortKind 4, checked below.
        filter.findViewById(R.id.faRadioName).performClick();
        ListView types = filter.findViewById(R.id.lvSort);
        // The second row of the type list is clicked, the one the inline comment names
        // Temperature; it is then stored as the only hidden type, "[1]".
        types.performItemClick(types.getChildAt(1), 1, 1); // Temperature off
        // The filter screen is closed with back, not with a button, so the choices must be kept on
        // that path too.
        filter.onBackPressed();
        back(filter);
        assertEquals("[1]", prefs.getString("showTypes", ""));
        assertEquals(4, prefs.getInt("sortKind", 0));
        // Outdoor, Air and Water are gone as hidden types, and the rest is sorted by name.
        assertEquals(Arrays.asList("Humidity", "Pressure", "Radiation"), rows());
        // The hidden-count view appears whenever a type filter removes rows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mpHideCnt).getVisibility());
    }

    @Test
    public void hideSensorsAndCamerasAndClearTheHiddenLists() throws Exception {
        start();
        // Hiding acts at once on the shown list.
        rowMenu("Air", R.id.mpHideSensor);
        assertFalse(rows().contains("Air"));
        options(R.id.mpClearHided);
        assertTrue(rows().contains("Air"));

        tab(R.id.nvCam);
        // Camera rows are named from ilCamName, which joins the place and the rounded distance.
        assertEquals(Arrays.asList("Main Street; <1km", "Park gate; 7km"), rows());
        rowMenu("Park gate; 7km", R.id.mpHideCamera);
        assertEquals(Arrays.asList("Main Street; <1km"), rows());
        options(R.id.mpClearHidedCameras);
        assertEquals(Arrays.asList("Main Street; <1km", "Park gate; 7km"), rows());
    }

    @Test
    public void aTapOnARowOpensItsChart() throws Exception {
        start();
        click("Air");
        Intent intent = next();
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        // The chart gets the sensor as a JSON string in the "sli" extra; id 200 is Air.
        assertEquals(200, new JSONObject(intent.getStringExtra("sli")).getInt("id"));
    }

    @Test
    public void setupThroughSensorSettingsActivityRenamesAndCalibrates() throws Exception {
        start();
        rowMenu("Air", R.id.mpPopupSetup);
        SensorSettingsActivity setup = open(SensorSettingsActivity.class);
        // from is 0 when setup is opened from the main list's row menu.
        assertEquals(0, opened.getIntExtra("from", -1));
        assertFalse(setup.findViewById(R.id.ssaMultText).isEnabled()); // VIP only
        ((TextView) setup.findViewById(R.id.ssaNameText)).setText("Meadow");
        ((TextView) setup.findViewById(R.id.ssaMaxYText)).setText("30");
        setup.findViewById(R.id.ssaBtnOk).performClick();
        back(setup);
        assertTrue(rows().toString(), rows().contains("Meadow"));
        // The upper limit is stored in the local sensor settings under the sensor id 200, not sent
        // to the server.
        assertEquals(30, SensorHelper.findSensorSetting(SensorHelper.loadSensorSettings(prefs), 200).upper, 0);
    }

    @Test
    public void renameOnTheServerAndAnEmptyNameRestoresIt() throws Exception {
        start();
        // Ages the cached list so the reload after the rename asks the server again and shows the
        // new name.
        later();
        rowMenu("Pressure", R.id.mpRenameSensor);
        type("Barometer");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows().contains("Barometer"));
        later();
        rowMenu("Barometer", R.id.mpRenameSensor);
        // An empty name is sent as a rename too, and the server's default name, Pressure, returns.
        type("");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows().contains("Pressure"));
    }

    @Test
    public void shareASensorGivesItsCode() throws Exception {
        start();
        login("bob", "secret");
        tab(R.id.nvMy);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Outdoor is public, so no request is needed and its id 100 goes to the clipboard.
        rowMenu("Outdoor", R.id.menuShare); // public: its id is the code
        assertEquals("100", clip.getPrimaryClip().getItemAt(0).getText().toString());
        rowMenu("Heater", R.id.menuShare); // private: the server gives one
        String code = clip.getPrimaryClip().getItemAt(0).getText().toString();
        // The six-digit code is both copied to the clipboard and shown in a dialog.
        assertTrue(code, code.matches("\\d{6}") && shown().contains(code));
    }

    @Test
    public void likeADeviceShowsTheNewCountAndASecondLikeTakesItBack() throws Exception {
        start();
        rowMenu("Air", R.id.mpSendLike);
        // The snackbar lives in main's window, so the window's text holds the new count.
        String snack = texts(main.getWindow().getDecorView());
        assertTrue(snack, snack.contains(string(R.string.LikeSended) + "1"));
        rowMenu("Air", R.id.mpSendLike);
        snack = texts(main.getWindow().getDecorView());
        // The second like takes the first back, and the count drops from 1 to 0.
        assertTrue(snack, snack.contains(string(R.string.LikeSended) + "0"));
    }

    @Test
    public void reportThroughReportActivity() throws Exception {
        start();
        rowMenu("Air", R.id.mpReportError);
        ReportActivity report = open(ReportActivity.class);
        assertEquals(200, opened.getIntExtra("id", 0));
        // The source is checked first: an empty source gives its toast before the value is looked
        // at.
        report.findViewById(R.id.rpBtnOk).performClick();
        assertEquals(string(R.string.rpErrorSource), ShadowToast.getTextOfLatestToast());
        ((TextView) report.findViewById(R.id.rpTextSource)).setText("shade");
        ((TextView) report.findViewById(R.id.rpTextValue)).setText("-");
        report.findViewById(R.id.rpBtnOk).performClick();
        assertEquals(string(R.string.rpErrorValue), ShadowToast.getTextOfLatestToast());
        ((TextView) report.findViewById(R.id.rpTextValue)).setText("16");
        report.findViewById(R.id.rpBtnOk).performClick();
        AppHost.settle();
        assertEquals(string(R.string.rpToastMessageSend), ShadowToast.getTextOfLatestToast());
        // After a successful send the report screen closes itself.
        assertTrue(report.isFinishing());
    }

    @Test
    public void messageToTheOwner() throws Exception {
        start();
        rowMenu("Air", R.id.mpMessageToOwner);
        SendMessageActivity compose = open(SendMessageActivity.class);
        assertEquals("alice", opened.getStringExtra("user_id"));
        // The owner is passed by login name, alice, and the subject ends with the device name.
        assertEquals(3, opened.getIntExtra("mode", 0));
        assertTrue(opened.getStringExtra("subj").endsWith("Park meteo"));
        // The accept box is ticked first, so the send press is accepted.
        compose.findViewById(R.id.smAccept).performClick();
        ((TextView) compose.findViewById(R.id.smTextMessage)).setText("Is the sensor in the shade?");
        compose.findViewById(R.id.smBtnSend).performClick();
        // Sending finishes asynchronously; the screen closes itself once it is done.
        AppHost.until(compose::isFinishing);
        back(compose);

        // the owner finds it among her dialogs
        login("alice", "wonder");
        // Logged in as the owner, the messages screen must list the sent text.
        drawer(R.id.nav_notify);
        ListView dialogs = open(MessageActivity.class).findViewById(R.id.maList);
        // The test waits until any dialog item's body is the sent text, since the list fills after
        // a request.
        AppHost.until(() -> {
            for (int i = 0; i < dialogs.getAdapter().getCount(); i++)
                if (((DeviceItem) dialogs.getAdapter().getItem(i)).body.equals("Is the sensor in the shade?"))
                    return true;
            return false;
        });
    }

    @Test
    public void showOnMapOpensTheSiteOrTheMap() throws Exception {
        start();
        rowMenu("Air", R.id.mpShowOnMap);
        // With no maps package installed, the site page of device 20 is opened.
        assertEquals("https://narodmon.ru/20", next().getDataString());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // Installing a package with the maps name is enough to switch this action to MapsActivity.
        shadowOf(app.getPackageManager()).installPackage(maps);
        rowMenu("Air", R.id.mpShowOnMap);
        Intent intent = next();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(20, intent.getIntExtra("dev_id", 0));
    }

    @Test
    public void pinAValueToTheStatusBarAndRemoveIt() throws Exception {
        start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        rowMenu("Outdoor", R.id.mpPopupAddToBar);
        // Adding to the bar posts exactly one notification, and the bar helper records id 100 as
        // pinned.
        assertEquals(1, shadowOf(manager).size());
        assertTrue(NotifyBarHelper.isInBar(main, 100));
        rowMenu("Outdoor", R.id.mpPopupRemoveFromBar);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void registerADeviceByMacAndAnUnknownOneFails() throws Exception {
        start();
        tab(R.id.nvMy);
        options(R.id.mpRegDevice);
        type("AA:BB:CC:00:00:99");
        press(DialogInterface.BUTTON_POSITIVE);
        // An unknown MAC gives the error message, and the MAC is kept for the next attempt.
        assertTrue(shown().contains(string(R.string.buyErrorNum)));
        assertEquals("AA:BB:CC:00:00:99", prefs.getString("lastRegDevice", ""));
        options(R.id.mpRegDevice);
        // Opening the dialog again pre-fills the kept MAC.
        assertEquals("AA:BB:CC:00:00:99", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        type("AA:BB:CC:00:00:20");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown().contains(string(R.string.mpRegDevice)));
        // After a successful registration the kept MAC is cleared to an empty string, not removed.
        assertEquals("", prefs.getString("lastRegDevice", "x"));
    }

    @Test
    public void bottomNavigationIsCustomisedByALongPress() throws Exception {
        start();
        assertTrue(main.findViewById(R.id.nvMap).performLongClick());
        // Choosing the third entry of the long-press list changes the stored tab set.
        dialog().getListView().performItemClick(null, 2, 2);
        assertEquals("[0,1,2,4]", prefs.getString("nav_items", ""));
        // After the change the nvFav tab exists and opens the favourites list.
        tab(R.id.nvFav);
        assertEquals(string(R.string.title_fav), title());
    }

    @Test
    public void headerLogoModes() throws Exception {
        start();
        View logo = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.imageView);
        // In the default mode the logo opens the site.
        logo.performClick();
        assertEquals("https://narodmon.ru/", next().getDataString());
        logo.performLongClick();
        popup(R.id.logoReq);
        // After choosing logoReq the logo opens the API page for this device's UUID hash.
        logo.performClick();
        assertEquals("https://narodmon.ru/api/" + AppUtils.getUuidHash(app), next().getDataString());
        logo.performLongClick();
        popup(R.id.logoIp);
        // After choosing logoIp the logo opens the string-widget settings screen instead of a
        // page.
        logo.performClick();
        assertEquals(StringWidgetConfigActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void pickerModesReturnASensorOrADevice() throws Exception {
        start(new Intent(app, MainActivity.class).putExtra("string_widget", 1));
        // Picker mode changes the toolbar title and makes a row click return a result instead of
        // opening a chart.
        assertEquals(string(R.string.mpSelectSensor), title());
        click("Air");
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        // The sensor is returned as JSON under "s"; 200 is Air.
        assertEquals(200, new JSONObject(shadowOf(main).getResultIntent().getStringExtra("new_sensor")).getInt("s"));

        start(new Intent(app, MainActivity.class).putExtra("string_widget", 1).putExtra("device", 1));
        click("Park meteo");
        // With the device extra, the whole device is returned as a JSON array, here of two
        // entries.
        assertEquals(2, new JSONArray(shadowOf(main).getResultIntent().getStringExtra("new_device")).length());

        start(new Intent(app, MainActivity.class).putExtra("morning", 1));
        click("Water");
        // The morning mode returns the sensor under "id" rather than "s".
        assertEquals(300, new JSONObject(shadowOf(main).getResultIntent().getStringExtra("new_sensor")).getInt("id"));

        start(new Intent(app, MainActivity.class).putExtra("setFav", 1).putExtra("favId", 301));
        // setFav with favId stores favourite 301 at start, with no click.
        assertTrue(AppUtils.isFavorite(prefs, 301));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        start();
        Object[][] entries = {{R.id.nav_notify, MessageActivity.class}, {R.id.nav_report, FeedbackActivity.class},
                {R.id.nav_settings, PrefActivity.class}, {R.id.nav_auth_up, AuthActivity.class}, {R.id.nav_about, AboutActivity.class},
                {R.id.nav_tracks, TrackActivity.class}, {R.id.nav_help, HelpActivity.class}};
        // Each entry is checked through next(), which consumes its intent, so the entries do not
        // see each other's starts.
        for (Object[] entry : entries) {
            drawer((Integer) entry[0]);
            assertEquals(((Class<?>) entry[1]).getName(), next().getComponent().getClassName());
        }
        drawer(R.id.nav_triggers);
        // Triggers open inside main, changing the title, not a new screen.
        assertEquals(string(R.string.menuTriggers), title());
        drawer(R.id.nav_map);
        // Without a maps package, the map entry shows a dialog instead.
        assertTrue(shown().contains(string(R.string.mpNoGoogleMaps)));
    }

    @Test
    public void newMessagesSnackbarAndBackHandling() throws Exception {
        // A stored unread message makes start() show the new-messages snackbar.
        prefs.edit().putString("notify_1", "[{\"my\":1,\"dev_id\":0}]").commit();
        start();
        assertTrue(texts(main.getWindow().getDecorView()).contains(string(R.string.maNewMessages)));
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertEquals(MessageActivity.class.getName(), next().getComponent().getClassName());

        main.onBackPressed();
        // The first back press only warns with a toast; the second finishes main.
        assertEquals(string(R.string.mainExit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void noNetworkKeepsTheCachedListAndSaysSo() throws Exception {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the search is not sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        options(R.id.mpSearchLocation);
        type("Lake");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.reNoInternet), ShadowToast.getTextOfLatestToast());
        // The cached list stays on screen after the failed search.
        assertEquals("Outdoor", rows().get(0));
    }

    private static DeviceItem item(int id, int type, String name, double distance, long time, double value, int mine, int fav) {
        // Only the fields the rules read are set; the rest keep what DeviceItem(0) gives them.
        DeviceItem item = new DeviceItem(0);
        item.itemId = id;
        item.type = type;
        item.name = name;
        item.distance = distance;
        item.time = time;
        item.value = value;
        item.mine = mine;
        item.favorite = fav;
        return item;
    }

    private static List<Integer> ids(List<DeviceItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (DeviceItem item : items)
            ids.add(item.itemId);
        return ids;
    }

    @Test
    public void sortingAndFilteringRules() {
        List<DeviceItem> items = new ArrayList<>(Arrays.asList(item(1, 1, "b", 3, 10, 5, 0, 0), item(2, 2, "A", 1, 30, 7, 0, 1),
                item(3, 1, "c", 2, 20, 1, 1, 0), item(4, 3, "d", 4, 40, 9, 0, 0)));
        List<DeviceItem> list = new ArrayList<>(items);
        // Returns 0 with no type filter. The third argument false drops own items, so item 3 (mine
        // = 1) is left out, and by distance 1, 3, 4 the order is 2, 1, 4.
        assertEquals(0, AppUtils.sortAndFilterList(list, prefs, false));
        assertEquals(Arrays.asList(2, 1, 4), ids(list)); // by distance, own ones out of "All"
        prefs.edit().putString("showTypes", "[3]").putInt("sortKind", 1).commit();
        list = new ArrayList<>(items);
        // With true, own items stay. Type 3 is hidden, so item 4 drops, and the 1 returned goes
        // with that one item; by time 30, 20, 10 the order is 2, 3, 1.
        assertEquals(1, AppUtils.sortAndFilterList(list, prefs, true));
        assertEquals(Arrays.asList(2, 3, 1), ids(list)); // newest first
        prefs.edit().putInt("sortKind", 4).putBoolean("sortInv", true).putBoolean("sortMyUp", true).putBoolean("sortFavUp", true).commit();
        list = new ArrayList<>(items);
        // Item 4 still drops, since showTypes is still "[3]".
        AppUtils.sortAndFilterList(list, prefs, true);
        assertEquals(Arrays.asList(3, 2, 1), ids(list)); // own, then favourites, then names z-a
        prefs.edit().putString("showTypes", "[]").putInt("sortKind", 3).putBoolean("sortInv", false).putBoolean("sortMyUp", false)
                .putBoolean("sortFavUp", false).commit();
        list = new ArrayList<>(items);
        AppUtils.sortAndFilterList(list, prefs, true);
        // By value 1, 5, 7, 9 the order is 3, 1, 2, 4, with no type hidden.
        assertEquals(Arrays.asList(3, 1, 2, 4), ids(list)); // by value
        assertFalse(AppUtils.hasTypeFilter(prefs));
    }

    @Test
    public void hiddenListsRules() {
        List<DeviceItem> input = Arrays.asList(item(1, 1, "a", 1, 1, 1, 0, 0), item(2, 1, "b", 1, 1, 1, 0, 0));
        assertFalse(AppUtils.hasBlacklist(prefs, 0));
        AppUtils.addToBlacklist(prefs, 2, 0);
        // Id 2 is added to list 0, which filterBlacklist reads, and id 1 to list 1, which
        // filterCamBlacklist reads.
        AppUtils.addToBlacklist(prefs, 1, 1);
        assertTrue(AppUtils.hasBlacklist(prefs, 0));
        List<DeviceItem> shown = new ArrayList<>();
        AppUtils.filterBlacklist(prefs, shown, input);
        assertEquals(Arrays.asList(1), ids(shown));
        shown.clear();
        AppUtils.filterCamBlacklist(prefs, shown, input);
        assertEquals(Arrays.asList(2), ids(shown));
        List<DeviceItem> all = new ArrayList<>(input);
        // Filters in place against list 0, so only item 1 remains.
        AppUtils.applyBlacklistFilter(prefs, all);
        assertEquals(Arrays.asList(1), ids(all));
        AppUtils.clearBlacklist(prefs, 0);
        assertFalse(AppUtils.hasBlacklist(prefs, 0));
        // Clearing list 0 leaves list 1.
        assertTrue(AppUtils.hasBlacklist(prefs, 1));
        prefs.edit().putString("black_list", "[]").commit();
        // A stored empty array counts as no blacklist.
        assertFalse(AppUtils.hasBlacklist(prefs, 0));
    }

    @Test
    public void favouritesJsonRules() {
        // With no camera favourites saved yet, toggling returns an empty array and adds nothing.
        assertEquals(0, AppUtils.toggleFavCamera(prefs, 7).length()); // no list loaded yet
        AppUtils.saveFavCams(prefs, new JSONArray());
        assertEquals("[7]", AppUtils.toggleFavCamera(prefs, 7).toString());
        assertEquals("[7,8]", AppUtils.toggleFavCamera(prefs, 8).toString());
        // Toggling a present id removes it, so 7 goes and 8 is left.
        assertEquals("[8]", AppUtils.toggleFavCamera(prefs, 7).toString());
        AppUtils.saveFavorites(prefs, new JSONArray().put(100).put(300));
        assertTrue(AppUtils.isFavorite(prefs, 300));
        assertFalse(AppUtils.isFavorite(prefs, 200));
        prefs.edit().putString("favorite_list", "[x").commit();
        // Unparsable favourites count as no favourites.
        assertFalse(AppUtils.isFavorite(prefs, 300));
    }

    @Test
    public void requestCacheRules() {
        List<ServerMessage> cache = new ArrayList<>();
        ServerMessage first = new ServerMessage("{\"cmd\":\"a\"}", "t", 3, 0, 0, "");
        first.answer = "{\"n\":1}";
        first.valid = true;
        RequestSender.addRecord(cache, first);
        ServerMessage again = new ServerMessage("{\"cmd\":\"a\"}", "t", 3, 0, 0, "");
        again.answer = "{\"n\":2}";
        // A record with the same request replaces the earlier one rather than adding a second, so
        // the size stays 1 and the newer answer wins.
        RequestSender.addRecord(cache, again);
        assertEquals(1, cache.size());
        assertEquals("{\"n\":2}", RequestSender.findFresh(cache, first, false).answer);
        ServerMessage failed = new ServerMessage("{\"cmd\":\"b\"}", "t", 3, 0, 0, "");
        failed.status = 1;
        // A record with a non-zero status is not cached.
        RequestSender.addRecord(cache, failed);
        assertEquals(1, cache.size());
        again.time = System.currentTimeMillis() - 61000;
        // At 61 s old the record is stale; findFresh returns null unless its last argument is
        // true, which still returns the record.
        assertEquals(null, RequestSender.findFresh(cache, first, false));
        assertNotNull(RequestSender.findFresh(cache, first, true));
    }
}
