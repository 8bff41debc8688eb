/*
 * A plain stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the real one receives
 * pushes from Google's servers, which cannot be reached here). Nothing calls it by itself: a test
 * plays the push service by calling onNewToken or onMessageReceived on the app's subclass.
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
