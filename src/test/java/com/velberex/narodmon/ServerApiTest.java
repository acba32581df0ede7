package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * Every command the app sends goes through its own RequestSender and HttpService (and the sensor and
 * track uploads through their services) to the API stand-in, and the answers are read the way the
 * app's handlers and parsers read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private ApiServer server;
    private Application app;
    private SharedPreferences prefs;
    private String uuid;

    @Before
    public void startServer() throws Exception {
        AppHost.boot();
        server = AppHost.server;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        uuid = AppUtils.getUuidHash(app);
    }

    /** Lets the app send, and returns the reply that the target's receiver gets. */
    private ServerMessage reply(String target, Runnable send) throws Exception {
        List<ServerMessage> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(new ServerMessage(intent.getStringExtra("extra_result")));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(target));
        send.run();
        AppHost.until(() -> !got.isEmpty());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return got.get(0);
    }

    /** A request as the app's screens build it (cmd, uuid, api_key, lang and the given pairs). */
    private ServerMessage ask(int type, String cmd, Object... pairs) throws Exception {
        JSONObject json = new JSONObject().put("cmd", cmd).put("uuid", uuid).put("api_key", "YOUR_API_KEY").put("lang", "en");
        for (int i = 0; i < pairs.length; i += 2)
            json.put((String) pairs[i], pairs[i + 1]);
        ServerMessage request = new ServerMessage(json.toString(), "HttpServerApiTest", type, 0, 0, "");
        return reply("HttpServerApiTest", () -> RequestSender.sendRequest(app, request, false));
    }

    private JSONObject answer(int type, String cmd, Object... pairs) throws Exception {
        ServerMessage reply = ask(type, cmd, pairs);
        assertEquals(reply.error, 0, reply.status);
        return new JSONObject(reply.answer);
    }

    private void logon(String login, String password) throws Exception {
        String hash = AppUtils.md5Hex(uuid + AppUtils.md5Hex(password));
        assertEquals(login, answer(5, "userLogon", "login", login, "hash", hash).getString("login"));
    }

    private static JSONArray ids(int... ids) {
        JSONArray array = new JSONArray();
        for (int id : ids)
            array.put(id);
        return array;
    }

    private static List<Integer> deviceIds(ScanBatch batch) {
        List<Integer> ids = new ArrayList<>();
        for (DeviceItem device : batch.cells)
            ids.add(device.deviceId);
        return ids;
    }

    private static DeviceItem sensor(ScanBatch batch, int id) {
        for (DeviceItem sensor : batch.wifis)
            if (sensor.itemId == id)
                return sensor;
        return null;
    }

    @Test
    public void appInitLogonRegisterDonateAndLogout() throws Exception {
        JSONObject init = answer(2, "appInit", "platform", "15", "version", "1.74", "model", "Robo", "utc", 0);
        assertEquals("", init.getString("login"));
        assertTrue(init.getInt("uid") < 0);
        assertEquals("Riverside, Main Street 1", init.getString("addr"));
        assertEquals("Temperature", init.getJSONArray("types").getJSONObject(1).getString("name"));

        // A wrong password comes back in the app's error form: status 2, its text, type 0.
        ServerMessage wrong = ask(5, "userLogon", "login", "bob", "hash", AppUtils.md5Hex(uuid + AppUtils.md5Hex("guess")));
        assertEquals(2, wrong.status);
        assertEquals("wrong login or password", wrong.error);
        assertEquals(0, wrong.resultType);

        logon("bob", "secret");
        JSONObject bob = answer(2, "appInit", "version", "1.74", "utc", 1);
        assertEquals("bob", bob.getString("login"));
        assertEquals(42, bob.getInt("uid"));

        // Registering sends no hash and gets one, with which the saved credential logs on.
        String hash = answer(5, "userLogon", "login", "carol").getString("hash");
        assertEquals("carol", answer(5, "userLogon", "login", "carol", "hash", hash).getString("login"));
        assertEquals(2, ask(5, "userLogon", "login", "alice").status);

        // A donation is taken (DonatService consumes it unless the answer holds "rror"), and grants no VIP.
        ServerMessage donate = DonateHelper.buildDonateRequest(app, new Purchase(new JSONObject()
                .put("orderID", "GPA.1").put("token", "tok").put("sku", "donate_1").put("price", "1 EUR").put("time", 1000)));
        assertFalse(reply("DonatService", () -> RequestSender.sendRequest(app, donate, true)).answer.contains("rror"));
        assertEquals(0, answer(2, "appInit", "version", "1.74", "utc", 2).getInt("vip"));

        assertEquals("", answer(5, "userLogout").getString("login"));
    }

    @Test
    public void nearbyValuesDeviceBoundsHistoryAndLocation() throws Exception {
        ScanBatch near = DeviceListParser.parseNearby(answer(3, "sensorsNearby", "limit", 2, "trends", 1).toString());
        assertEquals(Arrays.asList(10, 20), deviceIds(near));
        DeviceItem outdoor = sensor(near, 100);
        assertEquals(21.5, outdoor.value, 1e-9);
        assertEquals("°", outdoor.unit);
        assertTrue(outdoor.trend > 0);
        assertTrue(sensor(near, 101).changedTime < sensor(near, 101).time);
        assertNull("bob's private heater", sensor(near, 102));

        // Around a searched address, only the given types.
        near = DeviceListParser.parseNearby(answer(3, "sensorsNearby", "limit", 20, "addr", "Lake Town", "types", ids(12)).toString());
        assertEquals(Arrays.asList(30), deviceIds(near));
        assertEquals(1, near.wifis.size());

        // SimpleWidgetClass reads id, value, time and changed; unknown ids are left out.
        JSONArray values = answer(8, "sensorsValues", "sensors", ids(200, 999)).getJSONArray("sensors");
        assertEquals(1, values.length());
        assertEquals(17.2, values.getJSONObject(0).getDouble("value"), 1e-9);

        List<DeviceItem> device = MapsChecker.parseSensorsFromDevice(app, answer(19, "sensorsOnDevice", "id", 20).toString());
        assertEquals("Park meteo", device.get(0).name);
        assertEquals(748, device.get(2).value, 1e-9);
        ServerMessage unknown = ask(19, "sensorsOnDevice", "id", 99);
        assertEquals(2, unknown.status);
        assertEquals(404, unknown.errorNumber);

        String bounds = answer(18, "mapBounds", "bounds", new JSONArray().put(55.70).put(37.54).put(55.72).put(37.56)).toString();
        assertEquals(20, MapsChecker.parseDevices(bounds).get(0).deviceId);
        assertEquals(1, MapsChecker.parseDevices(bounds).size());
        assertEquals(8, MapsChecker.parseWebcams(bounds).get(0).deviceId);

        // ChartActivity's history request: the day's readings, oldest first.
        JSONArray data = answer(4, "sensorsHistory", "id", 100, "period", "day").getJSONArray("data");
        assertEquals(4, data.length());
        assertTrue(data.getJSONObject(3).getLong("time") - data.getJSONObject(0).getLong("time") > 82800);

        // The place set by address, then by network scans, is where the lists centre.
        JSONObject place = answer(7, "userLocation", "addr", "Hill Park");
        assertEquals(55.71, place.getDouble("lat"), 1e-9);
        assertEquals(20, DeviceListParser.parseNearby(answer(3, "sensorsNearby", "limit", 1).toString()).cells.get(0).deviceId);
        JSONArray wifi = new JSONArray().put(new JSONObject().put("bssid", "00:11:22:33:44:55").put("rssi", -60));
        assertEquals("Hill Park", answer(7, "userLocation", "wifi", wifi, "gui", 1).getString("addr"));
        assertEquals(2, ask(7, "userLocation", "addr", "Atlantis").status);
    }

    @Test
    public void favouritesNamesLikesAndShareAreKeptPerUser() throws Exception {
        logon("bob", "secret");
        JSONObject favs = answer(9, "userFavorites", "sensors", ids(200, 100, 100));
        assertEquals(2, favs.getJSONArray("sensors").length());
        assertEquals(200, favs.getJSONArray("sensors").getJSONObject(0).getInt("id"));
        favs = answer(9, "userFavorites", "webcams", ids(8));
        assertEquals(8, favs.getJSONArray("webcams").getJSONObject(0).getInt("id"));
        assertEquals(2, favs.getJSONArray("sensors").length());
        assertEquals("[200,100]", answer(2, "appInit", "version", "1.74", "utc", 0).getJSONArray("favorites").toString());

        assertEquals(0, ask(25, "nameSensor", "id", 100, "name", "Garden").status);
        ScanBatch near = DeviceListParser.parseNearby(answer(3, "sensorsNearby", "limit", 20).toString());
        assertEquals("Garden", sensor(near, 100).name);
        assertEquals(1, sensor(near, 100).favorite);
        assertEquals(1, sensor(near, 102).mine);
        assertEquals(0, ask(25, "setName", "id", 100, "name", "-").status);
        near = DeviceListParser.parseNearby(answer(3, "sensorsNearby", "limit", 19).toString());
        assertEquals("Outdoor", sensor(near, 100).name);

        assertEquals(4, answer(11, "addLike", "id", 10).getInt("liked"));
        assertEquals(3, answer(11, "disLike", "id", 10).getInt("liked"));
        assertEquals(2, answer(11, "addLike", "id", -8).getInt("liked"));

        assertTrue(answer(27, "shareSensor", "id", 102).optInt("code", 0) != 0);
        assertEquals(403, ask(27, "shareSensor", "id", 200).errorNumber);
    }

    @Test
    public void webcamsAndTheirImages() throws Exception {
        JSONArray cams = answer(6, "webcamsNearby", "limit", 5, "width", 720).getJSONArray("webcams");
        assertEquals(7, cams.getJSONObject(0).getInt("id"));
        assertEquals(8, cams.getJSONObject(1).getInt("id"));
        JSONObject cam = cams.getJSONObject(0);
        assertEquals("bob", cam.getString("owner"));
        assertEquals(0, cam.getInt("fav"));

        JSONArray newest = answer(20, "webcamImages", "limit", 50, "id", 7).getJSONArray("images");
        assertEquals(4, newest.length());
        assertEquals(cam.getLong("time"), newest.getJSONObject(0).getLong("time"));
        long second = newest.getJSONObject(1).getLong("time");
        assertEquals(2, answer(20, "webcamImages", "limit", 50, "latest", second, "id", 7).getJSONArray("images").length());
        assertEquals(3, answer(20, "webcamImages", "limit", 50, "since", newest.getJSONObject(3).getLong("time"), "id", 7)
                .getJSONArray("images").length());
        assertEquals(1, answer(20, "webcamImages", "limit", 1, "id", 8).getJSONArray("images").length());

        // The image URL points at the stand-in, and Picasso loads a picture from it.
        String url = newest.getJSONObject(0).getString("image");
        assertTrue(url.startsWith(server.apiUrl().replace("/api", "/img/")));
        Bitmap[] bitmap = new Bitmap[1];
        Thread load = new Thread(() -> {
            try {
                bitmap[0] = Picasso.get().load(url + "?1").get();
            } catch (Exception e) {
                // stays null
            }
        });
        load.start();
        load.join(10000);
        assertNotNull(bitmap[0]);
    }

    @Test
    public void commandsUploadsAndRegistration() throws Exception {
        logon("bob", "secret");
        assertEquals(0, ask(12, "sendCommand", "command", "D5=1", "id", 10).status);
        assertEquals(1.0, answer(8, "sensorsValues", "sensors", ids(102)).getJSONArray("sensors").getJSONObject(0).getDouble("value"), 1e-9);
        assertEquals("not your device", ask(12, "sendCommand", "command", "D5=0", "id", 20).error);

        // A device that has sent nothing yet: errno 404, which makes the app retry.
        ServerMessage early = reply("HttpTestReg", () -> MainActivity.registerDevice(app, "HttpTestReg", "AA:BB:CC:11:22:33"));
        assertEquals(2, early.status);
        assertEquals(404, early.errorNumber);

        // The phone's readings go over TCP (answered "OK", which ends first-send mode), then a track.
        Reading reading = new Reading();
        reading.text = "T1";
        reading.amount = 23.5;
        reading.timestamp = System.currentTimeMillis() / 1000;
        reading.note = "Phone";
        SensorHelper.saveSavedSensors(prefs, Arrays.asList(reading));
        SendSensorsService.startIfDue(app);
        AppHost.settle();
        assertFalse(prefs.getBoolean("first_data_send", true));

        List<TrackPoint> track = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TrackPoint point = new TrackPoint();
            point.trackId = 5;
            point.time = System.currentTimeMillis() - (3 - i) * 120000L;
            point.latitude = 55.70 + i * 0.01;
            point.longitude = 37.50;
            track.add(point);
        }
        TrackHelper.saveTracks2(app, track);
        TrackHelper.markTrackToSend(prefs, 5);
        TrackIntentService.startSend(app);
        AppHost.settle();
        assertTrue(TrackHelper.isTrackSent(prefs, 5));

        assertEquals(0, reply("HttpTestReg", () -> MainActivity.registerDevice(app, "HttpTestReg", uuid)).status);
        ScanBatch near = DeviceListParser.parseNearby(answer(3, "sensorsNearby", "limit", 20).toString());
        DeviceItem phone = null;
        for (DeviceItem device : near.cells)
            if (device.mac.equals(uuid))
                phone = device;
        assertEquals(1, phone.mine);
        assertEquals(55.72, phone.latitude, 1e-4);
        DeviceItem temp = null;
        for (DeviceItem sensor : near.wifis)
            if (sensor.deviceId == phone.deviceId && sensor.gpio.equals("T1"))
                temp = sensor;
        assertEquals(23.5, temp.value, 1e-9);
        assertEquals("Phone", temp.name);
    }

    @Test
    public void messagesHelpReportsAndPush() throws Exception {
        logon("bob", "secret");
        List<DeviceItem> dialogs = ChatHelper.loadDialogs(prefs, answer(15, "getDialog", "id", 0).toString(), false);
        assertEquals(2, dialogs.size());
        DeviceItem fromAlice = dialogs.get(1);
        assertEquals(43, fromAlice.itemId);
        assertEquals(2, fromAlice.publicFlag);

        String image = AppUtils.bitmapToBase64(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ServerMessage sent = ask(16, "sendMessage", "uid", 43, "subj", "Heater", "body", "Yes, it is on.", "name", "Bob",
                "images", new JSONArray().put(image));
        assertTrue(sent.answer.contains("OK"));
        List<DeviceItem> chat = ChatHelper.loadDialogs(prefs, answer(15, "getDialog", "id", fromAlice.favorite).toString(), true);
        assertEquals(2, chat.size());
        assertEquals("Yes, it is on.", chat.get(1).body);
        assertTrue(new JSONArray(chat.get(1).gpio).getString(0).contains("/upload/"));
        assertEquals(2, ask(16, "sendMessage", "user", "nobody", "subj", "", "body", "Hi").status);

        ServerMessage index = reply("HelpActivity", () -> InfoHelper.requestHelp(app, ""));
        assertEquals(2, new JSONObject(index.answer).getJSONArray("topics").length());
        ServerMessage topic = reply("HelpActivity", () -> InfoHelper.requestHelp(app, "widgets"));
        assertTrue(new JSONObject(topic.answer).getJSONArray("topics").getJSONObject(0).getString("body").contains("widget"));

        assertEquals("OK", answer(26, "weatherReport", "lat", 55.7, "lng", 37.6, "temp", 20.5).optString("result"));
        assertEquals(2, ask(26, "weatherReport", "lat", 55.7, "lng", 37.6).status);
        assertTrue(ask(1, "sendComplaint", "id", -8, "name", "Bob", "email", "", "problem", "blurred", "time", 1).answer.contains("OK"));
        assertEquals(404, ask(1, "sendComplaint", "id", 5555, "name", "Bob", "email", "", "problem", "x", "time", 1).errorNumber);
        assertTrue(ask(17, "bugReport", "mess", "crash", "time", 1, "logs", "line 1\nline 2").answer.contains("OK"));
        assertEquals(0, ask(14, "setPushStatus", "states", new JSONArray().put(new JSONObject().put("id", 5).put("time", 1).put("status", 201))).status);

        // AppUtils posts the push token itself; an accepted one is not sent again for 7 days.
        AppUtils.sendPushToken(app, "token-0123456789");
        AppHost.until(() -> prefs.getLong("token_send", 0) > 0);
    }
}
