/*
 * Robolectric tests for GPS track recording, the Mi Band wizard and the phone's own sensor
 * uploads, each driven through the app's screens, services, jobs and widget as a user or Android
 * would. setUp gives every test the same base: AppHost booted, terms accepted, the app's uuid,
 * fine-location permission and GPS switched on. Started services are not run by Robolectric, so
 * deliver() takes them from the queue and feeds them to one instance. api() and phoneSensor() then
 * check through AppHost.server what the app stored or uploaded. GATT, location and sensor events
 * come from the shadows.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * GPS tracks, the Mi Band and the phone's own sensors: recorded, kept, sent to the stand-in's TCP
 * receivers, and read from Robolectric's location, Bluetooth and sensor shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSensorJobsTest {
    /**
     * Canonical form of the band's address. The wizard test types it lowercase without colons and
     * expects the field to rewrite it to exactly this string, so it must stay uppercase and
     * colon-separated.
     */
    private static final String BAND = "C8:0F:10:AA:BB:CC";
    private Application app;
    private SharedPreferences prefs;
    /**
     * The phone's own device id, used as the device mac in requests and in phoneSensor() lookups.
     */
    private String uuid;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test begins from what AppHost.boot prepares.
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test runs as a user who has already accepted the terms and policy.
        prefs.edit().putBoolean("user_agree_with_terms_and_policy", true).commit();
        // Computed by the app's own helper from the same application, so api() and phoneSensor()
        // use the identity the app sends.
        uuid = AppUtils.getUuidHash(app);
        // Fine location is granted and the GPS provider enabled for every test. Tests that need
        // GPS off switch the provider back off themselves.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Hands each start of the given service to one instance of it, as Android would. */
    private <T extends Service> T deliver(Class<T> type, T service) {
        // Drains the whole started-service queue. Starts meant for other classes are consumed and
        // dropped, so a later deliver() or starts() no longer sees them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!type.getName().equals(i.getComponent().getClassName()))
                continue;
            // The first matching start builds and creates the service. Every later start reuses
            // that instance, so fields it holds survive across starts. When nothing matches and
            // null was passed, null is returned.
            if (service == null)
                service = Robolectric.buildService(type, i).create().get();
            service.onStartCommand(i, 0, 1);
            // Idling after each start lets work the service posted run before the next start is
            // handed over, keeping the order Android would give.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    /** One request to the stand-in's API, as the app sends it. */
    private JSONObject api(String cmd, Object... pairs) throws Exception {
        // Every request carries the fixed cmd, uuid, api_key and lang fields. For example,
        // api("sensorsNearby", "limit", 20) sends {"cmd":"sensorsNearby", …, "limit":20}.
        JSONObject r = new JSONObject().put("cmd", cmd).put("uuid", uuid).put("api_key", "k").put("lang", "en");
        // The pairs are alternating keys and values. An odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2)
            r.put((String) pairs[i], pairs[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server.apiUrl()).openConnection();
        // Enabling output and writing the body turns the request into a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(r.toString().getBytes(StandardCharsets.UTF_8));
        // The whole body is read as UTF-8 and parsed as one JSON object. An HTTP error status
        // makes getInputStream throw an IOException instead.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The phone's device (mac = app uuid) in sensorsNearby, by sensor code. */
    private JSONObject phoneSensor(String code) throws Exception {
        // Only the first 20 nearby devices are searched, so the phone's device has to be among
        // them.
        JSONArray devices = api("sensorsNearby", "limit", 20).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            JSONArray s = d.getJSONArray("sensors");
            // Putting the mac check in the loop condition skips the sensors of every device except
            // the phone's. The first sensor whose gpio equals the code is returned.
            for (int j = 0; d.getString("mac").equals(uuid) && j < s.length(); j++)
                if (s.getJSONObject(j).getString("gpio").equals(code))
                    return s.getJSONObject(j);
        }
        // Null when the phone has no such sensor. bandReadFromItsJobIsUploadedUnderThePhoneUuid
        // relies on this for MB2HEART.
        return null;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds and runs whatever falls due. Calls
        // add up, so idle(18) followed by idle(1) checks a deadline between 18 and 19 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Counts (and takes) the starts of this service. */
    private int starts(Class<?> type) {
        // Consumes every queued start, including those of other services. Only the matches are
        // counted.
        int n = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            n += type.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        return n;
    }

    /** The text of the track's notification. */
    private String note() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 4, which the tests treat as the track's
        // notification.
        return shadowOf(shadowOf(nm).getNotification(4)).getContentText().toString();
    }

    /** Queues one phone reading and lets SendSensorsService send it to the stand-in's receiver. */
    private void send(String code, double value) throws Exception {
        Reading r = new Reading();
        r.text = code;
        r.amount = value;
        // Stamped ten minutes before now, with a fixed note. The queued list is replaced by this
        // single reading before SendSensorsService is asked to run.
        r.timestamp = System.currentTimeMillis() / 1000 - 600;
        r.note = "Hall";
        SensorHelper.saveSavedSensors(prefs, Collections.singletonList(r));
        SendSensorsService.startIfDue(app);
        AppHost.settle();
    }

    /** Clicks the preference row with this key, as the user taps it. */
    private static void clickPref(android.app.Activity screen, String key) {
        // android.R.id.list is the list a PreferenceActivity shows. Each adapter item is cast to
        // Preference, so a non-preference row would throw.
        ListView list = screen.findViewById(android.R.id.list);
        // Every row whose key matches is clicked, with its position passed as the id. The looper
        // is idled so the click's work runs.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user pulls MainActivity's list down to refresh it. */
    private static void pull(MainActivity main) throws Exception {
        // No swipe gesture is simulated. The refresh listener is read from SwipeRefreshLayout's
        // private mListener field and called directly. If that field is absent,
        // NoSuchFieldException ends the test.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_main))).onRefresh();
        AppHost.settle();
    }

    /** A GPS fix 11 s after the last one, delivered to the app's listeners. */
    private static void move(LocationManager lm, double lat, double lng) {
        // Advancing 11 s before each fix spaces consecutive fixes 11 s apart on SystemClock.
        idle(11);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Every fix claims 5 m accuracy.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Elapsed time comes from SystemClock, which follows the idled looper clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the listeners registered for the GPS provider. The idle
        // after it runs anything those listeners posted.
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the dialog on screen. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Assumes the latest dialog is a support AlertDialog; any other kind throws
        // ClassCastException.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <V extends View> V find(View v, Class<V> type) {
        // Depth-first search that includes v itself. The first view of the given type in child
        // order wins, and null comes back if there is none.
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static TrackPoint point(int id, long time, double lat, double lng) {
        // Time is in milliseconds. Fields not set here keep their defaults, such as heart rate and
        // speed.
        TrackPoint p = new TrackPoint();
        p.trackId = id;
        p.time = time;
        p.latitude = lat;
        p.longitude = lng;
        return p;
    }

    @Test
    public void recordedTrackIsSavedOfferedAndUploaded() throws Exception {
        // setup() takes the screen through create, start and resume.
        TrackActivity screen = Robolectric.buildActivity(TrackActivity.class).setup().get();
        // Takes any TrackService start the screen made while being set up. The instance it yields
        // receives every later start in this test.
        TrackService service = deliver(TrackService.class, null);
        assertTrue(screen.findViewById(R.id.trStartText).isEnabled());

        screen.findViewById(R.id.trStartText).performClick();
        service = deliver(TrackService.class, service);
        assertTrue(TrackService.isTracking);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.trPauseText).getVisibility());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Two fixes 0.001° of latitude apart, about 111 m each step.
        move(lm, 55.7500, 37.6000);
        move(lm, 55.7510, 37.6000);
        screen.findViewById(R.id.trPauseText).performClick();
        deliver(TrackService.class, service);
        // This fix arrives while paused and lies tens of kilometres away, so counting it would
        // push the distance far above the expected value.
        move(lm, 55.9000, 37.9000);
        screen.findViewById(R.id.trResumeText).performClick();
        deliver(TrackService.class, service);
        // The third kept fix adds another step of about 111 m. The two steps give the 223 m
        // checked below.
        move(lm, 55.7520, 37.6000);
        // Lets the status broadcast reach the screen before the distance is read.
        shadowOf(Looper.getMainLooper()).idle();
        // the status broadcast shows the distance of the points kept (the paused one is not)
        assertEquals("223" + app.getString(R.string.meter), ((TextView) screen.findViewById(R.id.trDist)).getText().toString());

        screen.findViewById(R.id.trStopText).performClick();
        deliver(TrackService.class, service);
        assertFalse(TrackService.isTracking);
        // The two fixes before the pause plus the one after the resume make three saved points.
        List<TrackPoint> saved = TrackHelper.loadTracks(app);
        assertEquals(3, saved.size());
        // Accepting the dialog that appears after stop starts the upload, which the next start
        // hands to TrackService.
        confirm();
        deliver(TrackService.class, service);
        AppHost.until(() -> TrackHelper.isTrackSent(prefs, saved.get(0).trackId));
        AppHost.settle();
        assertEquals(app.getString(R.string.trSendSuccess), ShadowToast.getTextOfLatestToast());
        // the stand-in kept the points and moved the phone's device to the last one
        JSONArray devs = api("mapBounds", "bounds", new JSONArray("[55.74,37.59,55.76,37.61]")).getJSONArray("devices");
        assertEquals(1, devs.length());
        assertEquals(55.752, devs.getJSONObject(0).getDouble("lat"), 1e-4);
    }

    @Test
    public void savedTrackOpensOnMapRenamesExportsGpxAndDeletes() throws Exception {
        List<TrackPoint> track = new ArrayList<>();
        // Track 4 has three points 30 s apart, and track 3 one older point. Only the middle point
        // of track 4 has a heart rate, which the GPX checks look for.
        for (int i = 0; i < 3; i++)
            track.add(point(4, 1700000000000L + i * 30000L, 55.75 + i * 0.001, 37.6));
        track.get(1).heartRate = 80;
        track.add(point(3, 1600000000000L, 55.7, 37.5));
        TrackHelper.saveTracks2(app, track);
        TrackActivity screen = Robolectric.buildActivity(TrackActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.trList);
        // Lays out the list's rows so their buttons can be found through getChildAt.
        shadowOf(list).populateItems();

        // Row 0 opens a track of three points, so row 0 is track 4.
        shadowOf(list).performItemClick(0);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(TrackMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(3, TrackHelper.parseTracks(map.getStringExtra("TRACK")).size());

        list.getChildAt(0).findViewById(R.id.triEditBtn).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The ampersand and angle brackets test that the GPX export escapes the name.
        find(rename.getWindow().getDecorView(), EditText.class).setText("Run & <ride>");
        confirm();
        // loadTracks returns points in saved order: indices 0–2 are track 4, index 3 is track 3.
        // The new name lands on track 4's point, and track 3 keeps an empty name.
        assertEquals("Run & <ride>", TrackHelper.loadTracks(app).get(2).name);
        assertEquals("", TrackHelper.loadTracks(app).get(3).name);

        // With external storage mounted, the export goes to the "My Tracks" folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "My Tracks");
        shadowOf(list).populateItems();
        // exported on a phone at UTC+5:30, the times are still written in UTC
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is changed for the export only and restored in finally, so later
            // tests are not affected.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            list.getChildAt(0).findViewById(R.id.triShareBtn).performClick();
            // Simulates the user granting storage access to the request the share click made, with
            // request code 1.
            screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            AppHost.until(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        } finally {
            TimeZone.setDefault(zone);
        }
        String gpx = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx.contains("<name>Run &amp; &lt;ride&gt;</name>"));
        // The second point was stamped 1700000030000 ms. Its time must appear in UTC with a Z
        // suffix and no +5:30 shift. Coordinates are written with six decimals.
        assertTrue(gpx.contains("<trkpt lat=\"55.751000\" lon=\"37.600000\">\n<time>2023-11-14T22:13:50Z</time>"));
        assertTrue(gpx.contains("<gpxtpx:hr>80</gpxtpx:hr>"));
        // a namespace-aware reader (as GPX importers are) takes the file
        DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
        xml.setNamespaceAware(true);
        // A namespace-aware parser rejects an undeclared prefix, so this parse succeeds only if
        // gpxtpx is declared. The "*" wildcard then counts hr elements in any namespace: one, for
        // the single point with a heart rate.
        assertEquals(1, xml.newDocumentBuilder().parse(dir.listFiles()[0]).getElementsByTagNameNS("*", "hr").getLength());
        // Splitting on the tag gives one more part than there are points. Three points confirm
        // that only track 4 was exported.
        assertEquals(3, gpx.split("<trkpt ").length - 1);

        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.triDeleteBtn).performClick();
        confirm();
        // After track 4 is deleted, the only point left is track 3's.
        assertEquals(3, TrackHelper.loadTracks(app).get(0).trackId);
        assertEquals(1, TrackHelper.loadTracks(app).size());
        // deleting the last one leaves the reopened screen empty
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.triDeleteBtn).performClick();
        confirm();
        // A freshly built screen reads the stored tracks again. Its empty adapter shows nothing
        // was left behind.
        ListView reopened = Robolectric.buildActivity(TrackActivity.class).setup().get().findViewById(R.id.trList);
        assertEquals(0, reopened.getAdapter().getCount());
    }

    @Test
    public void trackMapOpenedWhileRecordingDrawsTheGrowingTrack() throws Exception {
        TrackActivity tracks = Robolectric.buildActivity(TrackActivity.class).setup().get();
        TrackService service = deliver(TrackService.class, null);
        tracks.findViewById(R.id.trStartText).performClick();
        // Recording is under way before the map opens. The two fixes give the line its first two
        // points.
        service = deliver(TrackService.class, service);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        move(lm, 55.7500, 37.6000);
        move(lm, 55.7510, 37.6000);
        tracks.findViewById(R.id.trMapText).performClick();
        deliver(TrackService.class, service);
        Intent open = shadowOf(tracks).getNextStartedActivity();
        assertEquals(TrackMapActivity.class.getName(), open.getComponent().getClassName());
        // The map screen is built from the very intent the Tracks screen started, so it gets the
        // same extras.
        TrackMapActivity screen = Robolectric.buildActivity(TrackMapActivity.class, open).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.trMap)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, linePoints(map[0]));

        // a new fix; the Tracks screen, shown beside the map (split screen), asks for the track again
        move(lm, 55.7520, 37.6000);
        tracks.findViewById(R.id.trMapText).performClick();
        deliver(TrackService.class, service);
        // The already open map gains the new fix. Its line grows from two points to three without
        // being rebuilt.
        assertEquals(3, linePoints(map[0]));
        tracks.findViewById(R.id.trStopText).performClick();
        deliver(TrackService.class, service);
        assertFalse(TrackService.isTracking);
    }

    /** The points of the newest line on the stand-in map. */
    private static int linePoints(GoogleMap map) throws Exception {
        // Reads the map's private polylines list by reflection. An empty list makes the index -1
        // throw, and so does a map class without these fields.
        java.lang.reflect.Field lines = GoogleMap.class.getDeclaredField("polylines");
        lines.setAccessible(true);
        List<?> all = (List<?>) lines.get(map);
        // The last polyline in the list is taken as the newest; its private points list gives the
        // count.
        java.lang.reflect.Field points = all.get(all.size() - 1).getClass().getDeclaredField("points");
        points.setAccessible(true);
        return ((List<?>) points.get(all.get(all.size() - 1))).size();
    }

    @Test
    public void failedUploadNotifiesAndDropsTheNonVipTrack() throws Exception {
        List<TrackPoint> track = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            track.add(point(9, 1700000000000L + i * 30000L, 55.75 + i * 0.001, 37.6));
        TrackHelper.saveTracks2(app, track);
        // With the server stopped, the upload of track 9 fails.
        AppHost.server.stop();
        TrackHelper.markTrackToSend(prefs, 9);
        TrackHelper.sendPendingTracks(app, prefs);
        AppHost.settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.trSendFail),
                shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
        // The failed track is neither marked as sent nor kept in the send queue.
        assertFalse(TrackHelper.isTrackSent(prefs, 9));
        assertTrue(TrackHelper.getTracksToSend(prefs).isEmpty());
    }

    @Test
    public void trackRulesThinMeasureAndBreak() {
        // Non-VIP uploads keep one point a minute, but only when more than 11 survive.
        List<TrackPoint> dense = new ArrayList<>();
        // Forty points 30 s apart span 1170 s. Thinning keeps 14 of them, and the second survivor
        // is the one at 90 s.
        for (int i = 0; i < 40; i++)
            dense.add(point(1, i * 30000L, 55.75, 37.6 + i * 0.001));
        TrackHelper.thinTracks(dense);
        assertEquals(14, dense.size());
        assertEquals(90000L, dense.get(1).time);
        List<TrackPoint> few = new ArrayList<>();
        // Twenty points over 570 s are left as they are.
        for (int i = 0; i < 20; i++)
            few.add(point(1, i * 30000L, 55.75, 37.6));
        TrackHelper.thinTracks(few);
        assertEquals(20, few.size());

        List<TrackPoint> two = new ArrayList<>();
        two.add(point(1, 0, 55.75, 37.6));
        two.add(point(1, 1000, 55.76, 37.6));
        // 0.01° of latitude measures 1112 m, within 2 m.
        assertEquals(1112, TrackHelper.trackLength(two), 2);
        // Two points of the same track about 3 m apart, at the same time, are not a break. The
        // same pair with different track ids is one.
        assertFalse(TrackHelper.isBreakBetween(point(1, 0, 55.75, 37.6), point(1, 0, 55.75003, 37.6)));
        assertTrue(TrackHelper.isBreakBetween(point(1, 0, 55.75, 37.6), point(2, 0, 55.75003, 37.6)));
        TrackPoint beat = point(1, 1, 55.75, 37.6);
        beat.heartRate = 90;
        // A first point with a heart rate and a later time than the next point also counts as a
        // break.
        assertTrue(TrackHelper.isBreakBetween(beat, point(1, 0, 55.75, 37.6)));

        // packets: AUTOSTART with the first point, AUTO with the middle ones, AUTOSTOP with the last
        dense.get(dense.size() - 1).speed = 10;
        // The 14 thinned points make three packets. The middle one carries the 12 points between
        // the first and the last, hence AUTO#12.
        List<String> packets = TrackHelper.buildUploadMessages(RuntimeEnvironment.getApplication(), dense);
        assertEquals(3, packets.size());
        assertTrue(packets.get(1).contains("#0000#AUTO#12\r\n#$GNRMC,"));
        // The last packet's RMC sentence uses a .000 millisecond field and status A. 55.75° is
        // written as 5545.0000 N. Longitudes of 37.6x° become 0373x minutes E. The sentence ends
        // with a two-digit hex checksum and ##.
        assertTrue(packets.get(2).matches("(?s)#\\w+#.*#0000#AUTOSTOP#1\r\n#\\$GNRMC,\\d{6}\\.000,A,5545\\.0000,N,0373\\d\\.\\d{4},E,.*\\*[0-9A-F]{2}\r\n##"));
        // 10 m/s is 19.44 knots in the NMEA speed field
        assertTrue(packets.get(2), packets.get(2).contains(",E,19.44,"));
    }

    @Test
    public void trackWidgetStartsAndStopsTheTrackService() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The widget is created from the app's own provider class and layout. Clicks on its views
        // reach the app as real widget clicks would.
        int id = shadowOf(manager).createWidget(TrackWidget.class, R.layout.track_widget);
        shadowOf(manager).getViewFor(id).findViewById(R.id.trwStartButton).performClick();
        TrackService service = deliver(TrackService.class, null);
        assertTrue(TrackService.isTracking);
        // The same button toggles: the second click reaches the running instance and stops
        // tracking.
        shadowOf(manager).getViewFor(id).findViewById(R.id.trwStartButton).performClick();
        deliver(TrackService.class, service);
        assertFalse(TrackService.isTracking);
    }

    /** A band on Robolectric's GATT shadow: battery 80 %, 10000 steps, 1000 m, pulse 72. */
    private void answerAsBand(BluetoothService service) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(BAND);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        // Inside this method, app names the app's own GATT callback and hides the Application
        // field.
        BluetoothGattCallback app = shadow.getGattCallback();
        // A device answers later, not inside the request; and Android 13+ follows the value-carrying
        // read callback with the older one. The shadow does neither, so this hands them on that way.
        Handler later = new Handler(Looper.getMainLooper());
        // The wrapper defers each callback to the main looper, so the app's handling runs on later
        // idles and never inside its own request.
        shadow.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                later.post(() -> app.onConnectionStateChange(g, status, state));
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later.post(() -> app.onServicesDiscovered(g, status));
            }

            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                later.post(() -> app.onCharacteristicRead(g, c, status));
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                later.post(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        BluetoothGattService mi = new BluetoothGattService(MiBandProfile.MiBandUuids.xiaomiService, 0);
        // Property 2 is PROPERTY_READ and permission 1 is PERMISSION_READ, so both values can be
        // read.
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(MiBandProfile.MiBandUuids.vendorServiceA, 2, 1);
        battery.setValue(new byte[]{0, 80});
        BluetoothGattCharacteristic steps = new BluetoothGattCharacteristic(MiBandProfile.MiBandUuids.vendorServiceB, 2, 1);
        steps.setValue(new byte[]{12, 0x10, 0x27, 0, 0, (byte) 0xE8, 3, 0});
        mi.addCharacteristic(battery);
        mi.addCharacteristic(steps);
        BluetoothGattService hr = new BluetoothGattService(MiBandProfile.MiBandUuids.heartRateService, 0);
        // Property 8 is PROPERTY_WRITE and permission 16 is PERMISSION_WRITE for the control
        // point. The measurement's 16 is PROPERTY_NOTIFY.
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(MiBandProfile.MiBandUuids.heartRateControlPoint, 8, 16);
        BluetoothGattCharacteristic pulse = new BluetoothGattCharacteristic(MiBandProfile.MiBandUuids.heartRateMeasurement, 16, 1);
        // The client configuration descriptor lets the app switch notifications on for the pulse.
        pulse.addDescriptor(new BluetoothGattDescriptor(MiBandProfile.MiBandUuids.clientConfigDescriptor, 16));
        hr.addCharacteristic(control);
        hr.addCharacteristic(pulse);
        shadow.addDiscoverableService(mi);
        shadow.addDiscoverableService(hr);
        // Without this, the shadow would refuse to enable notifications on the pulse.
        shadow.allowCharacteristicNotification(pulse);
        // The connection change starts the app's chain of discovery and reads. The idle runs it to
        // the end through the wrapper's posted callbacks.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        pulse.setValue(new byte[]{0, 72});
        // The pulse notification goes straight to the app's callback, not through the wrapper, so
        // it is handled during the next idle.
        app.onCharacteristicChanged(gatt, pulse);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bandWizardTestsTheBandSavesChoicesAndRegisters() throws Exception {
        // Bluetooth LE is declared and the adapter switched on, so the wizard can go straight to
        // the band.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // the band is already listed among the user's devices, so the wizard registers it
        prefs.edit().putString("my_macs", new JSONArray().put(BAND).toString()).commit();
        BluetoothScanActivity wizard = Robolectric.buildActivity(BluetoothScanActivity.class).setup().get();
        View next = wizard.findViewById(R.id.blNext);
        next.performClick();
        EditText address = wizard.findViewById(R.id.blAddressText);
        // Eleven hex digits are one short, so the next button stays disabled.
        address.setText("c80f10aabbc");
        assertFalse(next.isEnabled());
        // With twelve digits, the field rewrites itself into BAND's uppercase, colon-separated
        // form.
        address.setText("c80f10aabbcc");
        assertEquals(BAND, address.getText().toString());
        next.performClick();
        // The test read runs in BluetoothService, which answerAsBand then feeds with the band's
        // values.
        BluetoothService band = deliver(BluetoothService.class, null);
        answerAsBand(band);
        String report = ((TextView) wizard.findViewById(R.id.blTestCaption)).getText().toString();
        // The report is checked for the battery, steps, distance and pulse values given by
        // answerAsBand.
        assertTrue(report, report.contains("= 80%") && report.contains("= 10000\n") && report.contains("= 1000\n") && report.contains("= 72\n"));

        next.performClick();
        wizard.findViewById(R.id.blBtnPlus).performClick();
        // A single press of plus from the wizard's starting interval gives 5 minutes.
        assertEquals("5 " + app.getString(R.string.spMinute), ((TextView) wizard.findViewById(R.id.blIntervalText)).getText().toString());
        wizard.findViewById(R.id.blShowSensors).performClick();
        wizard.findViewById(R.id.blCheckHeart).performClick();
        // Heart is switched off and battery on, which the stored mb2_send_heart and the checked
        // box confirm below.
        wizard.findViewById(R.id.blCheckBattery).performClick();
        assertTrue(((android.widget.CheckBox) wizard.findViewById(R.id.blCheckBattery)).isChecked());
        next.performClick();
        assertEquals(BAND, prefs.getString("miband2_device", ""));
        assertEquals(5, prefs.getInt("mb2_send_interval", 0));
        assertTrue(prefs.getBoolean("miband_enabled", false));
        assertFalse(prefs.getBoolean("mb2_send_heart", true));

        // 15 s later it asks regDevice; the band never uploads under its own mac, so the stand-in
        // doesn't know it yet (404) and the wizard plans a retry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        TextView reg = wizard.findViewById(R.id.blRegText);
        AppHost.until(() -> reg.getText().toString().equals(app.getString(R.string.blRegSuccess)));
        next.performClick();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The retry is the next scheduled alarm. Its PendingIntent carries REG_DEVICE and the
        // band's mac.
        Intent retry = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("REG_DEVICE", retry.getAction());
        assertEquals(BAND, retry.getStringExtra("mac"));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void bandWizardReadsTheBandOnceBluetoothIsSwitchedOn() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With the adapter off, the wizard must ask Android to switch Bluetooth on before it can
        // read the band.
        BluetoothAdapter.getDefaultAdapter().disable();
        BluetoothScanActivity wizard = Robolectric.buildActivity(BluetoothScanActivity.class).setup().get();
        View next = wizard.findViewById(R.id.blNext);
        next.performClick();
        ((EditText) wizard.findViewById(R.id.blAddressText)).setText("c80f10aabbcc");
        next.performClick();
        Intent ask = shadowOf(wizard).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        BluetoothAdapter.getDefaultAdapter().enable();
        // The adapter is switched on first and then the enable request returns RESULT_OK, as after
        // the system prompt. The wizard then starts the read.
        shadowOf(wizard).receiveResult(ask, Activity.RESULT_OK, null);
        answerAsBand(deliver(BluetoothService.class, null));
        String report = ((TextView) wizard.findViewById(R.id.blTestCaption)).getText().toString();
        assertTrue(report, report.contains("= 80%") && report.contains("= 10000\n"));
    }

    @Test
    public void aBandThatNeverAnswersEndsTheReadAsFailedAfterTheTimeout() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothScanActivity wizard = Robolectric.buildActivity(BluetoothScanActivity.class).setup().get();
        wizard.findViewById(R.id.blNext).performClick();
        ((EditText) wizard.findViewById(R.id.blAddressText)).setText("c80f10aabbcc");
        wizard.findViewById(R.id.blNext).performClick();
        BluetoothService band = deliver(BluetoothService.class, null);
        // No band answers. After 18 s the service is still running, and one second later it has
        // stopped itself, so the timeout falls between 18 and 19 s.
        idle(18);
        assertFalse(shadowOf(band).isStoppedBySelf());
        idle(1);
        assertTrue(shadowOf(band).isStoppedBySelf());
        assertFalse(prefs.getBoolean("mb2_single_get", true));   // the failure went to the wizard
    }

    @Test
    public void bandReadFromItsJobIsUploadedUnderThePhoneUuid() throws Exception {
        // Band sensors are hidden and the pulse is not sent, which is why MB2HEART is absent from
        // the upload below.
        prefs.edit().putString("miband2_device", BAND).putBoolean("miband_enabled", true)
                .putBoolean("mb2_show_sensors", false).putBoolean("mb2_send_heart", false).commit();
        // The job returns false, meaning it finished at once. The read itself runs in the
        // BluetoothService start it queued.
        assertFalse(Robolectric.buildService(JobBluetooth.class).create().get().onStartJob(null));
        BluetoothService band = deliver(BluetoothService.class, null);
        answerAsBand(band);
        AppHost.settle();
        assertEquals(10000, phoneSensor("MB2STEP").getDouble("value"), 1e-9);
        assertEquals(80, phoneSensor("MB2BAT").getDouble("value"), 1e-9);
        assertEquals(1000, phoneSensor("MB2DIST").getDouble("value"), 1e-9);
        assertEquals(null, phoneSensor("MB2HEART"));
    }

    @Test
    public void phoneSensorsAreReadAndUploadedUntilTheServerSaysOk() throws Exception {
        prefs.edit().putBoolean("send_internal_sensors", true).commit();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor temp = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        ((ShadowSensor) Shadow.extract(temp)).setName("thermo");
        Sensor press = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        ((ShadowSensor) Shadow.extract(press)).setName("baro");
        shadowOf(sm).addSensor(temp);
        shadowOf(sm).addSensor(press);
        // Battery extras: level 45 of scale 50 gives 90 %. Temperature is in tenths of a degree,
        // so 315 gives 31.5 °C.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));

        // The job starts SensorService, which registers for the two sensors added above.
        Robolectric.buildService(JobReadSensors.class).create().get().onStartJob(null);
        deliver(SensorService.class, null);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(temp, new float[]{21.5f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(press, new float[]{1000f}).build());
        // One second lets the collected values be handed on. AppHost.settle then waits for the
        // upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.settle();

        assertEquals(21.5, phoneSensor("T1").getDouble("value"), 1e-9);
        assertEquals(app.getString(R.string.ssSensorTemperature), phoneSensor("T1").getString("name"));
        // 1000 hPa × 0.750062 gives 750.06 mmHg.
        assertEquals(750.06, phoneSensor("HPA").getDouble("value"), 1e-9);
        assertEquals(90, phoneSensor("BATCHARGE").getDouble("value"), 1e-9);
        assertEquals(31.5, phoneSensor("BATTEMP").getDouble("value"), 1e-9);
        assertFalse(prefs.getBoolean("first_data_send", true));
        assertEquals("", prefs.getString("send_dev_name", "x"));
        boolean shown = false;
        // OR-ing the match over the whole list finds T1 wherever it appears in the internal sensor
        // list.
        for (DeviceItem item : SensorHelper.loadInternalSensors(prefs))
            shown |= item.gpio.equals("T1") && item.value == 21.5 && item.liked == 0;
        assertTrue(shown);
    }

    @Test
    public void unreachableReceiverKeepsTheReadingsQueued() throws Exception {
        AppHost.server.stop();
        send("T1", 20.25);
        List<Reading> queued = SensorHelper.loadSensorsQuery(prefs);
        assertEquals(1, queued.size());
        // With no receiver reachable, the one reading stays queued but disabled, and
        // first_data_send remains true.
        assertFalse(queued.get(0).enabled);
        assertTrue(prefs.getBoolean("first_data_send", true));
    }

    @Test
    public void trackPollsThePulseAndStopsAfterFiveMinutesWithoutGps() throws Exception {
        prefs.edit().putString("miband2_device", BAND).commit();
        // ACTION 1 starts a track directly, without the Tracks screen.
        app.startService(new Intent(app, TrackService.class).putExtra("ACTION", 1));
        deliver(TrackService.class, null);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder fix = new GnssStatus.Builder();
        for (int i = 1; i <= 3; i++)
            fix.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
        shadowOf(lm).simulateGnssStatus(fix.build());
        shadowOf(Looper.getMainLooper()).idle();
        // the first fix vibrates the band and asks it for the pulse; each pulse read asks again 30 s later
        assertEquals(2, starts(BluetoothService.class));
        // A pulse of 71.6 arrives through the band's local broadcast and is stored on track points
        // as 72.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("MiBand2_intent").putExtra("heart", 71.6));
        move(lm, 55.750, 37.6);
        move(lm, 55.751, 37.6);
        // The two moves take 22 s, so no pulse request is due yet. These counts consume the queued
        // starts, so each call sees only the new ones.
        assertEquals(0, starts(BluetoothService.class));
        // 22 + 9 = 31 s since the pulse read passes the 30 s mark, giving one new request.
        idle(9);
        assertEquals(1, starts(BluetoothService.class));
        // 30 s without a fix is reported, 5 min ends the track, which is kept
        idle(25);
        assertEquals(app.getString(R.string.srvTrackLostGPS), note());
        assertTrue(TrackService.isTracking);
        // 34 + 270 = 304 s since the last fix passes five minutes, and the track stops by itself.
        idle(270);
        assertFalse(TrackService.isTracking);
        assertEquals(app.getString(R.string.trAutoStopped), note());
        List<TrackPoint> kept = TrackHelper.loadTracks(app);
        assertEquals(2, kept.size());
        assertEquals(72, kept.get(0).heartRate);
    }

    @Test
    public void trackStartedWithGpsOffWaitsPausedForTwoMinutes() throws Exception {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With the GPS provider off, the started track waits paused and reports it in the
        // notification.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Intent start = new Intent(app, TrackService.class).putExtra("ACTION", 1);
        app.startService(start);
        deliver(TrackService.class, null);
        assertEquals(app.getString(R.string.trNoPermisson), note());
        // Still tracking at 119 s; stopped by 121 s.
        idle(119);
        assertTrue(TrackService.isTracking);
        idle(2);
        assertFalse(TrackService.isTracking);
        assertEquals(app.getString(R.string.trAutoStopped), note());
        // GPS switched on within the two minutes resumes the track: its fixes are kept
        app.startService(start);
        // A new start creates a fresh instance, because the earlier one stopped.
        TrackService service = deliver(TrackService.class, null);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        move(lm, 55.750, 37.6);
        move(lm, 55.751, 37.6);
        app.startService(new Intent(app, TrackService.class).putExtra("ACTION", 0));
        deliver(TrackService.class, service);
        assertFalse(TrackService.isTracking);
        // Only the two fixes from the second run are saved; the first run left no points.
        assertEquals(2, TrackHelper.loadTracks(app).size());
    }

    @Test
    public void trackStartedWithGpsOffAndContinuedOnceGpsIsOnKeepsRunning() throws Exception {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.startService(new Intent(app, TrackService.class).putExtra("ACTION", 1));
        TrackService service = deliver(TrackService.class, null);
        // the user switches GPS on and taps continue before the next 2 s check
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The second ACTION 1 start reaches the same instance while it waits for GPS.
        app.startService(new Intent(app, TrackService.class).putExtra("ACTION", 1));
        deliver(TrackService.class, service);
        // 125 s runs past the two-minute limit, so tracking still being on shows the wait ended.
        idle(125);
        assertTrue(TrackService.isTracking);
        app.startService(new Intent(app, TrackService.class).putExtra("ACTION", 0));
        deliver(TrackService.class, service);
        assertFalse(TrackService.isTracking);
    }

    @Test
    public void switchingSendingOnInSettingsRegistersThePhoneAgain() throws Exception {
        // the phone has sent before and is registered, so the app lists it among the user's devices
        send("T1", 20.25);
        api("regDevice", "mac", uuid);
        org.robolectric.android.controller.ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        pull(main);
        assertFalse(SensorHelper.isNewMac(prefs, uuid));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings are opened for a result. The intent is kept so the result can be returned to
        // the main screen at the end.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, open).setup().get();
        clickPref(settings, "nestedSensors");
        NestedPrefActivity sensors = Robolectric.buildActivity(NestedPrefActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        clickPref(sensors, "send_internal_sensors");
        assertTrue(prefs.getBoolean("send_internal_sensors", false));
        // Switching sending on shows a message dialog, whose text is read from the system message
        // view.
        assertEquals(app.getString(R.string.spSendSensorMessage),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // 70 s later the alarm has the widget receiver send regDevice for the phone
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent reg = null;
        // Of all scheduled alarms, the one whose saved intent has the REG_DEVICE action is taken.
        // If there were none, reg would stay null and the next line would throw.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            if ("REG_DEVICE".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                reg = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(uuid, reg.getStringExtra("mac"));
        // The alarm's intent is handed straight to the widget receiver instead of letting 70 s
        // pass.
        new SimpleWidgetClass().onReceive(app, reg);
        AppHost.until(() -> prefs.getString("notify_1", "").contains(app.getString(R.string.mpRegTitleSuccess)));
        // back in the main screen
        settings.onBackPressed();
        // The result code that settings set on going back is returned to the main screen. Pausing
        // and resuming it follows.
        shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), null);
        home.pause().resume();
    }

    @Test
    public void phoneSensorsShowInMyListWithTheirCalibration() throws Exception {
        send("T1", 20.25);
        api("regDevice", "mac", uuid);
        // The calibration is keyed by the id the server gave the phone's T1 sensor.
        Calibration fahrenheit = new Calibration(phoneSensor("T1").getInt("id"));
        fahrenheit.multiplier = 1.8;
        fahrenheit.offset = 32;
        fahrenheit.unit = "°F";
        SensorHelper.saveSensorSettings(prefs, Collections.singletonList(fahrenheit));
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor temp = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        ((ShadowSensor) Shadow.extract(temp)).setName("thermo");
        shadowOf(sm).addSensor(temp);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the list pulled: it is loaded again, and the phone's sensors are read 5 s later
        pull(main);
        // Five seconds after the pull the phone's sensors are read, so SensorService is started
        // then.
        idle(5);
        deliver(SensorService.class, null);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(temp, new float[]{21.5f}).build());
        idle(1);
        main.findViewById(R.id.nvMy).performClick();
        AppHost.settle();
        // the phone's fresh reading takes the place of the server's one, calibrated
        android.widget.AbsListView list = main.findViewById(R.id.lvMain);
        List<DeviceItem> t1 = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((DeviceItem) list.getAdapter().getItem(i)).gpio.equals("T1"))
                t1.add((DeviceItem) list.getAdapter().getItem(i));
        assertEquals(1, t1.size());
        // 21.5 × 1.8 + 32 = 70.7. The phone's fresh reading replaces the server's 20.25 and is
        // shown calibrated, with the single T1 row using the calibration's unit.
        assertEquals(70.7, t1.get(0).value, 1e-9);
        assertEquals("°F", t1.get(0).unit);
    }
}
