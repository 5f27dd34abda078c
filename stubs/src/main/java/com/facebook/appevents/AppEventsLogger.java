// Stand-in for the Facebook SDK's app-events logger (an ad-measurement service): the real SDK
// initialises itself from its own manifest ContentProvider, which the Robolectric host creates only on
// first use, after Application.onCreate, so activateApp() would throw. It only keeps what it is given.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private static Application activatedApp;
    private static String userId;

    public static void activateApp(Application application) {
        activatedApp = application;
    }

    public static void setUserID(String id) {
        userId = id;
    }
}
