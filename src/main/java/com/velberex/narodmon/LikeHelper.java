/*
 * Stores a like mark per id as a JSON array of {id, p} objects in the like_storage preference,
 * where p is 1 for liked and 0 for not liked; toggleLike flips a mark and isLiked reads it.
 */
package com.velberex.narodmon;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LikeHelper {

    /**
     * Returns the new state, true when the id is now liked. Example: with stored [{"id":5,"p":1}],
     * toggleLike(5) writes [{"id":5,"p":0}] and returns false, and a second call writes p 1 and
     * returns true.
     */
    static boolean toggleLike(SharedPreferences sharedPref, int topicId) {
        String likeJson = sharedPref.getString("like_storage", "");
        SharedPreferences.Editor editor;
        boolean isEmpty = false;
        try {
            editor = sharedPref.edit();
            JSONObject json = new JSONObject();
            json.put("id", topicId);
            json.put("p", 1);

            // When nothing is stored yet, or the literal "[Null]" is stored, the first toggle
            // always likes.
            if (likeJson.isEmpty() || likeJson.equals("[Null]")) {
                JSONArray arrayNew = new JSONArray();
                arrayNew.put(json);
                editor.putString("like_storage", arrayNew.toString());
                editor.apply();
                return true;
            }

            JSONArray arrayOld = new JSONArray(likeJson);
            JSONObject jsonNew;
            JSONArray arrayNew = new JSONArray();

            // Entries for other ids are kept in order. Every entry with the matching id is
            // dropped, and one entry for it is re-added at the end with the flipped value.
            for (int i = 0, len = arrayOld.length(); i < len; i++) {
                jsonNew = arrayOld.getJSONObject(i);
                if (jsonNew.optInt("id", 0) != topicId)
                    arrayNew.put(jsonNew);
                else {
                    int posPrev = jsonNew.optInt("p", 0);
                    if (posPrev == 1) {
                        json.put("p", 0);
                        isEmpty = true;
                    }
                }
            }

            arrayNew.put(json);
            editor.putString("like_storage", arrayNew.toString());
            editor.apply();
            return !isEmpty;
        } catch (JSONException ex) {
            AppUtils.logMessage("LikeHelper", "json error in setLike");
            return !isEmpty;
        }
    }


    /**
     * Looks at the first entry with the id and returns true only if its p is 1. An absent id, an
     * empty store or unparseable JSON gives false.
     */
    static boolean isLiked(SharedPreferences sharedPref, int sensorId) {
        String likeJson = sharedPref.getString("like_storage", "");

        JSONObject jsonPos;
        JSONArray jsonArray;

        try {
            if (likeJson.isEmpty() || likeJson.equals("[Null]")) {
                return false;
            }
            jsonArray = new JSONArray(likeJson);
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                jsonPos = jsonArray.getJSONObject(i);
                if (jsonPos.optInt("id", 0) == sensorId) {
                    return jsonPos.optInt("p", 0) == 1;
                }
            }
        } catch (JSONException ex) {
            AppUtils.logMessage("LikeHelper", "json error in setLike");
        }
        return false;
    }
}
