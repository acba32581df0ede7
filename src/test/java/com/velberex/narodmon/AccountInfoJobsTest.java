package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Donations, login and logout, help, about and the privacy consent, from the drawer of the
 * launcher's screen (or the component Android starts) against the API and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoJobsTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The launcher start (location question declined, consent given on its screen), then a drawer entry's screen. */
    private <T extends Activity> T fromDrawer(int itemId, Class<T> type) throws Exception {
        if (main == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
            press(DialogInterface.BUTTON_NEGATIVE);
            PrivacyPolicy policy = open(PrivacyPolicy.class);
            policy.findViewById(R.id.ppAgreeTermsCheck).performClick();
            policy.findViewById(R.id.ppAgreePolicyCheck).performClick();
            policy.findViewById(R.id.ppOkButton).performClick();
            back(policy);
            shadowOf(app).clearNextStartedActivities();
        }
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0));
        AppHost.settle();
        return type == null ? null : open(type);
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), opened.getComponent().getClassName());
        controller.pause().stop();
        T activity = Robolectric.buildActivity(type, opened).setup().get();
        AppHost.settle();
        return activity;
    }

    private void back(Activity child) throws Exception {
        controller.restart();
        shadowOf(main).receiveResult(opened, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller.resume();
        AppHost.settle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int which) throws Exception {
        dialog().getButton(which).performClick();
        AppHost.settle();
    }

    private static String dialogMessage() {
        TextView message = dialog().findViewById(android.R.id.message);
        return dialog().isShowing() && message != null ? message.getText().toString() : "";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return rows;
    }

    private static void clickRow(ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.settle();
    }

    private Intent startedService(Class<?> type) {
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent().getClassName().equals(type.getName()))
                return i;
        return null;
    }

    /** The requests whose replies the app broadcasts to the target. */
    private List<JSONObject> sentTo(String target) {
        List<JSONObject> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    sent.add(new JSONObject(new ServerMessage(intent.getStringExtra("extra_result")).request));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(target));
        return sent;
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    private static com.android.billingclient.api.Purchase paid(String order, String token) throws Exception {
        return new com.android.billingclient.api.Purchase(new JSONObject().put("orderId", order).put("packageName",
                "com.velberex.narodmon").put("productId", "donate_coffee").put("purchaseTime", 1700000000000L)
                .put("purchaseToken", token).toString(), "");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void donateListsTheStoreItemsAndAPaymentEndsUnpaid() throws Exception {
        DonateActivity donate = fromDrawer(R.id.nav_donate, DonateActivity.class);
        ListView list = donate.findViewById(R.id.dnDonateList);
        List<String> titles = rows(list, R.id.dnTitle);
        assertEquals(18, titles.size());
        assertEquals(Arrays.asList(app.getString(R.string.dnRateTitle), "donate_coffee", "sku_1"), titles.subList(0, 3));
        assertEquals(app.getString(R.string.dnHowHelpTitle), titles.get(17));

        clickRow(list, 1);
        TextView pay = donate.findViewById(R.id.dnDonateButton);
        assertTrue(pay.getText().toString().startsWith(app.getString(R.string.dnPay) + " "));
        pay.performClick();
        AppHost.settle();
        assertEquals(app.getString(R.string.dnCanceled), ShadowToast.getTextOfLatestToast());
        assertTrue(DonateHelper.loadPurchases(prefs).isEmpty());
        assertNull(startedService(DonatService.class));

        donate.onBackPressed();
        clickRow(list, 0);
        assertEquals("market://details?id=com.velberex.narodmon", shadowOf(donate).getNextStartedActivity().getDataString());
        clickRow(list, 17);
        assertEquals(app.getString(R.string.dnHowHelpElseText), text(donate, R.id.dnExtendText));
        assertEquals(View.GONE, pay.getVisibility());
    }

    @Test
    public void paidPurchaseIsConfirmedAfterARetryConsumedAndNotifiedButGrantsNoVip() throws Exception {
        DonateActivity donate = fromDrawer(R.id.nav_donate, DonateActivity.class);
        clickRow(donate.findViewById(R.id.dnDonateList), 1);
        ((TextView) donate.findViewById(R.id.dnInputText)).setText("for the map");
        // the test is the store here: it sets the account's purchase and hands it to the screen
        List<com.android.billingclient.api.Purchase> owned = Collections.singletonList(paid("GPA.7", "tok7"));
        BillingClient.setPurchasesForTest(owned);
        donate.onPurchasesUpdated(0, owned);
        assertEquals("for the map", DonateHelper.loadPurchases(prefs).get(0).user);

        // no server: nothing is consumed, and JobDonat is planned for a retry
        AppHost.server.stop();
        ServiceController<DonatService> first = Robolectric.buildService(DonatService.class, startedService(DonatService.class));
        first.create().startCommand(0, 1);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        AppHost.until(() -> jobs.getPendingJob(3492) != null);
        first.destroy();
        assertEquals(1, DonateHelper.loadPurchases(prefs).size());

        AppHost.boot();
        List<JSONObject> sent = sentTo("DonatService");
        Robolectric.buildService(JobDonat.class).create().get().onStartJob(null);
        jobs.cancelAll();
        Robolectric.buildService(DonatService.class, startedService(DonatService.class)).create().startCommand(0, 2);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        AppHost.until(() -> shadowOf(notifications).getNotification(7) != null);
        assertEquals(app.getString(R.string.dsPaymentConfirmed),
                shadowOf(shadowOf(notifications).getNotification(7)).getContentText().toString());
        JSONObject notify = sent.get(0);
        assertEquals("donateNotify GPA.7 tok7 donate_coffee for the map 1700000000", notify.getString("cmd") + " "
                + notify.getString("orderId") + " " + notify.getString("token") + " " + notify.getString("productId")
                + " " + notify.getString("message") + " " + notify.getLong("time"));
        assertTrue(BillingClient.newBuilder(app).build().queryPurchases("inapp").getPurchasesList().isEmpty());
        assertTrue(DonateHelper.loadPurchases(prefs).isEmpty());
        assertNull(jobs.getPendingJob(3492));
        assertFalse(prefs.getBoolean("vip", false));
    }

    @Test
    public void loginSendsTheHashAndAWrongPasswordShowsTheServersError() throws Exception {
        AuthActivity auth = fromDrawer(R.id.nav_auth_up, AuthActivity.class);
        List<JSONObject> sent = sentTo("HttpAuthActivity");
        // Smart Lock is asked after half a second and finds no saved credential
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", text(auth, R.id.apLoginText));

        // without the rules accepted, login and the social buttons are refused
        auth.findViewById(R.id.apAcceptCheck).performClick();
        assertFalse(auth.findViewById(R.id.apBtnLogin).isEnabled());
        auth.findViewById(R.id.apVKAuth).performClick();
        assertEquals(app.getString(R.string.must_accept), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(auth).getNextStartedActivity());
        auth.findViewById(R.id.apAcceptCheck).performClick();

        ((TextView) auth.findViewById(R.id.apLoginText)).setText("bob");
        ((TextView) auth.findViewById(R.id.apPasswordText)).setText("guess");
        auth.findViewById(R.id.apBtnLogin).performClick();
        AppHost.until(() -> dialogMessage().equals("wrong login or password"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("login", ""));

        ((TextView) auth.findViewById(R.id.apPasswordText)).setText("secret");
        auth.findViewById(R.id.apBtnLogin).performClick();
        AppHost.until(() -> auth.isFinishing());
        String uuid = AppUtils.getUuidHash(app);
        assertEquals(md5(uuid + md5("secret")), sent.get(1).getString("hash"));
        assertEquals("bob", prefs.getString("login", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        back(auth);
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_auth).isVisible());
    }

    @Test
    public void registerModeGetsAHashAndTheSocialButtonsOpenTheBrowser() throws Exception {
        AuthActivity auth = fromDrawer(R.id.nav_auth_up, AuthActivity.class);
        auth.findViewById(R.id.apVKAuth).performClick();
        String site = "https://sensormap.example/authvk?uuid=" + AppUtils.getUuidHash(app) + "&redirect=";
        assertTrue(shadowOf(auth).getNextStartedActivity().getDataString().startsWith(site));
        assertEquals(3, shadowOf(auth).getResultCode());

        auth = Robolectric.buildActivity(AuthActivity.class, opened).setup().get();
        auth.findViewById(R.id.apBtnRegister).performClick();
        assertEquals(View.GONE, auth.findViewById(R.id.apPassLayout).getVisibility());
        assertEquals(app.getString(R.string.apBtnCreate), text(auth, R.id.apBtnLogin));
        ((TextView) auth.findViewById(R.id.apLoginText)).setText("dave");
        auth.findViewById(R.id.apBtnLogin).performClick();
        AppHost.until(() -> dialogMessage().equals(app.getString(R.string.apAuthSuccessMessage)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(auth.isFinishing());
        assertEquals("dave", prefs.getString("login", ""));
        // the next login screen opens in login mode again
        auth = Robolectric.buildActivity(AuthActivity.class, opened).setup().get();
        assertEquals(app.getString(R.string.apBtnLogin), text(auth, R.id.apBtnLogin));

        // the Google button hands its page back to the main screen, which opens it and closes
        auth.findViewById(R.id.apGoogleAuth).performClick();
        back(auth);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith(site.replace("authvk", "authgp")));
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutSendsUserLogoutAndClearsTheLists() throws Exception {
        AuthActivity auth = fromDrawer(R.id.nav_auth_up, AuthActivity.class);
        ((TextView) auth.findViewById(R.id.apLoginText)).setText("bob");
        ((TextView) auth.findViewById(R.id.apPasswordText)).setText("secret");
        auth.findViewById(R.id.apBtnLogin).performClick();
        AppHost.until(() -> auth.isFinishing());
        back(auth);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.until(() -> !MainActivity.mySensors.isEmpty());

        fromDrawer(R.id.nav_auth, null);
        assertEquals(app.getString(R.string.mpLogoutText), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.mpToastLogout), ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.mySensors.isEmpty() && MainActivity.allSensors.isEmpty() && MainActivity.currentList.isEmpty());
        assertEquals("", prefs.getString("login", "x"));
        assertTrue(prefs.getInt("my_uid", 0) < 0);
    }

    @Test
    public void helpTopicsAreFetchedSearchedShownAndCached() throws Exception {
        HelpActivity help = fromDrawer(R.id.nav_help, HelpActivity.class);
        ListView list = help.findViewById(R.id.hlpList);
        assertEquals(Arrays.asList("Getting started", "Widgets"), rows(list, R.id.hiText));
        assertTrue(shadowOf(help).clickMenuItem(R.id.hlpSearch));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((TextView) help.findViewById(R.id.hlpSearchInput)).setText("WID");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Collections.singletonList("Widgets"), rows(list, R.id.hiText));
        clickRow(list, 0);
        assertEquals("Widgets", text(help, R.id.hlpTitle));
        assertEquals("Add a widget from the home screen and pick a sensor.", text(help, R.id.hlpText));

        // the shown topic is cached: it opens again with the server gone, another one fails
        help.onBackPressed();
        AppHost.server.stop();
        clickRow(list, 0);
        assertEquals("Add a widget from the home screen and pick a sensor.", text(help, R.id.hlpText));
        help.onBackPressed();
        help.onBackPressed();
        assertEquals(2, list.getAdapter().getCount());
        clickRow(list, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.hlpErrorLoading)));
        assertEquals(View.VISIBLE, help.findViewById(R.id.hlpIndex).getVisibility());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpRowTappedWithTheSearchBarOpenButEmptyOpensThatTopic() throws Exception {
        HelpActivity help = fromDrawer(R.id.nav_help, HelpActivity.class);
        ListView list = help.findViewById(R.id.hlpList);
        assertTrue(shadowOf(help).clickMenuItem(R.id.hlpSearch));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(Arrays.asList("Getting started", "Widgets"), rows(list, R.id.hiText));
        clickRow(list, 1);
        assertEquals("Widgets", text(help, R.id.hlpTitle));
        help.onBackPressed();
        help.onBackPressed();
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionOpensTheSiteAndTellsWhatsNew() throws Exception {
        AboutActivity about = fromDrawer(R.id.nav_about, AboutActivity.class);
        assertTrue(text(about, R.id.abVersion).contains("1.74"));
        int[] buttons = {R.id.abBtnAboutProject, R.id.abBtnRules, R.id.abBtnPrivacy};
        String[] pages = {"#about", "#rules", "#privacy"};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            assertEquals("https://sensormap.example/?lang=" + AppUtils.getAppLanguage(app) + pages[i],
                    shadowOf(about).getNextStartedActivity().getDataString());
        }
        about.findViewById(R.id.abBtnWhatNew).performClick();
        assertTrue(dialogMessage().startsWith(text(about, R.id.abVersion)));
        assertTrue(dialogMessage().endsWith(app.getString(R.string.AppNew)));
    }

    @Test
    public void consentAskedByTheMessagesScreenIsStoredAndDecliningClosesIt() throws Exception {
        Intent fromNotification = new Intent(app, MessageActivity.class).putExtra("from_notify", true);
        for (boolean agree : new boolean[] {false, true}) {
            MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, fromNotification).setup().get();
            Intent ask = shadowOf(messages).getNextStartedActivity();
            PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class, ask).setup().get();
            policy.findViewById(R.id.ppAgreeTermsCheck).performClick();
            assertFalse(policy.findViewById(R.id.ppOkButton).isEnabled());
            policy.findViewById(R.id.ppReadPolicy).performClick();
            assertTrue(shadowOf(policy).getNextStartedActivity().getDataString().endsWith("#privacy"));
            if (agree) {
                policy.findViewById(R.id.ppAgreePolicyCheck).performClick();
                policy.findViewById(R.id.ppOkButton).performClick();
            } else {
                policy.findViewById(R.id.ppCancelButton).performClick();
            }
            shadowOf(messages).receiveResult(ask, shadowOf(policy).getResultCode(), null);
            assertEquals(agree, prefs.getBoolean("user_agree_with_terms_and_policy", false));
            assertEquals(!agree, messages.isFinishing());
        }
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, fromNotification).setup().get();
        Intent next = shadowOf(messages).getNextStartedActivity();
        assertTrue(next == null || !next.getComponent().getClassName().equals(PrivacyPolicy.class.getName()));
    }

    @Test
    public void settingsSavedToTheDatabaseAreReadBack() throws Exception {
        prefs.edit().putInt("int_device_count", 7).putString("app_theme", "dark").putBoolean("chart_cubic", true).commit();
        UserHelper.saveSettings(app, "42");
        assertEquals(app.getString(R.string.saveCompleteSuccess), ShadowToast.getTextOfLatestToast());
        prefs.edit().putInt("int_device_count", 30).putString("app_theme", "def").putBoolean("chart_cubic", false).commit();
        // nothing is kept for another user: nothing changes
        UserHelper.restoreSettings(app, "4242");
        assertEquals(30, prefs.getInt("int_device_count", 0));
        UserHelper.restoreSettings(app, "42");
        assertEquals(app.getString(R.string.restoreSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(7, prefs.getInt("int_device_count", 0));
        assertEquals("dark", prefs.getString("app_theme", ""));
        assertTrue(prefs.getBoolean("chart_cubic", false));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void purchaseRecordsStoreItemsHelpBookAndLikes() throws Exception {
        // one record per order (case ignored); a purchase without an order id is never kept
        List<Purchase> records = new ArrayList<>();
        DonateHelper.addPurchase(records, paid("GPA.1", "tok1"), "hi", "1.00", 100);
        DonateHelper.addPurchase(records, paid("gpa.1", "tok2"), "", "", 0);
        DonateHelper.addPurchase(records, paid("", "tok3"), "", "", 0);
        DonateHelper.savePurchases(prefs, records);
        Purchase read = DonateHelper.loadPurchases(prefs).get(0);
        assertEquals("GPA.1 tok1 donate_coffee hi 1.00 100 1700000000000", read.orderId + " " + read.token + " "
                + read.sku + " " + read.user + " " + read.price + " " + read.fix + " " + read.time);
        assertEquals("1 1", records.size() + " " + DonateHelper.loadPurchases(prefs).size());
        DonateHelper.removePurchase(records, read);
        DonateHelper.savePurchases(prefs, records);
        assertEquals("", prefs.getString("donate_query", null));
        prefs.edit().putString("donate_query", "[{\"orderID\":").commit();
        assertTrue(DonateHelper.loadPurchases(prefs).isEmpty());

        // a store item loses the app name in brackets and takes its rank and amount
        SkuItem item = new SkuItem("{\"s\":\"sku_3\",\"t\":\"Tea (Sensor app)\",\"d\":\"a\\nb\",\"p\":\"2\",\"c\":\"EUR\",\"m\":1}");
        DonateHelper.applySkuDetails(item);
        assertEquals("Tea ab 200 5", item.title + " " + item.description + " " + item.amount + " " + item.rank);

        // the help book keeps one topic per title, and a known code is not stored twice; it is read back per language
        List<RemoteMessage> book = new ArrayList<>();
        for (String[] t : new String[][] {{"widgets", "c1", "old"}, {"widgets", "c2", "new"}, {"start", "c2", "x"}}) {
            RemoteMessage topic = new RemoteMessage();
            topic.title = t[0];
            topic.action = t[1];
            topic.url = t[2];
            InfoHelper.upsertTopic(book, topic);
        }
        InfoHelper.saveHelpBook(app, book);
        List<RemoteMessage> saved = InfoHelper.loadHelpBook(app);
        assertEquals("1 widgets new", saved.size() + " " + saved.get(0).title + " " + saved.get(0).url);
        assertEquals(1, InfoHelper.searchTopics(saved, "NEW", true).size());
        assertEquals(0, InfoHelper.searchTopics(saved, "NEW", false).size());

        // a second like takes the like back
        assertTrue(LikeHelper.toggleLike(prefs, 5));
        assertFalse(LikeHelper.toggleLike(prefs, 5));
        assertFalse(LikeHelper.isLiked(prefs, 5));
    }
}
