// Stand-in for Firebase Cloud Messaging: the real AARs' POMs don't resolve as published and FirebaseApp needs the
// google-services Gradle plugin and the manifest merger. No server: the token is a local UUID kept in SharedPreferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseMessaging {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String PREFS = "com.google.firebase.messaging.standin";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Kotlin's `.token`. A newly issued token is also handed to the app's FirebaseMessagingService. */
    public Task<String> getToken() {
        // getInstance() takes no Context (the real SDK gets one from its manifest-merged init provider)
        Context context = ActivityThread.currentApplication();
        String token = storedToken(context);
        if (token == null) {
            token = issueToken(context);
            Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
            try {
                context.startService(intent);
            } catch (IllegalStateException e) { // app in the background on API 26+: onNewToken waits for the next start
                Log.w("FirebaseMessaging", "could not start the messaging service", e);
            }
        }
        return Tasks.forResult(token);
    }

    static synchronized String storedToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    static synchronized String issueToken(Context context) {
        String token = UUID.randomUUID().toString();
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
