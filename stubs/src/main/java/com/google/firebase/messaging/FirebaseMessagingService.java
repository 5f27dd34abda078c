// Stand-in for Firebase Cloud Messaging's service base class (the real AAR can't be had, see FirebaseMessaging).
// Started with action com.google.firebase.MESSAGING_EVENT it hands the local token (issued if none) to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseMessaging.ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            String token = FirebaseMessaging.storedToken(this);
            onNewToken(token != null ? token : FirebaseMessaging.issueToken(this));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
