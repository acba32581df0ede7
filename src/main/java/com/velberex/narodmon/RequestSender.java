/*
 * Queues server requests for HttpService, performs the HTTP POST, and delivers the answers back to
 * widgets or activities by broadcast. Answers are kept as ServerMessage records in a list that
 * callers hold in memory and save to the private file http_cache.json through saveCache and
 * loadCache. addRecord, findFresh and delayRecord edit or query that list and match records by
 * their request text. A record counts as fresh for 60 seconds after its time, and findFresh
 * returns a matching valid record only while it is fresh unless anyTime is set.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RequestSender {

    /**
     * Writes the list to the cache file as a JSON array holding each record's toString text. At
     * most once every two days, tracked by time_to_clear_http, it also clears the http_query
     * preference and saves only the fresh records among the last 100. An empty result deletes the
     * file instead of writing [].
     */
    static void saveCache(Context context, List<ServerMessage> records) {
        try {
            JSONArray jsonArray = new JSONArray();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            long timeNow = System.currentTimeMillis();

            // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, or 48 hours, and fits in an int without
            // overflow. Because the stored value defaults to 0, the first call always takes this
            // branch.
            if (timeNow - sharedPref.getLong("time_to_clear_http", 0) > 2 * 24 * 60 * 60 * 1000 )
            {
                sharedPref.edit().putLong("time_to_clear_http", timeNow).putString("http_query", "").apply();
                List<ServerMessage> freshRecs = freshRecords(records);
                for (ServerMessage request : freshRecs)
                    jsonArray.put(request.toString());
            }
            else
                for (ServerMessage request : records)
                    jsonArray.put(request.toString());

            if (jsonArray.length() > 0) {
                try (FileOutputStream outputStream = context.openFileOutput("http_cache.json", Context.MODE_PRIVATE)) {
                    outputStream.write(jsonArray.toString().getBytes());
                }
                catch (Exception ex1) {
                    AppUtils.logMessage("HttpHelper", "first catch in saveHttp: " + ex1.getMessage());
                    try {
                        List<ServerMessage> freshRecs = freshRecords(records);
                        JSONArray freshArray = new JSONArray();
                        for (ServerMessage request : freshRecs)
                            freshArray.put(request.toString());

                        try (FileOutputStream outputStream = context.openFileOutput("http_cache.json", Context.MODE_PRIVATE)) {
                            outputStream.write(freshArray.toString().getBytes());
                        }

                    } catch (Exception ex3) {
                        AppUtils.logMessage("HttpHelper", "second catch in saveHttp: " + ex3.getMessage());
                    }
                }
            }
            else
                context.deleteFile("http_cache.json");
        }
        catch (Exception exception) {
            AppUtils.logMessage("HttpHelper", "third catch in saveHttp: " + exception.getMessage());
        }
    }


    /**
     * Reads the file, parses each array element as a ServerMessage and keeps only records with
     * valid set; empty elements are skipped. A missing file is logged and yields an empty list.
     * Content that does not parse as an array deletes the file, so the next load finds nothing.
     */
    static List<ServerMessage> loadCache(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        List<ServerMessage> httpList = new ArrayList<>();
        try {
            FileInputStream inputStream;
            inputStream = context.openFileInput("http_cache.json");
            try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                char[] inputBuffer = new char[100];
                int charRead;
                while ((charRead = reader.read(inputBuffer)) > 0) {
                    String readString = String.copyValueOf(inputBuffer, 0, charRead);
                    stringBuilder.append(readString);
                }
            }

            if (stringBuilder.length() > 0) {
                try {
                   JSONArray jsonarray = new JSONArray(stringBuilder.toString());
                    for (int i = 0; i < jsonarray.length(); i++) {
                        String json = jsonarray.optString(i, "");
                        if (!json.isEmpty()) {
                            ServerMessage message = new ServerMessage(json);
                            if (message.valid)
                                httpList.add(message);
                        }
                    }
                }
                catch (JSONException ex1) {
                    context.deleteFile("http_cache.json");
                    AppUtils.logMessage("HttpHelper", "first catch in loadHttp: " + ex1.getMessage());
                }
            }
        } catch (Exception ex2) {
            AppUtils.logMessage("HttpHelper", "second catch in loadHttp: " + ex2.getMessage());
        }
        return httpList;
    }


    /**
     * Records with status 1 (network error) are never stored. Otherwise any record with the same
     * request text is replaced, the new record goes to the end, and on the way every record of
     * result type 7 older than 12 hours (43,200,000 ms) is dropped. Example: a type-7 record 13
     * hours old is removed even when its request differs.
     */
    static void addRecord(List<ServerMessage> records, ServerMessage record) {
        if (record.status != 1) {
            List<ServerMessage> tempList = new ArrayList<>();
            long timeNow = System.currentTimeMillis();
            for (ServerMessage rec : records) { // Оставляем все записи кроме этой, если только она не просрочена
                if (!record.matchesRecord(rec)) {
                    boolean skip = rec.resultType == 7 && timeNow - rec.time > 12 * 60 * 60 * 1000; // Фильтр для записи в кеш запросов на сервер
                    if (!skip)
                        tempList.add(rec);
                }
            }
            tempList.add(record); // Добавляем для запросов
            records.clear();
            records.addAll(tempList);
        }
    }


    /**
     * Returns the first valid record with the same request text. With anyTime false the record
     * must also be at most 60 s old; otherwise the result is null.
     */
    static ServerMessage findFresh(List<ServerMessage> records, ServerMessage record, boolean anyTime) {
        for (ServerMessage rec : records) { // Ищем свежую запись
            if (rec.matchesRecord(record) && rec.valid) {
                if (anyTime || rec.isFresh())
                    return rec;
            }
        }
        return null;
    }


    /**
     * Runs sendToServer on AsyncTask's background thread. The context is used only to read the
     * api_url preference.
     */
    static class HttpTask extends AsyncTask<ServerMessage, Integer, ServerMessage> {
        private final Context context;

        HttpTask(Context context) {
            this.context = context;
        }

        @Override
        protected ServerMessage doInBackground(ServerMessage... httpCommands) {
            return sendToServer(httpCommands);
        }


        /**
         * Only the first message is used; it is updated in place and returned, so the caller gets
         * the same object with answer, status and valid filled in. HTTP 200 with a plain answer
         * gives status 0. A JSON object with an error key gives status 2, copies error and errno,
         * and sets resultType 0. A non-200 code, an I/O failure or an unparseable body gives
         * status 1, valid false and an empty answer.
         */
        protected ServerMessage sendToServer(ServerMessage... httpCommands) {

            ServerMessage answer = httpCommands[0];
            String request = answer.request;
            String answerText;
            HttpURLConnection httpURLConnection = null;

            try {
                // The api_url setting names the server; tests and the start point it at the stand-in.
                URL url = new URL(PreferenceManager.getDefaultSharedPreferences(context).getString("api_url", "https://narodmon.ru/api"));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // setDoOutput together with POST sends the request text as the body, and both
                // timeouts are 10 s.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("User-Agent", "Android_narodmon");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(request);
                out.flush();
                out.close();

                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = httpURLConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                    // Only the first line of the response body is read, and any further lines are
                    // ignored.
                    answerText = reader.readLine();
                    if (answerText == null)
                        answerText = "";
                    reader.close();

                    answer.valid = true;
                    answer.answer = answerText;
                    answer.status = 0;

                    try { // Проверяем есть ли ошибка на сервере в ответе
                        if (!answer.answer.isEmpty()) {
                            JSONObject jsObject = new JSONObject(answer.answer);
                            if (jsObject.has("error")) {
                                answer.status = 2;
                                answer.error = jsObject.optString("error", "");
                                answer.errorNumber = jsObject.optInt("errno", 0);
                                answer.resultType = 0;
                            }
                        }
                    } catch (JSONException e) {
                        // A body of exactly "[]" does not parse as a JSONObject, but it is kept as
                        // a normal answer with status 0.
                        if (!answer.answer.equals("[]")) {
                            AppUtils.logMessage("HttpHelper", "server answer json error");
                            answer.valid = false;
                            answer.resultType = 0;
                            answer.answer = "";
                            answer.status = 1;
                        }
                    }
                    return answer;
                }
                else {
                    answer.valid = false;
                    answer.resultType = 0;
                    answer.answer = "";
                    answer.status = 1;
                }
            } catch (Exception e) {
                AppUtils.logMessage("HttpHelper", "http error");
                answer.valid = false;
                answer.resultType = 0;
                answer.answer = "";
                answer.status = 1;
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return answer;
        }

    }


    /**
     * Widget result types are unwrapped first: for 22 and 23, resultType is replaced by
     * resultValue before the message goes to SimpleWidgetClass or CameraWidget. Every other answer
     * is broadcast with its target as the intent action and the serialized message in
     * extra_result. A null context returns at once, and any exception is logged and swallowed.
     */
    static void sendResult(Context context, ServerMessage answer) {
        if (context == null)
            return;
        try {
            AppUtils.logMessage("HttpHelper", "send result " + answer.resultType);

            if (answer.resultType == 22) {
                answer.resultType = (int)answer.resultValue;
                SimpleWidgetClass.handleServerAnswer(context, answer);

            }
            else if (answer.resultType == 23) {
                answer.resultType = (int)answer.resultValue;
                CameraWidget.handleHttpResult(answer, context);
            }
            else {
                String target = answer.target;
                Intent intent = new Intent(target);
                intent.putExtra("extra_result", answer.toString());
                // These two targets get a global broadcast. Every other target goes through
                // LocalBroadcastManager, so only receivers registered with it in this app process
                // receive the answer.
                if (target.equals("HttpSWCActivity") || target.equals("CameraWidget"))
                    context.sendBroadcast(intent);
                else
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (Exception e) {
            AppUtils.logMessage("HttpHelper", "exception then send result");
        }
    }


    /**
     * Messages with valid false, which the constructor sets when the target is empty, are dropped.
     * The message is serialized into the req extra and handed to HttpService.enqueue, and the ui
     * extra is set only when background is false.
     */
    static void sendRequest(Context context, ServerMessage request, boolean background) {
        if (!request.valid)
            return;
        AppUtils.logMessage("HttpHelper", "sendRequest");
        Intent intent = new Intent();
        if (!background)
            intent.putExtra("ui", true);
        intent.putExtra("req", request.toString());
        HttpService.enqueue(context, intent);
    }


    /**
     * Keeps the fresh records among the last 100 of the list, in list order; anything before the
     * last 100 is dropped even if fresh. Example: with 150 records, indices 50 to 149 are checked.
     */
    private static List<ServerMessage> freshRecords(List<ServerMessage> httpList) {
        List<ServerMessage> freshRecs = new ArrayList<>();
        if (httpList.size() > 100) {
            for (int i = httpList.size() - 100; i < httpList.size(); i++) {
                ServerMessage request = httpList.get(i);
                if (request.isFresh())
                    freshRecs.add(request);
            }
        }
        else {
            for (ServerMessage request : httpList)
                if (request.isFresh())
                    freshRecs.add(request);
        }
        return freshRecs;
    }


    static void clearCache(Context context){
        try {
            context.deleteFile("http_cache.json");
        } catch (Exception ex) {
            AppUtils.logMessage("HttpHelper", "error in clearCache: " + ex.getMessage());
        }
    }


    /**
     * Moves the time of each valid matching record back by 50 s. Because isFresh allows 60 s, a
     * record stamped just now stays fresh for only about 10 more seconds, and one already 10 s old
     * is no longer fresh.
     */
    static void delayRecord(List<ServerMessage> records, ServerMessage record) {
        for (ServerMessage rec : records) { // Корректируем время в записи, чтобы запросить по новому еще раз
            if (rec.matchesRecord(record) && rec.valid)
                rec.time = rec.time - 50000;
        }
    }
}
