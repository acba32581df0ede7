/*
 * Backs up the app's default SharedPreferences to the Firebase Realtime Database and restores them
 * from it. saveSettings and restoreSettings each sign in anonymously first and, only once that
 * succeeds, write or read the string child users/<uid>/settings, where the caller's uid picks the
 * node. settingsToJson and applySettingsJson translate between preference names and short
 * two-letter JSON keys, so both maps must use the same code, type and default for each setting.
 * The three entry points do nothing unless AppUtils.isPlayServicesAvailable returns true, and most
 * outcomes of save and restore are shown to the user as toasts.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so every call reads the default preferences afresh from
 * the given Context.
 */
final class UserHelper {
    /**
     * Builds one flat JSON object from the preferences, reading each one with the same default
     * that applySettingsJson falls back to, so a setting the user never changed is saved as that
     * default and restored as an explicit value.
     */
    private static String settingsToJson(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        try {
            JSONObject jsonObject = new JSONObject();
            // The codes are arbitrary short keys; each one must map to the same preference and
            // value type on both sides, e.g. "aa" is the boolean location_enable with default true
            // here and in applySettingsJson.
            jsonObject.put("aa", sp.getBoolean("location_enable", true));
            jsonObject.put("ab", sp.getBoolean("gps_priority", false));
            jsonObject.put("ac", sp.getBoolean("use_Yandex", false));
            // Integer preferences become JSON numbers and are read back with optInt.
            jsonObject.put("ad", sp.getInt("int_updateLocationTime", 60));
            jsonObject.put("ae", sp.getInt("int_updateWidgetPeriod", 15));
            jsonObject.put("af", sp.getBoolean("bool_limitWidgetFont", false));
            jsonObject.put("ag", sp.getBoolean("show_arrow", false));
            jsonObject.put("ah", sp.getBoolean("widget_yes_caption", false));
            jsonObject.put("ai", sp.getBoolean("widget_show_units", false));
            jsonObject.put("aj", sp.getBoolean("show_changed_time", false));
            jsonObject.put("ak", sp.getBoolean("dyn_name", false));
            jsonObject.put("al", sp.getInt("int_device_count", 20));
            jsonObject.put("am", sp.getBoolean("show_internal_sensors", true));
            jsonObject.put("an", sp.getBoolean("send_internal_sensors", false));
            jsonObject.put("ao", sp.getInt("send_sensors_interval", 15));
            jsonObject.put("ap", sp.getBoolean("chart_cubic", false));
            jsonObject.put("aq", sp.getBoolean("show_icons", false));
            jsonObject.put("ar", sp.getBoolean("show_dev_names", false));
            jsonObject.put("as", sp.getBoolean("wake_for_update", false));
            jsonObject.put("at", sp.getBoolean("refill_chart", false));
            jsonObject.put("au", sp.getBoolean("show_points", false));
            jsonObject.put("av", sp.getBoolean("fill_to_zero", false));
            jsonObject.put("aw", sp.getBoolean("my_in_all", false));
            // String preferences that were never set are stored as the empty string, which the
            // restore side writes back as an empty value.
            jsonObject.put("ax", sp.getString("hide_dialogs", ""));
            jsonObject.put("ay", sp.getBoolean("chart_show_limits", true));
            jsonObject.put("az", sp.getBoolean("chart_stepped", false));
            jsonObject.put("ba", sp.getString("miband2_device", ""));
            jsonObject.put("bb", sp.getBoolean("miband_enabled", false));
            jsonObject.put("bc", sp.getBoolean("mb2_send_steps", true));
            jsonObject.put("bd", sp.getBoolean("mb2_send_bat", true));
            jsonObject.put("be", sp.getBoolean("mb2_send_steps", true));
            jsonObject.put("bf", sp.getBoolean("mb2_send_dist", true));
            jsonObject.put("bg", sp.getBoolean("mb2_send_heart", true));
            jsonObject.put("bh", sp.getInt("mb2_send_interval", 55));
            jsonObject.put("bi", sp.getBoolean("mb2_show_sensors", true));
            jsonObject.put("bj", sp.getString("sensor_settings", ""));
            jsonObject.put("bk", sp.getString("nav_items", ""));
            jsonObject.put("bl", sp.getBoolean("auto_wifi", true));
            jsonObject.put("bm", sp.getBoolean("track_heart", true));
            jsonObject.put("bn", sp.getInt("last_map_type", 0));
            jsonObject.put("bo", sp.getBoolean("off_hybrid", false));
            jsonObject.put("bp", sp.getBoolean("show_dist", true));
            jsonObject.put("bq", sp.getString("track_server", "narodmon.ru"));
            jsonObject.put("br", sp.getBoolean("track_autosend", false));
            jsonObject.put("bs", sp.getBoolean("track_auto_stop", true));
            // The default port comes from a string resource, so it is resolved through ctx and
            // must match the fallback used in applySettingsJson.
            jsonObject.put("bt", sp.getString("track_server_port", ctx.getResources().getString(R.string.spTrackPortSummary)));
            jsonObject.put("bu", sp.getBoolean("widget_need_plus", true));
            jsonObject.put("bv", sp.getBoolean("sleep_economy", false));
            // Device identifiers are exported too, so restoring on another device overwrites its
            // dev_uuid, md5uuid and uuid with the saved ones.
            jsonObject.put("bw", sp.getString("dev_uuid", ""));
            jsonObject.put("by", sp.getString("round_value_list", "4"));
            jsonObject.put("cb", sp.getString("black_list", ""));
            jsonObject.put("cc", sp.getBoolean("get_geocoder", false));
            jsonObject.put("ce", sp.getString("start_page", "stLast"));
            jsonObject.put("cf", sp.getString("app_theme", "def"));
            jsonObject.put("cg", sp.getString("override_bar", ""));
            jsonObject.put("ch", sp.getString("round_value_widget", "0"));
            jsonObject.put("ci", sp.getString("return_direction", "0"));
            jsonObject.put("cj", sp.getString("cam_black_list", ""));
            jsonObject.put("ck", sp.getString("custom_cameras", ""));
            jsonObject.put("cl", sp.getBoolean("unlock_custom_cameras", false));
            jsonObject.put("cm", sp.getString("showTypes", ""));
            jsonObject.put("cn", sp.getInt("sortDev", 0));
            jsonObject.put("co", sp.getInt("sortKind", 0));
            jsonObject.put("cp", sp.getBoolean("sortInv", false));
            jsonObject.put("cq", sp.getBoolean("sortFavUp", false));
            jsonObject.put("cr", sp.getBoolean("sortMyUp", false));
            jsonObject.put("cs", sp.getBoolean("ask_weather", false));
            jsonObject.put("ct", sp.getString("md5uuid", ""));
            jsonObject.put("cu", sp.getString("uuid", ""));

            // The result is compact JSON text that is stored as a single string value in the
            // database, not as nested child nodes.
            return jsonObject.toString();
        } catch (JSONException ignored) {
        }

        // Reached only when a put throws JSONException; saveSettings then writes this empty string
        // as the settings value.
        return "";
    }

