/*
 * Uploads recorded GPS tracks to a socket server in the background, one track per run of the job.
 * startSend queues the work, and onHandleWork hands the default preferences to sendTracks.
 * sendTracks takes the first queued track id, prepares its points and builds upload messages into
 * the static pendingTracks list. It then blocks on a SendTask that sends those messages in order.
 * The outcome updates the saved id queue and the notification or toast, and a full success also
 * broadcasts update_track_list.
 */
package com.velberex.narodmon;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TrackIntentService extends JobIntentService {
    /**
     * Static and shared by both threads: sendTracks refills it, then SendTask reads it on the
     * AsyncTask thread, so it holds only the most recent track's messages.
     */
    private static final List<String> pendingTracks = new ArrayList<>();
    /**
     * Binds to the looper of the thread that constructs the service, so toasts posted through it
     * run there rather than on the worker thread running onHandleWork.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onHandleWork(Intent workIntent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sendTracks(prefs);
    }

    /**
     * Every call enqueues work under the fixed job id 3391; onHandleWork ignores the intent and
     * its action, and each handled unit sends at most one track.
     */
    static void startSend(Context context) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("send_tracks");
        enqueueWork(context, TrackIntentService.class, 3391, sendIntent);
    }

    private void sendTracks(SharedPreferences prefs) {
        List<TrackPoint> avs;
        // Only the first queued id is handled per run, so three queued tracks need three runs.
        List<Integer> unsent = TrackHelper.getTracksToSend(prefs);
        if (unsent.size() > 0) {
            int first = unsent.get(0);
            avs = TrackHelper.tracksWithId(TrackHelper.loadTracks(this), first);
            if (avs.size() > 0)
                TrackHelper.fillMissingBearingAndSpeed(avs);
            // Only non-vip users have the track passed through thinTracks.
            if (!prefs.getBoolean("vip", false)) {
                TrackHelper.thinTracks(avs);
            }
            pendingTracks.clear();
            pendingTracks.addAll(TrackHelper.buildUploadMessages(this, avs));
            // With fewer than two messages nothing is uploaded, and the else branch below simply
            // drops the id, so that track is never retried.
            if (pendingTracks.size() >= 2) {
                SendTask task = new SendTask(prefs);
                try {
                    updateNotification(0);
                    // get() blocks this worker until the upload finishes, so the queue changes
                    // only after every message was tried or one failed.
                    String result = task.execute(0).get();
                    // The result is "OK" only when no message failed; the first failure (an
                    // exception or an error reply) stops the loop with "error".
                    if (result.equals("OK")) {
                        TrackHelper.markTrackSent(prefs, first);
                        TrackHelper.removeId(unsent, first);
                        TrackHelper.saveTracksToSend(prefs, unsent);
                        sendBroadcast(new Intent("update_track_list"));
                        updateNotification(1);
                    } else {
                        // On failure a vip user's id stays queued for a later run to retry, while
                        // other users lose it.
                        if (!prefs.getBoolean("vip", false)) {
                            TrackHelper.removeId(unsent, first);
                            TrackHelper.saveTracksToSend(prefs, unsent);
                        }
                        updateNotification(2);
                    }
                } catch (Exception e) {
                    AppUtils.logMessage(TrackIntentService.class.getSimpleName(), "error in ConnectTask: " + e.getMessage());
                    if (!prefs.getBoolean("vip", false)) {
                        TrackHelper.removeId(unsent, first);
                        TrackHelper.saveTracksToSend(prefs, unsent);
                    }
                    updateNotification(2);
                }
            } else {
                TrackHelper.removeId(unsent, first);
                TrackHelper.saveTracksToSend(prefs, unsent);
            }
        }
    }

    /**
     * State 0 shows the sending notice as foreground notification 2. State 1 cancels any earlier
     * failure notification 4 and shows a long toast. State 2 posts failure notification 4, which
     * is dismissed when tapped.
     */
    private void updateNotification(int state) {
        AppUtils.ensureNotificationChannel(this, "narodmon_track");
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "narodmon_track")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setOngoing(false);
        NotificationManager n;
        switch (state) {
            case 0:
                nb.setContentText(getResources().getString(R.string.trSendingTrack));
                nb.setSmallIcon(R.drawable.ic_autorenew_white_24dp);
                try {
                    // Drops a foreground notification left from an earlier run before starting the
                    // new one; errors are ignored.
                    stopForeground(true);
                } catch (Exception e) {}
                startForeground(2, nb.build());
                break;
            case 1:
                n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (n != null)
                    n.cancel(4);
                // The builder goes unused here; the toast goes through handler so it shows on the
                // thread that created the service.
                handler.post(new ToastRunnable(this, getResources().getString(R.string.trSendSuccess)));
                break;
            case 2:
                nb.setContentText(getResources().getString(R.string.trSendFail));
                nb.setSmallIcon(R.drawable.ic_clear_white_24dp);
                n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (n != null)
                    n.notify(4, nb.build());
                break;
        }
    }

    class ToastRunnable implements Runnable {
        private final Context context;
        final String message;

        ToastRunnable(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    private static class SendTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... dummy) {
            return uploadTracks(dummy);
        }

        /**
         * Static, so each new SendTask replaces the preferences every task sees; as a weak
         * reference it can yield null, and sendTrack then keeps its default host and port.
         */
        private static WeakReference<SharedPreferences> prefsRef;

        SendTask(SharedPreferences prefs) {
            prefsRef = new WeakReference<>(prefs);
        }

        /**
         * An empty answer means failure; sendTrack returns one after any exception. A null answer
         * from readLine, when the server closes without a line, does not count as failure.
         */
        protected String uploadTracks(Integer... params) {
            String result = "OK";
            AppUtils.logMessage(TrackIntentService.class.getSimpleName(), "background started");
            for (int i = 0; i < pendingTracks.size(); i++) {
                String answer = sendTrack(pendingTracks.get(i));
                if (answer != null && (answer.isEmpty() || answer.contains("error"))) {
                    result = "error";
                    break;
                }
            }
            AppUtils.logMessage(TrackIntentService.class.getSimpleName(), "background finish");
            return result;
        }

        /**
         * Opens a new connection per message, writes it unchanged and returns the first reply
         * line; if resolving, connecting, writing or reading throws, it returns the empty string.
         */
        private static String sendTrack(String trackName) {
            String result = "";
            Socket socket = null;
            try {
                String url = "narodmon.ru";
                int port = 8282;
                if (prefsRef != null) {
                    SharedPreferences prefs = prefsRef.get();
                    if (prefs != null) {
                        url = prefs.getString("track_server", "narodmon.ru");
                        try {
                            // A port setting that is not a number leaves the port at 8282.
                            port = Integer.parseInt(prefs.getString("track_server_port", "8282"));
                        } catch (Exception e) {
                            // default port
                        }
                    }
                }
                InetAddress addr = InetAddress.getByName(url);
                socket = new Socket();
                // The connect and every later read each wait at most 30000 ms before throwing,
                // which yields an empty result.
                socket.connect(new InetSocketAddress(addr, port), 30000);
                socket.setSoTimeout(30000);
                // The message is encoded with the platform default charset, while the reply is
                // decoded as UTF-8.
                OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream());
                writer.write(trackName);
                writer.flush();
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), "utf-8"));
                String line = input.readLine();
                result = line;
                input.close();
                writer.close();
                AppUtils.logMessage(TrackIntentService.class.getSimpleName(), "server answer: " + line);
            } catch (UnknownHostException e) {
                AppUtils.logMessage(TrackIntentService.class.getSimpleName(), "unknown host: " + e.getMessage());
            } catch (Exception e) {
                AppUtils.logMessage(TrackIntentService.class.getSimpleName(), "socket error: " + e.getMessage());
            } finally {
                // If connect failed, the socket is not connected and was already closed by connect.
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        AppUtils.logMessage(TrackIntentService.class.getSimpleName(), "closing socket: " + e.getMessage());
                    }
                }
            }
            return result;
        }
    }
}
