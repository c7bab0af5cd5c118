/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging). Only the
 * members the app overrides, and the delivery: a com.google.firebase.MESSAGING_EVENT intent becomes
 * onMessageReceived with the intent's extras as the data, and a
 * com.google.firebase.messaging.NEW_TOKEN intent (extra "token") becomes onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Turns the two intent actions into the callbacks inside onStartCommand, so they run on the main
 * thread, whereas the real service calls them on a background thread.
 */
public class FirebaseMessagingService extends Service {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if (intent != null && NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
