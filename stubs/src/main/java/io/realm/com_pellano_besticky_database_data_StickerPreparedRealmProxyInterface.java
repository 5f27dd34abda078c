/*
 * Stand-in for Realm Java, not the real library: Realm's annotation processor would generate this
 * interface, and the real library needs its native core (built only for Android CPUs) and its Gradle
 * bytecode transformer. Here the models' own accessors just read and write their public fields.
 */
package io.realm;

public interface com_pellano_besticky_database_data_StickerPreparedRealmProxyInterface {
    String realmGet$apng();
    String realmGet$emoji();
    String realmGet$gif();
    String realmGet$id();
    String realmGet$image();
    String realmGet$imageChecksum();
    boolean realmGet$isAnimated();
    boolean realmGet$isLoaded();
    boolean realmGet$isLocal();
    String realmGet$mp4();
    String realmGet$tgs();
    String realmGet$webm();
    String realmGet$webp();
    String realmGet$webpChecksum();
    int realmGet$z_fok_pack();
    void realmSet$apng(String apng);
    void realmSet$emoji(String emoji);
    void realmSet$gif(String gif);
    void realmSet$id(String id);
    void realmSet$image(String image);
    void realmSet$imageChecksum(String imageChecksum);
    void realmSet$isAnimated(boolean isAnimated);
    void realmSet$isLoaded(boolean isLoaded);
    void realmSet$isLocal(boolean isLocal);
    void realmSet$mp4(String mp4);
    void realmSet$tgs(String tgs);
    void realmSet$webm(String webm);
    void realmSet$webp(String webp);
    void realmSet$webpChecksum(String webpChecksum);
    void realmSet$z_fok_pack(int z_fok_pack);
}
