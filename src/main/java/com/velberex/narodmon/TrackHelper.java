/*
 * Keeps GPS track points in one JSON array, stored on a single line of the app-private
 * tracks.json, and turns them into NMEA upload packets and GPX files. Points pass through
 * toJsonObject and fromJson on every save and load, and both steps drop points that fail isValid.
 * appendTracks loads the whole file, adds points not already present and rewrites it through
 * saveTracks2. Track ids waiting for upload and ids already sent are kept in shared preferences as
 * JSON arrays of ints, under track_query and track_sended. exportTrackToFile builds the GPX text
 * on the calling thread and hands only the file write to a background AsyncTask.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
tracks.json - список треков
*/

class TrackHelper {

    // точка трека в json-объект
    static JSONObject toJsonObject(TrackPoint trackPoint) {
        // A null or invalid point gives null, and tracksToJsonString and saveTracks2 skip null
        // results. Fields equal to zero and an empty name are left out of the object. fromJson
        // defaults each missing key to zero or an empty string, so a saved point reads back with
        // the same values. The marked flag is not written.
        if (trackPoint != null && trackPoint.isValid()) {
            try {
                JSONObject t = new JSONObject();

                t.put("t", trackPoint.time);

                if (trackPoint.latitude != 0) {
                    t.put("lat", trackPoint.latitude);
                }
                if (trackPoint.longitude != 0) {
                    t.put("lng", trackPoint.longitude);
                }
                if (trackPoint.altitude != 0) {
                    t.put("a", trackPoint.altitude);
                }
                if (trackPoint.heartRate != 0) {
                    t.put("h", trackPoint.heartRate);
                }
                if (!trackPoint.name.isEmpty()) {
                    t.put("n", trackPoint.name);
                }
                if (trackPoint.trackId != 0) {
                    t.put("i", trackPoint.trackId);
                }
                if (trackPoint.speed != 0) {
                    t.put("s", trackPoint.speed);
                }
                if (trackPoint.course != 0) {
                    t.put("b", trackPoint.course);
                }
                if (trackPoint.satellites != 0) {
                    t.put("st", trackPoint.satellites);
                }

                if (trackPoint.event != 0) {
                    t.put("e", trackPoint.event);
                }

                return t;
            } catch (JSONException ignored) {
                // при ошибке возвращаем null
            }
        }
        return null;
    }

    /**
     * Never returns null: a null object yields a point with all defaults, which fails isValid, so
     * parseTracks and loadTracks drop it. The keys match those written by toJsonObject.
     */
    static TrackPoint fromJson(JSONObject t) {
        TrackPoint trackPoint = new TrackPoint();
        if (t != null) {
            trackPoint.trackId = t.optInt("i", 0);
            trackPoint.heartRate = t.optInt("h", 0);
            trackPoint.altitude = t.optDouble("a", 0);
            trackPoint.longitude = t.optDouble("lng", 0);
            trackPoint.latitude = t.optDouble("lat", 0);
            trackPoint.name = t.optString("n", "");
            trackPoint.time = t.optLong("t", 0);
            trackPoint.speed = t.optDouble("s", 0);
            trackPoint.course = t.optDouble("b", 0);
            trackPoint.satellites = t.optInt("st", 0);
            trackPoint.event = t.optInt("e", 0);
        }
        return trackPoint;
    }

    // преобразование json-строки в список точек
    static List<TrackPoint> parseTracks(String json) {
        List<TrackPoint> result = new ArrayList<>();

        // Null or empty text gives an empty list. A JSON error, including an element that is not
        // an object, stops the loop, so points parsed before the bad element are kept and the rest
        // are lost.
        if (json != null && !json.isEmpty()) {

            try {
                JSONArray ja = new JSONArray(json);

                for (int ii = 0; ii < ja.length(); ii++) {

                    TrackPoint trackPoint = fromJson(ja.getJSONObject(ii));

                    if (trackPoint.isValid()) {
                        result.add(trackPoint);
                    }
                }

            } catch (JSONException e) {
                AppUtils.logMessage("TrackHelper", "json error in getTracks");
            }

        }
        return result;
    }

