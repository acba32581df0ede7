package com.velberex.narodmon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ApiServer;

/**
 * The app's host under Robolectric: it does what Android would do around the app's own code,
 * i.e. creates the Picasso provider that the merged manifest would start, runs the work that the
 * app enqueues for its JobIntentServices, and lets the main looper and the background tasks run.
 * Each boot starts a fresh API stand-in on loopback and points the app's settings at it, and
 * drops what the libraries keep in static fields from an earlier test, as a new process would.
 */
final class AppHost {
    /** The API stand-in of the current test. */
    static ApiServer server;

    private AppHost() {
    }

    /** Called before an activity or service of the app is created. */
    static void boot() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new ApiServer();
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", server.apiUrl())
                .putString("track_server", "127.0.0.1")
                .putString("track_server_port", Integer.toString(port)).commit();
        newProcess();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    /**
     * Stops an earlier test's Picasso (its loads would land in this test) and drops the FileProvider
     * roots and the local broadcast receivers of the earlier test's activities, still started.
     */
    private static void newProcess() throws Exception {
        Field single = field(Picasso.class, "singleton");
        if (single.get(null) != null) {
            Object dispatcher = field(Picasso.class, "dispatcher").get(single.get(null));
            ((HandlerThread) field(dispatcher.getClass(), "dispatcherThread").get(dispatcher)).quit();
            ((ExecutorService) field(dispatcher.getClass(), "service").get(dispatcher)).shutdownNow();
            single.set(null, null);
        }
        ((Handler) field(Picasso.class, "HANDLER").get(null)).removeCallbacksAndMessages(null);
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Starts the app from its launcher and lets its requests finish; where it asks for the privacy
     * consent, the user gives it on PrivacyPolicy's own screen.
     */
    static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next != null && PrivacyPolicy.class.getName().equals(next.getComponent().getClassName())) {
            PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class, next).setup().get();
            policy.findViewById(R.id.ppAgreeTermsCheck).performClick();
            policy.findViewById(R.id.ppAgreePolicyCheck).performClick();
            policy.findViewById(R.id.ppOkButton).performClick();
            shadowOf(main.get()).receiveResult(next, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
            settle();
        }
        return main;
    }

    /** Runs one queued work item through its JobIntentService, as JobScheduler would. */
    @SuppressWarnings("unchecked")
    private static void runWork(Object[] item) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(JobQueueShadow.service(item).getClassName());
        Intent intent = JobQueueShadow.intent(item);
        Service service = Robolectric.buildService(type, intent).create().get();
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        service.onDestroy();
    }

    /** Lets queued work, the main looper and background tasks run until all is quiet (15 s at most). */
    static void settle() throws Exception {
        run(null);
    }

    /** Lets them run until the condition holds; fails when it doesn't within 15 s. */
    static void until(BooleanSupplier done) throws Exception {
        if (!run(done)) {
            throw new AssertionError("the app did not get there in 15 s");
        }
    }

    private static boolean run(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            Object[] item = JobQueueShadow.poll();
            if (item != null) {
                runWork(item);
                quiet = 0;
            } else if (done == null && ++quiet > 10) {
                return true;
            } else {
                Thread.sleep(20);
            }
        }
        return done == null;
    }
}
