// Stand-in for the AppsFlyer SDK (an ad-attribution service): the real AAR's classes fail the desktop
// JVM's bytecode verification, because they reference optional libraries that aren't served.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);

    void onAttributionFailure(String errorMessage);
}
