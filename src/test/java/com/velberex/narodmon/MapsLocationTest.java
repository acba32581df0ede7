/*
 * Runs the app's map, track and location code end to end under Robolectric. Each test starts a
 * real component the way Android would: the main screen with its drawer or bottom bar, a scheduled
 * job, a started service or a settings screen. AppHost then lets the main looper work, and the
 * test checks what landed in the default SharedPreferences, in the request cache that sent reads
 * back, in the map object's markers and lines, and in the intents, broadcasts, jobs and dialogs
 * the shadows recorded. setUp gives every test the same start: consent and location on, both
 * location permissions granted and the Maps package installed, so a test that needs otherwise
 * undoes one before starting anything. The helpers read private fields by name through reflection,
 * so they depend on the field names markers, target, polylines, points, position and mapType.
 */
package com.velberex.narodmon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.app.job.JobScheduler;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sensor and camera map, the track map, the background location service and the manual
 * address, each from the app's start or from the component Android starts, against the API
 * stand-in; the map is the stand-in of stubs/, positions come through Robolectric's location shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsLocationTest {
    /**
     * The Robolectric application, read once AppHost.boot has run; shadows of it record started
     * activities, services and broadcasts for the assertions.
     */
    private Application app;
    /**
     * The same default preference store the app reads, so writes here act as user settings and
     * reads here show what the app stored.
     */
    private SharedPreferences prefs;

    /**
     * Runs before each test, so every test begins with the same preferences, permissions and
     * packages.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // consent given the way PrivacyPolicy stores it, location chosen as the start dialog stores it
        prefs.edit().putBoolean("user_agree_with_terms_and_policy", true).putBoolean("location_enable", true).commit();
        // Both location permissions are granted for every test; none of the tests revokes them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the phone has the Google Maps app
        PackageInfo maps = new PackageInfo();
        // A PackageInfo with only a package name is enough for the package manager shadow to list
        // it, and the error-path test deletes it by the same name.
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
    }

    // ------------------------------------------------------------------ helpers

    private static GoogleMap mapOf(FragmentActivity activity, int id) {
        // A one-element array lets the lambda hand the map out, since a local captured by a lambda
        // must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        // The callback is only run once the main looper is idled; if it still has not run, the
        // helper returns null.
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /**
     * Reads a field declared on the owner's own class; getDeclaredField does not search
     * superclasses, so an inherited field throws NoSuchFieldException. The cast is unchecked, so a
     * wrong T only fails where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The markers the stand-in map holds whose tag is a device or camera of the given type. */
    private static List<Marker> markers(GoogleMap map, int itemType) throws Exception {
        // Markers tagged with anything other than a DeviceItem, such as the own-position marker,
        // are skipped. In these tests type 2 holds the sensor device and type 1 the camera, as the
        // titles and windows asserted below show.
        List<Marker> found = new ArrayList<>();
        for (Marker marker : MapsLocationTest.<List<Marker>>field(map, "markers"))
            if (marker.getTag() instanceof DeviceItem && ((DeviceItem) marker.getTag()).itemType == itemType)
                found.add(marker);
        return found;
    }

    /**
     * Expects every marker in the list to carry a DeviceItem tag, as the lists from markers do;
     * returns null when no marker has that id.
     */
    private static Marker marker(List<Marker> markers, int deviceId) {
        for (Marker marker : markers)
            if (((DeviceItem) marker.getTag()).deviceId == deviceId)
                return marker;
        return null;
    }

    /** The open info window, which the stand-in shows in the map fragment's view. */
    private static View infoWindow(FragmentActivity activity, int id) {
        // Takes the fragment's first child as the window and returns null when the view has no
        // children, so callers must open a window first.
        ViewGroup view = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(id).getView();
        return view.getChildCount() > 0 ? view.getChildAt(0) : null;
    }

    /** The requests the app sent, from its own request cache. */
    private List<JSONObject> sent(String cmd) throws Exception {
        // Keeps cached requests whose cmd equals the one asked for, in cache order, so index 0 is
        // the earliest and the last index the latest. A cached request without cmd makes getString
        // throw.
        List<JSONObject> list = new ArrayList<>();
        for (ServerMessage message : RequestSender.loadCache(app)) {
            JSONObject request = new JSONObject(message.request);
            if (request.getString("cmd").equals(cmd))
                list.add(request);
        }
        return list;
    }

    /** Lets the camera come to rest and the 2 s refresh after it run. */
    private static void idleCamera() throws Exception {
        // Settling first lets the camera-idle handling post its delayed refresh; advancing the
        // clock two seconds runs it; the second settle finishes what that refresh started.
        AppHost.settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.settle();
    }

    private MainActivity startMain() throws Exception {
        // setup drives create, start, post-create, resume and visible; settling afterwards lets
        // work started on launch finish before anything is asserted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        return main;
    }

    private MapsActivity openMap(Intent intent) throws Exception {
        // The target class is checked before building, so a wrong route fails here instead of as
        // an odd map later.
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        idleCamera();
        return maps;
    }

    private void storePlace(double lat, double lng) {
        // Stored through AppUtils.putDouble so AppUtils.getDouble reads it back; commit writes at
        // once, so the next component started sees the place.
        SharedPreferences.Editor editor = prefs.edit();
        AppUtils.putDouble(editor, "prev_lat", lat);
        AppUtils.putDouble(editor, "prev_lng", lng);
        editor.commit();
    }

    private static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current clock time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Starts GoogleLocation the way Android does for JobLocation; the phone sees the given cells. */
    private ServiceController<GoogleLocation> startLocationJob(CellInfo... cells) throws Exception {
        // With null parameters, onStartJob is expected to return false, which tells the scheduler
        // no work is left running, and to start GoogleLocation; the next two lines check that
        // start.
        assertFalse(Robolectric.buildService(JobLocation.class).create().get().onStartJob(null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GoogleLocation.class.getName(), started.getComponent().getClassName());
        ServiceController<GoogleLocation> service = Robolectric.buildService(GoogleLocation.class, started).create();
        // Cells are set on the service's own TelephonyManager before startCommand, so the run sees
        // them from the start; with no arguments the cell list is empty.
        shadowOf(service.get().getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(cells));
        return service.startCommand(0, 1);
    }

    /** Lets the run go on until the service stops itself, then ends it as Android would. */
    private static void finish(ServiceController<GoogleLocation> service) throws Exception {
        // Waits until the service has stopped itself, then destroys it, as the system does after a
        // self-stop.
        AppHost.until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    // ------------------------------------------------------------------ the sensor and camera map

    @Test
    public void mapFromDrawerShowsMarkersOpensDeviceWindowAndSortMode() throws Exception {
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Fires the drawer item as a tap would; the intent it starts is taken from the main
        // activity's shadow.
        nav.getMenu().performIdentifierAction(R.id.nav_map, 0);
        MapsActivity maps = openMap(shadowOf(main).getNextStartedActivity());
        GoogleMap map = mapOf(maps, R.id.map);

        // centred on the user's place, the visible rectangle holds device 10 and camera 7, not the park ones
        List<Marker> devices = markers(map, 2);
        assertEquals(1, devices.size());
        assertEquals("Weather station", devices.get(0).getTitle());
        assertEquals(7, ((DeviceItem) markers(map, 1).get(0).getTag()).deviceId);
        assertEquals(1, markers(map, 1).size());
        // the request named the visible rectangle as [minLat, minLng, maxLat, maxLng], to 6 decimals
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        JSONArray bounds = sent("mapBounds").get(0).getJSONArray("bounds");
        // The tolerance of 5e-7 is half of the sixth decimal, so a coordinate rounded to 6 places
        // still matches: 55.7512345 sent as 55.751235 differs by 5e-8.
        assertEquals(visible.southwest.latitude, bounds.getDouble(0), 5e-7);
        assertEquals(visible.southwest.longitude, bounds.getDouble(1), 5e-7);
        assertEquals(visible.northeast.latitude, bounds.getDouble(2), 5e-7);
        assertEquals(visible.northeast.longitude, bounds.getDouble(3), 5e-7);

        // the device's window waits for sensorsOnDevice, then lists the sensors
        devices.get(0).showInfoWindow();
        // Right after the tap, the name field shows the wait text; the next line waits until the
        // sensor list has rows.
        assertEquals(maps.getString(R.string.maWaitUpdate), ((TextView) infoWindow(maps, R.id.map).findViewById(R.id.mdName)).getText().toString());
        AppHost.until(() -> ((ListView) infoWindow(maps, R.id.map).findViewById(R.id.mpsList)).getCount() > 0);
        // The only sensorsOnDevice request asked for device 10, the one whose window is open.
        assertEquals(10, sent("sensorsOnDevice").get(0).getInt("id"));
        assertEquals("Weather station", ((TextView) infoWindow(maps, R.id.map).findViewById(R.id.mdName)).getText().toString());
        assertEquals(2, ((ListView) infoWindow(maps, R.id.map).findViewById(R.id.mpsList)).getCount());

        // tapping the window opens the main screen sorted by that (foreign) device
        infoWindow(maps, R.id.map).performClick();
        Intent next = shadowOf(maps).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // sortDev 10 with last_tab 0 marks the foreign-device route; an own device takes tab 1 in
        // the next test.
        assertEquals(10, prefs.getInt("sortDev", 0));
        assertEquals(0, prefs.getInt("last_tab", -1));
        assertTrue(prefs.getString("map_dev_list", "").contains("Outdoor"));
    }

    @Test
    public void ownDeviceWindowOpensMySensors() throws Exception {
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Logs in as bob through the real auth screen and waits until the login is stored, before
        // the map is opened.
        nav.getMenu().performIdentifierAction(R.id.nav_auth, 0);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) auth.findViewById(R.id.apLoginText)).setText("bob");
        ((EditText) auth.findViewById(R.id.apPasswordText)).setText("secret");
        auth.findViewById(R.id.apBtnLogin).performClick();
        AppHost.until(() -> "bob".equals(prefs.getString("login", "")));

        nav.getMenu().performIdentifierAction(R.id.nav_map, 0);
        MapsActivity maps = openMap(shadowOf(main).getNextStartedActivity());
        markers(mapOf(maps, R.id.map), 2).get(0).showInfoWindow();
        infoWindow(maps, R.id.map).performClick();
        // For this device last_tab is 1 and sortDev keeps its default 0, unlike the foreign device
        // above, which set 10 and tab 0.
        assertEquals(1, prefs.getInt("last_tab", -1));
        assertEquals(0, prefs.getInt("sortDev", 0));
    }

    @Test
    public void bottomNavMapCameraWindowTypeToggleRefreshAndHome() throws Exception {
        MainActivity main = startMain();
        // The bottom bar's map button reaches the same MapsActivity as the drawer item.
        main.findViewById(R.id.nvMap).performClick();
        MapsActivity maps = openMap(shadowOf(main).getNextStartedActivity());
        GoogleMap map = mapOf(maps, R.id.map);

        Marker camera = markers(map, 1).get(0);
        camera.showInfoWindow();
        assertEquals("Main Street", ((TextView) infoWindow(maps, R.id.map).findViewById(R.id.mpsCamName)).getText().toString());
        // A camera window has the camera name and an image view rather than a sensor list.
        assertNotNull(infoWindow(maps, R.id.map).findViewById(R.id.mpsCameraImage));
        infoWindow(maps, R.id.map).performClick();
        Intent viewer = shadowOf(maps).getNextStartedActivity();
        assertEquals(WebcamNewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer intent carries the camera data in the sl extra, which holds the camera's
        // name.
        assertTrue(viewer.getStringExtra("sl").contains("Main Street"));

        // Each tap flips last_map_type between 1 and 0; each getInt default differs from the value
        // expected, so a missing write fails the assertion.
        maps.findViewById(R.id.mpsSatellite).performClick();
        assertEquals(1, prefs.getInt("last_map_type", 0));
        maps.findViewById(R.id.mpsSatellite).performClick();
        assertEquals(0, prefs.getInt("last_map_type", 1));

        // the user closes the window and pans to the park: the markers follow the new rectangle
        camera.hideInfoWindow();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.71, 37.55), 13));
        idleCamera();
        // After the pan only the park items remain, device 20 and camera 8, so the markers are
        // replaced rather than added to.
        assertEquals(20, ((DeviceItem) markers(map, 2).get(0).getTag()).deviceId);
        assertEquals(8, ((DeviceItem) markers(map, 1).get(0).getTag()).deviceId);

        // home goes back to the stored own place, refresh asks again for the rectangle
        maps.findViewById(R.id.mpsHome).performClick();
        // The camera target is read from the map's private field, since only the map object holds
        // the last position it was moved to.
        LatLng target = field(map, "target");
        assertEquals(AppUtils.getDouble(prefs, "prev_lat", 0), target.latitude, 1e-9);
        assertEquals(AppUtils.getDouble(prefs, "prev_lng", 0), target.longitude, 1e-9);
        maps.findViewById(R.id.mpsRefresh).performClick();
        // The progress bar shows as soon as refresh is tapped and is hidden once the request has
        // been handled.
        assertEquals(View.VISIBLE, maps.findViewById(R.id.mpsRefreshBar).getVisibility());
        AppHost.settle();
        assertEquals(View.GONE, maps.findViewById(R.id.mpsRefreshBar).getVisibility());
    }

    @Test
    public void mapNeedsTheMapsAppAndCheckerRules() throws Exception {
        // error path: without the Google Maps app the drawer item explains instead of opening the map
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.apps.maps");
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
        // No activity is started; a shown dialog is the only sign of the missing app.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // ids 0 are skipped and a broken document keeps what was read; the sensor cache holds a minute
        List<DeviceItem> devices = MapsChecker.parseDevices("{\"devices\":[{\"id\":0},{\"id\":5},7,{\"id\":6}]}");
        assertEquals(1, devices.size());
        assertEquals(5, devices.get(0).deviceId);
        // A document with an empty devices array gives an empty camera list rather than null.
        assertTrue(MapsChecker.parseWebcams("{\"devices\":[]}").isEmpty());
        // device_cache is a JSON object keyed by device id as a string, each entry with a t stamp
        // in milliseconds; an unknown id such as 6 gives an empty list.
        MapsChecker.putSensorsToCache(prefs, 5, devices);
        assertEquals(1, MapsChecker.getSensorsFromCache(prefs, 5).size());
        assertTrue(MapsChecker.getSensorsFromCache(prefs, 6).isEmpty());
        JSONObject cache = new JSONObject(prefs.getString("device_cache", ""));
        // Backdating t by 61000 ms, one second past the minute, makes the entry count as expired.
        cache.getJSONObject("5").put("t", System.currentTimeMillis() - 61000);
        prefs.edit().putString("device_cache", cache.toString()).commit();
        assertTrue(MapsChecker.getSensorsFromCache(prefs, 5).isEmpty());
        // An unreadable cache gives an empty list and the key is removed, so the next read does
        // not hit the same broken text.
        prefs.edit().putString("device_cache", "{broken").commit();
        assertTrue(MapsChecker.getSensorsFromCache(prefs, 5).isEmpty());
        assertFalse(prefs.contains("device_cache"));
    }

    // ------------------------------------------------------------------ the track map

    @Test
    public void trackMapShowsTrackLivePositionAndTypeToggle() throws Exception {
        List<TrackPoint> track = new ArrayList<>();
        // Builds three points of track 1 at times 1000000, 2000000 and 3000000, moving 0.001 north
        // and 0.002 east each step, so the last point is 55.752, 37.614.
        for (int i = 0; i < 3; i++) {
            TrackPoint point = new TrackPoint();
            point.trackId = 1;
            point.time = 1000000L * (i + 1);
            point.latitude = 55.75 + i * 0.001;
            point.longitude = 37.61 + i * 0.002;
            track.add(point);
        }
        TrackHelper.saveTracks2(app, track);
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_tracks, 0);
        TrackActivity tracks = Robolectric.buildActivity(TrackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = tracks.findViewById(R.id.trList);
        // Tapping the first row opens the track map for the stored track.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(tracks).getNextStartedActivity();
        assertEquals(TrackMapActivity.class.getName(), intent.getComponent().getClassName());
        TrackMapActivity trackMap = Robolectric.buildActivity(TrackMapActivity.class, intent).setup().get();
        AppHost.settle();
        GoogleMap map = mapOf(trackMap, R.id.trMap);

        // own position (from prev_lat/prev_lng), start flag and finish flag; the line through the three points
        List<Marker> markers = field(map, "markers");
        // Marker order is own position at 0, start at 1 and finish at 2; the start and finish
        // positions equal the first and last track points.
        assertEquals(3, markers.size());
        assertPosition(55.75, 37.61, markers.get(1));
        assertPosition(55.752, 37.614, markers.get(2));
        List<?> lines = field(map, "polylines");
        assertEquals(3, MapsLocationTest.<List<LatLng>>field(lines.get(0), "points").size());

        // the live position from the track service moves the own marker
        Intent status = new Intent("status_action").putExtra("LAT", 55.76).putExtra("LNG", 37.62);
        app.sendBroadcast(status);
        AppHost.settle();
        assertPosition(55.76, 37.62, markers.get(0));

        trackMap.findViewById(R.id.trSatellite).performClick();
        // The satellite button switches to MAP_TYPE_HYBRID and stores 1 as last_map_type, the same
        // key the sensor map uses.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) field(map, "mapType"));
        assertEquals(1, prefs.getInt("last_map_type", 0));
    }

    /**
     * Reads the marker's private position field and compares each coordinate to within 1e-9
     * degrees.
     */
    private static void assertPosition(double lat, double lng, Marker marker) throws Exception {
        LatLng position = field(marker, "position");
        assertEquals(lat, position.latitude, 1e-9);
        assertEquals(lng, position.longitude, 1e-9);
    }

    // ------------------------------------------------------------------ background location

    @Test
    public void locationJobSendsFusedFixStoresAddressAndBroadcasts() throws Exception {
        // The stored place differs from the fix given next, so the new values in prev_lat and
        // prev_lng show the fix was taken.
        storePlace(56.0, 38.0);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 55.7105, 37.551));
        List<String> local = new ArrayList<>();
        // Collects the actions of local broadcasts; exactly one update_main_activity is expected
        // per run.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, new IntentFilter("update_main_activity"));

        // No cells are given, so only the network fix set above is available.
        finish(startLocationJob());
        assertEquals("Hill Park", prefs.getString("location_adr", ""));
        assertEquals(55.7105, AppUtils.getDouble(prefs, "prev_lat", 0), 1e-9);
        assertEquals(37.551, AppUtils.getDouble(prefs, "prev_lng", 0), 1e-9);
        assertEquals(Collections.singletonList("update_main_activity"), local);
        // new_nearby goes out as a global broadcast, which the application shadow records.
        assertTrue(broadcast("new_nearby"));
        // the next run is planned as job 2785
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(2785));
        // with GPS preferred, the fused provider's fix is taken too
        prefs.edit().putBoolean("gps_priority", true).commit();
        // The fix is simulated only after the service has started, so it can only reach the run
        // through its listening for updates.
        ServiceController<GoogleLocation> service = startLocationJob();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 55.7558, 37.6173));
        finish(service);
        assertEquals(55.7558, AppUtils.getDouble(prefs, "prev_lat", 0), 1e-9);
    }

    /**
     * Scans every broadcast the application has sent since the test began, not only the latest
     * one.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void locationManagerGpsFixIsSentOnlyWhenMovedMoreThan50m() throws Exception {
        storePlace(56.0, 38.0);
        // the one-shot GPS request type takes the LocationManager path
        prefs.edit().putInt("locReqType", 3).commit();
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled before the start, and the fix is delivered while the service
        // listens.
        ServiceController<GoogleLocation> service = startLocationJob();
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 55.7558, 37.6173));
        finish(service);
        assertEquals("Riverside, Main Street 1", prefs.getString("location_adr", ""));
        assertEquals(55.7558, AppUtils.getDouble(prefs, "prev_lat", 0), 1e-9);

        // the rule itself: 30 m is no move (the check time is stamped), 80 m is
        prefs.edit().putLong("last_loc_check", 0).commit();
        assertFalse(LocationHelper.shouldSendLocation(prefs, fix("gps", 55.7558 + 0.00027, 37.6173)));
        assertTrue(prefs.getLong("last_loc_check", 0) > 0);
        assertTrue(LocationHelper.shouldSendLocation(prefs, fix("gps", 55.7558 + 0.00072, 37.6173)));
        // A null location is never sent.
        assertFalse(LocationHelper.shouldSendLocation(prefs, null));
    }

    @Test
    public void scanModeSendsWifiAndCellsThenThrottlesAndUnknownNetworksFail() throws Exception {
        prefs.edit().putBoolean("off_hybrid", true).putBoolean("use_Yandex", true).commit();
        // One access point at -60 dBm is the whole Wi-Fi scan this run sees.
        ScanResult wifi = new ScanResult();
        wifi.BSSID = "00:11:22:33:44:55";
        wifi.level = -60;
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(wifi));
        CellInfo cell = CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("592").setMnc("001").setTac(0x1A2B).setCi(0xC3D4E).build()).build();

        finish(startLocationJob(cell));
        assertEquals("Hill Park", prefs.getString("location_adr", ""));
        // the server placed the phone between the access point and the cell
        assertEquals(55.7105, AppUtils.getDouble(prefs, "prev_lat", 0), 1e-9);
        // The stored cell key writes TAC 0x1A2B as four hex digits and CI 0xC3D4E padded to seven,
        // 00C3D4E.
        assertTrue(prefs.getString("last_cells", "").contains("250:001:1A2B:00C3D4E"));
        assertTrue(prefs.getString("last_wifi", "").contains("00:11:22:33:44:55"));

        // within 30 minutes a new start sends nothing
        long checked = prefs.getLong("last_wifi_check", 0);
        prefs.edit().putString("location_adr", "").commit();
        finish(startLocationJob(cell));
        assertEquals("", prefs.getString("location_adr", ""));
        assertEquals(checked, prefs.getLong("last_wifi_check", 0));

        // error path: a scan of networks the server doesn't know is refused, and the check time is reset
        wifi.BSSID = "66:77:88:99:AA:BB";
        // Both times are reset so the throttle does not stop this run; the getLong default -1 then
        // proves last_loc_check was written back as 0.
        prefs.edit().putLong("last_wifi_check", 0).putLong("last_wifi_scan", 0).commit();
        finish(startLocationJob());
        assertEquals(0, prefs.getLong("last_loc_check", -1));
        assertEquals("", prefs.getString("location_adr", ""));
    }

    @Test
    public void requestLocationIfDueFollowsTheInterval() {
        // The interval is 60 and the last check 59 minutes ago (3540000 ms), so an unforced call
        // starts nothing while a forced one starts GoogleLocation.
        prefs.edit().putInt("int_updateLocationTime", 60).putLong("last_loc_check", System.currentTimeMillis() - 59 * 60000L).commit();
        AppUtils.requestLocationIfDue(app, false);
        assertNull(shadowOf(app).getNextStartedService());
        AppUtils.requestLocationIfDue(app, true);
        assertEquals(GoogleLocation.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // At 61 minutes the check is due, so even an unforced call starts the service.
        prefs.edit().putLong("last_loc_check", System.currentTimeMillis() - 61 * 60000L).commit();
        AppUtils.requestLocationIfDue(app, false);
        assertNotNull(shadowOf(app).getNextStartedService());
        // With location off, not even a forced call starts the service.
        prefs.edit().putBoolean("location_enable", false).commit();
        AppUtils.requestLocationIfDue(app, true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void addressBookMatchesByPlaceThenDeviceAndGeoPlaceText() {
        GeoPlace place = new GeoPlace(55.75, 37.61);
        place.precision = 10;
        place.country = "Россия";
        place.city = "Москва";
        place.street = "улица Тверская";
        // A place with country, city and street counts as located; toString shortens the street
        // word, and isStale is true for this place.
        assertTrue(place.isLocated());
        assertEquals("Москва, ул.Тверская", place.toString());
        assertTrue(place.isStale());
        List<GeoPlace> book = Collections.singletonList(place);
        // About 5.6 m north and 3 m east of the place, close enough to match by position.
        DeviceItem near = new DeviceItem(2);
        near.latitude = 55.75005;
        near.longitude = 37.61005;
        assertEquals(place, AddressHelper.findAddress(book, near));
        // Moved 0.05 north and 0.09 east, too far to match by position, so no place is found for
        // device 2.
        DeviceItem moved = new DeviceItem(2);
        moved.latitude = 55.8;
        moved.longitude = 37.7;
        assertNull(AddressHelper.findAddress(book, moved));
        // With id 10 the same far position is expected to match, by device rather than by place.
        moved.deviceId = 10;
        assertEquals(place, AddressHelper.findAddress(book, moved));
        // A place with longitude 0 is reported as not located.
        assertFalse(new GeoPlace(55.75, 0).isLocated());
    }

    // ------------------------------------------------------------------ the manual address

    @Test
    public void manualAddressIsSentOnReturnFromSettings() throws Exception {
        // With location off, the address has to be typed by hand.
        prefs.edit().putBoolean("location_enable", false).commit();
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        AppHost.settle();

        // in the location settings the address row asks for the address by hand
        PrefActivity top = Robolectric.buildActivity(PrefActivity.class, settings).setup().get();
        PreferenceFragment fragment = (PreferenceFragment)
                top.getFragmentManager().findFragmentById(R.id.fragment_container);
        // Walks the real settings path: the top screen's location row opens the nested screen,
        // whose address row opens the input dialog.
        Preference location = fragment.findPreference("nestedLocation");
        location.getOnPreferenceClickListener().onPreferenceClick(location);
        NestedPrefActivity nested = Robolectric.buildActivity(NestedPrefActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
        fragment = (PreferenceFragment) nested.getFragmentManager().findFragmentById(R.id.nested_container);
        Preference address = fragment.findPreference("loc_adr");
        address.getOnPreferenceClickListener().onPreferenceClick(address);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("Lake Town");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handling finish before the settings screen is left.
        shadowOf(getMainLooper()).idle();

        // The main screen sees the settings screen return RESULT_OK, which is when the typed
        // address is sent.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        // The stored address is the fuller one that comes back, while the latest userLocation
        // request sent just the typed text.
        AppHost.until(() -> prefs.getString("location_adr", "").equals("Lake Town, Shore Road 5"));
        assertEquals("Lake Town", sent("userLocation").get(sent("userLocation").size() - 1).optString("addr"));
        // prev_lat becomes 56.0, the place belonging to the address that came back.
        assertEquals(56.0, AppUtils.getDouble(prefs, "prev_lat", 0), 1e-9);
    }
}
