/*
 * Stand-in for Realm Java, not the real library: Realm's annotation processor would generate this
 * interface, and the real library needs its native core (built only for Android CPUs) and its Gradle
 * bytecode transformer. Here the models' own accessors just read and write their public fields.
 */
package io.realm;

import com.pellano.besticky.database.data.stickerdb.StickerImage;

public interface com_pellano_besticky_database_data_stickerdb_StickerImagePackRealmProxyInterface {
    String realmGet$ID();
    int realmGet$animated();
    int realmGet$annual();
    String realmGet$coverImageCheckSum();
    String realmGet$coverImageName();
    long realmGet$endDate();
    int realmGet$ent();
    boolean realmGet$isAnnual();
    boolean realmGet$isBetweenYearsRule();
    boolean realmGet$isHidden();
    boolean realmGet$isLocal();
    boolean realmGet$isPaid();
    boolean realmGet$isTikTok();
    String realmGet$localizedTitleData();
    int realmGet$opt();
    int realmGet$pk();
    int realmGet$priority();
    String realmGet$readableID();
    long realmGet$startDate();
    RealmList<StickerImage> realmGet$stickers();
    String realmGet$tags();
    void realmSet$ID(String ID);
    void realmSet$animated(int animated);
    void realmSet$annual(int annual);
    void realmSet$coverImageCheckSum(String coverImageCheckSum);
    void realmSet$coverImageName(String coverImageName);
    void realmSet$endDate(long endDate);
    void realmSet$ent(int ent);
    void realmSet$isAnnual(boolean isAnnual);
    void realmSet$isBetweenYearsRule(boolean isBetweenYearsRule);
    void realmSet$isHidden(boolean isHidden);
    void realmSet$isLocal(boolean isLocal);
    void realmSet$isPaid(boolean isPaid);
    void realmSet$isTikTok(boolean isTikTok);
    void realmSet$localizedTitleData(String localizedTitleData);
    void realmSet$opt(int opt);
    void realmSet$pk(int pk);
    void realmSet$priority(int priority);
    void realmSet$readableID(String readableID);
    void realmSet$startDate(long startDate);
    void realmSet$stickers(RealmList<StickerImage> stickers);
    void realmSet$tags(String tags);
}
