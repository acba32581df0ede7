/*
 * Stand-in for the app's server, which can't be had here: a small working replacement for its HTTP
 * JSON API (a POST of one JSON line to /api, answered with one JSON line), for its TCP receivers of
 * phone sensor lines (SendSensorsService) and GPS tracks (TrackIntentService), and for the webcam,
 * avatar and upload images it hands out. All of them listen on one loopback port: a connection whose
 * first byte is '#' is a sensor or track message, any other is HTTP. The data comes from seed.json
 * beside this file and is kept in memory for the run. It grants no VIP: vip is always 0.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ApiServer {
    /** The seed file, relative to the project root (the working directory of tests and the start). */
    public static final String SEED = "stubs/stubserver/seed.json";

    /** An answer in the app's error form {"error":…,"errno":…}. */
    static class ApiError extends RuntimeException {
        final int errno;

        ApiError(String message, int errno) {
            super(message);
            this.errno = errno;
        }
    }

    /** A user, or the anonymous account (negative uid) of one app install. */
    static class Account {
        final int uid;
        String login = "", md5pw = "", name = "";
        final Set<Integer> favSensors = new LinkedHashSet<>(), favCams = new LinkedHashSet<>(), likes = new HashSet<>();
        final Map<Integer, String> names = new HashMap<>();

        Account(int uid) {
            this.uid = uid;
        }
    }

    /** One app install, known by its uuid. */
    static class Client {
        final String uuid;
        final Account anon;
        Account user;
        double lat, lng;
        String addr;
        JSONObject info = new JSONObject();
        String token = "";
        final JSONArray states = new JSONArray();

        Client(String uuid, Account anon) {
            this.uuid = uuid;
            this.anon = anon;
        }

        Account account() {
            return user != null ? user : anon;
        }
    }

    static class Item {
        int id, owner, liked, uptime;
        String name = "", location = "";
        double lat, lng;
    }

    static class Device extends Item {
        String mac = "";
        int cmd;
        final List<Sensor> sensors = new ArrayList<>();
    }

    static class Webcam extends Item {
        final TreeSet<Long> images = new TreeSet<>();
    }

    static class Sensor {
        int id, type, pub, code;
        String name, unit, gpio;
        Device device;
        final TreeMap<Long, Double> readings = new TreeMap<>();
    }

    static class Message {
        int chat, uid, uto, state;
        String name, subj, body;
        long time;
        JSONArray images = new JSONArray();
    }

    private final JSONObject release, beacons, codeTypes;
    private final JSONArray places, types, help;
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Sensor> sensors = new HashMap<>();
    private final Map<Integer, Webcam> webcams = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<byte[]> uploads = new ArrayList<>();
    private final Map<String, List<JSONObject>> records = new HashMap<>();
    private final Map<String, List<double[]>> tracks = new HashMap<>();
    private final Random random = new Random();
    private ServerSocket server;
    private ExecutorService pool;
    private String base = "";

    public ApiServer() throws IOException, JSONException {
        this(Paths.get(SEED));
    }

    public ApiServer(Path seed) throws IOException, JSONException {
        JSONObject s = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        release = s.getJSONObject("release");
        beacons = s.getJSONObject("beacons");
        codeTypes = s.getJSONObject("codeTypes");
        places = s.getJSONArray("places");
        types = s.getJSONArray("types");
        help = s.getJSONArray("help");
        long now = now();
        JSONArray a = s.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Account u = new Account(o.getInt("uid"));
            u.login = o.getString("login");
            u.md5pw = md5(o.getString("password"));
            u.name = o.getString("name");
            accounts.put(u.uid, u);
        }
        a = s.getJSONArray("devices");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Device d = item(new Device(), o);
            d.mac = o.getString("mac");
            d.cmd = o.optInt("cmd", 0);
            devices.put(d.id, d);
            JSONArray sa = o.getJSONArray("sensors");
            for (int j = 0; j < sa.length(); j++) {
                JSONObject so = sa.getJSONObject(j);
                Sensor sensor = addSensor(d, so.getInt("id"), so.getInt("type"), so.getString("name"), so.optString("gpio", ""));
                sensor.pub = so.getInt("pub");
                JSONArray r = so.getJSONArray("readings");
                for (int k = 0; k < r.length(); k++)
                    sensor.readings.put(now - r.getJSONArray(k).getLong(0), r.getJSONArray(k).getDouble(1));
            }
        }
        a = s.getJSONArray("webcams");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Webcam w = item(new Webcam(), o);
            JSONArray r = o.getJSONArray("images");
            for (int k = 0; k < r.length(); k++)
                w.images.add(now - r.getLong(k));
            webcams.put(w.id, w);
        }
        a = s.getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Account from = accounts.get(o.getInt("from"));
            addMessage(from, accounts.get(o.getInt("to")), from.name, o.getString("subj"), o.getString("body"), now - o.getLong("ago"))
                    .state = o.optInt("state", 2);
        }
    }

    private static <T extends Item> T item(T item, JSONObject o) throws JSONException {
        item.id = o.getInt("id");
        item.owner = o.getInt("owner");
        item.name = o.getString("name");
        item.location = o.getString("location");
        item.lat = o.getDouble("lat");
        item.lng = o.getDouble("lng");
        item.uptime = o.optInt("uptime", 0);
        item.liked = o.optInt("liked", 0);
        return item;
    }

    /** Binds 127.0.0.1 at the given port (0 = a free one) and returns the bound port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        pool.shutdownNow();
    }

    /** The address for the app's api_url setting. */
    public String apiUrl() {
        return base + "/api";
    }

    // ---------------------------------------------------------------- transport

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.mark(1);
            if (in.read() == '#') {
                receiveLines(in, out);
                return;
            }
            in.reset();
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
                if (h.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(h.substring(15).trim());
            // Only a Content-Length body is read here. A request sent with chunked transfer coding
            // and no Content-Length arrives with an empty body, and handle answers that with its
            // 400 error form. An HTTP/1.1 server, by contrast, has to be able to parse chunked
            // bodies.
            byte[] body = in.readNBytes(length);
            String path = request.length > 1 ? request[1].replaceAll("\\?.*", "") : "";
            // Anything other than a POST to /api is treated as an image fetch, whatever the
            // method. So in this stub a HEAD request for an image gets the full body, which HTTP
            // does not allow in a response to HEAD.
            if (request[0].equals("POST") && path.equals("/api"))
                respond(out, 200, "application/json; charset=utf-8",
                        (handle(new String(body, StandardCharsets.UTF_8)) + "\n").getBytes(StandardCharsets.UTF_8));
            else {
                byte[] image = image(path);
                if (image != null)
                    respond(out, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
                else
                    respond(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // the client went away or sent garbage: the connection is closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r')
                line.write(b);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * /img/CAM/TIME.png and /avatar/UID.png are solid placeholders, one colour per path;
     * /upload/N.jpg gives back an image that came with a message.
     */
    private synchronized byte[] image(String path) throws IOException {
        if (path.matches("/upload/\\d+\\.jpg")) {
            int n = Integer.parseInt(path.replaceAll("\\D", ""));
            return n < uploads.size() ? uploads.get(n) : null;
        }
        if (!path.matches("/img/\\d+/\\d+\\.png|/avatar/-?\\d+\\.png"))
            return null;
        BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 36; y++)
                img.setRGB(x, y, path.hashCode() & 0x7f7f7f);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /**
     * A sensor message "#uuid[#name]\n#CODE#value[#HEXTIME[#note]]…\n##" and a track message
     * "#uuid#name#0000#AUTO…#n\r\n#$GNRMC,…\r\n…##" are each answered "OK".
     */
    private void receiveLines(InputStream in, OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder("#");
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        for (int c; text.indexOf("\n##", Math.max(0, text.length() - 3)) < 0 && (c = reader.read()) != -1; )
            text.append((char) c);
        String[] lines = text.toString().split("\r?\n");
        String[] head = lines[0].substring(1).split("#");
        boolean track = head.length > 3 && head[2].equals("0000") && head[3].startsWith("AUTO");
        synchronized (this) {
            if (track)
                storeTrack(head, lines);
            else
                storeReadings(head, lines);
        }
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The device that uploads under this uuid, made on its first upload at its client's place. */
    private Device uploader(String uuid, String name) {
        Device d = findByMac(uuid);
        if (d == null) {
            d = new Device();
            d.id = devices.keySet().stream().max(Integer::compare).orElse(0) + 1;
            d.mac = uuid;
            d.name = uuid;
            Client c = clients.get(uuid);
            if (c != null) {
                d.lat = c.lat;
                d.lng = c.lng;
                d.location = c.addr;
            }
            devices.put(d.id, d);
        }
        if (name != null && !name.isEmpty())
            d.name = name;
        return d;
    }

    private void storeReadings(String[] head, String[] lines) {
        Device d = uploader(head[0], head.length > 1 ? head[1] : null);
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("#", 5); // "", code, value[, hex time[, note]]
            if (f.length < 3)
                continue;
            try {
                double value = Double.parseDouble(f[2]);
                long time = f.length > 3 ? Long.parseLong(f[3], 16) : now();
                if (f[1].equals("LAT"))
                    d.lat = value;
                else if (f[1].equals("LNG"))
                    d.lng = value;
                else {
                    Sensor s = d.sensors.stream().filter(x -> x.gpio.equals(f[1])).findFirst()
                            .orElseGet(() -> addSensor(d, sensors.keySet().stream().max(Integer::compare).orElse(0) + 1,
                                    codeTypes.optInt(f[1], 0), f[1], f[1]));
                    if (f.length > 4 && !f[4].isEmpty())
                        s.name = f[4];
                    s.readings.put(time, value);
                }
            } catch (NumberFormatException e) {
                // a line that doesn't parse is skipped
            }
        }
    }

    /** Keeps the points (time, lat, lng) and moves the device to the latest one. */
    private void storeTrack(String[] head, String[] lines) {
        Device d = uploader(head[0], head[1]);
        List<double[]> points = tracks.computeIfAbsent(head[0], k -> new ArrayList<>());
        for (String line : lines) {
            String[] f = line.split(",");
            if (!line.startsWith("#$") || f.length < 10)
                continue;
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(2000 + Integer.parseInt(f[9].substring(4, 6)), Integer.parseInt(f[9].substring(2, 4)) - 1,
                    Integer.parseInt(f[9].substring(0, 2)), Integer.parseInt(f[1].substring(0, 2)),
                    Integer.parseInt(f[1].substring(2, 4)), Integer.parseInt(f[1].substring(4, 6)));
            double lat = Double.parseDouble(f[3].substring(0, 2)) + Double.parseDouble(f[3].substring(2)) / 60;
            double lng = Double.parseDouble(f[5].substring(0, 3)) + Double.parseDouble(f[5].substring(3)) / 60;
            points.add(new double[]{utc.getTimeInMillis() / 1000, f[4].equals("S") ? -lat : lat, f[6].equals("W") ? -lng : lng});
        }
        points.sort(Comparator.comparingDouble(p -> p[0]));
        if (!points.isEmpty()) {
            d.lat = points.get(points.size() - 1)[1];
            d.lng = points.get(points.size() - 1)[2];
        }
    }

    // ---------------------------------------------------------------- the API

    /** Answers one request line with one line: the answer, or the app's error form. */
    synchronized String handle(String line) {
        try {
            JSONObject r = new JSONObject(line);
            String cmd = r.getString("cmd");
            Client c = client(r.getString("uuid"));
            Account acc = c.account();
            JSONObject a = new JSONObject();
            switch (cmd) {
                case "appInit":
                    c.info = r;
                    a.put("login", acc.login).put("uid", acc.uid).put("vip", 0).put("addr", c.addr)
                            .put("latest", release.getString("latest")).put("url", release.getString("url"))
                            .put("types", types).put("favorites", new JSONArray(acc.favSensors));
                    break;
                case "userLogon":
                    logon(c, r, a);
                    break;
                case "userLogout":
                    c.user = null;
                    a.put("login", "").put("uid", c.anon.uid).put("vip", 0);
                    break;
                case "userLocation":
                    locate(c, r);
                    a.put("addr", c.addr).put("lat", c.lat).put("lng", c.lng);
                    break;
                case "sensorsNearby": {
                    double[] at = center(c, r);
                    Set<Integer> only = r.has("types") ? ints(r.getJSONArray("types")) : null;
                    boolean trends = r.optInt("trends", 0) == 1;
                    JSONArray list = new JSONArray();
                    // the nearest ones with sensors to show, and the account's own ones in any case
                    for (Device d : nearest(devices.values(), at)) {
                        JSONObject o = deviceJson(d, acc, at, trends, only);
                        boolean mine = d.owner == acc.uid;
                        if ((o.getJSONArray("sensors").length() > 0 || (mine && only == null))
                                && (mine || list.length() < r.optInt("limit", 20)))
                            list.put(o);
                    }
                    a.put("devices", list);
                    break;
                }
                case "sensorsValues": {
                    JSONArray list = new JSONArray();
                    for (int id : ints(r.getJSONArray("sensors"))) {
                        Sensor s = sensors.get(id);
                        if (s != null && visible(s, acc)) {
                            JSONObject o = new JSONObject().put("id", id);
                            list.put(values(s, o, r.optInt("trends", 0) == 1));
                        }
                    }
                    a.put("sensors", list);
                    break;
                }
                case "sensorsOnDevice":
                    a = deviceJson(found(devices.get(r.getInt("id")), "device"), acc, new double[]{c.lat, c.lng}, true, null);
                    break;
                case "sensorsHistory":
                    a.put("data", history(found(sensors.get(r.getInt("id")), "sensor"), acc, r.getString("period")));
                    break;
                case "mapBounds":
                    mapBounds(acc, r.getJSONArray("bounds"), a);
                    break;
                case "userFavorites":
                    favorites(acc, r, a);
                    break;
                case "webcamsNearby": {
                    double[] at = center(c, r);
                    JSONArray list = new JSONArray();
                    for (Webcam w : nearest(webcams.values(), at))
                        if (list.length() < r.optInt("limit", 20))
                            list.put(common(w, acc, at).put("time", w.images.last()).put("image", imageUrl(w, w.images.last()))
                                    .put("fav", acc.favCams.contains(w.id) ? 1 : 0));
                    a.put("webcams", list);
                    break;
                }
                case "webcamImages":
                    a.put("images", webcamImages(found(webcams.get(r.getInt("id")), "webcam"), r));
                    break;
                case "addLike":
                case "disLike": {
                    int id = r.getInt("id");
                    Item target = found(id > 0 ? devices.get(id) : webcams.get(-id), "device or webcam");
                    if (cmd.equals("addLike") ? acc.likes.add(id) : acc.likes.remove(id))
                        target.liked += cmd.equals("addLike") ? 1 : -1;
                    a.put("liked", target.liked);
                    break;
                }
                case "nameSensor":
                case "setName": {
                    Sensor s = found(sensors.get(r.getInt("id")), "sensor");
                    String name = r.getString("name");
                    if (name.isEmpty() || name.equals("-"))
                        acc.names.remove(s.id);
                    else
                        acc.names.put(s.id, name);
                    a.put("result", "OK");
                    break;
                }
                case "shareSensor": {
                    Sensor s = found(sensors.get(r.getInt("id")), "sensor");
                    if (s.device.owner != acc.uid)
                        throw new ApiError("only the owner can share this sensor", 403);
                    if (s.code == 0)
                        s.code = 100000 + random.nextInt(900000);
                    a.put("code", s.code);
                    break;
                }
                case "sendCommand":
                    command(acc, r);
                    a.put("result", "OK");
                    break;
                case "regDevice": {
                    String mac = r.getString("mac");
                    if (mac.isEmpty())
                        throw new ApiError("empty mac", 400);
                    Device d = findByMac(mac);
                    if (d == null)
                        throw new ApiError("no data from this device yet", 404);
                    d.owner = acc.uid;
                    record(r);
                    a.put("result", "OK");
                    break;
                }
                case "getDialog":
                    a.put("messages", dialog(acc, r.getInt("id")));
                    break;
                case "sendMessage":
                    a.put("result", "OK").put("chat", send(acc, r));
                    break;
                case "getHelp":
                    a.put("topics", help(r.optString("topic", "")));
                    break;
                case "weatherReport":
                    if (!(r.has("temp") || r.has("humid") || r.has("press") || r.has("wind")))
                        throw new ApiError("no values", 400);
                    r.getDouble("lat");
                    r.getDouble("lng");
                    record(r);
                    a.put("result", "OK");
                    break;
                case "bugReport":
                    r.getString("mess");
                    r.getString("logs");
                    record(r);
                    a.put("result", "OK");
                    break;
                case "sendComplaint": {
                    int id = r.getInt("id");
                    found(id > 0 ? sensors.get(id) : webcams.get(-id), "sensor or webcam");
                    r.getString("problem");
                    record(r);
                    a.put("result", "OK");
                    break;
                }
                case "donateNotify":
                    r.getString("token");
                    r.getString("productId");
                    record(r);
                    a.put("result", "OK");
                    break;
                case "setPushToken":
                    c.token = r.getString("token");
                    a.put("result", "OK");
                    break;
                case "setPushStatus": {
                    JSONArray states = r.getJSONArray("states");
                    for (int i = 0; i < states.length(); i++)
                        c.states.put(states.getJSONObject(i));
                    a.put("result", "OK");
                    break;
                }
                default:
                    throw new ApiError("unknown command " + cmd, 400);
            }
            return a.toString();
        } catch (ApiError e) {
            return error(e.getMessage(), e.errno);
        } catch (JSONException e) {
            return error(e.getMessage(), 400);
        }
    }

    private static String error(String text, int errno) {
        try {
            return new JSONObject().put("error", text).put("errno", errno).toString();
        } catch (JSONException e) {
            return "{\"error\":\"error\",\"errno\":500}";
        }
    }

    private static <T> T found(T thing, String what) {
        if (thing == null)
            throw new ApiError("unknown " + what, 404);
        return thing;
    }

    private void record(JSONObject r) throws JSONException {
        records.computeIfAbsent(r.getString("cmd"), k -> new ArrayList<>()).add(r);
    }

    private Client client(String uuid) {
        if (uuid.isEmpty())
            throw new ApiError("empty uuid", 400);
        Client c = clients.get(uuid);
        if (c == null) {
            Account anon = new Account(-1 - clients.size());
            accounts.put(anon.uid, anon);
            c = new Client(uuid, anon);
            JSONObject home = places.optJSONObject(0);
            c.lat = home.optDouble("lat");
            c.lng = home.optDouble("lng");
            c.addr = home.optString("name");
            clients.put(uuid, c);
        }
        return c;
    }

    /** With a hash it checks md5(uuid + md5(password)); without one it registers the login. */
    private void logon(Client c, JSONObject r, JSONObject a) throws JSONException {
        String login = r.getString("login");
        if (login.isEmpty())
            throw new ApiError("empty login", 400);
        Account u = accounts.values().stream().filter(x -> x.login.equals(login)).findFirst().orElse(null);
        if (r.has("hash")) {
            if (u == null || !md5(c.uuid + u.md5pw).equals(r.getString("hash")))
                throw new ApiError("wrong login or password", 403);
        } else {
            if (u != null)
                throw new ApiError("login " + login + " is taken", 409);
            u = new Account(accounts.keySet().stream().max(Integer::compare).orElse(0) + 1);
            u.login = login;
            u.name = login;
            u.md5pw = md5(Long.toString(random.nextLong()));
            accounts.put(u.uid, u);
            a.put("hash", md5(c.uuid + u.md5pw));
        }
        c.user = u;
        a.put("login", u.login).put("uid", u.uid).put("vip", 0);
    }

    /** Sets the client's place from lat/lng, an address or network scans; with none it reports it. */
    private void locate(Client c, JSONObject r) throws JSONException {
        double[] at;
        if (r.has("lat") && r.has("lng"))
            at = new double[]{r.getDouble("lat"), r.getDouble("lng")};
        else if (r.has("addr"))
            at = geocode(r.getString("addr"));
        else if (r.has("cells") || r.has("wifi")) {
            double lat = 0, lng = 0;
            int n = 0;
            for (String key : new String[]{"cells", "wifi"}) {
                JSONArray scans = r.optJSONArray(key);
                for (int i = 0; scans != null && i < scans.length(); i++) {
                    JSONArray p = beacons.optJSONArray(scans.getJSONObject(i).optString("bssid"));
                    if (p != null) {
                        lat += p.getDouble(0);
                        lng += p.getDouble(1);
                        n++;
                    }
                }
            }
            if (n == 0)
                throw new ApiError("unknown networks", 404);
            at = new double[]{lat / n, lng / n};
        } else
            return;
        c.lat = at[0];
        c.lng = at[1];
        JSONObject nearest = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (nearest == null || km(at, p.getDouble("lat"), p.getDouble("lng")) < km(at, nearest.getDouble("lat"), nearest.getDouble("lng")))
                nearest = p;
        }
        c.addr = nearest.getString("name");
    }

    private double[] geocode(String addr) throws JSONException {
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (!addr.isEmpty() && p.getString("name").toLowerCase().contains(addr.toLowerCase()))
                return new double[]{p.getDouble("lat"), p.getDouble("lng")};
        }
        throw new ApiError("address not found: " + addr, 404);
    }

    /** The point a list is sorted around: lat/lng, else a searched address, else the client's place. */
    private double[] center(Client c, JSONObject r) throws JSONException {
        if (r.has("lat") && r.has("lng"))
            return new double[]{r.getDouble("lat"), r.getDouble("lng")};
        if (r.has("addr"))
            return geocode(r.getString("addr"));
        return new double[]{c.lat, c.lng};
    }

    private static double km(double[] at, double lat, double lng) {
        double dLat = Math.toRadians(lat - at[0]), dLng = Math.toRadians(lng - at[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static <T extends Item> List<T> nearest(Iterable<T> items, double[] at) {
        List<T> list = new ArrayList<>();
        items.forEach(list::add);
        list.sort(Comparator.comparingDouble(i -> km(at, i.lat, i.lng)));
        return list;
    }

    private static Set<Integer> ints(JSONArray array) throws JSONException {
        Set<Integer> set = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++)
            set.add(array.getInt(i));
        return set;
    }

    private static boolean visible(Sensor s, Account acc) {
        return s.pub == 1 || s.device.owner == acc.uid;
    }

    /** The fields that devices and webcams share in lists. */
    private JSONObject common(Item i, Account acc, double[] at) throws JSONException {
        Account owner = accounts.get(i.owner);
        return new JSONObject().put("id", i.id).put("name", i.name).put("owner", owner != null ? owner.login : "")
                .put("my", i.owner == acc.uid ? 1 : 0).put("location", i.location)
                .put("distance", Math.round(km(at, i.lat, i.lng) * 100) / 100.0)
                .put("liked", i.liked).put("uptime", i.uptime).put("lat", i.lat).put("lng", i.lng);
    }

    private JSONObject deviceJson(Device d, Account acc, double[] at, boolean trends, Set<Integer> only) throws JSONException {
        JSONArray list = new JSONArray();
        long time = 0;
        for (Sensor s : d.sensors) {
            if (!visible(s, acc) || (only != null && !only.contains(s.type)))
                continue;
            // a sensor's own "mac" is the code it sends under (kept in gpio), which the app matches its local sensors by
            JSONObject o = new JSONObject().put("id", s.id).put("type", s.type)
                    .put("name", acc.names.getOrDefault(s.id, s.name)).put("unit", s.unit).put("pub", s.pub)
                    .put("fav", acc.favSensors.contains(s.id) ? 1 : 0).put("gpio", s.gpio).put("mac", s.gpio);
            list.put(values(s, o, trends));
            time = Math.max(time, o.getLong("time"));
        }
        return common(d, acc, at).put("time", time).put("mac", d.mac).put("cmd", d.cmd).put("sensors", list);
    }

    /** value and time of the latest reading, changed = since when it has that value, trend = its step. */
    private static JSONObject values(Sensor s, JSONObject o, boolean trends) throws JSONException {
        Map.Entry<Long, Double> last = s.readings.lastEntry();
        if (last == null)
            return o.put("value", 0).put("time", 0).put("changed", 0);
        long changed = last.getKey();
        for (Map.Entry<Long, Double> e : s.readings.headMap(last.getKey(), false).descendingMap().entrySet()) {
            if (!e.getValue().equals(last.getValue()))
                break;
            changed = e.getKey();
        }
        o.put("value", last.getValue()).put("time", last.getKey()).put("changed", changed);
        Map.Entry<Long, Double> before = s.readings.lowerEntry(last.getKey());
        if (trends)
            o.put("trend", before == null ? 0 : last.getValue() - before.getValue());
        return o;
    }

    private JSONArray history(Sensor s, Account acc, String period) throws JSONException {
        if (!visible(s, acc))
            throw new ApiError("sensor is private", 403);
        Map<String, Long> spans = Map.of("day", 86400L, "week", 7 * 86400L, "month", 31 * 86400L, "year", 366 * 86400L);
        Long span = spans.get(period);
        if (span == null)
            throw new ApiError("unknown period " + period, 400);
        JSONArray data = new JSONArray();
        for (Map.Entry<Long, Double> e : s.readings.tailMap(now() - span).entrySet())
            data.put(new JSONObject().put("time", e.getKey()).put("value", e.getValue()));
        return data;
    }

    /** bounds = [minLat, minLng, maxLat, maxLng]; a device shows its first visible sensor. */
    private void mapBounds(Account acc, JSONArray b, JSONObject a) throws JSONException {
        JSONArray devs = new JSONArray(), cams = new JSONArray();
        for (Device d : devices.values()) {
            if (d.lat < b.getDouble(0) || d.lng < b.getDouble(1) || d.lat > b.getDouble(2) || d.lng > b.getDouble(3))
                continue;
            JSONObject o = new JSONObject().put("id", d.id).put("name", d.name).put("lat", d.lat).put("lng", d.lng)
                    .put("my", d.owner == acc.uid ? 1 : 0);
            Sensor s = d.sensors.stream().filter(x -> visible(x, acc)).findFirst().orElse(null);
            if (s != null)
                values(s, o.put("unit", s.unit).put("type", s.type), false);
            devs.put(o);
        }
        for (Webcam w : webcams.values())
            if (w.lat >= b.getDouble(0) && w.lng >= b.getDouble(1) && w.lat <= b.getDouble(2) && w.lng <= b.getDouble(3))
                cams.put(new JSONObject().put("id", w.id).put("name", w.name).put("lat", w.lat).put("lng", w.lng)
                        .put("time", w.images.last()).put("image", imageUrl(w, w.images.last())));
        a.put("devices", devs).put("webcams", cams);
    }

    /** Either list replaces the stored one whole; [0] clears it. Both lists come back. */
    private void favorites(Account acc, JSONObject r, JSONObject a) throws JSONException {
        if (r.has("sensors")) {
            acc.favSensors.clear();
            for (int id : ints(r.getJSONArray("sensors")))
                if (sensors.containsKey(id))
                    acc.favSensors.add(id);
        }
        if (r.has("webcams")) {
            acc.favCams.clear();
            for (int id : ints(r.getJSONArray("webcams")))
                if (webcams.containsKey(id))
                    acc.favCams.add(id);
        }
        JSONArray list = new JSONArray(), cams = new JSONArray();
        for (int id : acc.favSensors) {
            Sensor s = sensors.get(id);
            JSONObject o = new JSONObject().put("id", id).put("type", s.type).put("name", acc.names.getOrDefault(id, s.name));
            list.put(values(s, o, false));
        }
        for (int id : acc.favCams)
            cams.put(new JSONObject().put("id", id));
        a.put("sensors", list).put("webcams", cams);
    }

    /** With latest: the ones before it; with since: the ones after it; else the newest; nearest first. */
    private JSONArray webcamImages(Webcam w, JSONObject r) throws JSONException {
        int limit = r.optInt("limit", 50);
        Iterable<Long> times = r.has("latest") ? w.images.headSet(r.getLong("latest"), false).descendingSet()
                : r.has("since") ? w.images.tailSet(r.getLong("since"), false) : w.images.descendingSet();
        JSONArray list = new JSONArray();
        for (long t : times) {
            if (list.length() >= limit)
                break;
            list.put(new JSONObject().put("time", t).put("image", imageUrl(w, t)));
        }
        return list;
    }

    private String imageUrl(Webcam w, long time) {
        return base + "/img/" + w.id + "/" + time + ".png";
    }

    /** id is a device id (or, from the widget, a sensor id); "GPIO=0|1" switches that output. */
    private void command(Account acc, JSONObject r) throws JSONException {
        String text = r.getString("command");
        int id = r.getInt("id");
        Device d = devices.containsKey(id) ? devices.get(id) : sensors.containsKey(id) ? sensors.get(id).device : null;
        found(d, "device");
        if (d.owner != acc.uid)
            throw new ApiError("not your device", 403);
        if (d.cmd != 1)
            throw new ApiError("this device takes no commands", 400);
        record(r);
        String[] set = text.split("=");
        for (Sensor s : d.sensors)
            if (set.length == 2 && s.type == 10 && s.gpio.equals(set[0]) && set[1].matches("[01]"))
                s.readings.put(Math.max(now(), s.readings.isEmpty() ? 0 : s.readings.lastKey() + 1), Double.parseDouble(set[1]));
    }

    /** id 0: the latest message of each of the account's dialogs; else that dialog, read by the account. */
    private JSONArray dialog(Account acc, int chat) throws JSONException {
        Map<Integer, Message> shown = new LinkedHashMap<>();
        for (Message m : messages)
            if ((m.uid == acc.uid || m.uto == acc.uid) && (chat == 0 || m.chat == chat))
                shown.put(chat == 0 ? m.chat : shown.size(), m);
        if (chat != 0 && shown.isEmpty())
            throw new ApiError("unknown dialog", 404);
        JSONArray list = new JSONArray();
        for (Message m : shown.values()) {
            list.put(new JSONObject().put("chat", m.chat).put("uid", m.uid).put("uto", m.uto).put("name", m.name)
                    .put("subj", m.subj).put("body", m.body).put("time", m.time).put("state", m.state)
                    .put("avatar", base + "/avatar/" + m.uid + ".png").put("vip", 0).put("images", m.images));
            if (chat != 0 && m.uto == acc.uid && m.state == 2)
                m.state = 1;
        }
        return list;
    }

    /** To "user" (a login) or "uid" (a user id, the uuid of an app install, or a login). */
    private int send(Account acc, JSONObject r) throws JSONException {
        String login = r.has("user") ? r.getString("user") : r.get("uid").toString();
        Account to = accounts.values().stream().filter(x -> !x.login.isEmpty() && x.login.equals(login)).findFirst().orElse(null);
        if (!r.has("user")) {
            Client c = clients.get(login);
            to = login.matches("-?\\d+") ? accounts.get(Integer.parseInt(login)) : c != null ? c.account() : to;
        }
        Message m = addMessage(acc, found(to, "recipient"), r.optString("name", acc.name), r.optString("subj", ""),
                r.getString("body"), now());
        JSONArray images = r.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            uploads.add(Base64.getMimeDecoder().decode(images.getString(i)));
            m.images.put(base + "/upload/" + (uploads.size() - 1) + ".jpg");
        }
        return m.chat;
    }

    /** One dialog per pair of accounts. */
    private Message addMessage(Account from, Account to, String name, String subj, String body, long time) {
        Message m = new Message();
        m.uid = from.uid;
        m.uto = to.uid;
        m.chat = messages.stream().filter(x -> (x.uid == m.uid && x.uto == m.uto) || (x.uid == m.uto && x.uto == m.uid))
                .map(x -> x.chat).findFirst().orElse(messages.stream().mapToInt(x -> x.chat).max().orElse(0) + 1);
        m.name = name;
        m.subj = subj;
        m.body = body;
        m.time = time;
        m.state = 2;
        messages.add(m);
        return m;
    }

    /** Without a topic: the index (body = a code of the topic's text); with one: that topic. */
    private JSONArray help(String topic) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < help.length(); i++) {
            JSONObject t = help.getJSONObject(i);
            if (topic.isEmpty())
                list.put(new JSONObject().put("topic", t.getString("topic")).put("title", t.getString("title"))
                        .put("body", Integer.toHexString(t.getString("body").hashCode())));
            else if (t.getString("topic").equals(topic))
                list.put(t);
        }
        if (list.length() == 0)
            throw new ApiError("unknown topic " + topic, 404);
        return list;
    }

    private Sensor addSensor(Device d, int id, int type, String name, String gpio) {
        Sensor s = new Sensor();
        s.id = id;
        s.type = type;
        s.name = name;
        s.gpio = gpio;
        s.pub = 1;
        s.unit = "";
        for (int i = 0; i < types.length(); i++)
            if (types.optJSONObject(i).optInt("type") == type)
                s.unit = types.optJSONObject(i).optString("unit");
        s.device = d;
        d.sensors.add(s);
        sensors.put(id, s);
        return s;
    }

    /** Macs compare without ':' and case, so a band's "AA:BB:…" finds "aabb…". */
    private Device findByMac(String mac) {
        String m = mac.replace(":", "").toUpperCase();
        return devices.values().stream().filter(d -> d.mac.replace(":", "").toUpperCase().equals(m)).findFirst().orElse(null);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
