/*
 * Runs the app's webcam screens end to end under Robolectric and checks what reaches the grid, the
 * preferences, started intents, the gallery and the widget views. Each test boots through AppHost
 * and stores consent. It then starts MainActivity, WebcamNewActivity, ImageViewActivity,
 * CameraWidgetConfig or JobCameraWidget. Tests wait on conditions through AppHost.until, while
 * loaded and slideUntil move the clock so Picasso's batched results and the slideshow's timers get
 * delivered. Grids and lists are measured and laid out by hand before their children are read,
 * because adapter views create row views only during layout. Widget tests hand captured broadcasts
 * to CameraWidget themselves and rewind the stored refresh time to get past the once-a-minute
 * limit.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The webcam jobs: the camera tab with its row menu and custom cameras, the webcam viewer, the chat
 * image viewer and the camera widget, each from the app's start or from what Android starts.
 */
@RunWith(RobolectricTestRunner.class)
public class WebcamJobsTest {
    /**
     * Expected timestamps are formatted with this pattern and compared as strings with the
     * viewer's nwTime text, so it must match the viewer's own format for those equality checks to
     * pass.
     */
    private static final String DATE = "MM/dd/yyyy h:mm a";
    private Application app;
    /**
     * Default shared preferences of the test application; tests seed and read keys such as
     * fav_cams, custom_cameras, camera_widgets and camera_update through it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Boots the shared test environment before the application and its preferences are
        // fetched.
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // consent stored the way PrivacyPolicy's OK button stores it
        prefs.edit().putBoolean("user_agree_with_terms_and_policy", true).commit();
    }

    /**
     * Measures at exactly 1080x1920 and lays the view out, so a GridView or ListView creates its
     * row views; before this, getChildAt returns null.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /**
     * Whether the view shows the stand-in's 64x36 picture. Picasso batches its results for 200 ms
     * on its own looper, so each look lets the clock on.
     */
    private static boolean loaded(View v) {
        // Each call advances the clock 50 ms, so about four polls cover one 200 ms batch; the
        // check passes only once the drawable is a bitmap 64 pixels wide.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        Drawable d = ((ImageView) v).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
    }

