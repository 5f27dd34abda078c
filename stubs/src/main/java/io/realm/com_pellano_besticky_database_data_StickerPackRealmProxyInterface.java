/*
 * Stand-in for Realm Java, not the real library: Realm's annotation processor would generate this
 * interface, and the real library needs its native core (built only for Android CPUs) and its Gradle
 * bytecode transformer. Here the models' own accessors just read and write their public fields.
 */
package io.realm;

import com.pellano.besticky.database.data.Sticker;

public interface com_pellano_besticky_database_data_StickerPackRealmProxyInterface {
    String realmGet$coverFileName();
    long realmGet$currentDate();
    String realmGet$id();
    String realmGet$imageDataVersion();
    boolean realmGet$isAnimated();
    String realmGet$name();
    String realmGet$publisher();
    String realmGet$publisherEmail();
    RealmList<Sticker> realmGet$stickers();
    String realmGet$telegram_id();
    String realmGet$trayImageFile();
    void realmSet$coverFileName(String coverFileName);
    void realmSet$currentDate(long currentDate);
    void realmSet$id(String id);
    void realmSet$imageDataVersion(String imageDataVersion);
    void realmSet$isAnimated(boolean isAnimated);
    void realmSet$name(String name);
    void realmSet$publisher(String publisher);
    void realmSet$publisherEmail(String publisherEmail);
    void realmSet$stickers(RealmList<Sticker> stickers);
    void realmSet$telegram_id(String telegram_id);
    void realmSet$trayImageFile(String trayImageFile);
}
