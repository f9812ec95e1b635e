/*
 * Stand-in for Firebase Cloud Messaging's service base class (a push service is not rebuilt): the
 * two calls a push receiver overrides. A test or the start example plays the push service's part.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
