/*
 * Runs a step-by-step settings screen for a home-screen widget and saves the result into JSON
 * lists kept in shared preferences. The user picks one of three modes: a fixed sensor, a sensor
 * type chosen by position, or a stored command. Then the user picks a list entry, edits the
 * caption and sets colours, transparency and shape. showStep and goBack move between pages through
 * pageState, and refreshPreview redraws previews from the current colours and seek bars. Apply
 * writes the entry into "simple_widgets" or "nearby_widgets", broadcasts to SimpleWidgetClass and
 * returns RESULT_OK. Most choices are held in static fields, so they outlive a recreated activity,
 * and lastWidgetId decides when they are reset.
 */
package com.velberex.narodmon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings window of a simple widget
 */

public class SimpleWidgetConfigActivity extends AppCompatActivity {
    /**
     * Wraps the base context through LocaleContextWrapper before anything else uses it, so
     * resources and strings of this screen resolve in the wrapped context's locale.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    /**
     * Static colour choices shared by refreshPreview, onActivityResult and the apply handler.
     * onCreate overwrites them with black/white defaults whenever a different widget id arrives,
     * so these initializers only matter before that first reset.
     */
    private static int widgetBackColor = Color.WHITE,
            widgetTextColor = Color.BLACK,
            widgetBorderColor = Color.WHITE,
            offColor = Color.parseColor("#9e9e9e"),
            onColor = Color.parseColor("#00ff00");
    /**
     * True when the screen was opened with the "from_widget" extra; goBack then closes the screen
     * from the name page instead of returning to the list.
     */
    private static boolean fromWidget = false;
    /**
     * Static, so the current page survives activity recreation; it is reset only when onCreate
     * sees a widget id different from lastWidgetId.
     */
    private static int pageState = 0, lastWidgetId = -1; //0 - page for choose type or command, 1 - choose device, 2 - choose name, 3 - choose style, 4 - choose device list
    /**
     * Caption, sample value and unit fed to the preview drawing; widgetUnit is also written
     * through setUnitText.
     */
    private static String widgetCaption = "", widgetValue = "", widgetUnit = "";

    /**
     * Holds one of modeStatic, modeNearby or modeCommand; it chooses the list shown, the preview
     * style and which branch of the apply handler saves the widget.
     */
    private static int widgetMode = 0; //0 - by id, 1 - by type, 2 - cmd
    /**
     * Index 0 to 4 of the command icon picked by tapping one of the five command previews;
     * refreshPreview marks the preview whose index equals it, and it is saved as "img_kind".
     */
    private static int imageKind = 0;
    /**
     * Static backing lists for the ListView; each loader clears and refills them, so any adapter
     * built on one sees its new contents.
     */
    private final static List<DeviceItem> typeList = new ArrayList<>();
    private final static List<DeviceItem> nearbyList = new ArrayList<>();
    /**
     * Not final because loadCommandList replaces the whole list with the one CommandHelper
     * returns.
     */
    private static List<DeviceItem> commandList = new ArrayList<>();

    private final int modeStatic = 0, modeNearby = 1, modeCommand = 2;

    private SharedPreferences prefs;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private LinearLayout layoutList, layoutName, layoutSelectType, layoutStyle;
    private ListView itemList;
    private Bitmap previewBitmap;
    private Intent resultIntent;
    /**
     * selectedItem is the list entry currently chosen; widgetItem is decoded from the "sli" extra
     * and becomes selectedItem when an existing static or command widget is edited.
     */
    private DeviceItem selectedItem = new DeviceItem(0), widgetItem = new DeviceItem(0);
    private MainListAdapter listAdapter;
    private ImageView mainColorImage, textColorImage, borderColorImage, onColorImage, offColorImage;
    private TextView widgetTextInput, onColorLabel, offColorLabel;
    private RadioButton roundedRadio, squareRadio, circleRadio;
    private TextView backProgressLabel, borderProgressLabel, titleView;
    private SeekBar widgetSeek, borderSeek;
    private BroadcastReceiver resultReceiver;
    private final String newWidgetAction = "new_widget", newNearbyAction = "new_nearby", logTag = "WidgetConfig";

    /**
     * Sensor type used to filter nearbyList; a negative value, including the -1 of the "all types"
     * entry, lets every sensor through.
     */
    private int nearbyTypeFilter = -1;

    /**
     * The step values mirror the pageState numbers 0 to 5, and the kind values are the shapes
     * picked by the radio buttons and saved as "kind".
     */
    private final int stepHome = 0, stepTypes = 1, stepName = 2, stepStyle = 3, stepSelectId = 4, stepExtra = 5,
            kindById = 0, kindNearby = 1, kindCommand = 2, kindSensor = 3, kindFallback = 4;

    /**
     * Stores the unit used by the next preview and returns the same text, so a caller can set and
     * use it in one expression.
     */
    static String setUnitText(String unitText) {
        widgetUnit = unitText;
        return unitText;
    }

    /**
     * Maps a saved or default kind to its radio button: by-id is square, nearby is rounded,
     * command is circle. Any other value, such as kindSensor or kindFallback, falls back to
     * rounded.
     */
    private void checkKindRadio(int kind) {
        switch (kind) {
            case kindById:
                squareRadio.setChecked(true);
                break;
            case kindNearby:
                roundedRadio.setChecked(true);
                break;
            case kindCommand:
                circleRadio.setChecked(true);
                break;
            default:
                roundedRadio.setChecked(true);
                break;
        }
    }

    /**
     * Reverse of checkKindRadio: reads the checked radio button and returns its kind. If none is
     * checked, it returns kindNearby, the same fallback checkKindRadio uses.
     */
    private int getKind() {
        if (roundedRadio.isChecked())
            return kindNearby;
        else if (squareRadio.isChecked())
            return kindById;
        else if (circleRadio.isChecked())
            return kindCommand;
        else
            return kindNearby;
    }


