/*
 * Holds one measurement keyed by an integer id, with place, status, name, timestamp and a double
 * value. It converts to and from a JSONObject with the one-letter keys i, s, p, n, t and d. A
 * measurement can be built from JSON, from explicit values or from a DeviceItem, and isComplete
 * reports whether the required fields are set.
 */
package com.velberex.narodmon;

import org.json.JSONException;
import org.json.JSONObject;

/** Measurement record serialised to JSON: id, status, place, name, timestamp and value. */
class Measurement {
    final int id;
    String place;
    int status;
    String name;
    long timestamp;
    double value;

    /**
     * Returns null instead of a partly filled object if any put fails, so callers must check for
     * null.
     */
    JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("i", id);
            obj.put("s", status);
            obj.put("p", place);
            obj.put("n", name);
            obj.put("t", timestamp);
            obj.put("d", value);
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    /**
     * name and value are not required; an empty or null place, or a zero id, status or timestamp,
     * makes the record incomplete.
     */
    boolean isComplete() {
        return id != 0 && place != null && !place.isEmpty() && status != 0 && timestamp != 0;
    }

    /**
     * Missing keys take the same defaults as a null object, with value -1 rather than 0; a null
     * object therefore always fails isComplete.
     */
    Measurement(JSONObject obj) {
        if (obj != null) {
            id = obj.optInt("i", 0);
            place = obj.optString("p", "");
            status = obj.optInt("s", 0);
            name = obj.optString("n", "");
            timestamp = obj.optLong("t", 0);
            value = obj.optDouble("d", -1);
        } else {
            id = 0;
            place = "";
            status = 0;
            name = "";
            timestamp = 0;
            value = -1;
        }
    }

    Measurement(int id, int status, String name, String place, long timestamp, double value) {
        this.id = id;
        this.place = place;
        this.status = status;
        this.name = name;
        this.timestamp = timestamp;
        this.value = value;
    }

    Measurement(DeviceItem item, int linkId) {
        this.id = linkId;
        this.place = item.image;
        this.status = item.itemId;
        this.name = item.name;
        this.timestamp = item.time;
        this.value = item.distance;
    }
}
