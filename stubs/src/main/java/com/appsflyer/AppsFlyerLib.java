// Stand-in for the AppsFlyer SDK (an ad-attribution service): the real AAR's classes fail the desktop
// JVM's bytecode verification, because they reference optional libraries that aren't served. It keeps
// what it is given; with no attribution server, the conversion listener is never called.
package com.appsflyer;

import android.content.Context;

import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener listener;
    private String customerUserId;
    private boolean collectImei = true;
    private String appsFlyerUid;
    private String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public void start(Context context) {
        if (appsFlyerUid == null) appsFlyerUid = UUID.randomUUID().toString();
    }

    /** Null until start(), as the app's caller allows. */
    public String getAppsFlyerUID(Context context) {
        return appsFlyerUid;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }
}
