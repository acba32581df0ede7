/*
 * Runs a full-screen viewer for the timed snapshot images of one device chosen from the launch
 * extras. The user steps older or newer by swiping, by tapping the side images or with a
 * two-second slideshow, and the controls hide after 3.5 idle seconds. Pages of up to 50 snapshots
 * come from webcamImages requests handed to RequestSender. Replies come back as local broadcasts
 * with action HttpMapsActivity, received only between onStart and onStop, and handleResponse
 * merges them into the shared snapshots list sorted by time. currentTime is the cursor every find
 * method compares against, and showSnapshot both moves it and prefetches or requests the neighbour
 * in the direction of travel. playState 0 is paused, 1 is a running slideshow and 2 is the mode
 * for ids above 1000000 or below zero, where the play button opens a URL or reloads instead.
 */
package com.velberex.narodmon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebcamNewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance; onCreate clears it. After each server reply it is
     * sorted ascending by time, so findNewerSnapshot scans from the front and findOlderSnapshot
     * from the back.
     */
    private static final List<TimedValue> snapshots = new ArrayList<>();
    /**
     * Built from the launch extras; index picks the entry being viewed, whose status becomes
     * webcamId and whose timestamp seeds currentTime.
     */
    private static final List<Measurement> measurements = new ArrayList<>();
    private final int baseValue = 1;
    /**
     * Records whether updateControls or hideControls ran last; toggleControls and refreshControls
     * branch on it.
     */
    private boolean controlsVisible = true;
    /**
     * Direction hints set just before showSnapshot so it knows which neighbour to prefetch; for
     * ids from 1 to 999999 showSnapshot clears both after use.
     */
    private boolean movingNewer = false;
    private boolean movingOlder = false;
    private FloatingActionButton shareFab;
    private FloatingActionButton calendarFab;
    private FloatingActionButton backFab;
    private FloatingActionButton prevFab;
    private FloatingActionButton nextFab;
    private FloatingActionButton saveFab;
    private FloatingActionButton playPauseFab;
    private ImageView imageView;
    private ImageView rightImage;
    private ImageView leftImage;
    private TextView captionView;
    private TextView timeView;
    private TextView travelView;
    private BitmapDrawable loadingDrawable;
    private BitmapDrawable errorDrawable;
    /**
     * playState is 0, 1 or 2 as described above; direction 1 means the slideshow steps older and 0
     * newer; index points into measurements.
     */
    private int webcamId, playState, direction, index;
    /**
     * url is opened by the play button in mode 2; timeText holds the last formatted time and is
     * passed along when saving.
     */
    private String url, title, distanceUnit, timeText;
    /**
     * currentTime is in seconds, matching snapshot times and the divided clock values; lastNavTime
     * is in milliseconds for the 800 ms step debounce.
     */
    private long currentTime, lastNavTime = 0;
    /**
     * Stays 0 when the width cannot be read, and then the width field is left out of requests.
     */
    private int screenWidth = 0;
    private CountDownTimer slideTimer, hideTimer;
    private String dateFormat;
    private BroadcastReceiver resultReceiver;
    private GestureDetector gestureDetector;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the DateTimePickerActivity launched by the calendar button. Any field
        // the picker leaves at -1 keeps the current date's value.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Calendar date = Calendar.getInstance();
                    int tmp = data.getIntExtra("YEAR", -1);
                    if (tmp >= 0) date.set(Calendar.YEAR, tmp);
                    tmp = data.getIntExtra("MONTH", -1);
                    if (tmp >= 0) date.set(Calendar.MONTH, tmp);
                    tmp = data.getIntExtra("DAY", -1);
                    if (tmp >= 0) date.set(Calendar.DAY_OF_MONTH, tmp);
                    tmp = data.getIntExtra("HOUR", -1);
                    if (tmp >= 0) date.set(Calendar.HOUR_OF_DAY, tmp);
                    tmp = data.getIntExtra("MINUTE", -1);
                    if (tmp >= 0) date.set(Calendar.MINUTE, tmp);
                    // Seconds are zeroed and then 10 seconds subtracted, so picking 14:30 requests
                    // snapshots since 14:29:50.
                    date.set(Calendar.SECOND, 0);
                    date.add(Calendar.SECOND, -10);
                    // Old snapshots are dropped and the cursor reset before the new page is
                    // requested, so only the reply's snapshots remain to navigate.
                    snapshots.clear();
                    currentTime = 0;
                    // Mode 2 is handed to ServerMessage along with result type 20; handleResponse
                    // moves the cursor to the earliest loaded snapshot when a reply carries
                    // errorNumber 2.
                    fetchSince(webcamId, date.getTimeInMillis() / 1000, 2);
                }
            }
        }
        // A result for request code 1 that is not RESULT_OK closes the viewer.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the storage permission request made in saveImage. A grant continues
        // straight into saveBitmap; a denial or an empty result array only logs and shows a toast.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveBitmap();
            } else {
                AppUtils.logMessage("WebcamNewActivity", "permission denied");
                AppUtils.showToast(WebcamNewActivity.this, "PERMISSION DENIED");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // State 0 starts the slideshow and state 1 stops it. In state 2, ids above 1000000
            // open url in a browser, while other ids drop Picasso's cached copy of the current
            // image and load it again with the placeholder.
            case R.id.nwPlayPauseFab:
                if (playState == 0) {
                    playState = 1;
                    slideTimer.start();
                } else if (playState == 1) {
                    playState = 0;
                    slideTimer.cancel();
                } else {
                    if (webcamId > 1000000) {
                        // Only a non-empty url containing "http" is opened; if no activity can
                        // start it, the failure is logged and shown as a toast.
                        if (!url.equals("") && url.contains("http"))
                            try {
                                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browseIntent);
                            } catch (Exception ex) {
                                AppUtils.logMessage("WebcamNewActivity", "exception then open in browser");
                                AppUtils.showToast(WebcamNewActivity.this, "WWW error");
                            }
                    } else {
                        TimedValue tv = findCurrentSnapshot();
                        if (tv != null) {
                            // Invalidating first forces a real download instead of redrawing the
                            // cached image.
                            Picasso.get().invalidate(tv.value);
                            showSnapshot(tv, true);
                        }
                    }
                }
                AppUtils.vibrateShort(this);
                updateControls(true);
                break;
            case R.id.nwBackFab:
                onBackPressed();
                break;
            case R.id.nwShareFab:
                if (imageView != null) {
                    // Takes the bitmap shown on screen and shares it with a link built from the
                    // spTrackWhereSummary string and the id prefixed with a dash; an empty bitmap
                    // is not shared.
                    Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
                        Resources r = getResources();
                        String url = "https://" + r.getString(R.string.spTrackWhereSummary) + "/-" + webcamId;
                        ShareHelper.shareBitmap(this, bitmap, title, url);
                    }
                }
                AppUtils.vibrateShort(this);
                updateControls(true);
                break;
            case R.id.nwSaveFab:
                saveImage();
                AppUtils.vibrateShort(this);
                updateControls(true);
                break;
            // The arrows only set the direction and start the slideshow; cancelling first makes a
            // countdown already running restart its full 2 seconds.
            case R.id.nwNextFab:
                direction = 0;
                playState = 1;
                slideTimer.cancel();
                slideTimer.start();
                AppUtils.vibrateShort(this);
                updateControls(true);
                break;
            case R.id.nwPrevFab:
                direction = 1;
                playState = 1;
                slideTimer.cancel();
                slideTimer.start();
                AppUtils.vibrateShort(this);
                updateControls(true);
                break;
            // The side images step once, subject to the 800 ms debounce in showOlder and
            // showNewer.
            case R.id.nwLeftImg:
                showOlder();
                updateControls(true);
                break;
            case R.id.nwRightImg:
                showNewer();
                updateControls(true);
                break;
            case R.id.nwCalendar:
                AppUtils.vibrateShort(this);
                // The picked date comes back through onActivityResult with request code 0.
                startActivityForResult(new Intent(this, DateTimePickerActivity.class), 0);
                break;
        }
    }

    /**
     * Cancelling hideTimer stops a pending countdown from firing on controls already hidden;
     * timeView and the image stay on screen.
     */
    private void hideControls() {
        hideTimer.cancel();
        shareFab.setVisibility(View.GONE);
        saveFab.setVisibility(View.GONE);
        nextFab.setVisibility(View.GONE);
        playPauseFab.setVisibility(View.GONE);
        prevFab.setVisibility(View.GONE);
        backFab.setVisibility(View.GONE);
        leftImage.setVisibility(View.GONE);
        rightImage.setVisibility(View.GONE);
        calendarFab.setVisibility(View.GONE);
        travelView.setVisibility(View.GONE);
        captionView.setVisibility(View.GONE);
        controlsVisible = false;
    }

    /**
     * Always shows share, save, back and caption, then picks the other controls by playState and
     * id range. With extendPanel the 3.5-second hide countdown restarts; refreshControls passes
     * false so passive refreshes do not keep the panel open longer.
     */
    private void updateControls(boolean extendPanel) {
        if (extendPanel) {
            hideTimer.cancel();
            hideTimer.start();
        }

        shareFab.setVisibility(View.VISIBLE);
        saveFab.setVisibility(View.VISIBLE);
        backFab.setVisibility(View.VISIBLE);
        captionView.setVisibility(View.VISIBLE);
        // The travelView label appears only for ids above 1000000.
        if (webcamId > 1000000) {
            travelView.setVisibility(View.VISIBLE);
        } else {
            travelView.setVisibility(View.GONE);
        }

        switch (playState) {
            case 0:
            case 2:
                // In states 0 and 2, ids from 1 to 999999 get the calendar and step controls, and
                // the next arrow shows only when a snapshot newer than currentTime is loaded. All
                // other ids get the play button instead, with the renew icon for negative ids and
                // the globe icon otherwise, including id 1000000 itself.
                if (webcamId < 1000000 && webcamId > 0) {
                    calendarFab.setVisibility(View.VISIBLE);
                    if (hasNewer()) {
                        nextFab.setVisibility(View.VISIBLE);
                        rightImage.setVisibility(View.VISIBLE);
                    } else {
                        nextFab.setVisibility(View.GONE);
                        rightImage.setVisibility(View.GONE);
                    }
                    // isWebcam repeats the id range test, so here the previous arrow shows
                    // whenever measurements is non-empty, even with no older snapshot loaded,
                    // because showOlder then requests one.
                    if (isWebcam()) {
                        prevFab.setVisibility(View.VISIBLE);
                        leftImage.setVisibility(View.VISIBLE);
                    } else {
                        prevFab.setVisibility(View.GONE);
                        leftImage.setVisibility(View.GONE);
                    }
                    playPauseFab.setVisibility(View.GONE);
                } else {
                    calendarFab.setVisibility(View.GONE);
                    if (webcamId < 0) {
                        playPauseFab.setImageResource(R.drawable.ic_autorenew_white_24dp);
                    } else {
                        playPauseFab.setImageResource(R.drawable.ic_public_white_24dp);
                    }
                    playPauseFab.setVisibility(View.VISIBLE);
                    nextFab.setVisibility(View.GONE);
                    prevFab.setVisibility(View.GONE);
                    leftImage.setVisibility(View.GONE);
                    rightImage.setVisibility(View.GONE);
                }
                break;
            // While playing, the step controls are hidden and the button shows the pause icon;
            // calendar visibility is left as it was.
            case 1:
                prevFab.setVisibility(View.GONE);
                nextFab.setVisibility(View.GONE);
                leftImage.setVisibility(View.GONE);
                rightImage.setVisibility(View.GONE);

                playPauseFab.setImageResource(R.drawable.ic_pause_white_24dp);
                playPauseFab.setVisibility(View.VISIBLE);

                break;
        }

        controlsVisible = true;
    }

    /**
     * Tapping while the controls are hidden also pauses a running slideshow before showing them,
     * so the panel does not appear over moving slides.
     */
    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            if (playState == 1) {
                slideTimer.cancel();
                playState = 0;
            }
            updateControls(true);
        }
    }

    /**
     * lastNavTime is shared with showNewer, so a swipe and a tap within 800 ms count as one step.
     * When nothing older is loaded, the server is asked for a page ending at currentTime, and the
     * reply is merged and the current snapshot drawn again.
     */
    private void showOlder() {
        long now = System.currentTimeMillis();
        if (now - lastNavTime > 800) {
            lastNavTime = now;
        } else return;

        TimedValue tv = findOlderSnapshot();
        if (tv != null) {
            movingOlder = true;
            movingNewer = false;
            showSnapshot(tv, false);
        } else {
            fetchLatest(webcamId, currentTime);
        }
    }

    /**
     * Unlike showOlder, no request is made when nothing newer is loaded; showSnapshot already asks
     * for newer pages while moving newer.
     */
    private void showNewer() {
        long now = System.currentTimeMillis();
        if (now - lastNavTime > 800) {
            lastNavTime = now;
        } else return;

        TimedValue tv = findNewerSnapshot();

        if (tv != null) {
            movingOlder = false;
            movingNewer = true;
            showSnapshot(tv, false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.applyTheme(this, false);

        // Until the terms are accepted, the privacy policy screen opens in portrait and this
        // activity finishes.
        boolean isAgree = PreferenceManager.getDefaultSharedPreferences(this)
                                           .getBoolean("user_agree_with_terms_and_policy", false);
        if (!isAgree) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            startActivity(new Intent(WebcamNewActivity.this, PrivacyPolicy.class));
            this.finish();
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.hide();

        setContentView(R.layout.activity_webcam_new);

        // dateFormat first holds the language code and is then replaced by a pattern: day-first
        // 24-hour for ru and uk, month-first 12-hour otherwise.
        dateFormat = AppUtils.getAppLanguage(this);
        distanceUnit = getResources().getString(R.string.kilometer);

        if (dateFormat.equals("ru") || dateFormat.equals("uk")) {
            dateFormat = "dd.MM.yyyy HH:mm";
        } else {
            dateFormat = "MM/dd/yyyy h:mm a";
        }

        try {
            // Uses the system display width, which is sent with every snapshot request; on failure
            // it stays 0.
            screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        } catch (Exception ex) {
            AppUtils.logMessage("WebcamNewActivity", "cant get screen width");
        }

        // Both drawables are white icons framed on black 16:9 bitmaps, so loading and error states
        // fill the image area in a similar shape.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        errorDrawable = new BitmapDrawable(getResources(),
                                           createFramedBitmap(this, R.drawable.ic_error_outline, paint));
        loadingDrawable = new BitmapDrawable(getResources(),
                                             createFramedBitmap(this, R.drawable.ic_file_download, paint));
        imageView = (ImageView) findViewById(R.id.nwImage);
        playPauseFab = (FloatingActionButton) findViewById(R.id.nwPlayPauseFab);
        nextFab = (FloatingActionButton) findViewById(R.id.nwNextFab);
        prevFab = (FloatingActionButton) findViewById(R.id.nwPrevFab);
        saveFab = (FloatingActionButton) findViewById(R.id.nwSaveFab);
        shareFab = (FloatingActionButton) findViewById(R.id.nwShareFab);
        backFab = (FloatingActionButton) findViewById(R.id.nwBackFab);
        calendarFab = (FloatingActionButton) findViewById(R.id.nwCalendar);
        timeView = (TextView) findViewById(R.id.nwTime);
        captionView = (TextView) findViewById(R.id.nwCaption);
        travelView = (TextView) findViewById(R.id.nwWebcamTravel);

        leftImage = (ImageView) findViewById(R.id.nwLeftImg);
        rightImage = (ImageView) findViewById(R.id.nwRightImg);

        playPauseFab.setOnClickListener(this);
        nextFab.setOnClickListener(this);
        prevFab.setOnClickListener(this);
        saveFab.setOnClickListener(this);
        shareFab.setOnClickListener(this);
        backFab.setOnClickListener(this);
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        calendarFab.setOnClickListener(this);

        gestureDetector = new GestureDetector(this, new GestureListener());
        // Every touch on the image goes to the GestureDetector: a single tap toggles the controls
        // and a horizontal fling steps.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // With an "sl" extra, a JSON device list is parsed and "id" gives the selected position.
        // Otherwise a single entry is built from the i, s, p, t and d extras, with t defaulting to
        // the current time in seconds and d to -1.
        Bundle bundle = getIntent().getExtras();
        snapshots.clear();
        currentTime = 0;
        measurements.clear();
        if (bundle != null) {
            if (bundle.containsKey("sl")) {
                List<DeviceItem> list =
                        DeviceListParser.listFromJson(bundle.getString("sl"));

                measurements.clear();
                for (DeviceItem device : list) {
                    Measurement m = new Measurement(device, 0);
                    measurements.add(m);
                }

                index = bundle.getInt("id", 0);
                int size = measurements.size();
                // Clamps the position into range, so id 7 on a list of 5 becomes 4 and an empty
                // list gives 0.
                if (index >= size) {
                    index = size - 1;
                    if (index < 0) index = 0;
                }
            } else {
                measurements.clear();
                Measurement m = new Measurement(0, bundle.getInt("i", 0), bundle.getString("s", ""),
                                                bundle.getString("p", ""), bundle.getLong("t", System.currentTimeMillis() / 1000),
                                                bundle.getDouble("d", -1));
                measurements.add(m);
                index = 0;
            }

            // The id range decides url: above 1000000 a timelapse URL built from the id, below
            // zero the entry's place, otherwise empty.
            webcamId = measurements.get(index).status;
            title = measurements.get(index).name;
            if (webcamId > 1000000) {
                buildTimelapseUrl(webcamId);
            } else if (webcamId < 0) {
                url = measurements.get(index).place;
            } else url = "";
        }

        // Server replies arrive as JSON in the extra_result string; broadcasts with any other
        // action are ignored.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action == null)
                    return;

                if (action.equals("HttpMapsActivity")) {
                    ServerMessage rec = new ServerMessage(intent.getStringExtra("extra_result"));
                    handleResponse(rec);
                }
            }
        };

        // slideshow step: shows the next snapshot in the chosen direction
        slideTimer = new CountDownTimer(2000, 2000) {
            @Override
            public void onTick(long l) {}

            // The timer fires once after 2 seconds. showSnapshot's image callbacks restart it, so
            // the next step counts from when the image finished loading rather than from when it
            // was requested.
            @Override
            public void onFinish() {
                TimedValue tv;

                if (direction == 1) {
                    tv = findOlderSnapshot();
                } else {
                    tv = findNewerSnapshot();
                }

                // The direction flags are set even when nothing was found, so the page requested
                // at the older end is handled as moving older.
                movingOlder = direction == 1;
                movingNewer = !movingOlder;

                if (tv != null) {
                    showSnapshot(tv, false);
                } else {
                    // At the older end of the loaded list the next page is requested and the
                    // slideshow keeps waiting; at the newer end it stops and the controls come
                    // back.
                    if (movingOlder) {
                        fetchLatest(webcamId, currentTime);
                    } else {
                        playState = 0;
                        updateControls(true);
                    }
                }
            }
        };

        // hides the controls after a period without interaction
        hideTimer = new CountDownTimer(3500, 3500) {
            @Override
            public void onTick(long l) {}

            // Restarted by each updateControls(true), so the controls hide 3.5 seconds after the
            // last interaction.
            @Override
            public void onFinish() {
                hideControls();
            }
        };
    }

    /**
     * The order matters: controls are shown, the cursor is initialised, playState is reset, which
     * stops any slideshow, and only then is the current snapshot drawn. If the cursor matches no
     * loaded snapshot, the earliest loaded one is shown instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateControls(true);
        boolean isTimeChanged = initCurrentTime();
        updatePlayState();

        refreshControls();
        TimedValue tv = findCurrentSnapshot();
        if (tv != null) {
            // isTimeChanged is true only when the cursor was just seeded, and then the loading
            // placeholder is shown while the image arrives.
            showSnapshot(tv, isTimeChanged);
        } else if (snapshots.size() > 0) {
            currentTime = earliestTime();
            tv = findCurrentSnapshot();
            if (tv != null) {
                showSnapshot(tv, true);
            }
        }
    }

    private void refreshControls() {
        if (controlsVisible)
            updateControls(false);
    }

    /**
     * Runs on every resume, so a slideshow never survives a pause; ids outside 0 to 1000000 always
     * go to mode 2.
     */
    private void updatePlayState() {
        if (webcamId > 1000000 || webcamId < 0) {
            playState = 2;
        } else {
            playState = 0;
        }

        slideTimer.cancel();
    }

    /**
     * Only result type 20 is parsed. Each element of "images" supplies a time and an image URL;
     * entries whose time is already loaded are skipped and the list is then sorted. errorNumber 1
     * jumps to the newest snapshot, 2 to the oldest, and any other value keeps the cursor; if the
     * cursor matches nothing, a running slideshow stops. Any non-empty error text is shown as a
     * toast whatever the type.
     */
    private void handleResponse(ServerMessage rec) {
        JSONObject jObject;
        int resultType = rec.resultType;

        TimedValue tv;

        if (resultType == 20) {
            try {
                jObject = new JSONObject(rec.answer);
                JSONArray jArray = jObject.getJSONArray("images");

                if (jArray.length() > 0) {
                    JSONObject obj;

                    // For example, reply times 100, 300 and 200 with 200 already loaded add only
                    // 100 and 300, and sorting gives 100, 200, 300.
                    for (int i = 0; i < jArray.length(); i++) {
                        obj = jArray.getJSONObject(i);
                        tv = new TimedValue();

                        tv.time = obj.getLong("time");
                        tv.value = obj.getString("image");

                        addSnapshot(tv);
                    }

                    sortSnapshots();


                    if (rec.errorNumber == 1) {
                        currentTime = latestTime();
                        movingNewer = false;
                        movingOlder = true;
                    }

                    if (rec.errorNumber == 2) {
                        currentTime = earliestTime();
                        movingNewer = true;
                        movingOlder = false;
                    }

                    tv = findCurrentSnapshot();
                    if (tv != null) {
                        showSnapshot(tv, false);
                    } else {
                        if (playState == 1) {
                            playState = 0;
                            slideTimer.cancel();
                        }
                    }

                    refreshControls();
                } else {
                    // An empty page shows a toast and stops the slideshow, which covers reaching
                    // the end of the available history.
                    AppUtils.showToast(this, getResources().getString(R.string.wpToastNoImages));
                    if (playState == 1) {
                        playState = 0;
                        slideTimer.cancel();
                    }
                }
            } catch (JSONException ex) {
                // A missing or malformed field aborts the whole page, though entries parsed before
                // the failure have already been added.
                AppUtils.showToast(this, "Server error");
                if (playState == 1) {
                    playState = 0;
                    slideTimer.cancel();
                }
            }
        }

        if (!rec.error.isEmpty()) {
            AppUtils.showToast(this, rec.error);
        }
    }

    /**
     * Linear scan by time only: the first snapshot with a given time is kept, and a later one with
     * the same time but a different URL is ignored.
     */
    private void addSnapshot(TimedValue tv) {
        boolean needAdd = true;

        for (TimedValue bsp : snapshots) {
            if (bsp.time == tv.time) {
                needAdd = false;
                break;
            }
        }
        if (needAdd) {
            snapshots.add(tv);
        }
    }

    /**
     * Returns 0 when no snapshots are loaded.
     */
    private long latestTime() {
        long latest = 0;
        for (TimedValue snap : snapshots) {
            if (snap.time > latest) latest = snap.time;
        }
        return latest;
    }

    /**
     * Starts from the current time in seconds, so an empty list returns now and a snapshot is only
     * chosen if it is older than now.
     */
    private long earliestTime() {
        long earliest = System.currentTimeMillis() / 1000;
        for (TimedValue snap : snapshots) {
            if (snap.time < earliest) earliest = snap.time;
        }
        return earliest;
    }

    /**
     * Without write permission, from Lollipop on a non-cancelable dialog explains the need before
     * requesting with code 1, while older versions request directly. Either way saving continues
     * in onRequestPermissionsResult after a grant.
     */
    private void saveImage() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
               ) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                AlertDialog.Builder builder = new AlertDialog.Builder(WebcamNewActivity.this);
                builder.setTitle(R.string.ReqWriteStorageTitle);
                builder.setMessage(R.string.ReqWriteStorage);
                builder.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(WebcamNewActivity.this, new String[]{Manifest.permission
                                                                         .WRITE_EXTERNAL_STORAGE}, 1);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                try {
                    builder.show();
                } catch (Exception ex) {
                    AppUtils.logMessage("WebcamNewActivity", "error show permission dialog");
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            saveBitmap();
        }
    }

    /**
     * Users without the "vip" preference get the image saved with a watermark from
     * ShareHelper.addWatermark; the title and displayed time are passed along. A missing drawable
     * shows saveCompleteFail, while a zero-sized bitmap is silently skipped.
     */
    private void saveBitmap() {
        if (imageView != null && ((imageView.getDrawable()) != null)) {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
                SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (userPrefs.getBoolean("vip", false)) {
                    ShareHelper.saveBitmap(this, bitmap, title, timeText);
                } else {
                    ShareHelper.saveBitmap(this, ShareHelper.addWatermark(this, bitmap), title, timeText);
                }
            }
        } else {
            AppUtils.logMessage("WebcamNewActivity", "image error on saving");
            AppUtils.showToast(this, getResources().getString(R.string.saveCompleteFail));
        }
    }

    // draws the icon centered on a black 16:9 background
    private Bitmap createFramedBitmap(Context c, int image, Paint paint) {
        Bitmap icon = BitmapFactory
                .decodeResource(c.getResources(), image);
        // The frame height is three icon widths and the width is 16/9 of that: a 48-pixel icon
        // gives 256 by 144, and if the icon is square it is drawn at offset 104, 48 to sit
        // centered. ARGB_4444 uses half the memory of ARGB_8888.
        final int margin = 3;
        Bitmap framedIcon = Bitmap.createBitmap((icon.getWidth() * margin) * 16 / 9,
                                                icon.getWidth() * margin, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(framedIcon);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(icon, (framedIcon.getWidth() - icon.getWidth()) / 2,
                          (framedIcon.getHeight() - icon.getHeight()) / 2, paint);
        return framedIcon;
    }

    /**
     * With two or more snapshots the cursor must match a snapshot time exactly. With exactly one,
     * that one is returned whatever its time. With none, a value is built from the selected
     * entry's timestamp and place, so place is loaded as the image before any reply arrives.
     * Returns null only on a miss among two or more snapshots, or when nothing is loaded at all.
     */
    private TimedValue findCurrentSnapshot() {
        if (snapshots.size() > 1) {
            for (TimedValue tv : snapshots) {
                if (tv.time == currentTime) {
                    return tv;
                }
            }
        } else {
            if (snapshots.size() == 1) {
                return snapshots.get(0);
            } else {
                if (measurements.size() > 0) {
                    TimedValue tv = new TimedValue();
                    tv.time = measurements.get(index).timestamp;
                    tv.value = measurements.get(index).place;
                    return tv;
                }
            }
        }
        return null;
    }

    /**
     * True when any loaded snapshot is later than the cursor; always false while measurements is
     * empty.
     */
    private boolean hasNewer() {
        if (measurements.size() > 0) {
            for (int i = 0; i < snapshots.size(); ++i) {
                if (snapshots.get(i).time > currentTime) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isWebcam() {
        if (measurements.size() > 0) {
            return webcamId > 0 && webcamId < 1000000;
        }
        return false;
    }

    /**
     * Because the list is sorted ascending, the first hit is the nearest newer one: with times
     * 100, 200, 300 and cursor 200 it returns 300.
     */
    private TimedValue findNewerSnapshot() {
        if (measurements.size() > 0) {
            for (int i = 0; i < snapshots.size(); ++i) {
                TimedValue tv = snapshots.get(i);
                if (tv.time > currentTime) {
                    return tv;
                }
            }
        }
        return null;
    }

    /**
     * Scanning from the back gives the nearest older one: cursor 200 returns 100, and cursor 50
     * returns null.
     */
    private TimedValue findOlderSnapshot() {
        if (measurements.size() > 0) {
            for (int i = snapshots.size() - 1; i > -1; --i) {
                TimedValue tv = snapshots.get(i);
                if (tv.time < currentTime) {
                    return tv;
                }
            }
        }
        return null;
    }

    /**
     * withTimer only chooses whether the loading placeholder appears. Both callbacks restart the
     * slideshow timer while playing, so a failed image still advances. Negative ids set the cursor
     * to the current time instead of the snapshot time, and the caption adds the distance when the
     * show_dist preference is on and the value is not negative.
     */
    private void showSnapshot(TimedValue tv, boolean withTimer) {
        if (withTimer) {
            Picasso.get()
             .load(tv.value)
             .error(errorDrawable)
             .placeholder(loadingDrawable)
             .noFade()
             .into(imageView, new Callback() {
                 @Override
                 public void onSuccess() {
                     if (playState == 1) {
                         slideTimer.start();
                     }
                 }

                 @Override
                 public void onError(Exception ex) {
                     if (playState == 1) {
                         slideTimer.start();
                     }
                 }
             });
        } else {
            Picasso.get()
             .load(tv.value)
             .error(errorDrawable)
             .noPlaceholder()
             .noFade()
             .into(imageView, new Callback() {
                 @Override
                 public void onSuccess() {
                     if (playState == 1) {
                         slideTimer.start();
                     }
                 }

                 @Override
                 public void onError(Exception ex) {
                     if (playState == 1) {
                         slideTimer.start();
                     }
                 }
             });
        }
        long nowTime = System.currentTimeMillis() / 1000;
        if (webcamId < 0) {
            currentTime = nowTime;
        } else {
            currentTime = tv.time;
        }
        timeText = AppUtils.formatTimestamp(currentTime, dateFormat);
        timeView.setText(timeText);
        double value;

        value = measurements.size() > index ? measurements.get(index).value : -1;
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_dist", true)
            && value >= 0) {
            String dist = title + "; " + AppUtils.formatValueWithUnit(distanceUnit,
                                                                        measurements.get(index).value);

            captionView.setText(dist);
        } else captionView.setText(title);

        // For ids from 1 to 999999, unless moving strictly newer, the nearest older image is
        // warmed into Picasso's cache, or the next older page is requested when none is loaded.
        // Moving newer warms the nearest newer image; if there is none and the cursor is more than
        // 300 seconds behind now, a newer page is requested, otherwise the slideshow stops at the
        // live end.
        if (webcamId > 0 && webcamId < 1000000) {
            if (!movingOlder && movingNewer) {
                //nothing to do
            } else {
                TimedValue nextTV = findOlderSnapshot();
                if (nextTV != null) {
                    Picasso.get()
                     .load(nextTV.value)
                     .error(errorDrawable)
                     .fetch();
                } else {
                    fetchLatest(webcamId, currentTime);
                }
            }

            if (movingNewer) {
                TimedValue nextTV = findNewerSnapshot();
                if (nextTV != null) {
                    Picasso.get()
                     .load(nextTV.value)
                     .error(errorDrawable)
                     .fetch();
                } else {
                    // For example, with now at 10000, a cursor of 9600 is 400 seconds behind and
                    // requests newer images, while 9800 is only 200 behind and stops the
                    // slideshow.
                    if (nowTime - currentTime > 300) {
                        fetchSince(webcamId, currentTime, 0);
                    } else {
                        if (playState == 1) {
                            playState = 0;
                            slideTimer.cancel();
                        }
                        updateControls(false);
                    }
                }
            }

            // Clearing the flags means a later showSnapshot call with no direction set prefetches
            // older images by default.
            movingOlder = false;
            movingNewer = false;
        }
    }

    /**
     * Asks for up to 50 snapshots with the cursor as "latest", left out when 0, together with the
     * id and the screen width when known. Mode 0 means the reply keeps the cursor where it is.
     * When offline, the request is not sent and a reNoInternet toast is shown; it is also skipped
     * if ServerMessage produced an empty request.
     */
    private void fetchLatest(int webcamId, long latest) {
        if (AppUtils.isNetworkConnected(this)) {
            try {
                JSONObject jSon = new JSONObject();
                jSon.put("cmd", "webcamImages");
                jSon.put("uuid", AppUtils.getUuidHash(this));
                jSon.put("api_key", "YOUR_API_KEY");
                jSon.put("limit", 50);
                if (latest > 0) {
                    jSon.put("latest", latest);
                }
                jSon.put("id", webcamId);
                if (screenWidth != 0) {
                    jSon.put("width", screenWidth);
                }
                ServerMessage rec = new ServerMessage(jSon.toString(),
                                                "HttpMapsActivity", 20,
                                                0, 0, "");

                if (!rec.request.isEmpty())
                    RequestSender.sendRequest(this, rec, false);
            } catch (JSONException e) {
                AppUtils.logMessage("WebcamNewActivity", "json error in getSnapsLatest");
            }
        } else {
            AppUtils.showToast(this, getResources().getString(R.string.reNoInternet));
        }
    }

    /**
     * Same request as fetchLatest but bounded by "since". mode is passed through: 2 from the date
     * picker, so the reply jumps to the earliest snapshot, and 0 when stepping forward.
     */
    private void fetchSince(int webcamId, long since, int mode) {
        if (AppUtils.isNetworkConnected(this)) {
            try {
                JSONObject jSon = new JSONObject();
                jSon.put("cmd", "webcamImages");
                jSon.put("uuid", AppUtils.getUuidHash(this));
                jSon.put("api_key", "YOUR_API_KEY");
                jSon.put("limit", 50);
                if (since > 0) {
                    jSon.put("since", since);
                }
                jSon.put("id", webcamId);
                if (screenWidth != 0) {
                    jSon.put("width", screenWidth);
                }
                ServerMessage rec = new ServerMessage(jSon.toString(),
                                                "HttpMapsActivity", 20,
                                                mode, 0, "");

                if (!rec.request.isEmpty())
                    RequestSender.sendRequest(this, rec, false);

            } catch (JSONException e) {
                AppUtils.logMessage("WebcamNewActivity", "json error in getSnapsSince");
            }
        } else {
            AppUtils.showToast(this, getResources().getString(R.string.reNoInternet));
        }
    }

    private void buildTimelapseUrl(int id) {
        url = "https://api.lookr.com/embed/timelapse/" + Integer.toString(id) + "/day";
    }

    /**
     * Returns true only when the cursor was unset and has just been seeded from the selected
     * entry, which tells onResume to show the placeholder. A cursor that matches no loaded
     * snapshot is reset to the entry's timestamp, but the method still returns false.
     */
    private boolean initCurrentTime() {
        if (currentTime == 0) {
            if (measurements.size() > 0) {
                currentTime = measurements.get(index).timestamp;
                return true;
            }
        } else {
            if (findCurrentSnapshot() == null) {
                if (measurements.size() > 0) {
                    currentTime = measurements.get(index).timestamp;
                }
            }
        }
        return false;
    }

    private void sortSnapshots() {
        // Sorts ascending by time using comparisons rather than subtraction, so large long
        // differences cannot overflow an int result.
        Collections.sort(snapshots, new Comparator() {
            @Override
            public int compare(Object sd1, Object sd2) {
                return compareTimes((TimedValue) sd1, (TimedValue) sd2);
            }

            public int compareTimes(TimedValue sd1, TimedValue sd2) {
                if (sd1.time > sd2.time) return 1;
                if (sd1.time < sd2.time) return -1;
                return 0;
            }
        });
    }

    /**
     * While a slideshow is running, the first back press only stops it, and a second press leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (playState == 1) {
            playState = 0;
            updateControls(true);
            slideTimer.cancel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Registers before super.onStart so replies to requests sent while the screen is visible are
     * received.
     */
    @Override
    protected void onStart() {
        if (resultReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("HttpMapsActivity");
            LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        }
        super.onStart();
    }

    /**
     * Unregistering means replies arriving while the screen is stopped are lost; the slideshow is
     * also stopped so the timer does not keep stepping in the background.
     */
    @Override
    protected void onStop() {
        if (resultReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        if (playState == 1) {
            playState = 0;
            updateControls(true);
            slideTimer.cancel();
        }
        super.onStop();
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        long lastTapTime = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes GestureDetector keep tracking the gesture,
            // so taps and flings are reported later.
            return e.getAction() == MotionEvent.ACTION_DOWN;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            long now = System.currentTimeMillis();
            // A tap within 500 ms of the last accepted tap is ignored, so a quick double tap does
            // not hide and then show the controls again.
            if (now - lastTapTime > 500) {
                lastTapTime = now;
            } else return super.onSingleTapConfirmed(e);

            toggleControls();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // Only mostly horizontal flings longer than 100 pixels and faster than 100 pixels
                // per second step. A swipe to the right shows older images and a swipe to the left
                // shows newer ones; for example diffX 150 with diffY 40 steps older.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            showOlder();
                        } else {
                            showNewer();
                        }
                    }
                }
                // Reports the fling as handled whenever no exception occurred, even if the
                // thresholds were not met.
                result = true;

            } catch (Exception ex) {
                AppUtils.logMessage("WebcamNewActivity", "Exception in onFling");
            }
            return result;
        }
    }
}
