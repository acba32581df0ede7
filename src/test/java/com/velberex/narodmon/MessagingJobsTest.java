/*
 * Robolectric tests that drive the app's messaging features the way a user or the system would.
 * Users act through drawer picks, list clicks, menu items and dialog answers on activity
 * instances, and the system through direct calls into the Firebase messaging service and the
 * status job. Private helpers build each screen from the intent its predecessor started, so a test
 * walks the same path as the app. All helpers share the Application and its default
 * SharedPreferences, which setUp fetches fresh after AppHost.boot. Results are checked in views
 * and toasts, in preference keys such as notify_1 and status, and in the private fields of the
 * ApiServer in AppHost.server, read by reflection. Several helpers take the next started intent
 * off Robolectric's queue, so calls must follow the order in which screens were started.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.logger.memory.LogBuffer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/**
 * Messages, chat, notifications, push and feedback, each reached from the app's start (drawer,
 * list clicks, menus) or from the push service and the job that Android would start.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    /**
     * The Application from RuntimeEnvironment, fetched again in each setUp; it gives strings,
     * system services and the shadow that records sent broadcasts.
     */
    private Application app;
    /**
     * Default SharedPreferences of that Application; tests read keys such as login, notify_1,
     * status and saved_user_name here to see what the app stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // AppHost.boot runs before the Application and preferences are fetched, so both are taken
        // after it has done its work for this test.
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    // ---------------------------------------------------------------- how a user gets there

    /** The app from its launcher, behind the consent screen that the user passes. */
    private MainActivity main() throws Exception {
        // Unwraps the controller from AppHost.launch with get, so callers hold the MainActivity
        // itself.
        return AppHost.launch().get();
    }

    /** Picks a drawer entry and builds the screen it starts. */
    private <T extends Activity> T drawer(MainActivity main, int id, Class<T> type) throws Exception {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the activity's own navigation handler with the menu item, the entry a tap in the
        // drawer reaches, without opening the drawer view.
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
        return started(main, type);
    }

    private <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be taken only once; a second call returns the next one or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails right away when the screen started a class other than the expected one, instead of
        // building the wrong activity later.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The activity is built from the very intent that was started, so its extras reach
        // onCreate, and setup carries it through create, start and resume.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        AppHost.settle();
        return activity;
    }

    /** Logs in through the login screen that the drawer opens. */
    private void logIn(MainActivity main, String login, String password) throws Exception {
        AuthActivity auth = drawer(main, R.id.nav_auth, AuthActivity.class);
        ((EditText) auth.findViewById(R.id.apLoginText)).setText(login);
        ((EditText) auth.findViewById(R.id.apPasswordText)).setText(password);
        auth.findViewById(R.id.apBtnLogin).performClick();
        // The typed login appearing under the login key marks the end of the login; the helper
        // returns only once AppHost.until accepts that condition.
        AppHost.until(() -> login.equals(prefs.getString("login", "")));
    }

    /** Types into the text field of the latest dialog and presses OK. */
    private static void answer(String text) {
        // Assumes the latest dialog is an AppCompat AlertDialog holding at least one EditText;
        // otherwise the cast or get(0) throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> edits = new ArrayList<>();
        // Searches the dialog's whole window, since the field sits in a custom view, and the first
        // EditText in tree order gets the text.
        find(dialog.getWindow().getDecorView(), edits, EditText.class);
        edits.get(0).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK handler posted, so its preference writes or
        // started activities are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that adds a view before its children; a view that is not a ViewGroup skips
     * the loop because the condition is tested before every step.
     */
    private static <T extends View> void find(View view, List<T> found, Class<T> type) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            find(((ViewGroup) view).getChildAt(i), found, type);
    }

    private static DeviceItem row(ListView list, int position) {
        // Casts the adapter's item, so it works only on lists whose adapter holds DeviceItem
        // objects.
        return (DeviceItem) list.getAdapter().getItem(position);
    }

    private static void click(ListView list, int position) {
        // Passes no row view and uses the position as the item id, which suits listeners that look
        // only at the position.
        list.performItemClick(null, position, position);
    }

    /**
     * Builds the data map the messaging service reads: body, subj, id and time, all as strings;
     * callers pass time in seconds, as currentTimeMillis / 1000.
     */
    private void push(String body, String subj, int id, long time) {
        Map<String, String> data = new HashMap<>();
        data.put("body", body);
        data.put("subj", subj);
        data.put("id", Integer.toString(id));
        data.put("time", Long.toString(time));
        // A new service instance is created for every push, so only what it wrote to preferences
        // or sent outlives the call.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("fcm", data));
        // Runs the main-thread work the service posted, such as local broadcasts and
        // notifications, before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the job as the scheduler would, and hands its broadcast to the widget receiver. */
    private void runStatusJob() {
        // onStartJob gets null job parameters, standing for the call the scheduler makes once the
        // job is due.
        Robolectric.buildService(JobSendStatus.class).create().get().onStartJob(null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The latest recorded broadcast is taken as the job's, so nothing else may broadcast
        // between the job call and this line.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals(SimpleWidgetClass.class.getName(), broadcast.getComponent().getClassName());
        // Delivers the intent by calling onReceive directly on a new receiver, so the widget
        // receiver's handling starts here, in order with the test.
        new SimpleWidgetClass().onReceive(app, broadcast);
    }

    private JSONArray states() throws Exception {
        // Parses the array stored under status; an empty string, which is what the key holds after
        // a successful send, is read as "[]", giving length 0 instead of a parse error.
        return new JSONArray(prefs.getString("status", "[]").isEmpty() ? "[]" : prefs.getString("status", "[]"));
    }

    /**
     * getDeclaredField sees only fields declared on the owner's own class, not inherited ones; any
     * reflection failure is rethrown as an IllegalStateException.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the API stand-in recorded for a command (bugReport and the like). */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> recorded(String cmd) {
        // The server keeps one list of request bodies per command name in its records map.
        List<JSONObject> list = ((Map<String, List<JSONObject>>) field(AppHost.server, "records")).get(cmd);
        // A command never called yields a new empty list, so callers can test isEmpty or size
        // without a null check; adding to that list does not reach the server.
        return list == null ? new ArrayList<>() : list;
    }

    /** The stand-in's state of this install (push token, delivery states). */
    private static Object client() throws Exception {
        Map<?, ?> clients = (Map<?, ?>) field(AppHost.server, "clients");
        // The clients map is keyed by this install's UUID hash from AppUtils, so this is null
        // until the app has reached the server.
        return clients.get(AppUtils.getUuidHash(RuntimeEnvironment.getApplication()));
    }

    private static String lastBody() {
        List<?> messages = (List<?>) field(AppHost.server, "messages");
        // Body of the last message the server stored; with no messages, get(-1) throws.
        return (String) field(messages.get(messages.size() - 1), "body");
    }

    // ---------------------------------------------------------------- message centre and chat

    @Test
    public void messageCentreListsDialogsAndItsMenusWork() throws Exception {
        MainActivity main = main();
        logIn(main, "bob", "secret");
        MessageActivity centre = drawer(main, R.id.nav_notify, MessageActivity.class);
        ListView list = centre.findViewById(R.id.maList);
        // The list fills asynchronously, so the test waits for its three rows: the system
        // notifications entry, the admin dialog and the dialog with Alice.
        AppHost.until(() -> list.getAdapter().getCount() == 3);
        assertEquals(7, row(list, 0).itemType);
        assertEquals("adm", row(list, 1).owner);
        assertEquals("Welcome", row(list, 1).name);
        assertEquals(2, row(list, 1).publicFlag);   // the admin's message is not read yet
        assertEquals("Alice", row(list, 2).address);
        assertEquals("Heater", row(list, 2).name);

        // reply name and e-mail
        shadowOf(centre).clickMenuItem(R.id.chatName);
        // Each of these menu items opens a dialog with one text field; answer types into it and
        // presses OK, and the value lands in preferences.
        answer("Bobby");
        assertEquals("Bobby", prefs.getString("saved_user_name", ""));
        shadowOf(centre).clickMenuItem(R.id.chatEmail);
        answer("bob@example.org");
        assertEquals("bob@example.org", prefs.getString("saved_user_mail", ""));

        // new message to a user: the compose screen in mode 3 for that user
        shadowOf(centre).clickMenuItem(R.id.maSendMessage);
        // A numeric answer is passed on unchanged as the user_id extra, and the compose screen is
        // started in mode 3.
        answer("43");
        Intent compose = shadowOf(centre).getNextStartedActivity();
        assertEquals(3, compose.getIntExtra("mode", 0));
        assertEquals("43", compose.getStringExtra("user_id"));

        // bottom navigation hands the chosen tab back to the main screen
        centre.findViewById(R.id.nvAll).performClick();
        // Tapping a bottom navigation tab finishes the message centre with result code 0.
        assertTrue(centre.isFinishing());
        assertEquals(0, shadowOf(centre).getResultCode());
    }

    @Test
    public void adminEntrySumsUpTheNewestOfSeveralAdminDialogs() throws Exception {
        // a stand-in whose data holds a later admin message to alice, beside the one to bob
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(ApiServer.SEED)), StandardCharsets.UTF_8));
        // The added message goes from user 1 to user 43 with ago 600; org.json accepts the
        // unquoted keys and single quotes.
        seed.getJSONArray("messages").put(new JSONObject("{from:1,to:43,subj:'Map update',body:'Your buoy is back.',ago:600}"));
        // The changed seed is written to a temporary file because the ApiServer constructor takes
        // a path.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The old server stops before the new one starts, and api_url points at the new one before
        // main() launches, so every request of this test reaches the server built from the changed
        // seed.
        AppHost.server.stop();
        AppHost.server = new ApiServer(file);
        AppHost.server.start(0);
        // commit rather than apply, so the URL is on disk before the activity is launched and
        // reads it.
        prefs.edit().putString("api_url", AppHost.server.apiUrl()).commit();
        MainActivity main = main();
        logIn(main, "admin", "admin");
        ListView list = drawer(main, R.id.nav_notify, MessageActivity.class).findViewById(R.id.maList);
        // Row 1 must first be the admin entry; its name then has to be the subject of the added
        // message, not of the admin message already in the seed.
        AppHost.until(() -> list.getAdapter().getCount() >= 2 && "adm".equals(row(list, 1).owner));
        assertEquals("Map update", row(list, 1).name);
    }

    @Test
    public void aNewMessageToALoginReachesThatUsersDialogs() throws Exception {
        MainActivity main = main();
        logIn(main, "bob", "secret");
        MessageActivity centre = drawer(main, R.id.nav_notify, MessageActivity.class);
        shadowOf(centre).clickMenuItem(R.id.maSendMessage);
        answer("alice");
        // The centre started the compose screen for the answered login; started takes that intent
        // and builds it.
        SendMessageActivity compose = started(centre, SendMessageActivity.class);
        // The accept box has to be ticked before sending; without it the send is refused with the
        // must_accept toast, as the feedback test shows.
        compose.findViewById(R.id.smAccept).performClick();
        send(compose, "Heater is on from six.");
        AppHost.until(compose::isFinishing);

        // bob logs out from the drawer, and alice logs in
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_auth));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // While logged in, the drawer's login entry opens a confirmation dialog instead of the
        // login screen; its OK button logs out, which empties the login key.
        AppHost.until(() -> prefs.getString("login", "").isEmpty());
        logIn(main, "alice", "wonder");
        ListView list = drawer(main, R.id.nav_notify, MessageActivity.class).findViewById(R.id.maList);
        // Alice now sees three rows; the dialog with bob comes last, with his login as address and
        // his sent text as body.
        AppHost.until(() -> list.getAdapter().getCount() == 3);
        assertEquals("Heater is on from six.", row(list, 2).body);
        assertEquals("bob", row(list, 2).address);
    }

    @Test
    public void chatLoadsSendsRefusesAttachingAndHides() throws Exception {
        MainActivity main = main();
        logIn(main, "bob", "secret");
        MessageActivity centre = drawer(main, R.id.nav_notify, MessageActivity.class);
        ListView list = centre.findViewById(R.id.maList);
        AppHost.until(() -> list.getAdapter().getCount() == 3);
        DeviceItem alice = row(list, 2);
        // Checked before the chat opens, so the later assertTrue shows that opening the chat is
        // what marks it read.
        assertFalse(ChatHelper.isDialogRead(prefs, alice));
        click(list, 2);
        Intent open = shadowOf(centre).getNextStartedActivity();
        // Opening the dialog passes the other user's id, 43, as the to extra.
        assertEquals(43, open.getIntExtra("to", 0));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView messages = chat.findViewById(R.id.caList);
        // Waiting for exactly one row of item type 6 keeps a loading row from satisfying the wait.
        AppHost.until(() -> messages.getAdapter().getCount() == 1 && row(messages, 0).itemType == 6);
        assertEquals("Is your heater on tonight?", row(messages, 0).body);
        // Looper time is advanced by one second before the read state is checked, and after that
        // the dialog must count as read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ChatHelper.isDialogRead(prefs, alice));

        // images only for the admin dialogs or VIP: refused here
        shadowOf(chat).clickMenuItem(R.id.chatAttach);
        assertEquals(app.getString(R.string.fbOnlyForVip), ShadowToast.getTextOfLatestToast());

        ((EditText) chat.findViewById(R.id.caMessageText)).setText("Yes, from six.");
        chat.findViewById(R.id.caSendMessage).performClick();
        // The sent toast marks the end of the send; by then the text field is empty and the
        // server's last message carries the text.
        AppHost.until(() -> app.getString(R.string.rpToastMessageSend).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) chat.findViewById(R.id.caMessageText)).getText().toString());
        assertEquals("Yes, from six.", lastBody());

        // hide the dialog: the list drops it until hidden dialogs are shown again
        shadowOf(chat).clickMenuItem(R.id.chatHide);
        // Hiding finishes the chat; its result code goes to the centre with the intent that opened
        // it, and the centre then reloads without the hidden dialog.
        assertTrue(chat.isFinishing());
        shadowOf(centre).receiveResult(open, shadowOf(chat).getResultCode(), null);
        AppHost.until(() -> list.getAdapter().getCount() == 2);
        // chatShow brings hidden dialogs back, so the count returns to three.
        shadowOf(centre).clickMenuItem(R.id.chatShow);
        AppHost.until(() -> list.getAdapter().getCount() == 3);
    }

    /** Answers the gallery pick that the screen started with a small image. */
    private void pickImage(Activity screen) throws Exception {
        // The screen must have just started an ACTION_PICK intent; it is taken off the queue here.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://gallery.test/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 32 by 24 PNG is enough for the app to read an image from the Uri.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", png);
        // The supplier makes a new stream on each call, so the app can open the Uri more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // The pick is answered with the same intent, RESULT_OK and the Uri as data, as a gallery
        // would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static int lastImages() {
        List<?> messages = (List<?>) field(AppHost.server, "messages");
        // Number of images attached to the last message the server stored.
        return ((JSONArray) field(messages.get(messages.size() - 1), "images")).length();
    }

    @Test
    public void imagesGoToTheAdminAndAnAttachmentOpensTheViewer() throws Exception {
        MainActivity main = main();
        logIn(main, "bob", "secret");
        // Write permission is granted first, so attaching does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FeedbackActivity hub = drawer(main, R.id.nav_report, FeedbackActivity.class);
        hub.findViewById(R.id.fbTextSendAdmin).performClick();
        SendMessageActivity compose = started(hub, SendMessageActivity.class);
        compose.findViewById(R.id.smAttachBtn).performClick();
        pickImage(compose);
        // After a pick, the attach label shows the smSelect string.
        assertEquals(app.getString(R.string.smSelect), ((TextView) compose.findViewById(R.id.smAttachText)).getText().toString());
        compose.findViewById(R.id.smAccept).performClick();
        send(compose, "The map shows this");
        AppHost.until(compose::isFinishing);
        // One image reached the server with the message.
        assertEquals(1, lastImages());

        MessageActivity centre = drawer(main, R.id.nav_notify, MessageActivity.class);
        ListView list = centre.findViewById(R.id.maList);
        AppHost.until(() -> list.getAdapter().getCount() == 3);
        click(list, 1);   // the admin entry
        Intent open = shadowOf(centre).getNextStartedActivity();
        // The admin entry opens the chat with the admin extra set to true.
        assertTrue(open.getBooleanExtra("admin", false));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView messages = chat.findViewById(R.id.caList);
        // Three rows with a last row of type 6; that row's gpio holds a JSON array of image links,
        // and its first link must come back as the viewer's link extra.
        AppHost.until(() -> messages.getAdapter().getCount() == 3 && row(messages, 2).itemType == 6);
        String link = new JSONArray(row(messages, 2).gpio).getString(0);
        click(messages, 2);
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(link, viewer.getStringExtra("link"));

        // the chat with the admin takes attachments too
        shadowOf(chat).clickMenuItem(R.id.chatAttach);
        pickImage(chat);
        // A picked image in the chat shows the attachment preview.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.caAttachPreview).getVisibility());
        ((EditText) chat.findViewById(R.id.caMessageText)).setText("And this");
        chat.findViewById(R.id.caSendMessage).performClick();
        // Waits on the body text because no toast is checked here; the message must carry one
        // image.
        AppHost.until(() -> "And this".equals(lastBody()));
        assertEquals(1, lastImages());
    }

    @Test
    public void chatWithAnUnknownDialogShowsTheServerError() throws Exception {
        MainActivity main = main();
        // No login here, so the centre shows two rows instead of three.
        MessageActivity centre = drawer(main, R.id.nav_notify, MessageActivity.class);
        ListView list = centre.findViewById(R.id.maList);
        AppHost.until(() -> list.getAdapter().getCount() == 2);
        click(list, 1);   // the admin entry, with no dialog of this install yet
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        ListView messages = chat.findViewById(R.id.caList);
        AppHost.until(() -> messages.getAdapter().getCount() == 0);   // the loading row goes
        List<TextView> texts = new ArrayList<>();
        // The error comes as a dialog; all its TextViews are collected, and one must carry the
        // server's text "unknown dialog".
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts, TextView.class);
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().equals("unknown dialog")));
    }

    // ---------------------------------------------------------------- push and notifications

    @Test
    public void pushIsStoredBroadcastNotifiedAndItsStatusReachesTheServer() throws Exception {
        List<String> heard = new ArrayList<>();
        // Registered before the pushes, so every new_message_received broadcast they send is
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("new_message_received"));
        // Seconds, matching the time field the service reads; the first push is 60 seconds older
        // than the second.
        long now = System.currentTimeMillis() / 1000;
        push("Sensor 100 is offline", "Station", 7, now - 60);
        push("Battery low", "Band", 8, now);

        List<DeviceItem> stored = AppUtils.parseDeviceList(prefs.getString("notify_1", ""));
        assertEquals(2, stored.size());
        // Items are stored in arrival order, the newer push last, with mine set to 1.
        assertEquals("Battery low", stored.get(1).body);
        assertEquals(1, stored.get(1).mine);
        assertEquals(2, heard.size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes share notification id 9, whose number counts the unread items, and tapping
        // it opens NotifyViewActivity.
        Notification n = shadowOf(nm).getNotification(9);
        assertEquals(2, n.number);   // both unread
        assertEquals(NotifyViewActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Each arrival stores one status entry, 201 for the first.
        assertEquals(2, states().length());
        assertEquals(201, states().getJSONObject(0).getInt("status"));

        // the job that the scheduler starts sends the states with setPushStatus
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The pushes scheduled job 2482, which runs JobSendStatus.
        JobInfo job = js.getPendingJob(2482);
        assertEquals(JobSendStatus.class.getName(), job.getService().getClassName());
        // Pending jobs are cancelled so that the test starts the job itself through runStatusJob;
        // the status key is left empty once the server has the states.
        js.cancelAll();
        runStatusJob();
        AppHost.until(() -> prefs.getString("status", "").isEmpty());
        JSONArray atServer = (JSONArray) field(client(), "states");
        assertEquals(2, atServer.length());
        // The server holds the states in the order sent, id 8 second.
        assertEquals(8, atServer.getJSONObject(1).getInt("id"));
    }

    @Test
    public void aStatusStoredWhileASendIsUnderwayIsAllThatStaysAfterTheAnswer() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        push("Sensor 100 is offline", "Station", 7, now - 60);
        push("Battery low", "Band", 8, now);
        Robolectric.buildService(JobSendStatus.class).create().get().onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();   // the widget receiver queues the send of these two
        // This push stores its status while the send of the first two is still underway.
        push("Door open", "Band", 9, now);
        AppHost.settle();
        // The server got only the two states the send carried.
        assertEquals(2, ((JSONArray) field(client(), "states")).length());
        JSONArray left = states();
        assertEquals(1, left.length());
        // Only the status stored after the send began remains, so the answer removes the sent
        // entries and not the whole key.
        assertEquals(9, left.getJSONObject(0).getInt("id"));
    }

    @Test
    public void statusesStayStoredWhenTheServerCannotBeReached() throws Exception {
        push("Battery low", "Band", 8, System.currentTimeMillis() / 1000);
        // With the server stopped, the job's send cannot succeed.
        AppHost.server.stop();
        runStatusJob();
        AppHost.settle();
        assertEquals(1, states().length());   // kept for the next send
    }

    @Test
    public void pushServiceWordsResetSettingsAndAreMarkedDelivered() throws Exception {
        // apply updates the in-memory preferences at once, so the service sees these values on the
        // next push.
        prefs.edit().putString("nearby_widgets", "[1]").putString("simple_widgets", "[2]").putInt("locReqType", 9).apply();
        long now = System.currentTimeMillis() / 1000;
        // Each service word arrives as the body of a push with an empty subject.
        push("CLR_DYN_WIDGETS", "", 21, now);
        assertEquals("", prefs.getString("nearby_widgets", "?"));
        push("CLR_ID_WIDGETS", "", 22, now);
        assertEquals("", prefs.getString("simple_widgets", "?"));
        push("GET_LOCATION_GPS", "", 23, now);
        assertEquals(3, prefs.getInt("locReqType", -1));
        push("GET_LOCATION_HYBRID", "", 24, now);
        assertEquals(2, prefs.getInt("locReqType", -1));
        push("GET_LOCATION", "", 25, now);
        assertEquals(0, prefs.getInt("locReqType", -1));
        assertEquals("", prefs.getString("notify_1", ""));   // none of them is a message
        JSONArray states = states();
        // Five words leave ten entries, two per word, with 202 as the last.
        assertEquals(10, states.length());
        assertEquals(202, states.getJSONObject(9).getInt("status"));
    }

    @Test
    public void newPushTokenIsSentWithSetPushToken() throws Exception {
        // A fresh service instance gets the new token; token_send turning positive marks that the
        // token was sent.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("new");
        AppHost.until(() -> prefs.getLong("token_send", 0) > 0);
        // The server's token is compared with the last_token preference the app stored, not with
        // the literal passed in.
        assertEquals(prefs.getString("last_token", ""), field(client(), "token"));
    }

    @Test
    public void notificationViewerBrowsesMarksReadAndDeletes() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        push("Sensor 100 is offline", "Station", 7, now - 60);
        push("Battery low", "Band", 8, now);
        MessageActivity centre = drawer(main(), R.id.nav_notify, MessageActivity.class);
        ListView list = centre.findViewById(R.id.maList);
        click(list, 0);   // the system-notifications entry
        // The first click switches the list in place to the two notifications instead of starting
        // a screen.
        assertEquals(2, list.getAdapter().getCount());
        click(list, 0);
        NotifyViewActivity viewer = started(centre, NotifyViewActivity.class);
        TextView body = viewer.findViewById(R.id.vpNotifyBody);
        // Position 0 of that list is Battery low, the newer push, so the list runs newest first.
        assertEquals("Battery low", body.getText().toString());
        JSONArray states = states();
        assertEquals(202, states.getJSONObject(states.length() - 1).getInt("status"));
        // Opening an item adds a 202 state for its id.
        assertEquals(8, states.getJSONObject(states.length() - 1).getInt("id"));

        shadowOf(viewer).clickMenuItem(R.id.npRightArrow);
        assertEquals("Sensor 100 is offline", body.getText().toString());
        // Browsing right shows the older item and adds a state for id 7.
        assertEquals(7, states().getJSONObject(states().length() - 1).getInt("id"));
        shadowOf(viewer).clickMenuItem(R.id.npLeftArrow);
        assertEquals("Battery low", body.getText().toString());

        viewer.findViewById(R.id.vpBtnNotifyDelete).performClick();
        // Left arrow went back to Battery low, so delete removes that item and finishes the
        // viewer.
        assertTrue(viewer.isFinishing());
        List<DeviceItem> left = AppUtils.parseDeviceList(prefs.getString("notify_1", ""));
        assertEquals(1, left.size());
        assertEquals(7, left.get(0).itemId);
        // The remaining item, id 7, has mine 0 because it was viewed while browsing.
        assertEquals(0, left.get(0).mine);
    }

    @Test
    public void notificationViewerReopensOnTheRemainingItemAfterTheBrowsedOneIsDeleted() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        push("Sensor 100 is offline", "Station", 7, now - 60);
        push("Battery low", "Band", 8, now);
        MessageActivity centre = drawer(main(), R.id.nav_notify, MessageActivity.class);
        ListView list = centre.findViewById(R.id.maList);
        click(list, 0);   // the system-notifications entry
        click(list, 0);
        // peek leaves the intent in the queue for started to take; the copy is needed to return
        // the viewer's result.
        Intent open = shadowOf(centre).peekNextStartedActivity();
        NotifyViewActivity viewer = started(centre, NotifyViewActivity.class);
        // The right arrow moves to the Sensor item, which the delete then removes.
        shadowOf(viewer).clickMenuItem(R.id.npRightArrow);
        viewer.findViewById(R.id.vpBtnNotifyDelete).performClick();
        shadowOf(centre).receiveResult(open, shadowOf(viewer).getResultCode(), null);
        // After the result comes back, the centre's list holds only the remaining item.
        assertEquals(1, list.getAdapter().getCount());

        click(list, 0);   // the same position as before, now of a shorter list
        viewer = started(centre, NotifyViewActivity.class);
        // Position 0 of the shorter list opens Battery low, the item left after the delete.
        assertEquals("Battery low", ((TextView) viewer.findViewById(R.id.vpNotifyBody)).getText().toString());
    }

    @Test
    public void notificationListMarksAllReadAndDeletes() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        push("Sensor 100 is offline", "Station", 7, now - 60);
        push("Battery low", "Band", 8, now);
        MessageActivity centre = drawer(main(), R.id.nav_notify, MessageActivity.class);
        ListView list = centre.findViewById(R.id.maList);
        click(list, 0);
        shadowOf(centre).clickMenuItem(R.id.MarkAll);
        for (DeviceItem item : AppUtils.parseDeviceList(prefs.getString("notify_1", "")))
            assertEquals(0, item.mine);
        assertEquals(4, states().length());   // 201 twice on arrival, 202 twice now
        shadowOf(centre).clickMenuItem(R.id.DeleteNotify);
        // DeleteNotify empties the list.
        assertEquals(0, list.getAdapter().getCount());
    }

    // ---------------------------------------------------------------- feedback and compose

    @Test
    public void feedbackHubOpensComposeModesAndLinksAndRefusesVipRequest() throws Exception {
        FeedbackActivity hub = drawer(main(), R.id.nav_report, FeedbackActivity.class);
        hub.findViewById(R.id.fbTextSendReq).performClick();
        assertEquals(app.getString(R.string.fbOnlyForVip), ShadowToast.getTextOfLatestToast());
        // The refused VIP request starts no screen.
        assertNull(shadowOf(hub).getNextStartedActivity());
        hub.findViewById(R.id.fbImgSendDeveloper).performClick();
        // The developer image opens the compose screen in mode 1.
        assertEquals(1, shadowOf(hub).getNextStartedActivity().getIntExtra("mode", -1));
        hub.findViewById(R.id.fbTextVK).performClick();
        // The VK entry starts an intent carrying the VK page's URL as data.
        assertEquals(Uri.parse("https://vk.com/narodmon"), shadowOf(hub).getNextStartedActivity().getData());

        hub.findViewById(R.id.fbTextSendAdmin).performClick();
        SendMessageActivity compose = started(hub, SendMessageActivity.class);
        ((EditText) compose.findViewById(R.id.smTextMessage)).setText("Is the map down?");
        ((EditText) compose.findViewById(R.id.smNameText)).setText("Anna");
        ((EditText) compose.findViewById(R.id.smMailText)).setText("anna@example.org");
        compose.findViewById(R.id.smBtnSend).performClick();
        // Sending before the accept box is ticked gives the must_accept toast.
        assertEquals(app.getString(R.string.must_accept), ShadowToast.getTextOfLatestToast());
        compose.findViewById(R.id.smAccept).performClick();
        ((EditText) compose.findViewById(R.id.smSubjText)).setText("");
        compose.findViewById(R.id.smBtnSend).performClick();
        // An empty subject is refused with the smErrorSubj toast.
        assertEquals(app.getString(R.string.smErrorSubj), ShadowToast.getTextOfLatestToast());
        ((EditText) compose.findViewById(R.id.smSubjText)).setText("Map");
        compose.findViewById(R.id.smBtnSend).performClick();
        // A complete form is sent and the screen finishes; the name and mail typed here are saved
        // to the same keys as the chat menu answers.
        AppHost.until(compose::isFinishing);
        assertEquals("Is the map down?", lastBody());
        assertEquals("Anna", prefs.getString("saved_user_name", ""));
        assertEquals("anna@example.org", prefs.getString("saved_user_mail", ""));
    }

    private SendMessageActivity developerForm() throws Exception {
        FeedbackActivity hub = drawer(main(), R.id.nav_report, FeedbackActivity.class);
        hub.findViewById(R.id.fbTextSendDeveloper).performClick();
        SendMessageActivity form = started(hub, SendMessageActivity.class);
        // The accept box is ticked here, so sends from the returned form are not refused.
        form.findViewById(R.id.smAccept).performClick();
        return form;
    }

    private static void send(SendMessageActivity form, String text) {
        ((EditText) form.findViewById(R.id.smTextMessage)).setText(text);
        // Clicks send and returns at once; callers wait for the outcome.
        form.findViewById(R.id.smBtnSend).performClick();
    }

    @Test
    public void developerServiceWordsChangeSettingsWithoutSending() throws Exception {
        SendMessageActivity form = developerForm();
        send(form, "debug_on");
        // Each service word acts at the click, so the checks follow it directly.
        assertTrue(AppUtils.debugLogging);
        assertTrue(prefs.getBoolean("debug", false));
        send(form, "debug_off");
        assertFalse(AppUtils.debugLogging);
        assertFalse(prefs.getBoolean("debug", true));
        send(form, "special_user");
        // special_user sets debug back on after debug_off turned it off.
        assertTrue(prefs.getBoolean("debug", false));
        send(form, "unlock_custom_cameras");
        assertTrue(prefs.getBoolean("unlock_custom_cameras", false));
        send(form, "lock_custom_cameras");
        assertFalse(prefs.getBoolean("unlock_custom_cameras", true));
        AppHost.settle();
        // After settling, none of the service words led to a bugReport request.
        assertTrue(recorded("bugReport").isEmpty());
    }

    // ---------------------------------------------------------------- logging

    @Test
    public void loggedLinesReachBugReportsFormattedAndExpire() throws Exception {
        SendMessageActivity form = developerForm();
        // The line is logged before the report is sent, so it must be part of it.
        AppUtils.logMessage("Band", "connection lost");
        send(form, "App stops on start");
        AppHost.until(form::isFinishing);
        JSONObject report = recorded("bugReport").get(0);
        assertEquals("App stops on start", report.getString("mess"));
        String logs = report.getString("logs");
        // Each log line reads date and time, " : ", then the message; (?s) lets the pattern span
        // several lines.
        assertTrue(logs, logs.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : connection lost.*"));
        assertTrue(logs, logs.contains("APP_VERSION: 1.74"));
        // The buffer is emptied once its lines have been sent.
        assertFalse(LogBuffer.getLines().toString().contains("connection lost"));   // cleared once sent

        AppUtils.logMessage("Band", "reconnected");
        // The GET_ALL_LOGS push sends a report by itself, with auto_log as its message.
        push("GET_ALL_LOGS", "", 31, System.currentTimeMillis() / 1000);
        AppHost.until(() -> recorded("bugReport").size() == 2);
        assertEquals("auto_log", recorded("bugReport").get(1).getString("mess"));
        assertTrue(recorded("bugReport").get(1).getString("logs").contains(" : reconnected"));

        // LogBuffer is set up again with 1 as its second argument and a LabelFormatter.
        LogBuffer.init(app, 1, new LabelFormatter(app));
        AppUtils.logMessage("Band", "short-lived");
        assertTrue(LogBuffer.getLines().toString().contains("short-lived"));
        // The line is there at first and must vanish while AppHost.until waits.
        AppHost.until(() -> !LogBuffer.getLines().toString().contains("short-lived"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void dialogReadStateAndNotifyItemJsonRules() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        DeviceItem dialog = new DeviceItem(5);
        // markDialogRead below is called with 3, the same value as favorite; the message time is
        // 10 seconds ago.
        dialog.favorite = 3;
        dialog.time = now - 10;
        assertFalse(ChatHelper.isDialogRead(prefs, dialog));
        ChatHelper.markDialogRead(prefs, 3);
        assertTrue(ChatHelper.isDialogRead(prefs, dialog));
        // A message time after the read mark makes the dialog unread again.
        dialog.time = now + 60;   // a later message makes it unread again
        assertFalse(ChatHelper.isDialogRead(prefs, dialog));

        DeviceItem old = new DeviceItem(3), same = new DeviceItem(3), kept = new DeviceItem(3), added = new DeviceItem(3);
        old.itemId = 1;
        // 31 × 86400 = 2,678,400 seconds, 31 days before now.
        old.time = now - 31 * 86400;
        same.itemId = 2;
        same.time = now;
        same.body = "first";
        kept.itemId = 3;
        // One day old, so it is kept.
        kept.time = now - 86400;
        added.itemId = 2;
        added.time = now;
        added.body = "again";
        String json = "[]";
        // Items are appended one by one to a JSON array that starts as "[]".
        for (DeviceItem item : new DeviceItem[] {old, same, kept})
            json = AppUtils.appendItemJson(item, json);
        List<DeviceItem> list = AppUtils.parseDeviceList(AppUtils.appendItemJson(added, json));
        assertEquals(2, list.size());   // the 31-day-old one and the duplicate are dropped
        assertEquals(3, list.get(0).itemId);
        // The result is [kept, added]: old goes for its age, and same gives way to added, which
        // shares itemId 2 and ends up last.
        assertEquals("again", list.get(1).body);
    }
}