    /**
     * Searches the view tree depth first for a TextView whose text contains the fragment, so a
     * label followed by a count still matches.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text))
                return true;
        return false;
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** Starts the app, opens the camera tab from the drawer and waits for the grid's pictures. */
    private MainActivity cameraTab(int rows) throws Exception {
        // setup() takes the activity through create, start and resume; settle then lets the work
        // started at launch finish before the drawer item is invoked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cameras, 0);
        GridView grid = main.findViewById(R.id.lvMain);
        // Waits for the full row count before laying out, since laying out earlier would build
        // children for a partial list.
        AppHost.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == rows);
        layout(grid);
        // Waits on the last row's picture, child rows - 1 (child 1 for two rows); the first row's
        // picture is checked by the test that needs it.
        AppHost.until(() -> loaded(grid.getChildAt(rows - 1).findViewById(R.id.ilCamImage)));
        return main;
    }

    private static DeviceItem row(MainActivity main, int position) {
        // Reads the DeviceItem from the adapter rather than from a row view, so no layout is
        // needed.
        return (DeviceItem) ((GridView) main.findViewById(R.id.lvMain)).getAdapter().getItem(position);
    }

    /** Long-presses a row of the grid and picks an item of its popup menu. */
    private void rowMenu(MainActivity main, int position, int item) throws Exception {
        GridView grid = main.findViewById(R.id.lvMain);
        layout(grid);
        // Calls the long-click listener directly, with position serving as both position and id;
        // the row view exists thanks to the layout just before.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
        // The row menu is the most recent PopupWindow the shadow application recorded.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup's content is either the ListView itself or a container holding it as its first
        // child.
        ListView list = (ListView) (popup.getContentView() instanceof ListView ? popup.getContentView()
                : ((ViewGroup) popup.getContentView()).getChildAt(0));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == item) {
                // Clicks by adapter index i while passing the menu item id as the row id; settle
                // lets the chosen action finish before the caller checks results.
                list.performItemClick(null, i, item);
                AppHost.settle();
                return;
            }
        // Reached when no entry carries the requested id, so a wrong row or item fails loudly
        // instead of doing nothing.
        throw new AssertionError("no such item in the row menu");
    }

    /**
     * Returns the first EditText found depth first, checking children before the view itself, or
     * null when the tree has none.
     */
    private static EditText edit(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (edit(((ViewGroup) v).getChildAt(i)) != null)
                return edit(((ViewGroup) v).getChildAt(i));
        return v instanceof EditText ? (EditText) v : null;
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, cast to the support-library AlertDialog the screens use.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) throws Exception {
        // Presses the positive button and settles, so whatever the button starts has finished when
        // this returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /** Saves the shown picture: the storage question, OK, and the user's grant. */
    private void save(Activity viewer, int button) throws Exception {
        // The save button first raises the storage question; after OK, the permission is granted
        // on the shadow application and the result is delivered with request code 1.
        viewer.findViewById(button).performClick();
        ok(dialog());
        // Granting before the callback means the permission is already held when
        // onRequestPermissionsResult runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void cameraTabShowsNearbyCamerasWithTheirPictures() throws Exception {
        MainActivity main = cameraTab(2);
        assertEquals("Main Street", row(main, 0).name);
        assertEquals("Park gate", row(main, 1).name);
        ImageView image = ((GridView) main.findViewById(R.id.lvMain)).getChildAt(0).findViewById(R.id.ilCamImage);
        // the stand-in's 64x36 picture, 16:9 already, comes through the crop whole
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(36, shown.getHeight());
    }

    @Test
    public void rowMenuFavouritesAndLikesACamera() throws Exception {
        MainActivity main = cameraTab(2);
        // Row 1 is camera 8, so the stored favourites become [8].
        rowMenu(main, 1, R.id.pmCamToFav);
        assertEquals("[8]", prefs.getString("fav_cams", ""));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cameras, 0);
        // Reopening the tab rebuilds the grid, and the wait holds until row 1 reports favorite 1.
        AppHost.until(() -> row(main, 1).favorite == 1);
        // the second toggle sends [0], which clears the server's list
        rowMenu(main, 1, R.id.pmCamToFav);
        assertEquals("[]", prefs.getString("fav_cams", ""));

        // Liking row 0 is recorded locally under -7, and the screen then shows the LikeSended text
        // followed by the count 1.
        rowMenu(main, 0, R.id.mpSendLike);
        assertTrue(LikeHelper.isLiked(prefs, -7));
        AppHost.until(() -> shows(main.getWindow().getDecorView(), text(R.string.LikeSended) + "1"));
    }

    @Test
    public void rowMenuHidesSharesAndReportsACamera() throws Exception {
        MainActivity main = cameraTab(2);
        // Share builds a chooser whose inner intent carries a PNG content URI from the app's file
        // provider. That URI is backed by a non-empty file in cache/images, and the text ends with
        // /-7.
        rowMenu(main, 0, R.id.mpShareImage);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velberex.narodmon.fileprovider", png.getAuthority());
        assertTrue(png.getPath().endsWith(".png"));
        assertTrue(new File(new File(app.getCacheDir(), "images"), png.getLastPathSegment()).length() > 0);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/-7"));

        // Report opens ReportActivity with item_type 1 and id 7 for the same row.
        rowMenu(main, 0, R.id.mpReportError);
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(1, report.getIntExtra("item_type", 0));
        assertEquals(7, report.getIntExtra("id", 0));

        // Hiding row 0 shrinks the grid to one row and moves the second camera to the top.
        rowMenu(main, 0, R.id.mpHideCamera);
        GridView grid = main.findViewById(R.id.lvMain);
        AppHost.until(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Park gate", row(main, 0).name);
    }

    @Test
    public void addCameraById() throws Exception {
        MainActivity main = cameraTab(2);
        // The options menu item opens a dialog with a text field; entering 7 and confirming stores
        // [7] as favourites.
        shadowOf(main).clickMenuItem(R.id.AddCamByID);
        AlertDialog dialog = dialog();
        edit(dialog.getWindow().getDecorView()).setText("7");
        ok(dialog);
        assertEquals("[7]", prefs.getString("fav_cams", ""));
    }

    @Test
    public void customCamerasAreAddedShownFirstAndDeleted() throws Exception {
        // Sets the flag that unlocks custom cameras before the tab is built.
        prefs.edit().putBoolean("unlock_custom_cameras", true).commit();
        MainActivity main = cameraTab(2);
        shadowOf(main).clickMenuItem(R.id.mpAddCustomCamera);
        // The address typed below points at picture 1 of camera 99 on AppHost.server, made by
        // replacing /api in its API URL with /img/99/1.png.
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.mpCustomCameraName)).setText("Yard");
        ((EditText) dialog.findViewById(R.id.mpCustomCameraAddress)).setText(AppHost.server.apiUrl().replace("/api", "/img/99/1.png"));
        ok(dialog);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cameras, 0);
        // Two server cameras plus the new custom one make 3 rows, and Yard at row 0 shows custom
        // ones come first.
        AppHost.until(() -> ((GridView) main.findViewById(R.id.lvMain)).getAdapter().getCount() == 3);
        assertEquals("Yard", row(main, 0).name);

        rowMenu(main, 0, R.id.mpDeleteCustomCamera);
        // Deleting the only custom camera leaves an empty stored array.
        assertEquals("[]", prefs.getString("custom_cameras", ""));
        AppHost.until(() -> ((GridView) main.findViewById(R.id.lvMain)).getAdapter().getCount() == 2);

        // two cameras on the same address: deleting one keeps the other
        for (String name : new String[]{"Yard", "Gate"}) {
            shadowOf(main).clickMenuItem(R.id.mpAddCustomCamera);
            AlertDialog another = dialog();
            ((EditText) another.findViewById(R.id.mpCustomCameraName)).setText(name);
            ((EditText) another.findViewById(R.id.mpCustomCameraAddress)).setText(AppHost.server.apiUrl().replace("/api", "/img/99/1.png"));
            ok(another);
        }
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cameras, 0);
        AppHost.until(() -> ((GridView) main.findViewById(R.id.lvMain)).getAdapter().getCount() == 4);
        // Row 1 is the other custom camera, so its name is what the single remaining stored entry
        // must carry after row 0 is deleted.
        String kept = row(main, 1).name;
        rowMenu(main, 0, R.id.mpDeleteCustomCamera);
        JSONArray left = new JSONArray(prefs.getString("custom_cameras", ""));
        assertEquals(1, left.length());
        assertEquals(kept, left.getJSONObject(0).getString("name"));
    }

    /** Opens the viewer the way the camera tab does, on the first camera, with its first page loaded. */
    private WebcamNewActivity viewerFromTab() throws Exception {
        MainActivity main = cameraTab(2);
        GridView grid = main.findViewById(R.id.lvMain);
        // Tapping row 0 starts the viewer for a result; the shadow only records that intent, so it
        // is replayed into a real activity build.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        WebcamNewActivity viewer = Robolectric.buildActivity(WebcamNewActivity.class, open).setup().get();
        AppHost.settle();
        AppHost.until(() -> loaded(viewer.findViewById(R.id.nwImage)));
        return viewer;
    }

    /** The name of the picture put into the gallery (MediaStore.insertImage). */
    private String savedImage() {
        // Reads the display-name column of the first insert on the content resolver, where the
        // gallery save lands.
        return shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_display_name");
    }

    private static String time(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.nwTime)).getText().toString();
    }

    @Test
    public void viewerPagesOlderAndRunsTheSlideshowToTheEnd() throws Exception {
        WebcamNewActivity viewer = viewerFromTab();
        // The sl extra carries the camera's picture list as JSON; its first entry's time is the
        // newest picture and the base for every expected time below.
        long latest = DeviceListParser.listFromJson(viewer.getIntent().getStringExtra("sl")).get(0).time;
        assertEquals(AppUtils.formatTimestamp(latest, DATE), time(viewer));
        // the seed's pictures of camera 7 are 600, 1800, 3600 and 7200 s old
        viewer.findViewById(R.id.nwLeftImg).performClick();
        // Left steps one picture older, from 600 s old to 1800 s old, so the shown time is latest
        // - 1200.
        AppHost.until(() -> time(viewer).equals(AppUtils.formatTimestamp(latest - 1200, DATE)));

        // The previous button starts the slideshow backwards: 3600 s old is latest - 3000, and
        // 7200 s old is latest - 6600.
        viewer.findViewById(R.id.nwPrevFab).performClick();
        slideUntil(() -> time(viewer).equals(AppUtils.formatTimestamp(latest - 3000, DATE)));
        slideUntil(() -> time(viewer).equals(AppUtils.formatTimestamp(latest - 6600, DATE)));
        // past the oldest the next page is empty: the slideshow stops with "no images"
        slideUntil(() -> text(R.string.wpToastNoImages).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets the clock run in small steps, since each slide starts 2 s after the previous image has loaded. */
    private static void slideUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Each poll idles the main looper 100 ms, so the 2 s gap between slides passes in about
        // twenty polls.
        AppHost.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    @Test
    public void viewerJumpsToAPickedDateAndSharesAndSaves() throws Exception {
        WebcamNewActivity viewer = viewerFromTab();
        long latest = DeviceListParser.listFromJson(viewer.getIntent().getStringExtra("sl")).get(0).time;
        // The calendar starts DateTimePickerActivity for a result; the picker is built from that
        // intent, moved one step down with dtpDown1 and confirmed, and its result is handed back
        // to the viewer.
        viewer.findViewById(R.id.nwCalendar).performClick();
        Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
        DateTimePickerActivity picker = Robolectric.buildActivity(DateTimePickerActivity.class, pick).setup().get();
        picker.findViewById(R.id.dtpDown1).performClick();
        picker.findViewById(R.id.dtpOk).performClick();
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // everything since yesterday came back, and the viewer shows the earliest
        AppHost.until(() -> time(viewer).equals(AppUtils.formatTimestamp(latest - 6600, DATE)));

        // Waits for the picture at the picked date before sharing and saving.
        AppHost.until(() -> loaded(viewer.findViewById(R.id.nwImage)));
        viewer.findViewById(R.id.nwShareFab).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/-7"));

        save(viewer, R.id.nwSaveFab);
        // The gallery entry is named after the camera.
        assertEquals("Main Street", savedImage());
    }

    @Test
    public void viewerOpensTimelapseCamerasInTheBrowserAndReloadsCustomOnes() throws Exception {
        String url = AppHost.server.apiUrl().replace("/api", "/img/99/1.png");
        // Extra i is the camera id, s its name and p the picture address; with id 1500000 the test
        // expects the travel view shown and the calendar hidden.
        Intent open = new Intent(app, WebcamNewActivity.class).putExtra("i", 1500000).putExtra("s", "Far").putExtra("p", url);
        WebcamNewActivity viewer = Robolectric.buildActivity(WebcamNewActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.nwWebcamTravel).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.nwCalendar).getVisibility());
        viewer.findViewById(R.id.nwPlayPauseFab).performClick();
        // Play then opens a timelapse page for that id in the browser instead of paging pictures.
        assertEquals(Uri.parse("https://api.lookr.com/embed/timelapse/1500000/day"), shadowOf(viewer).getNextStartedActivity().getData());

        // A negative id with m set to 2 gives a custom camera: no paging back, and play loads the
        // same address again.
        open = new Intent(app, WebcamNewActivity.class).putExtra("i", -1).putExtra("s", "Yard").putExtra("p", url).putExtra("m", 2);
        WebcamNewActivity custom = Robolectric.buildActivity(WebcamNewActivity.class, open).setup().get();
        AppHost.until(() -> loaded(custom.findViewById(R.id.nwImage)));
        assertEquals(View.GONE, custom.findViewById(R.id.nwPrevFab).getVisibility());
        custom.findViewById(R.id.nwPlayPauseFab).performClick();
        AppHost.until(() -> loaded(custom.findViewById(R.id.nwImage)));
    }

    @Test
    public void viewerWithoutConsentOpensThePrivacyScreen() throws Exception {
        prefs.edit().putBoolean("user_agree_with_terms_and_policy", false).commit();
        // Only create() runs, because the viewer is expected to finish inside onCreate when
        // consent is missing and to open PrivacyPolicy.
        WebcamNewActivity viewer = Robolectric.buildActivity(WebcamNewActivity.class,
                new Intent(app, WebcamNewActivity.class).putExtra("i", 7)).create().get();
        assertTrue(viewer.isFinishing());
        assertEquals(PrivacyPolicy.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewerShowsTheServersErrorForAnUnknownCamera() throws Exception {
        // Camera 404's picture address gets an error from the server, and the viewer shows that
        // error's message as a toast.
        Intent open = new Intent(app, WebcamNewActivity.class).putExtra("i", 404).putExtra("s", "Gone")
                .putExtra("p", AppHost.server.apiUrl().replace("/api", "/img/404/1.png"));
        Robolectric.buildActivity(WebcamNewActivity.class, open).setup();
        AppHost.until(() -> "unknown webcam".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void imageViewerShowsAndSavesAChatAttachment() throws Exception {
        // the intent ChatActivity builds when a message with an attachment is tapped
        Intent open = new Intent(app, ImageViewActivity.class).putExtra("link", AppHost.server.apiUrl().replace("/api", "/img/5/5.png"))
                .putExtra("title", "Bob").putExtra("message", "look").putExtra("time", 1700000000L);
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
        AppHost.until(() -> loaded(viewer.findViewById(R.id.ivaImage)));
        save(viewer, R.id.ivaSaveFab);
        // Chat attachments are saved as narodmon_ plus the time extra, here 1700000000.
        assertEquals("narodmon_1700000000", savedImage());
    }

    /** Hands the broadcasts sent to CameraWidget to it, as Android does. */
    private void deliverToWidget() throws Exception {
        AppHost.settle();
        // Only broadcasts addressed explicitly to CameraWidget are delivered, each to a fresh
        // receiver instance, as Android creates one per broadcast.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(CameraWidget.class.getName()))
                new CameraWidget().onReceive(app, sent);
        // Clearing stops a later call from delivering the same broadcasts twice.
        shadowOf(app).clearBroadcastIntents();
    }

    /** The camera widgets refresh at most once a minute: moves their last refresh a minute back. */
    private long aMinuteLater() {
        // 61 s back is just over the minute, so the next refresh is not skipped.
        long before = System.currentTimeMillis() - 61000;
        prefs.edit().putLong("camera_update", before).commit();
        return before;
    }

    @Test
    public void cameraWidgetIsConfiguredShowsTheLatestFrameAndOpensTheViewer() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget returns the new widget's id, which the configuration activity reads from
        // EXTRA_APPWIDGET_ID.
        int id = widgets.createWidget(CameraWidget.class, R.layout.camera_widget_layout);
        CameraWidgetConfig config = Robolectric.buildActivity(CameraWidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView list = config.findViewById(R.id.cwList);
        AppHost.until(() -> list.getAdapter().getCount() == 2);
        layout(list);
        // Picking row 1, camera 8, should end the configuration with RESULT_OK and store the
        // widget with s equal to 8.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());
        deliverToWidget();
        AppHost.until(() -> loaded(widgets.getViewFor(id).findViewById(R.id.cwImage)));
        assertEquals(8, new JSONArray(prefs.getString("camera_widgets", "")).getJSONObject(0).getInt("s"));

        // Tapping the picture opens the viewer with that camera's id and name.
        widgets.getViewFor(id).findViewById(R.id.cwImage).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WebcamNewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(8, open.getIntExtra("i", 0));
        assertEquals("Park gate", open.getStringExtra("s"));

        // a tap on the time asks the server again once the minute is over
        long before = aMinuteLater();
        widgets.getViewFor(id).findViewById(R.id.cwTime).performClick();
        deliverToWidget();
        // A camera_update later than the rewound value shows the refresh ran.
        assertTrue(prefs.getLong("camera_update", 0) > before);
        AppHost.until(() -> loaded(widgets.getViewFor(id).findViewById(R.id.cwImage)));
    }

    @Test
    public void cameraWidgetJobRefreshesTheWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(CameraWidget.class, R.layout.camera_widget_layout);
        // Seeds one stored widget for camera 7 with address x, so an address containing /img/7/
        // afterwards shows the job fetched a new one.
        prefs.edit().putString("camera_widgets", "[{\"i\":" + id + ",\"s\":7,\"p\":\"x\",\"n\":\"Main Street\",\"t\":1,\"d\":0}]").commit();
        aMinuteLater();
        // The test calls onStartJob directly and passes null job parameters.
        Robolectric.buildService(JobCameraWidget.class).create().get().onStartJob(null);
        deliverToWidget();
        AppHost.until(() -> loaded(widgets.getViewFor(id).findViewById(R.id.cwImage)));
        assertTrue(new JSONArray(prefs.getString("camera_widgets", "")).getJSONObject(0).getString("p").contains("/img/7/"));
    }

    @Test
    public void cropToSixteenByNineAndFavouriteToggle() throws Exception {
        Crop16x9Transformation crop = new Crop16x9Transformation();
        // A 160x160 square keeps its width and is cut to 160*9/16 = 90 rows.
        Bitmap tall = crop.transform(Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
        assertEquals(160, tall.getWidth());
        assertEquals(90, tall.getHeight());
        // A 160x50 image is already wider than 16:9 (ratio 3.2), so its height of 50 stays.
        Bitmap wide = crop.transform(Bitmap.createBitmap(160, 50, Bitmap.Config.ARGB_8888));
        assertEquals(50, wide.getHeight());

        // favourite cameras toggle in a stored list; with none stored, nothing is kept
        assertEquals(0, AppUtils.toggleFavCamera(prefs, 7).length());
        assertEquals("", prefs.getString("fav_cams", ""));
        AppUtils.saveFavCams(prefs, new JSONArray("[7]"));
        // With 7 stored, toggling 8 appends it; toggling 7 again removes it, leaving [8].
        assertEquals("[7,8]", AppUtils.toggleFavCamera(prefs, 8).toString());
        assertEquals("[8]", AppUtils.toggleFavCamera(prefs, 7).toString());
        assertEquals("[8]", prefs.getString("fav_cams", ""));
    }
}
