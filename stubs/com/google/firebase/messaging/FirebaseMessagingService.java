/*
 * Stand-in for FirebaseMessagingService of firebase-messaging: a plain Service whose callbacks
 * the app overrides. No push service calls it here; a run hands the service a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