    /**
     * Returns the text up to the first comma, so "Temperature, outdoor" gives "Temperature". A
     * string without a comma comes back whole and an empty one stays empty. str must not be null,
     * since length() is called on it.
     */
    private String beforeComma(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ',') break;
            result.append(str.charAt(i));
        }
        return result.toString();
    }

    /**
     * Colour pickers return the picked colour as the result code; request codes 0 to 4 pick the
     * field to update, and a result of -2 leaves every colour unchanged. Request 5 is the privacy
     * policy screen, and anything but RESULT_OK there closes this screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5 && resultCode != RESULT_OK)
            finish();
        // Every result other than -2, including the one from the policy screen, also triggers a
        // preview refresh.
        if (resultCode != -2) {
            if (requestCode == 0)
                widgetBackColor = resultCode;
            if (requestCode == 1)
                widgetTextColor = resultCode;
            if (requestCode == 2)
                widgetBorderColor = resultCode;
            if (requestCode == 3)
                offColor = resultCode;
            if (requestCode == 4)
                onColor = resultCode;
            refreshPreview();
        }
    }

    /**
     * The colour swatches are redrawn at once. Widget previews are drawn inside post() runnables,
     * so the drawing runs after the pending layout pass and reads the seek bars at that time.
     */
    private void refreshPreview() {
        mainColorImage.setImageDrawable(new ColorDrawable(widgetBackColor));
        textColorImage.setImageDrawable(new ColorDrawable(widgetTextColor));
        borderColorImage.setImageDrawable(new ColorDrawable(widgetBorderColor));
        offColorImage.setImageDrawable(new ColorDrawable(offColor));
        onColorImage.setImageDrawable(new ColorDrawable(onColor));

        ImageView oImage = (ImageView) findViewById(R.id.imagePreviewSimple);
        final ImageView lampImage = (ImageView) findViewById(R.id.imagePreviewLamp);
        final ImageView offImage = (ImageView) findViewById(R.id.imagePreviewPower);
        final ImageView remoteImage = (ImageView) findViewById(R.id.imagePreviewRemote);
        final ImageView dotImage = (ImageView) findViewById(R.id.imagePreviewDot);
        final ImageView sendImage = (ImageView) findViewById(R.id.imagePreviewSend);

        // Command mode shows five icon previews, numbered 0 to 4, instead of the single sensor
        // preview. Each one is drawn with its own index, and the flag is true only for the one
        // matching imageKind.
        if (widgetMode == modeCommand) {
            oImage.setVisibility(View.GONE);

            offImage.setVisibility(View.VISIBLE);
            lampImage.setVisibility(View.VISIBLE);
            remoteImage.setVisibility(View.VISIBLE);
            dotImage.setVisibility(View.VISIBLE);
            sendImage.setVisibility(View.VISIBLE);

            // The command is looked up only to read cmdType for the text layout; if it is missing,
            // the five previews become visible but keep whatever image they had.
            final Command cm = CommandHelper.getCommandById(prefs, selectedItem.itemId); // only for image
            if (cm != null) {
                // cmdType 1 draws the caption with the current time as second text; other command
                // types draw an empty first text and the caption as second text. The background
                // and border alpha is 255 minus the seek bar progress, so progress 55 gives alpha
                // 200.
                offImage.post(new Runnable() {
                    public void run() {
                        if (cm.cmdType == 1)
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), widgetCaption, AppUtils.formatDate(new Date(), "HH:mm"),
                                    onColor, offColor, 1, 0, false, imageKind == 0);
                        else
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), "", widgetCaption, onColor, offColor, 1, 0, false, imageKind == 0);
                        // previewBitmap is shared by all five runnables, so each one hands its
                        // freshly drawn bitmap to its own view before the next runnable overwrites
                        // the field.
                        setPreviewBitmap(offImage, previewBitmap);
                    }
                });
                lampImage.post(new Runnable() {
                    public void run() {
                        if (cm.cmdType == 1)
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), widgetCaption, AppUtils.formatDate(new Date(), "HH:mm"),
                                    onColor, offColor, 1, 1, false, imageKind == 1);
                        else
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), "", widgetCaption, onColor, offColor, 1, 1, false, imageKind == 1);
                        setPreviewBitmap(lampImage, previewBitmap);
                    }
                });
                remoteImage.post(new Runnable() {
                    public void run() {
                        if (cm.cmdType == 1)
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), widgetCaption, AppUtils.formatDate(new Date(), "HH:mm"),
                                    onColor, offColor, 1, 2, false, imageKind == 2);
                        else
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), "", widgetCaption, onColor, offColor, 1, 2, false, imageKind == 2);
                        setPreviewBitmap(remoteImage, previewBitmap);
                    }
                });
                dotImage.post(new Runnable() {
                    public void run() {
                        if (cm.cmdType == 1)
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), widgetCaption, AppUtils.formatDate(new Date(), "HH:mm"),
                                    onColor, offColor, 1, 3, false, imageKind == 3);
                        else
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), "", widgetCaption, onColor, offColor, 1, 3, false, imageKind == 3);
                        setPreviewBitmap(dotImage, previewBitmap);
                    }
                });
                sendImage.post(new Runnable() {
                    public void run() {
                        if (cm.cmdType == 1)
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), widgetCaption, AppUtils.formatDate(new Date(), "HH:mm"),
                                    onColor, offColor, 1, 4, false, imageKind == 4);
                        else
                            previewBitmap = AppUtils.drawSimpleWidget(SimpleWidgetConfigActivity.this,
                                    getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                                    AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), "", widgetCaption, onColor, offColor, 1, 4, false, imageKind == 4);
                        setPreviewBitmap(sendImage, previewBitmap);
                    }
                });
            }
        } else {
            // Sensor and type modes use the single detailed preview and hide the five command
            // icons.
            oImage.setVisibility(View.VISIBLE);
            offImage.setVisibility(View.GONE);
            lampImage.setVisibility(View.GONE);
            remoteImage.setVisibility(View.GONE);
            dotImage.setVisibility(View.GONE);
            sendImage.setVisibility(View.GONE);

            oImage.post(new Runnable() {
                public void run() {
                    String timeNow = AppUtils.formatDate(new Date(), "HH:mm");
                    // Draws caption, value, current time and unit. The last-but-one flag is the
                    // inverse of "bool_limitWidgetFont", which defaults to true, so by default it
                    // is false.
                    previewBitmap = AppUtils.drawDetailedWidget(SimpleWidgetConfigActivity.this,
                            getKind(), widgetTextColor, AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()),
                            AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()), widgetCaption, widgetValue,
                            timeNow, widgetUnit, 0, !prefs.getBoolean("bool_limitWidgetFont", true), false);

                    setPreviewBitmap(oImage, previewBitmap);
                }
            });
        }
    }

    /**
     * Clearing the drawable first makes the ImageView drop its old image even when the new bitmap
     * is the same object, and invalidate() requests a redraw.
     */
    private void setPreviewBitmap(ImageView wt, Bitmap prevBitmap) {
        wt.setImageDrawable(null);
        wt.setImageBitmap(prevBitmap);
        wt.invalidate();
    }

    /**
     * Looks in "simple_widgets" for an entry with this id that has is_static true, then in
     * "nearby_widgets" for any entry with this id. It returns the first match, or null when
     * neither list has one. A JSON error in one list is logged and the search goes on in the next
     * list.
     */
    private JSONObject findSavedWidget(int widgetId) {
        String data = prefs.getString("simple_widgets", "");
        if (!data.equals("")) {
            try {
                JSONArray json = new JSONArray(data);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject sc = json.getJSONObject(i);
                    if (sc.getInt("id") == widgetId) {
                        // getBoolean throws when "is_static" is missing, which ends the scan of
                        // this list through the catch below.
                        if (sc.getBoolean("is_static"))
                            return sc;
                    }
                }
            } catch (JSONException e) {
                AppUtils.logMessage(logTag, "json error in simple widget");
            }
        }
        String nb = prefs.getString("nearby_widgets", "");
        if (!nb.equals("")) {
            try {
                JSONArray json = new JSONArray(nb);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject sc = json.getJSONObject(i);
                    if (widgetId == sc.getInt("id")) {
                        return sc;
                    }
                }
            } catch (JSONException e) {
                AppUtils.logMessage(logTag, "json error in nearby widget");
            }
        }
        return null;
    }

    /**
     * Rebuilds both stored lists without any entry whose id equals wsId. Every save path calls it
     * first, so re-applying a widget replaces its old entry in either list instead of adding a
     * duplicate. An empty stored string is left alone, and a parse error leaves that list
     * unchanged.
     */
    private void removeWidget(SharedPreferences myPrefs, int wsId) {
        String data = myPrefs.getString("simple_widgets", "");
        if (!data.equals("")) {
            try {
                JSONArray json = new JSONArray(data);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject sc = json.getJSONObject(i);
                    if (sc.getInt("id") != wsId)
                        kept.put(sc);
                }
                // Written back even when nothing was removed; apply() stores the value in memory
                // at once and writes it to disk in the background.
                SharedPreferences.Editor ed = myPrefs.edit();
                ed.putString("simple_widgets", kept.toString());
                ed.apply();
            } catch (JSONException e) {
                AppUtils.logMessage(logTag, "json error in delete simple widget");
            }
        }
        // nearby
        String nb = myPrefs.getString("nearby_widgets", "");
        if (!nb.equals("")) {
            try {
                JSONArray json = new JSONArray(nb);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject sc = json.getJSONObject(i);
                    if (wsId != sc.getInt("id"))
                        kept.put(sc);
                }
                SharedPreferences.Editor ed = myPrefs.edit();
                ed.putString("nearby_widgets", kept.toString());
                ed.apply();
            } catch (JSONException e) {
                AppUtils.logMessage(logTag, "json error in delete nearby widget");
            }
        }
    }

    /**
     * Shows exactly one of the four panels for pageState. Type picking and sensor-id picking share
     * the list panel, and stepExtra or any unknown value falls back to the home panel.
     */
    private void showStep() {
        switch (pageState) {
            case stepHome:
                layoutSelectType.setVisibility(View.VISIBLE);
                layoutList.setVisibility(View.GONE);
                layoutName.setVisibility(View.GONE);
                layoutStyle.setVisibility(View.GONE);
                break;
            case stepTypes:
            case stepSelectId:
                layoutSelectType.setVisibility(View.GONE);
                layoutList.setVisibility(View.VISIBLE);
                layoutName.setVisibility(View.GONE);
                layoutStyle.setVisibility(View.GONE);
                break;
            case stepName:
                layoutSelectType.setVisibility(View.GONE);
                layoutList.setVisibility(View.GONE);
                layoutName.setVisibility(View.VISIBLE);
                layoutStyle.setVisibility(View.GONE);
                break;
            case stepStyle:
                layoutSelectType.setVisibility(View.GONE);
                layoutList.setVisibility(View.GONE);
                layoutName.setVisibility(View.GONE);
                layoutStyle.setVisibility(View.VISIBLE);
                break;
            default:
                layoutSelectType.setVisibility(View.VISIBLE);
                layoutList.setVisibility(View.GONE);
                layoutName.setVisibility(View.GONE);
                layoutStyle.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reads the widget id and extras, sets a cancelled result, finds the views and restores a
     * saved widget when one exists. It then wires every button and list listener and builds the
     * first adapter and preview. The seek bars must be found before the final refreshPreview,
     * because the preview runnables read them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this, false);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A new widget id resets the page to home and the colours to black background, white
            // text and black border; the same id keeps the static state of the previous run.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (lastWidgetId != widgetId) {
                pageState = stepHome;
                lastWidgetId = widgetId;
                widgetBackColor = Color.BLACK;
                widgetTextColor = Color.WHITE;
                widgetBorderColor = Color.BLACK;
                onColor = Color.parseColor("#00ff00");
                offColor = Color.parseColor("#9e9e9e");
            }
            fromWidget = false;
            // The "from_widget" extra replaces the widget id. For a widget not seen before, the
            // screen opens straight at the name page.
            if (extras.containsKey("from_widget")) {
                widgetId = extras.getInt("from_widget");
                fromWidget = true;
                if (lastWidgetId != widgetId) {
                    pageState = stepName; // skip choose device
                    lastWidgetId = widgetId;
                }
            }
            try {
                // "sli" carries the widget's saved list item as JSON; it is decoded with
                // DeviceListParser and used as the selection when the widget is edited.
                if (extras.containsKey("sli")) {
                    widgetItem = DeviceListParser.fromJson(new JSONObject(extras.getString("sli")));
                }
            } catch (JSONException e) {
                AppUtils.logMessage(logTag, "json error when load widget sli");
            }
        }
        // finish() only marks the activity to close; the rest of onCreate still runs.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
            finish();
        // The result is cancelled until apply sets RESULT_OK, so leaving the screen any other way
        // reports the widget as not configured, and the widget id is attached for the host.
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultIntent);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.swcTitle);
            AppUtils.applyToolbarColor(this, ab, null);
        }

        setContentView(R.layout.activity_simple_widget_config);
        selectedItem.itemId = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Until the terms are accepted, the policy screen is started with request code 5;
        // onActivityResult closes this screen unless it returns RESULT_OK.
        if (!prefs.getBoolean("user_agree_with_terms_and_policy",false)) {
            startActivityForResult(new Intent(this, PrivacyPolicy.class), 5);
        }
        // A stored entry for this id means an existing widget is being edited rather than a new
        // one created.
        final JSONObject savedWidget = findSavedWidget(widgetId);
        final boolean editMode = savedWidget != null;

        widgetTextInput = (EditText) findViewById(R.id.swcWidgetText);

        layoutList = (LinearLayout) findViewById(R.id.swcLayoutList);
        layoutName = (LinearLayout) findViewById(R.id.swcLayoutName);
        layoutSelectType = (LinearLayout) findViewById(R.id.swcSelectType);
        layoutStyle = (LinearLayout) findViewById(R.id.swcLayoutStyle);

        Button btnByID = (Button) findViewById(R.id.swcBtnByID);
        Button btnByNearby = (Button) findViewById(R.id.swcBtnByNearby);
        Button btnByCmd = (Button) findViewById(R.id.swcBtnByCmd);

        Button btnCancel = (Button) findViewById(R.id.swcCancel);
        circleRadio = (RadioButton) findViewById(R.id.swcRadioCircle);
        roundedRadio = (RadioButton) findViewById(R.id.swcRadioRounded);
        squareRadio = (RadioButton) findViewById(R.id.swcRadioSquare);
        circleRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshPreview();
            }
        });
        roundedRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshPreview();
            }
        });
        squareRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshPreview();
            }
        });


        itemList = (ListView) findViewById(R.id.swcList);

        offColorImage = (ImageView) findViewById(R.id.wcTextOffColorImg);
        offColorLabel = (TextView) findViewById(R.id.wcTextOffColor);
        onColorImage = (ImageView) findViewById(R.id.wcTextOnColorImg);
        onColorLabel = (TextView) findViewById(R.id.wcTextOnColor);
        backProgressLabel = (TextView) findViewById(R.id.swcBackProgress);
        borderProgressLabel = (TextView) findViewById(R.id.swcBorderProgress);
        titleView = (TextView) findViewById(R.id.textView3);
        TextView dyNameText = (TextView) findViewById(R.id.swcAutoNameInfo);

        // The dynamic-name hint shows only while "dyn_name" is on, and it defaults to on.
        if (prefs.getBoolean("dyn_name", true))
            dyNameText.setVisibility(View.VISIBLE);
        else
            dyNameText.setVisibility(View.GONE);

        // Tapping the hint flips "dyn_name" and shows or hides the hint to match the new value.
        dyNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor ed = prefs.edit();
                if (prefs.getBoolean("dyn_name", true)) {
                    ed.putBoolean("dyn_name", false);
                    dyNameText.setVisibility(View.GONE);
                } else {
                    ed.putBoolean("dyn_name", true);
                    dyNameText.setVisibility(View.VISIBLE);
                }
                ed.apply();
            }
        });

        // The five command previews double as an icon picker: each sets imageKind to its index 0
        // to 4 and redraws, which moves the selection mark.
        findViewById(R.id.imagePreviewPower).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageKind = 0;
                refreshPreview();
            }
        });
        findViewById(R.id.imagePreviewLamp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageKind = 1;
                refreshPreview();
            }
        });
        findViewById(R.id.imagePreviewRemote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageKind = 2;
                refreshPreview();
            }
        });
        findViewById(R.id.imagePreviewDot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageKind = 3;
                refreshPreview();
            }
        });
        findViewById(R.id.imagePreviewSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageKind = 4;
                refreshPreview();
            }
        });

        // The command mode button appears only when CommandHelper reports stored commands.
        if (CommandHelper.hasCommands(prefs))
            btnByCmd.setVisibility(View.VISIBLE);
        else
            btnByCmd.setVisibility(View.GONE);
        showStep();

        // Restores the on/off colour controls when the static state is still in command mode from
        // an earlier run; selectedItem is never null here because the field starts initialized.
        // The off colour controls appear only for cmdType 1, and the on colour label names an icon
        // colour for other types.
        if (selectedItem != null && widgetMode == modeCommand) {
            onColorImage.setVisibility(View.VISIBLE);
            onColorLabel.setVisibility(View.VISIBLE);
            Command cm = CommandHelper.getCommandById(prefs, selectedItem.itemId);
            if (cm != null) {
                if (cm.cmdType == 1) {
                    offColorImage.setVisibility(View.VISIBLE);
                    offColorLabel.setVisibility(View.VISIBLE);
                    onColorLabel.setText(R.string.wcTextOnColor);
                } else
                    onColorLabel.setText(R.string.wcTextIconColor);
            }
        }

        // Editing hides Cancel and all on/off colour controls first; only the command branch below
        // shows them again.
        if (editMode) {
            btnCancel.setVisibility(View.GONE);
            offColorImage.setVisibility(View.GONE);
            offColorLabel.setVisibility(View.GONE);
            onColorImage.setVisibility(View.GONE);
            onColorLabel.setVisibility(View.GONE);

            try {
                // A saved entry without "kind" gets the rounded shape.
                checkKindRadio(savedWidget.optInt("kind", kindNearby));
                // The mode is chosen in this order: an entry with "cmd_id" is a command widget,
                // then is_static true means a fixed sensor, otherwise it is a type widget. For
                // example, an entry from "nearby_widgets" has is_static false and lands in
                // modeNearby.
                if (savedWidget.has("cmd_id")) {
                    widgetMode = modeCommand;
                    selectedItem = widgetItem;
                    onColorImage.setVisibility(View.VISIBLE);
                    onColorLabel.setVisibility(View.VISIBLE);

                    // Command widgets keep their own on/off colours; missing keys fall back to the
                    // same grey and green used as defaults.
                    offColor = savedWidget.optInt("colorOff", Color.parseColor("#9e9e9e"));
                    onColor = savedWidget.optInt("colorOn", Color.parseColor("#00ff00"));

                    Command cm = CommandHelper.getCommandById(prefs, selectedItem.itemId);
                    if (cm != null) {
                        if (cm.cmdType == 1) {
                            offColorImage.setVisibility(View.VISIBLE);
                            offColorLabel.setVisibility(View.VISIBLE);
                            onColorLabel.setText(R.string.wcTextOnColor);
                        } else
                            onColorLabel.setText(R.string.wcTextIconColor);
                    }
                } else if (savedWidget.getBoolean("is_static")) {
                    widgetMode = modeStatic;
                    selectedItem = widgetItem;
                } else {
                    // A type widget has no fixed sensor, so the id and time of the current
                    // selection are zeroed.
                    widgetMode = modeNearby;
                    selectedItem.itemId = 0;
                    selectedItem.time = 0;
                }

                // Type and unit are copied from the saved entry only when present, and the unit
                // also becomes the preview unit.
                if (savedWidget.has("type"))
                    selectedItem.type = savedWidget.getInt("type");

                if (savedWidget.has("unit")) {
                    selectedItem.unit = savedWidget.getString("unit");
                    widgetUnit = selectedItem.unit;
                }
            } catch (JSONException e) {
                AppUtils.logMessage(logTag, "json error when load widget data");
            }
        } else {
            checkKindRadio(kindNearby);
            btnCancel.setVisibility(View.VISIBLE);
        }

        // The by-type button is enabled only when "sensorsTypes" holds a non-empty JSON array;
        // when that text fails to parse, the button keeps the state it has in the layout.
        String sensortypes = prefs.getString("sensorsTypes", "");
        if (!sensortypes.equals("")) {
            try {
                JSONArray json = new JSONArray(sensortypes);
                if (json.length() > 0) {
                    btnByNearby.setText(R.string.swcBtnByNearby);
                    btnByNearby.setEnabled(true);
                } else {
                    btnByNearby.setText(R.string.swcBtnByNearby_nodata);
                    btnByNearby.setEnabled(false);
                }
            } catch (JSONException e) {
                AppUtils.logMessage(logTag, "json error in sensor types");
            }
        } else {
            btnByNearby.setText(R.string.swcBtnByNearby_nodata);
            btnByNearby.setEnabled(false);
        }
        // By-id mode starts with a type list that includes an "all types" entry; picking a type
        // then leads to the sensor list.
        btnByID.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.logMessage(logTag, "select id widget");

                pageState = stepSelectId;
                showStep();
                widgetMode = modeStatic;
                // The default shape is applied only for a new widget, so editing keeps the saved
                // shape.
                if (savedWidget == null)
                    checkKindRadio(kindNearby);
                onColorImage.setVisibility(View.GONE);
                onColorLabel.setVisibility(View.GONE);
                titleView.setText(R.string.swcStartTitleType);
                loadTypeList(prefs, true);
            }
        });
        // By-type mode lists only the types not yet used by a type widget, without the "all types"
        // entry.
        btnByNearby.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.logMessage(logTag, "select near widget");

                pageState = stepTypes;
                showStep();
                titleView.setText(R.string.swcStartTitleType);
                widgetMode = modeNearby;
                if (savedWidget == null)
                    checkKindRadio(kindNearby);
                onColorImage.setVisibility(View.GONE);
                onColorLabel.setVisibility(View.GONE);
                loadTypeList(prefs, false);
            }
        });

        // Command mode lists the stored commands and preselects the circle shape for a new widget.
        btnByCmd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.logMessage(logTag, "select cmd widget");

                pageState = stepTypes;
                showStep();
                widgetMode = modeCommand;
                if (savedWidget == null)
                    checkKindRadio(kindCommand);
                onColorImage.setVisibility(View.VISIBLE);
                onColorLabel.setVisibility(View.VISIBLE);
                loadCommandList(prefs);
            }
        });

        // Handles every list tap according to widgetMode and pageState. A position past the end of
        // the current backing list reloads that list instead of selecting. Every selecting branch
        // ends on the name page with the caption copied into the input and the preview redrawn.
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (widgetMode == modeStatic) { // id
                    // By-id mode has two levels. On stepSelectId a tap sets the type filter and
                    // shows sensors; on stepTypes a tap picks the sensor. For example, with types
                    // [all (-1), temperature (1)], tapping position 1 sets the filter to 1, and
                    // the next list holds only type 1 sensors.
                    if (pageState == stepTypes) { // select item
                        if (position >= nearbyList.size()) {
                            loadNearbyList();
                            return;
                        }
                        selectedItem = nearbyList.get(position);
                        // A fixed sensor always takes its own name as caption and its unit,
                        // replacing any earlier caption.
                        widgetCaption = selectedItem.name;

                        setUnitText(selectedItem.unit);

                        pageState = stepName;
                    } else { // select type
                        // A position outside typeList keeps the old filter but still moves to the
                        // sensor list.
                        if (position < typeList.size())
                            nearbyTypeFilter = typeList.get(position).type;

                        pageState = stepTypes;
                        titleView.setText(R.string.swcStartTitle);
                        loadNearbyList();
                    }
                } else if (widgetMode == modeNearby) { // by type
                    if (position >= typeList.size()) {
                        loadTypeList(prefs, false);
                        return;
                    }
                    selectedItem = typeList.get(position);
                    // The type name up to its first comma becomes the caption only when no caption
                    // is set, so a caption from an earlier choice or a saved widget is kept.
                    if (widgetCaption == null || widgetCaption.equals(""))
                        widgetCaption = beforeComma(selectedItem.name);
                    // Type widgets have no current reading, so the preview shows the fixed text
                    // "ABC" as the value.
                    widgetValue = "ABC";

                    setUnitText("");

                    pageState = stepName;
                } else { //modeCommand
                    if (position >= commandList.size()) {
                        loadCommandList(prefs);
                        return;
                    }
                    selectedItem = commandList.get(position);
                    if (widgetCaption == null || widgetCaption.equals(""))
                        widgetCaption = beforeComma(selectedItem.name);
                    setUnitText("");

                    // Picking a command shows the off colour controls for cmdType 1 and relabels
                    // the on colour for other types; previews of commands have no value text.
                    Command cm = CommandHelper.getCommandById(prefs, selectedItem.itemId);
                    if (cm != null) {
                        if (cm.cmdType == 1) {
                            offColorImage.setVisibility(View.VISIBLE);
                            offColorLabel.setVisibility(View.VISIBLE);
                            onColorLabel.setText(R.string.wcTextOnColor);
                        } else
                            onColorLabel.setText(R.string.wcTextIconColor);
                    }
                    widgetValue = "";
                    pageState = stepName;
                }
                widgetTextInput.setText(widgetCaption);
                refreshPreview();
                showStep();
            }
        });

        // Cancel acts like the back arrow: goBack either steps one page back or finishes the
        // activity.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBack();
                AppUtils.hideKeyboard(SimpleWidgetConfigActivity.this);
                showStep();
            }
        });

        Button btnNext = (Button) findViewById(R.id.swcGoToStyle);
        // Moving to the style page takes the caption from the input and clears the unit. A fixed
        // sensor shows its value rounded per "round_value_widget", with a plus sign only for type
        // 1 when "widget_need_plus" is on; type widgets show "ABC" and commands show no value.
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.hideKeyboard(SimpleWidgetConfigActivity.this);

                pageState = stepStyle;
                showStep();
                widgetCaption = widgetTextInput.getText().toString();
                setUnitText("");

                if (widgetMode == modeStatic)
                    widgetValue = AppUtils.formatRoundedValue(selectedItem.value, prefs.getString("round_value_widget", "0"), selectedItem.type == 1 && prefs.getBoolean("widget_need_plus", true));
                else if (widgetMode == modeNearby)
                    widgetValue = "ABC";
                else
                    widgetValue = "";
                // preview
                refreshPreview();
            }
        });

        Button btnBack = (Button) findViewById(R.id.swcBackToName);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageState = stepName;
                showStep();
            }
        });
        // Colors
        mainColorImage = (ImageView) findViewById(R.id.wcMainColorImg);
        textColorImage = (ImageView) findViewById(R.id.wcTextColorImg);
        borderColorImage = (ImageView) findViewById(R.id.wcBorderColorImg);

        // Each swatch opens the colour picker with the current colour. The request code decides
        // which field onActivityResult updates: 0 background, 1 text, 2 border, 3 off, 4 on.
        mainColorImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SimpleWidgetConfigActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", widgetBackColor);
                startActivityForResult(intent, 0);
            }
        });
        textColorImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SimpleWidgetConfigActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", widgetTextColor);
                startActivityForResult(intent, 1);
            }
        });
        borderColorImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SimpleWidgetConfigActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", widgetBorderColor);
                startActivityForResult(intent, 2);
            }
        });
        onColorImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SimpleWidgetConfigActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", onColor);
                startActivityForResult(intent, 4);
            }
        });
        offColorImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SimpleWidgetConfigActivity.this, ColorPickerActivity.class);
                intent.putExtra("color", offColor);
                startActivityForResult(intent, 3);
            }
        });

        // Apply Button
        Button btnConfirm = (Button) findViewById(R.id.swcApply);
        // Saves the widget into preferences for the current mode, notifies SimpleWidgetClass and
        // finishes with RESULT_OK. Stored times use 24-hour "HH:mm" when the app language is null,
        // "ru" or "uk", and "h:mm a" otherwise.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String currentLanguage = AppUtils.getAppLanguage(SimpleWidgetConfigActivity.this); // Язык приложения
                String timeFormat;
                if (currentLanguage == null || currentLanguage.equals("ru") || currentLanguage.equals("uk"))
                    timeFormat = "HH:mm";
                else
                    timeFormat = "h:mm a";
                if (widgetMode == modeStatic) {
                    // Nothing is stored unless a sensor with a non-zero id is selected; the code
                    // after the mode branches still sets RESULT_OK and finishes.
                    if (selectedItem != null && selectedItem.itemId != 0) { // id selected
                        try {
                            // The old entry is removed before the list is read again, so the
                            // appended entry is the only one with this id.
                            removeWidget(prefs, widgetId);
                            // add info in json
                            JSONArray jsonArray;
                            String data = prefs.getString("simple_widgets", "");
                            if (data.equals(""))
                                jsonArray = new JSONArray();
                            else
                                jsonArray = new JSONArray(data);

                            JSONObject output = new JSONObject();
                            output.put("id", widgetId);
                            output.put("sensor_id", selectedItem.itemId);
                            output.put("caption", widgetCaption);
                            output.put("type", selectedItem.type);
                            // The selected item is stored as JSON under "sli"; onCreate reads the
                            // same key back from the "sli" extra when the widget is edited.
                            output.put("sli", DeviceListParser.toJson(selectedItem));

                            output.put("value", AppUtils.formatRoundedValue(selectedItem.value, prefs.getString("round_value_widget", "0"),
                                    selectedItem.type == 1 && prefs.getBoolean("widget_need_plus", true)));
                            output.put("unit", selectedItem.unit);
                            output.put("time", AppUtils.formatTimestamp(selectedItem.time, timeFormat));
                            output.put("update_time", System.currentTimeMillis());
                            output.put("is_static", true);
                            output.put("trend", 0);
                            // Background and border are stored with the seek bar transparency
                            // folded into their alpha, e.g. progress 55 saves alpha 200; the text
                            // colour is stored as picked.
                            output.put("colorWidget", AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()));
                            output.put("colorBorder", AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()));
                            output.put("colorText", widgetTextColor);
                            output.put("kind", getKind());
                            jsonArray.put(output);
                            SharedPreferences.Editor ed = prefs.edit();
                            // Zeroing "last_widget_update" is what the update code reads to
                            // refresh all widgets.
                            ed.putLong("last_widget_update", 0); // for update widgets
                            ed.putString("simple_widgets", jsonArray.toString());
                            ed.apply();

                            // The broadcast carries action "new_widget" and the widget id to
                            // SimpleWidgetClass; if sending fails, the user sees a generic error
                            // toast, but the entry stays saved.
                            Intent intent = new Intent(view.getContext(), SimpleWidgetClass.class);
                            intent.setAction(newWidgetAction);
                            intent.putExtra("widgetId", widgetId);
                            PendingIntent sender = PendingIntent.getBroadcast(view.getContext(), 0, intent, 0);

                            try {
                                sender.send();
                                AppUtils.logMessage(logTag, "send NEW_WIDGET");
                            } catch (PendingIntent.CanceledException e) {
                                AppUtils.logMessage(logTag, "CanceledException when add widget by id");
                                AppUtils.showToast(SimpleWidgetConfigActivity.this, getResources().getString(R.string.reUnknown));
                            }
                        } catch (JSONException e) {
                            AppUtils.logMessage(logTag, "json error when add widget by id");
                        }
                    }
                } else if (widgetMode == modeNearby) { // byNearby options
                    try {
                        removeWidget(prefs, widgetId);
                        // add info in json
                        JSONArray jsonArray;
                        String data = prefs.getString("nearby_widgets", "");
                        if (data.equals(""))
                            jsonArray = new JSONArray();
                        else
                            jsonArray = new JSONArray(data);
                        JSONObject sc = new JSONObject();
                        sc.put("caption", widgetCaption);
                        sc.put("type", selectedItem.type);
                        sc.put("id", widgetId);
                        sc.put("sensor_id", 0);
                        sc.put("time", AppUtils.formatTimestamp(selectedItem.time, timeFormat));
                        sc.put("update_time", 0L);
                        sc.put("is_static", false);
                        sc.put("trend", 0);
                        sc.put("colorWidget", AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()));
                        sc.put("colorBorder", AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()));
                        sc.put("colorText", widgetTextColor);
                        sc.put("kind", getKind());
                        jsonArray.put(sc);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putLong("last_widget_update", 0); // for update widgets
                        ed.putString("nearby_widgets", jsonArray.toString());
                        ed.apply();

                        // The "new_nearby" broadcast carries no widget id.
                        Intent intent = new Intent(view.getContext(), SimpleWidgetClass.class);
                        intent.setAction(newNearbyAction);
                        PendingIntent sender = PendingIntent.getBroadcast(view.getContext(), 0, intent, 0);
                        sender.send();
                    } catch (JSONException e) {
                        AppUtils.logMessage(logTag, "json error in nearby widgets");
                    } catch (PendingIntent.CanceledException e) {
                        AppUtils.logMessage(logTag, "json error when add widget by type");
                    }
                } else { // by cmd
                    // Commands are accepted for any id of 0 or more. An id unknown to
                    // CommandHelper returns at once, without saving or finishing, so the screen
                    // stays open.
                    if (selectedItem != null && selectedItem.itemId >= 0) { // cmd selected
                        Command cm = CommandHelper.getCommandById(prefs, selectedItem.itemId);
                        if (cm == null)
                            return;
                        try {
                            removeWidget(prefs, widgetId);
                            // add info in json
                            JSONArray jsonArray;
                            String data = prefs.getString("simple_widgets", "");
                            if (data.equals(""))
                                jsonArray = new JSONArray();
                            else
                                jsonArray = new JSONArray(data);

                            JSONObject output = new JSONObject();
                            output.put("id", widgetId);
                            output.put("caption", widgetCaption);
                            // Only cmdType 1 links the widget to a sensor and stores its rounded
                            // value; other commands store sensor id 0 and an empty value.
                            if (cm.cmdType == 1)
                                output.put("sensor_id", cm.sensorId);
                            else
                                output.put("sensor_id", 0);
                            output.put("cmd_id", selectedItem.itemId);

                            // Command widgets are saved with type 10 in "simple_widgets", and the
                            // presence of "cmd_id" marks them as commands when loaded again.
                            output.put("type", 10);
                            output.put("sli", DeviceListParser.toJson(selectedItem));

                            if (cm.cmdType == 1)
                                output.put("value", AppUtils.formatRoundedValue(selectedItem.value, prefs.getString("round_value_widget", "0"), false));
                            else
                                output.put("value", "");
                            output.put("unit", "");
                            // selectedItem.time is in seconds, so it is multiplied by 1000 to get
                            // the milliseconds Date expects.
                            output.put("time", AppUtils.formatDate(new Date(selectedItem.time * 1000L), timeFormat));
                            output.put("update_time", System.currentTimeMillis());
                            output.put("is_static", true);
                            output.put("trend", 0);
                            output.put("colorWidget", AppUtils.withAlpha(widgetBackColor, 255 - widgetSeek.getProgress()));
                            output.put("colorBorder", AppUtils.withAlpha(widgetBorderColor, 255 - borderSeek.getProgress()));
                            output.put("colorText", widgetTextColor);
                            output.put("colorOff", offColor);
                            output.put("colorOn", onColor);
                            output.put("img_kind", imageKind);
                            output.put("kind", getKind());
                            jsonArray.put(output);
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putLong("last_widget_update", 0); // for update widgets
                            ed.putString("simple_widgets", jsonArray.toString());
                            ed.apply();

                            Intent intent = new Intent(view.getContext(), SimpleWidgetClass.class);
                            intent.setAction(newWidgetAction);
                            PendingIntent sender = PendingIntent.getBroadcast(view.getContext(), 0, intent, 0);

                            try {
                                sender.send();
                                AppUtils.logMessage(logTag, "send NEW_WIDGET");
                            } catch (PendingIntent.CanceledException e) {
                                AppUtils.logMessage(logTag, "CanceledException when add widget by id");
                                AppUtils.showToast(SimpleWidgetConfigActivity.this, getResources().getString(R.string.reUnknown));
                            }

                        } catch (JSONException e) {
                            AppUtils.logMessage(logTag, "json error when add cmd widget");
                        }
                    }
                }
                // Reached after every mode branch, whether or not an entry was written, except the
                // early return for an unknown command.
                pageState = stepName;

                AppUtils.logMessage(logTag, "add widget, id " + Integer.toString(widgetId));
                setResult(RESULT_OK, resultIntent);
                SharedPreferences.Editor ed = prefs.edit();
                // "loc_updated" is set true on every apply.
                ed.putBoolean("loc_updated", true);
                ed.apply();
                finish();
            }
        });

        // The seek bars must be assigned here, before the final refreshPreview, because the
        // preview runnables read their progress.
        widgetSeek = (SeekBar) findViewById(R.id.wcWidgetTransparent);
        borderSeek = (SeekBar) findViewById(R.id.wcBorderTransparent);

        if (savedWidget != null) {
            // Caption fallbacks in order: the saved caption, then the selected item's name, then
            // "abcdefg".
            String saveName = savedWidget.optString("caption", "abcdefg");
            if ((saveName == null || saveName.equals("")) && selectedItem.name != null && !selectedItem.name.equals(""))
                saveName =  selectedItem.name;
            if (saveName == null || saveName.equals(""))
                saveName = "abcdefg";
            widgetCaption = saveName;
            widgetTextInput.setText(saveName);
            widgetValue = savedWidget.optString("value", "ABC");
            widgetUnit = savedWidget.optString("unit", "");

            widgetBorderColor = savedWidget.optInt("colorBorder", Color.BLACK);
            widgetBackColor = savedWidget.optInt("colorWidget", Color.BLACK);
            widgetTextColor = savedWidget.optInt("colorText", Color.WHITE);
            imageKind = savedWidget.optInt("img_kind", 0);
            // A stored "transparency" sets both seek bars to the same value. Otherwise each bar
            // comes from the alpha of its stored colour, e.g. a background alpha of 200 gives
            // progress 55, which apply turns back into alpha 200.
            if (savedWidget.has("transparency")) {
                widgetSeek.setProgress(255 - savedWidget.optInt("transparency", 255));
                borderSeek.setProgress(255 - savedWidget.optInt("transparency", 255));
            } else {
                int alphaTail = AppUtils.getAlphaChannel(widgetBackColor);
                widgetSeek.setProgress(255 - alphaTail);
                int bAlphaTail = AppUtils.getAlphaChannel(widgetBorderColor);
                borderSeek.setProgress(255 - bAlphaTail);
            }

            // The colours are made opaque here because the seek bars now hold their alpha; keeping
            // it in both places would apply it twice when saving.
            widgetBorderColor = AppUtils.withAlpha(widgetBorderColor, 255);
            widgetBackColor = AppUtils.withAlpha(widgetBackColor, 255);

        } else {
            // A new widget starts fully opaque.
            widgetSeek.setProgress(0);
            borderSeek.setProgress(0);
        }
        // Fills the sensor list from MainActivity.allSensors when it has entries, copying each
        // item and keeping only those that pass the current type filter.
        if (MainActivity.allSensors != null && MainActivity.allSensors.size() != 0) { // use static array when may
            nearbyList.clear();
            for (int i=0; i<MainActivity.allSensors.size(); i++) {
                DeviceItem itm = DeviceListParser.copy(MainActivity.allSensors.get(i));
                if (nearbyTypeFilter < 0 || itm.type == nearbyTypeFilter)
                    nearbyList.add(itm);
            }
        }
        // Type mode lists types without trend; by-id and command modes start on the sensor list
        // with trend shown.
        if (widgetMode == modeNearby) { // modeNearby
            listAdapter = new MainListAdapter(this, typeList, 0);
            listAdapter.setShowTrend(false);
        } else { // static + cmd
            listAdapter = new MainListAdapter(this, nearbyList, 0);
            listAdapter.setShowTrend(true);
        }

        // The listeners are attached after the initial setProgress calls, so restoring the bars
        // above fires no callbacks and does not redraw.
        widgetSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 1500 ms after the thumb is released, the label goes back from the percentage to
                // its title.
                widgetSeek.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (backProgressLabel != null)
                            backProgressLabel.setText(R.string.wcStyleTransparent);
                    }
                }, 1500);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The label shows progress as a percentage of 255 with integer division, so
                // progress 128 shows 50.
                backProgressLabel.setText(Integer.toString(widgetSeek.getProgress() * 100 / 255));
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                refreshPreview();
                backProgressLabel.setText(Integer.toString(widgetSeek.getProgress() * 100 / 255));
            }
        });

        borderSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                borderSeek.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (borderProgressLabel != null)
                            borderProgressLabel.setText(R.string.wcStyleTransparent);
                    }
                }, 1500);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                borderProgressLabel.setText(Integer.toString(borderSeek.getProgress() * 100 / 255));
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                refreshPreview();
                borderProgressLabel.setText(Integer.toString(borderSeek.getProgress() * 100 / 255));
            }
        });

        itemList.setAdapter(listAdapter);

        // Receives local broadcasts with action "HttpSWCAActivity", the reply action given in
        // requestNearbySensors, and passes the "extra_result" payload to handleServerMessage. It
        // is created at the end of onCreate, so the onStart that follows can register it.
        resultReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("HttpSWCAActivity")) {
                    handleServerMessage(new ServerMessage(intent.getStringExtra("extra_result")));
                }
            }
        };

        refreshPreview();
        // Records the current time as the app's last active time through AppUtils.
        AppUtils.saveActiveTime(prefs);
    }

    /**
     * A reply of result type 3 replaces the sensor list with the nearby sensors that pass the type
     * filter, sorted by the user's preferences. Type 0 logs the error and shows it when it is not
     * empty; other types are ignored. A reply with an empty answer shows a toast only when it has
     * an error text.
     */
    private void handleServerMessage(ServerMessage record) {
        if (!record.answer.isEmpty()) {
            switch (record.resultType) {
                case 3:
                    AppUtils.logMessage(logTag, "wfSensorsNearby answer");
                    ScanBatch batch = DeviceListParser.parseNearby(record.answer);
                    // parseNearby returning null leaves the current list and adapter as they are.
                    if (batch != null) {
                        nearbyList.clear();
                        for (int i=0; i<batch.wifis.size(); i++) {
                            DeviceItem itm = DeviceListParser.copy(batch.wifis.get(i));
                            if (nearbyTypeFilter < 0 || itm.type == nearbyTypeFilter)
                                nearbyList.add(itm);
                        }

                        AppUtils.sortListByPreferences(nearbyList, prefs);

                        // A new adapter is created because the earlier one may be bound to
                        // typeList or commandList instead of nearbyList.
                        listAdapter = new MainListAdapter(this, nearbyList, 0);
                        listAdapter.setShowTrend(true);
                        itemList.setAdapter(listAdapter);
                    }
                    break;
                case 0:
                    AppUtils.logMessage(logTag, "error answer " + record.error);
                    if (!record.error.equals(""))
                        AppUtils.showToast(this, record.error);
                    break;
            }
        } else {
            if (!record.error.equals("")) {
                AppUtils.showToast(this, record.error);
                AppUtils.logMessage(logTag, "empty answer");
            }
        }
    }

    /**
     * Builds a "sensorsNearby" request with the device hash, app language and device limit. The
     * ServerMessage names "HttpSWCAActivity" as the reply action and 3 as the result type, which
     * is the case handleServerMessage handles.
     */
    private void requestNearbySensors() throws JSONException {
        AppUtils.logMessage(logTag, "rqSensorsNearby");

        JSONObject json = new JSONObject();
        json.put("cmd", "sensorsNearby");
        json.put("uuid", AppUtils.getUuidHash(this));
        json.put("api_key", "YOUR_API_KEY");
        json.put("lang", AppUtils.getAppLanguage(this));
        json.put("limit", AppUtils.getDeviceCountLimit(this));

        ServerMessage record = new ServerMessage(json.toString(), "HttpSWCAActivity",
                3, 0, 0L, "");

        // The request is sent only when ServerMessage produced non-empty request text.
        if (!record.request.isEmpty()) {
            RequestSender.sendRequest(this, record, false);
        }
    }

    /**
     * When MainActivity.allSensors has entries, the filtered and sorted copy is shown right away.
     * Execution then continues past that block, so a server request for nearby sensors is sent in
     * every case, and its reply replaces the list again.
     */
    private void loadNearbyList() {
        if (MainActivity.allSensors != null && MainActivity.allSensors.size() != 0) {
            nearbyList.clear();
            for (int i=0; i<MainActivity.allSensors.size(); i++) {
                DeviceItem itm = DeviceListParser.copy(MainActivity.allSensors.get(i));
                if (nearbyTypeFilter < 0 || itm.type == nearbyTypeFilter)
                    nearbyList.add(itm);
            }
            AppUtils.sortListByPreferences(nearbyList, prefs);
            listAdapter = new MainListAdapter(SimpleWidgetConfigActivity.this, nearbyList, 0);
            listAdapter.setShowTrend(false);
            itemList.setAdapter(listAdapter);
            AppUtils.logMessage(logTag, "near_list as source has " + Integer.toString(nearbyList.size()) + " items");

        }
        AppUtils.logMessage(logTag, "near_list empty");
        try {
            requestNearbySensors();
        } catch (JSONException e) {
            AppUtils.logMessage(logTag, "json error in rqSensorsNearby");
        }
    }

    /**
     * Shows the types from "sensorsTypes" that no type widget in "nearby_widgets" uses yet. For
     * example, types [1, 2, 3] with one type widget of type 2 show types 1 and 3. The "all types"
     * entry with type -1 is put first only when needShowAll is true and at least one free type
     * remains.
     */
    private void loadTypeList(SharedPreferences myPrefs, boolean needShowAll) {
        typeList.clear();
        String typesFromApi = myPrefs.getString("sensorsTypes", "");
        // With no stored types, typeList is emptied but the adapter is not replaced; the old
        // adapter then shows the emptied list.
        if (!typesFromApi.equals("")) {
            try {
                // Types come from myPrefs while existing type widgets come from the prefs field;
                // every caller shown passes that same field.
                String nearbyWidgetList = prefs.getString("nearby_widgets", "");
                JSONArray unfilledTypes = new JSONArray(typesFromApi);
                JSONArray nearbyWidgets, freeTypes;
                freeTypes = new JSONArray();
                if (nearbyWidgetList.equals("")) {
                    nearbyWidgets = new JSONArray();
                } else {
                    nearbyWidgets = new JSONArray(nearbyWidgetList);
                }
                for (int i = 0; i < unfilledTypes.length(); i++) {
                    boolean find = true;
                    // A type counts as used when any type widget has that type, so each type can
                    // back at most one type widget.
                    for (int k = 0; k < nearbyWidgets.length(); k++) {
                        if (nearbyWidgets.getJSONObject(k).getInt("type") == unfilledTypes.getJSONObject(i).getInt("type")) {
                            find = false;
                        }
                    }
                    if (find) {
                        freeTypes.put(unfilledTypes.getJSONObject(i));
                    }
                }
                if (freeTypes.length() > 0) {
                    if (needShowAll) {
                        DeviceItem allTypesItem = new DeviceItem(2);
                        allTypesItem.name = getResources().getString(R.string.swcAllTypes);
                        allTypesItem.type = -1;
                        allTypesItem.unit = "";
                        allTypesItem.time = System.currentTimeMillis() / 1000L;
                        allTypesItem.address = "";
                        typeList.add(allTypesItem);
                    }
                    for (int i = 0; i < freeTypes.length(); i++) {
                        JSONObject typ = freeTypes.getJSONObject(i);
                        DeviceItem itm = new DeviceItem(2);
                        itm.name = typ.getString("name");
                        itm.type = typ.getInt("type");
                        itm.unit = typ.getString("unit");
                        itm.time = System.currentTimeMillis() / 1000L;
                        itm.address = "";
                        typeList.add(itm);
                    }
                    AppUtils.logMessage(logTag, "type_list as source has " + Integer.toString(typeList.size()) + " items");
                } else {
                    AppUtils.logMessage(logTag, "type_list empty");
                }

                // The adapter is replaced even when the list is empty, so the list view never
                // keeps rows from the previous mode.
                listAdapter = new MainListAdapter(SimpleWidgetConfigActivity.this, typeList, 0);
                listAdapter.setShowTrend(false);
                itemList.setAdapter(listAdapter);
            } catch (JSONException e) {
                AppUtils.logMessage(logTag, "json error on get nearby widgets");
            }
        }
    }

    /**
     * Replaces commandList with a new list from CommandHelper and binds it with adapter style 4;
     * the clear() only empties the list being thrown away.
     */
    private void loadCommandList(SharedPreferences prefs) {
        commandList.clear();
        commandList = CommandHelper.getAllSensorItems(prefs);
        AppUtils.logMessage(logTag, "cmd_list as source has " + Integer.toString(commandList.size()) + " items");
        listAdapter = new MainListAdapter(SimpleWidgetConfigActivity.this, commandList, 4);
        listAdapter.setShowTrend(false);
        itemList.setAdapter(listAdapter);
    }

    /**
     * The up arrow uses the same page logic as the back key, and the item counts as handled even
     * when goBack only changed the page.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Steps one page back and returns true only when the screen should close. Cases 0 to 4 are
     * stepHome, stepTypes, stepName, stepStyle and stepSelectId. From home the result is cancelled
     * and the page set to stepName before finishing. Any other page value returns true without
     * closing, so onBackPressed lets the system handle back.
     */
    private boolean goBack() {
        switch (pageState) {
            case 0:
                pageState = 2;
                AppUtils.logMessage(logTag, "cancel widget, id " + Integer.toString(widgetId));
                setResult(RESULT_CANCELED, resultIntent);
                finish();
                return true;
            case 1:
                // In by-id mode the sensor list returns to the type list with the "all types"
                // entry; other modes return to the home page.
                if (widgetMode == modeStatic) {
                    pageState = stepSelectId;
                    titleView.setText(R.string.swcStartTitleType);
                    loadTypeList(prefs, true);
                } else {
                    pageState = stepHome;
                }
                showStep();
                return false;
            case 2:
                // Editors opened from a widget start on the name page, so back from there cancels
                // and closes instead of showing a list.
                if (fromWidget) {
                    AppUtils.logMessage(logTag, "cancel widget, id " + Integer.toString(widgetId));
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return true;
                } else {
                    // The title names the sensor list in by-id mode and the type list otherwise,
                    // matching the list shown on stepTypes.
                    if (widgetMode == modeStatic)
                        titleView.setText(R.string.swcStartTitle);
                    else
                        titleView.setText(R.string.swcStartTitleType);
                    pageState = stepTypes;
                    showStep();
                }
                return false;
            case 3:
                pageState = stepName;
                showStep();
                return false;
            case 4:
                pageState = stepHome;
                showStep();
                return false;
            default:
                return true;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when goBack returns true.
        if (goBack())
            super.onBackPressed();
    }

    @Override
    protected void onStart() {
        // The receiver is registered only while the activity is started, so server replies that
        // arrive while it is stopped are not delivered to it.
        if (resultReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("HttpSWCAActivity");
            LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        }
        super.onStop();
    }

}
