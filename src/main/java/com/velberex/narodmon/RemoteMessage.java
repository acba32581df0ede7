/*
 * Holds a remote notification's title, subtitle, link, image link and action, read from and
 * written to JSON under the one-letter keys a to e.
 */
package com.velberex.narodmon;

import org.json.JSONException;
import org.json.JSONObject;

class RemoteMessage {
    String title;
    String subtitle;
    String url;
    String imageUrl;
    String action;

    private void reset() {
        title="";
        subtitle="";
        url = "";
        imageUrl = "";
        action = "";
    }

    RemoteMessage () {
        reset();
    }

    /**
     * A null object gives all empty strings, and missing keys also default to empty, so every
     * field starts non-null.
     */
    RemoteMessage (JSONObject jo) {
        if (jo != null) {
            title = jo.optString("a", "");
            subtitle = jo.optString("b", "");
            url = jo.optString("c", "");
            imageUrl = jo.optString("d", "");
            action = jo.optString("e", "");
        } else
            reset();
    }

    JSONObject toJson () {
        try {
            JSONObject jso = new JSONObject ();
            jso.put("a", title);
            jso.put("b", subtitle);
            jso.put("c", url);
            jso.put("d", imageUrl);
            jso.put("e", action);

            return jso;
        } catch (JSONException e) {
            return null;
        }
    }

    boolean hasContent () {
        // A link, title or subtitle counts as content; imageUrl and action alone do not.
        return !url.isEmpty () || !title.isEmpty() || !subtitle.isEmpty();
    }
}
