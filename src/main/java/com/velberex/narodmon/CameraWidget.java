/*
 * Home-screen widget provider that shows the latest snapshot of a chosen webcam. The chosen
 * cameras are kept in a static list that is mirrored as a JSON array under the "camera_widgets"
 * preference. Each callback reloads that list first, and each change writes it back. A routine
 * refresh asks the server for a fresh snapshot of each camera with a positive status id. The reply
 * returns as a "CameraWidget" broadcast. handleHttpResult stores the new image URL and time, and a
 * full updateWidget then loads the image through Picasso, stamps the name and time onto it and
 * sets the click actions.
 */
package com.velberex.narodmon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraWidget extends AppWidgetProvider {
    /**
     * Shared by every instance of this provider and by the static helpers; it lasts only as long
     * as the process, so the stored preference copy is the lasting one.
     */
    private static final List<Measurement> widgets = new ArrayList<>();

    /**
     * Copies status, place, name, timestamp and value onto each entry with the same widget id, or
     * appends the entry if none matches, then persists the list; incomplete entries are ignored
     * and nothing is saved.
     */
    @SuppressWarnings("deprecation")
    private static void upsertWidget (Context c, Measurement w) {
        if (w.isComplete()) {
            boolean isNew = true;
            for (Measurement cur : widgets)
                if (cur.id == w.id) {
                    cur.status = w.status;
                    cur.place = w.place;
                    cur.name = w.name;
                    cur.timestamp = w.timestamp;
                    cur.value = w.value;
                    isNew = false;
                }
            if (isNew)
                widgets.add(w);
            saveWidgets(c);
        }
    }
    /**
     * Rebuilds the list without entries for the given widget id; it does not persist, so the
     * caller must call saveWidgets afterwards.
     */
    private void removeWidget (int widgetId) {
        List<Measurement> newWidgets = new ArrayList<>();
        for (Measurement cw : widgets)
            if (cw.id != widgetId)
                newWidgets.add(cw);
        widgets.clear();
        widgets.addAll(newWidgets);
    }
    /**
     * Looks up by status (the camera id sent in requestSnapshot), not by widget id, and returns
     * the first match or null.
     */
    private static Measurement findWidget (int imgId) {
        for (Measurement cw : widgets)
            if (cw.status == imgId)
                return cw;
        return null;
    }
    /**
     * Entries that fail isComplete are dropped; if parsing fails partway, entries read before the
     * error stay in the list.
     */
    private void loadWidgets (Context c){
        widgets.clear();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String jsonString = sp.getString("camera_widgets", "");
        if (!jsonString.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i=0; i<jsonArray.length();i++) {
                    Measurement w = new Measurement(jsonArray.getJSONObject(i));
                    if (w.isComplete())
                        widgets.add(w);
                }
            } catch (JSONException e) {
                AppUtils.logMessage("CameraWidget", "json error in getWidgetList");
            }
        }
    }
    /**
     * An empty list is stored as "", which loadWidgets treats as no widgets; entries whose toJson
     * returns null are skipped.
     */
    private static void saveWidgets (Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sp.edit();
        if (widgets.size() > 0){
            JSONArray jsonArray = new JSONArray();
            for (Measurement w : widgets){
                JSONObject js = w.toJson();
                if (js != null)
                    jsonArray.put(js);
            }
            editor.putString("camera_widgets", jsonArray.toString());
        } else {
            editor.putString("camera_widgets", "");
        }
        editor.apply();
    }

    /**
     * With fullUpdate false and a positive status, this only starts a snapshot request and leaves
     * the views untouched; the redraw happens later from handleHttpResult with fullUpdate true.
     */
    @SuppressWarnings("deprecation")
    private static void updateWidget(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId, boolean fullUpdate) {
        // Construct the RemoteViews object
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.camera_widget_layout);
        // If several entries share the widget id, the last one wins.
        Measurement wd = null;
        for (Measurement w : widgets)
            if (w.id == appWidgetId)
                wd = w;

        if (wd != null) {
            if (wd.status > 0 && !fullUpdate) {
                DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                // The snapshot width is taken from the full display size; a zero dimension sends
                // 0,0 so that the request omits the width.
                if (width != 0 && height != 0)
                    requestSnapshot(context, wd.status, width, height);
                else
                    requestSnapshot(context, wd.status, 0, 0);
            } else {
                // For a non-positive status no request is made, so the shown time is reset to the
                // current epoch seconds and saved.
                if (wd.status < 0){
                    wd.timestamp = System.currentTimeMillis() / 1000;
                    saveWidgets(context);
                }
                try {
                    // Tapping the time label broadcasts "camera_action" back to this provider,
                    // which triggers a throttled refresh of all widgets.
                    updateViews.setOnClickPendingIntent(R.id.cwTime, PendingIntent.getBroadcast(context, 0, new Intent(context, CameraWidget.class).setAction("camera_action"), 0));
                    Intent i = new Intent(context, WebcamNewActivity.class);
                    i.putExtra("i", wd.status);
                    i.putExtra("t", wd.timestamp - 1);
                    i.putExtra("s", wd.name);
                    i.putExtra("p", wd.place);
                    i.putExtra("d", wd.value);
                    if (wd.status < 0)
                        i.putExtra("m", 2);
                    // The widget id as request code keeps each widget's activity intent separate,
                    // and FLAG_CANCEL_CURRENT makes the extras set above replace any older ones.
                    PendingIntent pend = PendingIntent.getActivity(context, wd.id, i, PendingIntent.FLAG_CANCEL_CURRENT);

                    updateViews.setOnClickPendingIntent(R.id.cwImage, pend);
                    updateViews.setInt(R.id.cwImage, "setBackgroundResource", 0);
                    // The query suffix changes every two minutes (millis / 120000), so the same
                    // URL is reused within a window; for example, 1,200,000 ms gives "?10" and
                    // 1,320,000 ms gives "?11".
                    final String cb = "?"+ System.currentTimeMillis() / 120000;
                    final String tstamp = AppUtils.formatTimestamp(wd.timestamp, "HH:mm");
                    final TimestampTransform transform = new TimestampTransform(wd.name, tstamp, 20);

                    final Measurement ww = wd;
                    final int[] appWidgetIds = new int[]{appWidgetId};
                    // Picasso's into() must be called on the main thread, so calls from other
                    // threads are posted to a main-looper Handler.
                    if (Looper.getMainLooper() == Looper.myLooper())
                        Picasso.get().load(wd.place + cb).noFade().noPlaceholder().transform(transform).into(updateViews, R.id.cwImage, appWidgetIds);
                    else
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.get().load(ww.place + cb).noFade().noPlaceholder().transform(transform).into(updateViews, R.id.cwImage, appWidgetIds);
                            }
                        });
                    // Pushes the click intents right away; Picasso updates the image for the same
                    // widget id when the load finishes.
                    appWidgetManager.updateAppWidget(wd.id, updateViews);
                } catch (Exception ex){
                    AppUtils.logMessage("CameraWidget", "error in updateWidget: "+ex.getMessage());
                }
            }
        } else {
            // No stored entry exists yet for this widget, so it shows the loading icon.
            updateViews.setImageViewResource(R.id.cwImage, R.drawable.load_icon);
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive runs first so that the framework dispatches onUpdate, onDeleted and the
        // other callbacks.
        if (context == null || intent == null)
            return;
        final String action = intent.getAction();
        if (action == null)
            return;
        loadWidgets(context);
        // These checks are independent ifs, not else-ifs; "camera_action" is matched
        // case-insensitively and runs a throttled refresh.
        if (action.equalsIgnoreCase("camera_action"))
            updateAllWidgets(context, false);
        if (action.equals("new_camera_widget"))
            updateAllWidgets(context, true);
        // The server reply for requestSnapshot, delivered under that request's tag.
        if (action.equals("CameraWidget"))
            handleHttpResult(new ServerMessage(intent.getStringExtra("extra_result")), context);
        // Package replacement and resize broadcasts bypass the one-minute throttle.
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) || action.equalsIgnoreCase("com.sec.android.widgetapp.APPWIDGET_RESIZE") || action.equalsIgnoreCase("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS"))
            updateAllWidgets(context, true);
    }

    /**
     * Only replies with resultType 20 are handled, and only the first image is used; a zero time
     * or an empty image URL leaves the widget unchanged.
     */
    synchronized static void handleHttpResult (ServerMessage sm, Context c){
        if (sm.resultType == 20){
            try {
                JSONObject jobj = new JSONObject(sm.answer);
                JSONArray jarr = jobj.getJSONArray("images");
                if (jarr.length() != 0){
                    JSONObject js = jarr.getJSONObject(0);
                    long time = js.optLong("time", 0);
                    String image = js.optString("image", "");
                    if (time != 0 && !image.isEmpty()){
                        // errorNumber is matched against an entry's status, the camera id that was
                        // requested.
                        Measurement w = findWidget(sm.errorNumber);
                        if (w != null) {
                            w.timestamp = time;
                            w.place = image;
                            if (w.isComplete()){
                                upsertWidget(c, w);
                                saveWidgets(c);
                                AppWidgetManager mgr = AppWidgetManager.getInstance(c);
                                // fullUpdate true skips a new request and redraws the widget from
                                // the image URL just stored.
                                updateWidget(c, mgr, w.id, true);
                            }
                        }
                    }
                }
            } catch (JSONException e){
                AppUtils.logMessage("CameraWidget", "json error in procHttpResult");
            }
        }
    }

    /**
     * Asks for one webcam image; width is the larger screen side, so 1080×2340 sends 2340, and it
     * is omitted when either side is 0.
     */
    private static void requestSnapshot (Context c, int imgId, int width, int height){
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("cmd", "webcamImages");
            jobj.put("uuid", AppUtils.getUuidHash(c));
            jobj.put("api_key", "YOUR_API_KEY");
            jobj.put("limit", 1);
            jobj.put("id", imgId);
            if (width != 0 && height != 0) {
                if (width > height)
                    jobj.put("width", width);
                else
                    jobj.put("width", height);
            }
            final String tag = "CameraWidget";
            ServerMessage sm = new ServerMessage(jobj.toString(), tag, 23, imgId, 20, "");
            // Nothing is sent if the message ended up with an empty request.
            if (!sm.request.isEmpty()) {
                RequestSender.sendRequest(c, sm, false);
            }
        } catch (JSONException e) {
            AppUtils.logMessage("CameraWidget", "json error in GetCameraSnaps");
        }
    }

    /**
     * fullUpdate only bypasses the throttle; each widget is still refreshed with fullUpdate false,
     * so cameras with a positive status always issue a new request.
     */
    static void updateAllWidgets (Context context, boolean fullUpdate) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long lastUpdate = sp.getLong("camera_update", 0);
        long currentUpdate = System.currentTimeMillis();
        // Throttle of one minute: last 100,000 and now 150,000 differ by 50,000, so the update is
        // skipped unless forced; the new time is stored before any work is done.
        if (currentUpdate - lastUpdate > 60000 || fullUpdate) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("camera_update", currentUpdate);
            editor.apply();
            ComponentName thisWidget = new ComponentName(context, CameraWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            if (allWidgetIds != null)
                for (int id : allWidgetIds)
                    updateWidget(context, appWidgetManager, id, false);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        loadWidgets(context);
        updateAllWidgets(context, true);
    }

    /**
     * Refreshes only the resized widget, without the throttle.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        loadWidgets(context);
        updateWidget(context, appWidgetManager, appWidgetId, false);
    }

    /**
     * Reloads first so that removal works on the stored list, then persists the result.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        loadWidgets(context);
        for (int appWidgetId : appWidgetIds)
            removeWidget(appWidgetId);
        saveWidgets(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        loadWidgets(context);
        updateAllWidgets(context, false);
    }

    /**
     * The last widget is gone, so the stored list is cleared and saved as "".
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        loadWidgets(context);
        widgets.clear();
        saveWidgets(context);
    }

    /**
     * Picasso transformation that draws the camera name at the top left and the time at the bottom
     * right in white with a black shadow; the text height is the image height divided by scale.
     */
    static class TimestampTransform implements Transformation {
        final String text;
        final String time;
        final float scale;
        TimestampTransform (String text, String time, float scale){
            this.text = text;
            this.time = time;
            this.scale = scale;
        }
        @Override
        public Bitmap transform(Bitmap source) {
            int srcW = source.getWidth();
            int srcH = source.getHeight();

            // createBitmap may return the source itself; copy gives a mutable ARGB_8888 bitmap
            // that the Canvas can draw on.
            Bitmap immutable = Bitmap.createBitmap(source);
            Bitmap result = immutable.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(result);

            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            // With scale 20 and a 480 px high image, the text is 24 px and the shadow radius is 12
            // px.
            float radius = (float)srcH /scale/2;
            paint.setShadowLayer(radius, 0.0f, 0.0f,  Color.BLACK);
            paint.setTextSize((float)srcH /scale);

            // The name is cut with an ellipsis to fit the image width.
            CharSequence ellipsizedText = TextUtils.ellipsize (text, paint, srcW, TextUtils.TruncateAt.END);

            Rect textBounds = new Rect();
            // The full name is measured only for its height, which places the baseline one text
            // height plus the shadow radius below the top.
            paint.getTextBounds(text, 0, text.length(), textBounds);

            canvas.drawText(ellipsizedText.toString(), radius, textBounds.height()+radius, paint);

            Rect dateBounds = new Rect();
            paint.getTextBounds(time, 0, time.length(), dateBounds);
            // The time is right-aligned and kept one shadow radius in from the right and bottom
            // edges.
            canvas.drawText(time, srcW -dateBounds.width()-radius, srcH -dateBounds.height()-radius, paint);

            // A Picasso transformation that returns a new bitmap must recycle the source; the
            // check avoids recycling the same object twice.
            if (immutable != source) {
                source.recycle();
            }
            immutable.recycle();
            return result;
        }
        /**
         * Picasso uses this key to identify the transformed result; it is the same for every name
         * and time.
         */
        @Override
        public String key() {
            return "widgetCamera";
        }
    }
}