    // загрузить точки из файла
    static List<TrackPoint> loadTracks(Context context) {

        List<TrackPoint> result = new ArrayList<>();

        try {
            // A missing or unreadable file ends in the outer catch and gives an empty list, which
            // appendTracks treats as no stored points.
            String fName = context.getFilesDir() + "/tracks.json";
            InputStream inputStream = new FileInputStream(fName);

            InputStreamReader isr = new InputStreamReader(inputStream);
            String json; // читаем первую строку - файл пишется в одну строку
            try (BufferedReader reader = new BufferedReader(isr)) {
                json = reader.readLine();
            }

            // Same parsing as parseTracks: invalid points are skipped, and a JSON error keeps the
            // points read before it.
            if (json != null && !json.isEmpty()) {

                try {
                    JSONArray ja = new JSONArray(json);

                    for (int ii = 0; ii < ja.length(); ii++) {

                        TrackPoint trackPoint = fromJson(ja.getJSONObject(ii));

                        if (trackPoint.isValid()) {
                            result.add(trackPoint);
                        }
                    }

                } catch (JSONException e) {
                    AppUtils.logMessage("TrackHelper", "json error in getTracks(file)");
                }

            }
        } catch (Exception e) {
            AppUtils.logMessage("TrackHelper", "error in getTracks: " + e.getMessage());
        }
        return result;
    }

    // список треков в строку json
    static String tracksToJsonString(List<TrackPoint> tracks) {
        // Invalid points are skipped, and null or empty input gives "[]".
        JSONArray result = new JSONArray();
        if (tracks != null && tracks.size() > 0) {

            for (TrackPoint trackPoint : tracks) {

                if (trackPoint.isValid()) {

                    JSONObject t = toJsonObject(trackPoint);

                    if (t != null) {
                        result.put(t);
                    }
                }
            }
        }
        return result.toString();
    }