    /**
     * Overwrites every listed preference from the JSON in one editor batch, using the same
     * defaults as settingsToJson. A code missing from the JSON resets its preference to the
     * default, e.g. JSON without "ad" sets int_updateLocationTime to 60 whatever it was before. A
     * null or empty string writes nothing and shows the failure toast.
     */
    private static void applySettingsJson(Context ctx, String json) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (json != null && !json.isEmpty()) {
            try {
                // Malformed text makes the constructor throw JSONException before any editor is
                // opened, so a bad backup leaves the preferences untouched.
                JSONObject jsonObject = new JSONObject(json);
                // Every put goes into this one editor, so nothing becomes visible until apply()
                // and the restore is all or nothing.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("location_enable", jsonObject.optBoolean("aa", true));
                editor.putBoolean("gps_priority", jsonObject.optBoolean("ab", false));
                editor.putBoolean("use_Yandex", jsonObject.optBoolean("ac", false));
                editor.putBoolean("bool_limitWidgetFont", jsonObject.optBoolean("af", false));
                editor.putBoolean("show_arrow", jsonObject.optBoolean("ag", false));
                editor.putBoolean("widget_yes_caption", jsonObject.optBoolean("ah", false));
                editor.putBoolean("widget_show_units", jsonObject.optBoolean("ai", false));
                editor.putBoolean("show_changed_time", jsonObject.optBoolean("aj", false));
                editor.putBoolean("dyn_name", jsonObject.optBoolean("ak", false));
                editor.putBoolean("show_internal_sensors", jsonObject.optBoolean("am", true));
                editor.putBoolean("send_internal_sensors", jsonObject.optBoolean("an", false));
                editor.putBoolean("chart_cubic", jsonObject.optBoolean("ap", false));
                editor.putBoolean("show_icons", jsonObject.optBoolean("aq", false));
                editor.putBoolean("show_dev_names", jsonObject.optBoolean("ar", false));
                editor.putBoolean("wake_for_update", jsonObject.optBoolean("as", false));
                editor.putBoolean("refill_chart", jsonObject.optBoolean("at", false));
                editor.putBoolean("show_points", jsonObject.optBoolean("au", false));
                editor.putBoolean("fill_to_zero", jsonObject.optBoolean("av", false));
                editor.putBoolean("my_in_all", jsonObject.optBoolean("aw", false));
                editor.putBoolean("chart_show_limits", jsonObject.optBoolean("ay", true));
                editor.putBoolean("chart_stepped", jsonObject.optBoolean("az", false));
                editor.putBoolean("miband_enabled", jsonObject.optBoolean("bb", false));
                editor.putBoolean("mb2_send_steps", jsonObject.optBoolean("bc", true));
                editor.putBoolean("mb2_send_bat", jsonObject.optBoolean("bd", true));
                editor.putBoolean("mb2_send_steps", jsonObject.optBoolean("be", true));
                editor.putBoolean("mb2_send_dist", jsonObject.optBoolean("bf", true));
                editor.putBoolean("mb2_send_heart", jsonObject.optBoolean("bg", true));
                editor.putBoolean("mb2_show_sensors", jsonObject.optBoolean("bi", true));
                editor.putBoolean("auto_wifi", jsonObject.optBoolean("bl", true));
                editor.putBoolean("track_heart", jsonObject.optBoolean("bm", true));
                editor.putBoolean("off_hybrid", jsonObject.optBoolean("bo", false));
                editor.putBoolean("show_dist", jsonObject.optBoolean("bp", true));
                editor.putBoolean("track_autosend", jsonObject.optBoolean("br", false));
                editor.putBoolean("track_auto_stop", jsonObject.optBoolean("bs", true));
                editor.putBoolean("widget_need_plus", jsonObject.optBoolean("bu", true));
                editor.putBoolean("sleep_economy", jsonObject.optBoolean("bv", false));
                editor.putBoolean("get_geocoder", jsonObject.optBoolean("cc", false));
                editor.putInt("int_device_count", jsonObject.optInt("al", 20));
                editor.putInt("int_updateLocationTime", jsonObject.optInt("ad", 60));
                editor.putInt("int_updateWidgetPeriod", jsonObject.optInt("ae", 15));
                editor.putInt("send_sensors_interval", jsonObject.optInt("ao", 15));
                editor.putInt("mb2_send_interval", jsonObject.optInt("bh", 55));
                editor.putInt("last_map_type", jsonObject.optInt("bn", 0));
                editor.putString("hide_dialogs", jsonObject.optString("ax", ""));
                editor.putString("sensor_settings", jsonObject.optString("bj", ""));
                editor.putString("nav_items", jsonObject.optString("bk", ""));
                editor.putString("track_server", jsonObject.optString("bq", "narodmon.ru"));
                editor.putString("track_server_port", jsonObject.optString("bt", ctx.getResources().getString(R.string.spTrackPortSummary)));
                editor.putString("dev_uuid", jsonObject.optString("bw", ""));
                editor.putString("round_value_list", jsonObject.optString("by", "4"));
                editor.putString("start_page", jsonObject.optString("ce", "stLast"));
                editor.putString("app_theme", jsonObject.optString("cf", "def"));
                editor.putString("override_bar", jsonObject.optString("cg", ""));
                editor.putString("round_value_widget", jsonObject.optString("ch", "0"));
                editor.putString("return_direction", jsonObject.optString("ci", "0"));
                editor.putString("black_list", jsonObject.optString("cb", ""));
                editor.putString("cam_black_list", jsonObject.optString("cj", ""));
                editor.putString("miband2_device", jsonObject.optString("ba", ""));
                editor.putString("custom_cameras", jsonObject.optString("ck", ""));
                editor.putBoolean("unlock_custom_cameras", jsonObject.optBoolean("cl", false));
                editor.putString("showTypes", jsonObject.optString("cm", ""));
                editor.putInt("sortDev", jsonObject.optInt("cn", 0));
                editor.putInt("sortKind", jsonObject.optInt("co", 0));
                editor.putBoolean("sortInv", jsonObject.optBoolean("cp", false));
                editor.putBoolean("sortFavUp", jsonObject.optBoolean("cq", false));
                editor.putBoolean("sortMyUp", jsonObject.optBoolean("cr", false));
                editor.putBoolean("ask_weather", jsonObject.optBoolean("cs", false));
                editor.putString("md5uuid", jsonObject.optString("ct", ""));
                editor.putString("uuid", jsonObject.optString("cu", ""));
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background, so code reading the preferences after the toast sees the restored
                // values.
                editor.apply();

                AppUtils.showToast(ctx, ctx.getResources().getString(R.string.restoreSuccess));
            } catch (JSONException ignored) {
                // Only the constructor can throw here, so this path always means unparseable text
                // rather than a partial write.
                AppUtils.showToast(ctx, ctx.getResources().getString(R.string.restoreFail));
            }
        } else {
            AppUtils.showToast(ctx, ctx.getResources().getString(R.string.restoreFail));
        }
    }

    /**
     * Starts an asynchronous restore and returns at once; the preferences change later, on the
     * database callback. If sign-in fails, the user node is missing or the read is cancelled, no
     * toast is shown, unlike saveSettings.
     */
    static void restoreSettings(final Context ctx, final String uid) {
        if (AppUtils.isPlayServicesAvailable(ctx)) {
            try {
                // The listener holds ctx until sign-in completes, so the Context must still be
                // able to show toasts and resolve resources when the callbacks run.
                FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>()
                {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task)
                    {
                        if (task.isSuccessful() && task.getResult() != null)
                        {
                            final FirebaseDatabase database = FirebaseDatabase.getInstance();
                            // A single-value listener reads the node once and then detaches, so
                            // later remote changes are not re-applied.
                            database.getReference().child("users").child(uid).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                                @Override
                                public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                    // This checks the user node, not its settings child; a node
                                    // without settings yields null jsonSettings, which
                                    // applySettingsJson reports as a failed restore.
                                    if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                                        String jsonSettings = dataSnapshot.child("settings").getValue(String.class);
                                        applySettingsJson(ctx, jsonSettings);
                                    }
                                }

                                // Cancellations, such as a denied read, are dropped without a
                                // toast or log entry.
                                @Override
                                public void onCancelled(com.google.firebase.database.DatabaseError error) {
                                }
                            });
                        }
                    }
                });
            } catch (Exception ignored) {
                // This catch covers only exceptions thrown while starting sign-in; anything thrown
                // later inside the callbacks is not caught here.
                AppUtils.logMessage("UserHelper", "error restoreSettings");
            }
        }
    }

    /**
     * Starts an asynchronous backup of the current preferences to users/<uid>/settings and returns
     * immediately. The failure toast appears when sign-in fails, the write reports an error or
     * starting sign-in throws; without Play services the call returns silently.
     */
    static void saveSettings(final Context ctx, final String uid) {
        if (AppUtils.isPlayServicesAvailable(ctx)) {
            try {
                FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>()
                {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
                        // setValue on the settings child replaces only that child, leaving any
                        // other children of users/<uid> unchanged.
                        if (task.isSuccessful() && task.getResult() != null) {
                            // The preferences are serialized here, inside the callback, so they
                            // reflect their state when sign-in completes, not when saveSettings
                            // was called.
                            final FirebaseDatabase database = FirebaseDatabase.getInstance();
                            // settingsToJson may return an empty string, and that value is passed
                            // on unchanged.
                            // The result toast is shown once the database reports the outcome of the write.
                            database.getReference().child("users").child(uid).child("settings").setValue(settingsToJson(ctx), new com.google.firebase.database.DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(com.google.firebase.database.DatabaseError error, com.google.firebase.database.DatabaseReference ref) {
                                    // A null error means the database accepted the write.
                                    if (error == null)
                                        AppUtils.showToast(ctx, ctx.getResources().getString(R.string.saveCompleteSuccess));
                                    else
                                        AppUtils.showToast(ctx, ctx.getResources().getString(R.string.saveCompleteFail));
                                }
                            });
                        } else
                            AppUtils.showToast(ctx, ctx.getResources().getString(R.string.saveCompleteFail));
                    }
                });
            } catch (Exception e) {
                // As in restoreSettings, only exceptions thrown while starting sign-in land here.
                AppUtils.logMessage("UserHelper", "error saveSettings");
                AppUtils.showToast(ctx, ctx.getResources().getString(R.string.saveCompleteFail));
            }
        }
    }

    /**
     * Signs out of Firebase authentication only; the storage path comes from the uid argument
     * rather than the signed-in user, so later saves and restores still target whatever uid the
     * caller passes.
     */
    static void logout(final Context ctx) {
        if (AppUtils.isPlayServicesAvailable(ctx)) {
            try {
                FirebaseAuth.getInstance().signOut();
            } catch (Exception e) {
                AppUtils.logMessage("UserHelper", "error logout");
            }
        }
    }

}
