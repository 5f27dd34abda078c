/*
 * Stand-in for Realm Java, not the real library: Realm's annotation processor would generate this
 * interface, and the real library needs its native core (built only for Android CPUs) and its Gradle
 * bytecode transformer. Here the models' own accessors just read and write their public fields.
 */
package io.realm;

import com.pellano.besticky.database.data.Layer;

public interface com_pellano_besticky_database_data_StickerTemplateRealmProxyInterface {
    String realmGet$checkSum();
    String realmGet$emoji();
    String realmGet$filterCheckSum();
    String realmGet$filterFileName();
    String realmGet$id();
    boolean realmGet$isContentLoaded();
    boolean realmGet$isLocal();
    RealmList<Layer> realmGet$layers();
    String realmGet$parrent_pack_id();
    int realmGet$priority();
    String realmGet$sourceUserImage();
    int realmGet$strokeWidth();
    void realmSet$checkSum(String checkSum);
    void realmSet$emoji(String emoji);
    void realmSet$filterCheckSum(String filterCheckSum);
    void realmSet$filterFileName(String filterFileName);
    void realmSet$id(String id);
    void realmSet$isContentLoaded(boolean isContentLoaded);
    void realmSet$isLocal(boolean isLocal);
    void realmSet$layers(RealmList<Layer> layers);
    void realmSet$parrent_pack_id(String parrent_pack_id);
    void realmSet$priority(int priority);
    void realmSet$sourceUserImage(String sourceUserImage);
    void realmSet$strokeWidth(int strokeWidth);
}