    /*
        Сохранить список в файл
    */
    static void saveTracks2(Context context, List<TrackPoint> tracks) {

        // A null list, or a non-empty one with no valid points, never opens the file, so the old
        // tracks.json stays as it was; an empty list leaves no tracks saved.
        if (tracks != null) {

            // соберем json из точек треков
            JSONArray result = new JSONArray();
            for (TrackPoint trackPoint : tracks) {

                if (trackPoint.isValid()) {

                    JSONObject t = toJsonObject(trackPoint);
                    if (t != null) {
                        result.put(t);
                    }
                }
            }

            // сохраним в файле
            if (result.length() > 0 || tracks.isEmpty()) {

                try {
                    // openFileOutput in MODE_PRIVATE replaces the whole file, so the array must
                    // hold every point to keep, not only new ones. The JSON goes on one line,
                    // which loadTracks relies on when it reads only the first line.
                    FileOutputStream stream = context.openFileOutput("tracks.json", Context.MODE_PRIVATE);
                    try {
                        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(stream));
                        w.write(result.toString());
                        w.flush();
                        w.close();
                    } finally {
                        stream.close();
                    }
                } catch (Exception ex) {
                    AppUtils.logMessage("TrackHelper", "error in saveTracks(file): " + ex.getMessage());
                }

            }
        }
    }

    /*
        Добавить точки в конец файла
        если данные уже есть, то не сохраняем
    */
    static void appendTracks(Context context, List<TrackPoint> lst) {

        // Reads the whole file each time, so the cost grows with the number of stored points. A
        // null lst throws inside the try and is only logged, leaving the file untouched.
        try {

            // загрузим список из файла
            List<TrackPoint> tracks = loadTracks(context);

            // добавим только новые данные
            List<TrackPoint> newPoints = new ArrayList<>();
            // Each incoming point is compared with every stored point through isSamePoint.
            // Incoming points are not compared with each other, so two equal points in lst are
            // both added. Example: stored A,B and incoming B,C saves A,B,C.
            for (TrackPoint newPoint : lst) {
                boolean add = true;
                for (TrackPoint storedPoint : tracks) {
                    if (newPoint.isSamePoint(storedPoint)) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    newPoints.add(newPoint);
                }
            }
            // New points go after the stored ones, so file order follows arrival order.
            tracks.addAll(newPoints);

            // сохраним еще раз
            saveTracks2(context, tracks);

        } catch (Exception ex) {
            AppUtils.logMessage("TrackHelper", "error in appendTracks: " + ex.getMessage());
        }
    }

    // удалить точки с заданным id
    static void removeTracksWithId(List<TrackPoint> tracks, int id) {

        // Filters into a copy and then refills the caller's list, so the same list object ends up
        // without the points of that id.
        List<TrackPoint> result = new ArrayList<>();
        for (TrackPoint trackPoint : tracks) {
            if (trackPoint.trackId != id) {
                result.add(trackPoint);
            }
        }
        tracks.clear();
        tracks.addAll(result);
    }

    // получить следующий номер трека
    static int nextTrackId(List<TrackPoint> tracks) {
        // Returns one more than the largest trackId, but never less than 2 once any point exists,
        // because maxId starts at 1. Ids {0,0} give 2, ids {3,5} give 6, and a null or empty list
        // gives 1.
        int result = 1;
        if (tracks != null && tracks.size() > 0) {
            int maxId = 1;
            for (TrackPoint trackPoint : tracks) {
                if (trackPoint.trackId > maxId) {
                    maxId = trackPoint.trackId;
                }
            }
            result = maxId + 1;
        }
        return result;
    }

    /*
        получить список первых точек различных треков
        результирующий список должен быть sorted Descending
    */
    static List<TrackPoint> latestTrackPerId(List<TrackPoint> tracks) {
        // For each distinct id, picks the first point of that id in list order, not the earliest
        // by time, then sorts those points newest first. Example: points (id 1, t 100), (id 2, t
        // 300), (id 1, t 50) give [(2,300),(1,100)].
        List<TrackPoint> result = new ArrayList<>();

        // список id
        List<Integer> ids = new ArrayList<>();
        if (tracks != null) {
            for (TrackPoint trackPoint : tracks) {
                addUniqueId(ids, trackPoint.trackId);
            }
            for (Integer id : ids) {
                for (TrackPoint trackPoint : tracks) {
                    if (trackPoint.trackId == id) {
                        result.add(trackPoint);
                        break;
                    }
                }
            }
            // отсортируем по убыванию, сначала свежие треки
            Collections.sort(result, new Comparator<TrackPoint>() {
                @Override
                public int compare(TrackPoint o1, TrackPoint o2) {
                    // Compares explicitly instead of subtracting, so long time differences never
                    // have to fit an int result.
                    if (o2.time > o1.time) {
                        return 1;
                    } else if (o2.time < o1.time) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return result;
    }

    // установить имя трека списку треков
    static void setTrackName(List<TrackPoint> tracks, int trackId, String name) {
        // Renames every point of the track in place. Nothing is saved here, so the list has to be
        // written back with saveTracks2 for the name to persist.
        if (tracks == null || name == null) {
            return;
        }
        for (TrackPoint trackPoint : tracks) {
            if (trackPoint.trackId == trackId) {
                trackPoint.name = name;
            }
        }
    }

    // добавить уникальный номер трека
    private static void addUniqueId(List<Integer> ids, int id) {
        // A linear scan keeps ids unique and in first-seen order. The Integer is unboxed, so
        // values are compared, not references.
        boolean add = true;
        for (Integer trackId : ids) {
            if (trackId == id) {
                add = false;
                break;
            }
        }
        if (add) {
            ids.add(id);
        }
    }

    // удалить id трека из списка
    static void removeId(List<Integer> ids, int id) {

        // Removes every occurrence of id by rebuilding the caller's list in place.
        List<Integer> temp = new ArrayList<>();
        for (Integer trackId : ids) {
            if (trackId != id) {
                temp.add(trackId);
            }
        }
        ids.clear();
        ids.addAll(temp);
    }

    // список точек указанного/последнего трека
    static List<TrackPoint> tracksWithId(List<TrackPoint> tracks, int id) {
        List<TrackPoint> result = new ArrayList<>();
        // A negative id selects the track of the newest point. Matching points keep their list
        // order, and an empty list gives an empty result.
        if (tracks.size() > 0) {

            int trackId = id;

            if (id < 0) { // найдем id последнего трека
                trackId = idOfLatestTrack(tracks);
            }

            for (TrackPoint trackPoint : tracks) {
                if (trackPoint.trackId == trackId) {
                    result.add(trackPoint);
                }
            }
        }
        return result;
    }

    // длина указанного трека (все точки)
    static float trackLength(List<TrackPoint> tracks) {
        // Sums the straight-line distances in meters between consecutive points in list order, as
        // Location.distanceBetween writes them into rst[0]. Fewer than two points give 0. Jumps
        // between tracks are counted too unless the list holds a single track, as tracksWithId
        // returns.
        float result = 0;
        if (tracks != null && tracks.size() > 1) {
            float[] rst = {0, 0, 0};

            for (int ii = 1; ii < tracks.size(); ii++) {
                TrackPoint tp1 = tracks.get(ii - 1);
                TrackPoint tp2 = tracks.get(ii);

                Location.distanceBetween(tp1.latitude, tp1.longitude, tp2.latitude, tp2.longitude, rst);

                result += rst[0];
            }

        }
        return result;
    }

    // найдем id последнего трека
    private static int idOfLatestTrack(List<TrackPoint> tracks) {
        // Finds the index of the point with the greatest time, keeping the first one on ties, and
        // returns its trackId. If no point has a time above 0, the result is -1, and tracksWithId
        // then matches only points whose trackId is -1.
        long lastTime = 0;
        int result = -1;

        for (int ii = 0; ii < tracks.size(); ii++) {
            TrackPoint trackPoint = tracks.get(ii);
            if (trackPoint.time > lastTime) {
                lastTime = trackPoint.time;
                result = ii;
            }
        }

        if (result >= 0) {
            result = tracks.get(result).trackId;
        }

        return result;
    }

    /**
     * Decides whether point starts a new segment after lastPoint. It is a break when there is no
     * previous point and point is valid, when the two lie within 10 m and heart rate appears only
     * on the new point, or when the track ids differ or the points are more than 10 m apart.
     * Distances are computed from float coordinates. Example: same trackId, 4 m apart, heart rates
     * 0 then 72 gives true; with heart rate 0 on both it gives false.
     */
    static boolean isBreakBetween(TrackPoint point, TrackPoint lastPoint) {
        // если дистанция между точками <= 10 метров
        boolean samePosition = point != null && point.isValid() && lastPoint != null
                && AppUtils.distanceMeters((float) point.latitude, (float) point.longitude, (float) lastPoint.latitude, (float) lastPoint.longitude) <= 10;

        // если в одной точке	- разрываем трек
        if (samePosition && lastPoint.heartRate == 0 && point.heartRate != 0) {
            return true;
        }

        // A null point, or two null points, falls through to the final expression and gives false.
        if (lastPoint == null && point != null && point.isValid()) {
            return true;
        }

        // если разные треки или расстояние больше 10 метров - разрываем
        return (lastPoint != null && point != null && (point.trackId != lastPoint.trackId || AppUtils.distanceMeters((float) point.latitude, (float) point.longitude, (float) lastPoint.latitude, (float) lastPoint.longitude) > 10));
    }

    // формирование строки с данными GPS в формате NMEA
    private static String buildNmeaSentence(TrackPoint tp) {

        // The sentence starts with a "#" before "$GNRMC", and the checksum loop below skips it
        // along with the "$".
        StringBuilder result = new StringBuilder("#");

        result.append("$GNRMC").append(",");
        // Время UTC (ЧЧММСС.сс), Состояние(A=Активно или V=Не активно), Широта, Направление
        // N, долгота, Направление E, Скорость над землей, Путевой угол в градусах,Дата (ДДММГГ),
        // Магнитное склонение в градусах (E/W), Индикация режима (A, D, E, N или S) и контрольная сумма(*sum))}

        // время на "нуле"
        long t = (tp.time - (long) AppUtils.getTimezoneOffsetHours() * 3600_000) / 1000;
        // The line above shifts the stored millisecond time back by the timezone offset and turns
        // it into seconds. The same t also feeds the date field below, so time and date come from
        // one value.
        result.append(AppUtils.formatTimestamp(t, "HHmmss")).append(".000").append(",");

        result.append("A").append(",");

        // Latitude and longitude go out as whole degrees followed by decimal minutes. Example:
        // 55.7512 gives 55 degrees and 0.7512*60 = 45.072 minutes, written "5545.0720". Longitude
        // 37.6184 becomes "03737.1040", because longitude degrees take three digits.
        double latDtatn = Math.abs(tp.latitude);
        double latDtatg = Math.floor(latDtatn);
        double latDtatDec = (latDtatn - latDtatg) * 60;
        String latDir = "N";
        // A value of exactly 0 is written as S here, and as W for longitude below.
        if (tp.latitude <= 0) {
            latDir = "S";
        }

        double longDtatn = Math.abs(tp.longitude);
        double longDtatg = Math.floor(longDtatn);
        double longDtatDec = (longDtatn - longDtatg) * 60;
        String longDir = "E";
        if (tp.longitude <= 0) {
            longDir = "W";
        }

        DecimalFormatSymbols osYmb = new DecimalFormatSymbols(Locale.US);
        DecimalFormat df2d = new DecimalFormat("00", osYmb);
        DecimalFormat df2d4dec = new DecimalFormat("00.0000", osYmb);
        DecimalFormat df3d = new DecimalFormat("000", osYmb);
        DecimalFormat df3d2dec = new DecimalFormat("##0.0#", osYmb);

        result.append(df2d.format(latDtatg))
                .append(df2d4dec.format(latDtatDec)).append(",").append(latDir).append(",")
                .append(df3d.format(longDtatg))
                .append(df2d4dec.format(longDtatDec)).append(",").append(longDir);

        result.append(",");

        // Скорость над землей
        double kn = tp.speed * 3.6 / 1.852;
        // Speed is stored in m/s and converted to knots: 10 m/s is 36 km/h, and 36 / 1.852 =
        // 19.438, printed as "19.44" by the ##0.0# pattern. A zero speed is sent as 0.01, and a
        // zero course is handled the same way below.
        if (kn == 0) {
            kn = 0.01;
        }
        result.append(df3d2dec.format(kn));

        result.append(",");

        // Путевой угол в градусах
        double ca = tp.course;
        if (ca == 0) {
            ca = 0.01;
        }
        result.append(df3d2dec.format(ca));

        result.append(",");

        // Дата ДДММГГ
        result.append(AppUtils.formatTimestamp(t, "ddMMyy"));

        result.append(",");

        // Altitude in meters follows the date, then come "M" and the mode letter "A".
        result.append(df3d2dec.format(tp.altitude)); // высота
        result.append(",");
        result.append("M"); // метр

        result.append(",");
        result.append("A");
        result.append("*");

        // XOR of every character after "#$" up to, but not including, the final "*", which sits at
        // result.length()-1. Changing the prefix, or appending anything before "*", changes which
        // characters the checksum covers.
        byte b = 0;
        // контрольная сумма
        for (int idx = 2; idx < result.length() - 1; idx++) {
            b ^= (byte) result.charAt(idx);
        }

        char[] hexArr = "0123456789ABCDEF".toCharArray();
        // The byte is masked to 0-255 and printed as two uppercase hex digits, high nibble first;
        // for example 0x4F gives "4F".
        int v = b & 0x0ff;
        char[] hexChars = new char[2];
        hexChars[0] = hexArr[v >>> 4];
        hexChars[1] = hexArr[v & 0x0f];
        String hex = new String(hexChars);
        result.append(hex);

        // Each sentence ends with CR LF, so several sentences can be concatenated in one packet.
        result.append((char) 0x0D);
        result.append((char) 0x0A);

        return result.toString();
    }

    /*
        Сформировать пакеты/сообщения для отправки на сервер
    */
    static List<String> buildUploadMessages(Context context, List<TrackPoint> lst) {
        List<String> result = new ArrayList<>();

        // Fewer than two points give no messages. The first point goes alone in an AUTOSTART
        // packet and the last alone in an AUTOSTOP packet. Every point in between is batched into
        // AUTO packets, flushed after each 49 sentences and once more before AUTOSTOP. The AUTO
        // header count is gpsCount, which runs over all middle points and is not reset per packet.
        // Example: 52 points give AUTOSTART, AUTO#49 with 49 sentences, AUTO#50 with 1 sentence,
        // then AUTOSTOP; 2 points give an AUTO#0 packet with no sentences.
        if (lst != null && lst.size() > 1) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // uuid устройства
            String devUuid = preferences.getString("dev_uuid", "");
            // The device id is generated once with AppUtils.getUuidHash and stored in preferences,
            // so later uploads reuse the same value.
            if (devUuid.isEmpty()) {
                devUuid = AppUtils.getUuidHash(context);

                preferences.edit().putString("dev_uuid", devUuid).apply();
            }
            StringBuilder nmeaBuf = new StringBuilder(); // строки nmea текущего пакета

            int gpsCount = 0; // общее количество nmea строк

            int gpsIteration = 0; // счетчик строк в текущем пакете

            for (int ii = 0; ii < lst.size(); ii++) {

                if (ii == 0) { // 1 сообщение - AUTOSTART с первой точкой
                    result.add("#" + devUuid + "#" + SensorHelper.getDeviceName(preferences, true) + "#0000#AUTOSTART#1" + (char) 0x0D + (char) 0x0A + buildNmeaSentence(lst.get(0)) + "##");
                } else if (ii == lst.size() - 1) { // последнее сообщение #uuid#Имя устройства#AUTO#count\r\nnmeastring\r\n#
                    result.add("#" + devUuid + "#" + SensorHelper.getDeviceName(preferences, true) + "#0000#AUTO#" + gpsCount + (char) 0x0D + (char) 0x0A + nmeaBuf.toString() + "##");
                    result.add("#" + devUuid + "#" + SensorHelper.getDeviceName(preferences, true) + "#0000#AUTOSTOP#1" + (char) 0x0D + (char) 0x0A + buildNmeaSentence(lst.get(ii)) + "##");
                } else {

                    gpsIteration++;
                    gpsCount++;

                    // все точки N=(count-1)
                    nmeaBuf.append(buildNmeaSentence(lst.get(ii)));

                    if (gpsIteration == 49 && ii < lst.size() - 1) {
                        result.add("#" + devUuid + "#" + SensorHelper.getDeviceName(preferences, true) + "#0000#AUTO#" + gpsCount + (char) 0x0D + (char) 0x0A + nmeaBuf.toString() + "##");
                        // Resetting the per-packet counter and buffer here keeps the final flush
                        // before AUTOSTOP from repeating sentences that were already packed.
                        gpsIteration = 0;
                        nmeaBuf = new StringBuilder(); // сброс
                    }

                }
            }

        }

        return result;
    }

    // добавить ид трека в очередь на отправку на сервер
    static void markTrackToSend(SharedPreferences preferences, int id) {
        // A read-modify-write of the track_query preference; an id that is already queued is not
        // added twice.
        List<Integer> ids = getTracksToSend(preferences);
        addUniqueId(ids, id);
        saveTracksToSend(preferences, ids);
    }

    // список id треков для отправки на сервер
    static List<Integer> getTracksToSend(SharedPreferences preferences) {
        List<Integer> result = new ArrayList<>();

        // The stored value is a JSON array of ints. An empty string means an empty queue, and a
        // malformed value gives only the ids read before the error.
        String q = preferences.getString("track_query", "");
        if (!q.isEmpty()) {
            try {
                JSONArray a = new JSONArray(q);
                for (int ii = 0; ii < a.length(); ii++) {
                    result.add(a.getInt(ii));
                }
            } catch (JSONException e) {
                AppUtils.logMessage("TrackHelper", "json error in getTracksToSend: " + e.getMessage());
            }
        }

        return result;
    }

    // имеются ли в очереди на отправку треки
    private static boolean hasTracksToSend(SharedPreferences preferences) {
        // Parses the same preference as getTracksToSend but only checks for a non-empty array; a
        // malformed value counts as empty.
        String q = preferences.getString("track_query", "");
        if (!q.isEmpty()) {
            try {
                JSONArray a = new JSONArray(q);
                return a.length() > 0;
            } catch (JSONException e) {
                AppUtils.logMessage("TrackHelper", "json error in getTracksToSend: " + e.getMessage());
            }
        }
        return false;
    }

    // сохранить список треков для отправки
    static void saveTracksToSend(SharedPreferences preferences, List<Integer> tracks) {

        SharedPreferences.Editor editor = preferences.edit();

        // A null or empty list writes an empty string instead of "[]", and both readers treat that
        // as an empty queue.
        if (tracks != null && tracks.size() > 0) {
            // id в json
            JSONArray a = new JSONArray();
            for (Integer id : tracks) {
                a.put(id.intValue());
            }
            editor.putString("track_query", a.toString());
        } else {
            editor.putString("track_query", "");
        }

        // apply writes to disk asynchronously, but reads through the same SharedPreferences object
        // see the new value at once.
        editor.apply();
    }

    // отправить все помеченные в preferences треки на сервер
    static void sendPendingTracks(Context context, SharedPreferences preferences) {
        // The service is started only when the queue holds at least one id.
        if (hasTracksToSend(preferences)) {
            TrackIntentService.startSend(context);
        }
    }

    // заполнить пропуски в курсе и скорости
    static void fillMissingBearingAndSpeed(List<TrackPoint> points) {
        // For each point except the last whose course is 0, the course is set to the bearing
        // toward the next point. If that next point's speed is 0, it is set to the distance over
        // time from this point. Points whose course is already set are left alone, and so is the
        // speed of the point after them.
        for (int ii = 0; ii < points.size(); ii++) {
            if (ii < points.size() - 1) {
                TrackPoint tp1 = points.get(ii);

                if (tp1.course == 0) {
                    TrackPoint tp2 = points.get(ii + 1);

                    // calculate bearing
                    tp1.course = bearingBetween(tp1, tp2);

                    // calculate speed
                    if (tp2.speed == 0) {
                        tp2.speed = speedBetween(tp1, tp2);
                    }
                }
            }
        }
    }

    // разредить точки (не чаще раза в 60 секунд), если их больше 10
    static void thinTracks(List<TrackPoint> points) {

        // Lists of ten points or fewer are never thinned. Starting with the first point, a point
        // is kept when it is more than 60 s from the last kept point. The list is replaced only
        // when more than 11 points survive, so a short track stays whole. Example: 100 points one
        // second apart keep 2 points, lastTack is 1, and the list is unchanged.
        if (points.size() > 10) {

            List<TrackPoint> newlist = new ArrayList<>();

            int lastTack = 0;
            newlist.add(points.get(0)); // первую точку в любом случае добавляем

            // если эта точка отстоит больше чем на 60 секунд от последней добавленной
            for (int ii = 1; ii < points.size(); ii++) {

                TrackPoint tp = points.get(ii);
                // lastTack is the index of the last kept point in newlist, so it always equals
                // newlist.size()-1.
                TrackPoint lastNew = newlist.get(lastTack);

                long dt = Math.abs(tp.time - lastNew.time);

                if (dt > 60_000) { // 60 секунд
                    newlist.add(tp);
                    lastTack++;
                }
            }

            if (lastTack > 10) {
                points.clear();
                points.addAll(newlist);
            }
        }
    }

    private static double bearingBetween(TrackPoint tp1, TrackPoint tp2) {
        Location location1 = new Location("gps");
        Location location2 = new Location("gps");
        location1.setLatitude(tp1.latitude);
        location1.setLongitude(tp1.longitude);
        location2.setLongitude(tp2.longitude);
        location2.setLatitude(tp2.latitude);
        float b = location1.bearingTo(location2);
        // bearingTo gives degrees in the range -180..180. Negative values are shifted into
        // 180..360, so -90 becomes 270, and a bearing of exactly 0 becomes 360.
        return b > 0 ? b : 360 + b;
    }

    private static double speedBetween(TrackPoint tp1, TrackPoint tp2) {

        float[] rst = {0, 0, 0};
        Location.distanceBetween(tp1.latitude, tp1.longitude, tp2.latitude, tp2.longitude, rst);

        if (tp2.time < tp1.time) {
            AppUtils.logMessage("TrackHelper", "time error");
        }

        // Time is cut to whole seconds before dividing: 150 m over 12 500 ms gives dt 12 and 12.5
        // m/s. Gaps under one second give 0, and reversed times still give a positive speed
        // through Math.abs.
        long dt = (tp2.time - tp1.time) / 1000; // секунды
        if (dt == 0) { // за ноль секунд не получается
            return 0;
        }

        return Math.abs(rst[0] / dt);
    }

    // сформировать строку формата gpx для сохранения трека
    private static String buildGpx(Context context, List<TrackPoint> lst, String account) {

        String result = "";

        // Fewer than two points give an empty string, which TrackSaveTask reports as a failed
        // write.
        if (lst != null && lst.size() > 1) {

            // The header time and the track name come from the first point. Without a name, a
            // resource label plus the trackId is used.
            TrackPoint p1 = lst.get(0); // для заголовка
            // A new formatter is made on each call; SimpleDateFormat instances are not
            // thread-safe, so this one must not be shared between threads.
            SimpleDateFormat utcTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));

            result += "";
            result += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; // xml
            result += "\n";
            result += "<gpx version=\"1.1\" creator=\"Narodmon 2019\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">";
            result += "\n";
            result += "<metadata>";
            result += "\n";
            result += "<time>";
            // Times are written in UTC with a "Z" suffix.
            result += utcTime.format(new Date(p1.time));
            result += "Z</time>";
            result += "\n";
            result += "<name>";
            String trackName = p1.name;
            if (trackName.isEmpty()) {
                trackName = context.getResources().getString(R.string.triTrackName) + " " + p1.trackId;
            }
            result += escapeXml(trackName);
            result += "</name>";
            result += "\n";

            if (account != null && !account.isEmpty()) {
                result += "<author>";
                result += "\n";
                result += "<name>";
                result += escapeXml(account);
                result += "</name>";
                result += "\n";
                result += "</author>";
                result += "\n";
            }

            result += "</metadata>";
            result += "\n";
            result += "<trk>";
            result += "\n";
            result += "<name>";
            result += escapeXml(trackName);
            result += "</name>";
            result += "\n";
            result += "<trkseg>";
            result += "\n";

            StringBuilder sb = new StringBuilder();

            // Coordinates use six decimals with Locale.US, so the decimal separator is always a
            // dot. Elevation and heart rate are written only when nonzero, while satellites, speed
            // and course are always written.
            for (TrackPoint tp : lst) {
                sb.append("<trkpt lat=").append('"')
                        .append(String.format(Locale.US, "%3.6f", tp.latitude)).append('"')
                        .append(" lon=").append('"')
                        .append(String.format(Locale.US, "%3.6f", tp.longitude)).append('"')
                        .append('>').append('\n');

                if (tp.altitude != 0) {
                    sb.append("<ele>")
                            .append(String.format(Locale.US, "%3.2f", tp.altitude))
                            .append("</ele>")
                            .append('\n');
                }

                sb.append("<time>")
                        .append(utcTime.format(new Date(tp.time)))
                        .append("Z</time>")
                        .append('\n');

                sb.append("<extensions>").append('\n')
                        .append("<sat>").append(tp.satellites).append("</sat>").append('\n')
                        .append("<speed>").append(String.format(Locale.US, "%4.2f", tp.speed)).append("</speed>").append('\n')
                        .append("<course>").append(String.format(Locale.US, "%3.2f", tp.course)).append("</course>").append('\n');

                if (tp.heartRate != 0) {
                    sb.append("<gpxtpx:hr>")
                            .append(tp.heartRate)
                            .append("</gpxtpx:hr>")
                            .append('\n');
                }
                sb.append("</extensions>").append('\n');
                sb.append("</trkpt>").append('\n');


            }

            result += sb.toString();

            result += "</trkseg>";
            result += "\n";
            result += "</trk>";
            result += "\n";
            result += "</gpx>";
        }

        return result;
    }

    // экранирование спецсимволов xml в тексте
    private static String escapeXml(String text) {
        // & is replaced first, so the ampersands of the entities added afterwards are not escaped
        // a second time. Example: a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // пометить трек как отправленный
    static void markTrackSent(SharedPreferences preferences, int id) {
        // Same read-add-write pattern as markTrackToSend, but on the track_sended preference. A
        // malformed stored value is logged and replaced by the ids read before the error plus this
        // id.
        List<Integer> ids = new ArrayList<>();

        String q = preferences.getString("track_sended", "");
        if (!q.isEmpty()) {
            try {
                JSONArray a = new JSONArray(q);

                for (int ii = 0; ii < a.length(); ii++) {
                    ids.add(a.getInt(ii));
                }

            } catch (JSONException e) {
                AppUtils.logMessage("TrackHelper", "json error in trackSent");
            }
        }

        addUniqueId(ids, id);

        // и снова в настройки
        if (ids.size() > 0) {

            // id в json
            JSONArray a = new JSONArray();
            for (Integer sentId : ids) {
                a.put(sentId.intValue());
            }

            preferences.edit().putString("track_sended", a.toString()).apply();
        }
    }

    // трек отправлен на сервер?
    static boolean isTrackSent(SharedPreferences preferences, int id) {
        // Linear scan of the track_sended array; a missing, empty or malformed value answers
        // false.
        String q = preferences.getString("track_sended", "");
        if (!q.isEmpty()) {
            try {
                JSONArray a = new JSONArray(q);

                for (int ii = 0; ii < a.length(); ii++) {
                    if (id == a.getInt(ii)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                AppUtils.logMessage("TrackHelper", "json error in trackSent");
            }
        }
        return false;
    }

    // записать трек в файл
    static void exportTrackToFile(Context context, int id) {
        // Returns without any toast when external storage is not mounted.
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        try {

            // весь список точек
            List<TrackPoint> points = loadTracks(context);

            // A negative id exports the track that holds the newest point.
            List<TrackPoint> trackPoints = tracksWithId(points, id);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String account = preferences.getString("login", "");

            // The GPX text is built on the calling thread; only the file write runs in the
            // background task.
            String st = buildGpx(context, trackPoints, account);

            TrackSaveTask task = new TrackSaveTask(context);
            task.execute(st);

        } catch (Exception ex) {
            AppUtils.logMessage("TrackHelper", "error save file: " + ex.getMessage());
        }
    }

    /*
        Записать gpx в файл
    */
    private static class TrackSaveTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Held weakly so the pending task does not keep the context reachable; the result toast is
         * skipped if the context has been collected.
         */
        private final WeakReference<Context> contextRef;

        TrackSaveTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return writeGpxFile(params);
        }

        protected Boolean writeGpxFile(String... params) {

            try {

                // An empty string, which buildGpx returns for fewer than two points, reports
                // failure without creating a file.
                if (params[0].isEmpty()) {
                    return false;
                }

                // в папку
                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // The file is named after the current time to the second, so two exports in the
                // same second write to the same path, and the later one replaces the earlier.
                String gpxName = AppUtils.formatDate(new Date(), "yyyy_MM_dd_HH_mm_ss") + ".gpx";
                String trackDir = "My Tracks";
                String filePath = rootPath + File.separator + trackDir;

                File folder = new File(filePath);
                // If the folder cannot be made, opening the file below throws, and the catch
                // returns false.
                folder.mkdirs();

                FileOutputStream f = new FileOutputStream(filePath + File.separator + gpxName);
                try {
                    BufferedWriter w = new BufferedWriter(new OutputStreamWriter(f));
                    w.write(params[0]);
                    w.flush();
                    w.close();
                } finally {
                    f.close();
                }

                return true;

            } catch (Exception ex) {
                AppUtils.logMessage("TrackHelper", "error save file: " + ex.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        protected void showResult(Boolean result) {
            // Runs on the main thread through onPostExecute, which is where the toast is shown.
            super.onPostExecute(result);

            Context context = contextRef.get();
            if (context != null) {
                if (result) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.trWriteSuccess));
                } else {
                    AppUtils.showToast(context, context.getResources().getString(R.string.trWriteError));
                }
            }
        }
    }
}
