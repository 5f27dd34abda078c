// Stand-in for Firebase Analytics: the real AARs' POMs don't resolve as published and FirebaseApp needs the
// google-services Gradle plugin and the manifest merger. Nothing is sent: events and user properties stay in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    /** How many of the latest events getLoggedEvents() keeps. */
    private static final int KEPT_EVENTS = 100;
    private static FirebaseAnalytics instance;

    /** One event handed to logEvent. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (events.size() == KEPT_EVENTS) events.remove(0);
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }

    /** The latest events handed to logEvent, oldest first (not in the real SDK: lets tests see what was handed on). */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** The user properties set so far (not in the real SDK: lets tests see what was handed on). */
    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }
}
