// Stand-in for Firebase Remote Config's value type, the element type of FirebaseRemoteConfig.getAll()
// (the real AAR can't be had, see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();
}
