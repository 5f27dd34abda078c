/*
 * Stand-in for Realm Java, not the real library: Realm's annotation processor would generate this
 * interface, and the real library needs its native core (built only for Android CPUs) and its Gradle
 * bytecode transformer. Here the models' own accessors just read and write their public fields.
 */
package io.realm;

public interface com_pellano_besticky_database_data_TextRealmProxyInterface {
    String realmGet$font();
    int realmGet$fontSize();
    String realmGet$frame();
    int realmGet$strokeColor();
    int realmGet$strokeWidth();
    String realmGet$text();
    void realmSet$font(String font);
    void realmSet$fontSize(int fontSize);
    void realmSet$frame(String frame);
    void realmSet$strokeColor(int strokeColor);
    void realmSet$strokeWidth(int strokeWidth);
    void realmSet$text(String text);
}
