/*
 * Holds one sensor's user settings (a name, display name, lower and upper limits, linear offset
 * and multiplier, and unit) and converts them to and from a compact JSON object with one-letter
 * keys. Every constructor and reset() use 12345.0 as the unset marker for both limits, with 0
 * offset, 1 multiplier and empty strings. isDefault, hasThresholds and toJson test against those
 * same values, so a change to one default must be made in all of them.
 */
package com.velberex.narodmon;

import org.json.JSONException;
import org.json.JSONObject;

class Calibration {
    int id;
    final double defaultValue;
    double lower;
    double upper;
    String name;
    String displayName;
    double offset;
    double multiplier;
    String unit;

    Calibration(int id) {
        this.defaultValue = 12345.0d;
        this.id = id;
        this.lower = 12345.0d;
        this.upper = 12345.0d;
        this.name = "";
        this.displayName = "";
        this.offset = 0.0d;
        this.multiplier = 1.0d;
        this.unit = "";
    }

    /**
     * Null, empty or unparseable text gives id 0 and all defaults. Keys absent from a valid object
     * also fall back to defaults, since only the JSONObject constructor can throw here.
     */
    Calibration(String json) {
        this.defaultValue = 12345.0d;
        if (json == null || json.isEmpty()) {
            this.id = 0;
            reset();
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            this.id = obj.optInt("i", 0);
            this.upper = obj.optDouble("su", 12345.0d);
            this.lower = obj.optDouble("sd", 12345.0d);
            this.name = obj.optString("n", "");
            this.displayName = obj.optString("dn", "");
            this.offset = obj.optDouble("o", 0.0d);
            this.multiplier = obj.optDouble("m", 1.0d);
            this.unit = obj.optString("u", "");
        } catch (JSONException e) {
            this.id = 0;
            reset();
        }
    }

    Calibration(JSONObject json) {
        this.defaultValue = 12345.0d;
        if (json != null) {
            this.id = json.optInt("i", 0);
            this.upper = json.optDouble("su", 12345.0d);
            this.lower = json.optDouble("sd", 12345.0d);
            this.name = json.optString("n", "");
            this.displayName = json.optString("dn", "");
            this.offset = json.optDouble("o", 0.0d);
            this.multiplier = json.optDouble("m", 1.0d);
            this.unit = json.optString("u", "");
            return;
        }
        this.id = 0;
        reset();
    }

    /**
     * Resets everything but id; the constructors that call it set id to 0 themselves first.
     */
    void reset() {
        this.lower = 12345.0d;
        this.upper = 12345.0d;
        this.name = "";
        this.displayName = "";
        this.offset = 0.0d;
        this.multiplier = 1.0d;
        this.unit = "";
    }

    /**
     * Ignores id and displayName, so an entry holding only a display name still counts as default.
     */
    boolean isDefault() {
        return this.lower == 12345.0d && this.upper == 12345.0d && this.name.isEmpty() && this.offset == 0.0d && this.multiplier == 1.0d && this.unit.isEmpty();
    }

    boolean hasScaling() {
        return this.offset != 0.0d || this.multiplier != 1.0d;
    }

    boolean hasName() {
        return !this.name.isEmpty();
    }

    /**
     * Writes id always and every other field only when it differs from its default, so reading the
     * result back through the JSONObject constructor restores the same values. Returns null if
     * org.json rejects a value, for example a NaN offset, so callers must handle null.
     */
    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("i", this.id);
            if (this.lower != 12345.0d) {
                json.put("sd", this.lower);
            }
            if (this.upper != 12345.0d) {
                json.put("su", this.upper);
            }
            if (!this.name.isEmpty()) {
                json.put("n", this.name);
            }
            if (!this.displayName.isEmpty()) {
                json.put("dn", this.displayName);
            }
            if (this.offset != 0.0d) {
                json.put("o", this.offset);
            }
            if (this.multiplier != 1.0d) {
                json.put("m", this.multiplier);
            }
            if (!this.unit.isEmpty()) {
                json.put("u", this.unit);
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    float getLower() {
        return (float) this.lower;
    }

    float getUpper() {
        return (float) this.upper;
    }

    boolean hasThresholds() {
        return this.lower != 12345.0d || this.upper != 12345.0d;
    }
}
