/*
 * Stand-in for Realm Java, not the real library: Realm's annotation processor would generate this
 * interface, and the real library needs its native core (built only for Android CPUs) and its Gradle
 * bytecode transformer. Here the models' own accessors just read and write their public fields.
 */
package io.realm;

public interface com_pellano_besticky_database_data_stickerdb_StickerImageRealmProxyInterface {
    String realmGet$ID();
    String realmGet$adjustmentData();
    int realmGet$ent();
    int realmGet$fok_pack();
    String realmGet$imageCheckSum();
    String realmGet$imageName();
    boolean realmGet$isLocal();
    int realmGet$opt();
    int realmGet$pack();
    int realmGet$pk();
    void realmSet$ID(String ID);
    void realmSet$adjustmentData(String adjustmentData);
    void realmSet$ent(int ent);
    void realmSet$fok_pack(int fok_pack);
    void realmSet$imageCheckSum(String imageCheckSum);
    void realmSet$imageName(String imageName);
    void realmSet$isLocal(boolean isLocal);
    void realmSet$opt(int opt);
    void realmSet$pack(int pack);
    void realmSet$pk(int pk);
}
