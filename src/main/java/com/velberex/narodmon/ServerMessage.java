/*
 * Holds one server request and its answer, together with routing and widget data, and converts
 * itself to and from a compact JSON object with short keys, which RequestSender uses for the cache
 * file and intent extras. Records match by request text and count as fresh for 60 seconds after
 * their time.
 */
package com.velberex.narodmon;

import org.json.JSONException;
import org.json.JSONObject;

class ServerMessage {
    String request;
    String answer;
    String error;
    String topic;
    String target;
    long time;
    long resultValue;
    boolean valid;
    int status; //0-забираем ответ, 1-ошибка сети, 2-сервер вернул ошибку
    int resultType;
    int widgetAction;
    int errorNumber;

    /**
     * valid is true only for a non-empty command, which is stored as target. resultType is copied
     * into both resultType and widgetAction, and action is stored in errorNumber.
     */
    ServerMessage(String request, String command, int resultType, int action, long resultValue, String topic) {
        this.request = request;
        this.target = command;
        this.valid = !command.isEmpty();
        this.time = System.currentTimeMillis();
        answer = "";
        error = "";
        status = 0;
        this.resultType = resultType;
        this.widgetAction = resultType;
        this.errorNumber = action;
        this.resultValue = resultValue;
        this.topic = topic;
    }


    /**
     * Copies every field one by one, so changing status or answer on the copy leaves the original
     * unchanged.
     */
    ServerMessage(ServerMessage rec) {
        request = rec.request;
        target = rec.target;
        valid = rec.valid;
        time = rec.time;
        answer = rec.answer;
        error = rec.error;
        status = rec.status;
        resultType = rec.resultType;
        widgetAction = rec.widgetAction;
        errorNumber = rec.errorNumber;
        resultValue = rec.resultValue;
        topic = rec.topic;
    }


    /**
     * Rebuilds a message from toString output. On null, empty or malformed input, valid stays
     * false and the string fields stay null.
     */
    ServerMessage(String res) {
        parseJson(res);
    }


    /**
     * Two records match when their request strings are equal; a null argument never matches.
     */
    boolean matchesRecord(ServerMessage rec) {
        return  rec != null && rec.request.equals(request);
    }


    /**
     * True while at most 60,000 ms have passed since time. A record loaded without a t key has
     * time 0 and is never fresh.
     */
    boolean isFresh() {
        return  System.currentTimeMillis() - time <= 60000;
    }


    /**
     * Keys map as r request, a answer, i target, e error, t time, v valid, s status, w resultType,
     * wa widgetAction, id errorNumber, ld resultValue and sd topic. Missing keys give "", 0 or
     * false.
     */
    private void parseJson(String res) {
        valid = false;

        if (res == null || res.isEmpty())
            return;

        try {
            JSONObject json = new JSONObject(res);

            request = json.optString("r", "");
            answer = json.optString("a", "");
            target = json.optString("i", "");
            error = json.optString("e", "");
            time = json.optLong("t", 0);
            valid = json.optBoolean("v", false);
            status = json.optInt("s", 0);
            resultType = json.optInt("w", 0);
            widgetAction = json.optInt("wa", 0);
            errorNumber = json.optInt("id", 0);
            resultValue = json.optLong("ld", 0);
            topic = json.optString("sd", "");

            // Проверяем валидность записи, дополнительно
            if (target.isEmpty())
                valid = false;
        } catch (JSONException e) {
        }
    }


    /**
     * Writes only fields that differ from their defaults, and parseJson restores the omitted ones
     * to those defaults. A JSON error returns "", which parseJson reads back as an invalid record.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (!request.isEmpty())
                json.put("r", request);
            if (!answer.isEmpty())
                json.put("a", answer);
            if (!target.isEmpty())
                json.put("i", target);
            if (valid)
                json.put("v", true);
            if (!error.isEmpty())
                json.put("e", error);
            if (time != 0)
                json.put("t", time);
            if (status != 0)
                json.put("s", status);
            if (resultType != 0)
                json.put("w", resultType);
            if (widgetAction != 0)
                json.put("wa", widgetAction);
            if (errorNumber != 0)
                json.put("id", errorNumber);
            if (resultValue != 0)
                json.put("ld", resultValue);
            if (!topic.isEmpty())
                json.put("sd", topic);
        } catch (JSONException ex) {
            return "";
        }
        return json.toString();
    }
}
