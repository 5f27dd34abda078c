/*
 * Stores one sticker, prepared in several encodings, as a Realm object keyed by a unique string
 * id. It has one string field per format, checksums for the webp and image variants,
 * local/loaded/animated flags and an int z_fok_pack. The constructor first injects the Realm
 * context on a managed proxy, then writes false to the three flags and 0 to z_fok_pack through the
 * realmSet$ accessors. On a plain instance each accessor only reads or assigns the matching public
 * field, while a Realm proxy subclass overrides them to reach the stored object.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_pellano_besticky_database_data_StickerPreparedRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class StickerPrepared extends RealmObject
        implements com_pellano_besticky_database_data_StickerPreparedRealmProxyInterface {
    /**
     * Primary key: Realm rejects or replaces a second StickerPrepared whose id is already in the
     * table, depending on the insert call used.
     */
    @PrimaryKey
    public String id;
    public boolean isLocal;
    public boolean isLoaded;
    public String image;
    public String tgs;
    public String emoji;
    public String webp;
    public String gif;
    public String mp4;
    public String apng;
    public String webm;
    /**
     * webpChecksum sits beside webp and imageChecksum beside image, but they are plain strings set
     * only through realmSet$; nothing in this class computes them or checks them against the
     * format fields.
     */
    public String webpChecksum;
    public String imageChecksum;
    public boolean isAnimated;
    public int z_fok_pack;
    /**
     * The defaults equal Java's own zero values, but writing them through realmSet$ means a
     * managed proxy receives the same false and 0 as a plain instance.
     */
    public StickerPrepared() {
        // Context injection has to come before the setter calls, since a proxy's overridden
        // setters need it to reach its Realm.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isLocal(false);
        realmSet$isLoaded(false);
        realmSet$isAnimated(false);
        realmSet$z_fok_pack(0);
    }

    @Override
    public String realmGet$apng() {
        return apng;
    }

    @Override
    public String realmGet$emoji() {
        return emoji;
    }

    @Override
    public String realmGet$gif() {
        return gif;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    @Override
    public String realmGet$imageChecksum() {
        return imageChecksum;
    }

    @Override
    public boolean realmGet$isAnimated() {
        return isAnimated;
    }

    @Override
    public boolean realmGet$isLoaded() {
        return isLoaded;
    }

    @Override
    public boolean realmGet$isLocal() {
        return isLocal;
    }

    @Override
    public String realmGet$mp4() {
        return mp4;
    }

    @Override
    public String realmGet$tgs() {
        return tgs;
    }

    @Override
    public String realmGet$webm() {
        return webm;
    }

    @Override
    public String realmGet$webp() {
        return webp;
    }

    @Override
    public String realmGet$webpChecksum() {
        return webpChecksum;
    }

    @Override
    public int realmGet$z_fok_pack() {
        return z_fok_pack;
    }

    @Override
    public void realmSet$apng(String apng) {
        this.apng = apng;
    }

    @Override
    public void realmSet$emoji(String emoji) {
        this.emoji = emoji;
    }

    @Override
    public void realmSet$gif(String gif) {
        this.gif = gif;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$image(String image) {
        this.image = image;
    }

    @Override
    public void realmSet$imageChecksum(String imageChecksum) {
        this.imageChecksum = imageChecksum;
    }

    @Override
    public void realmSet$isAnimated(boolean isAnimated) {
        this.isAnimated = isAnimated;
    }

    @Override
    public void realmSet$isLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    @Override
    public void realmSet$isLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    @Override
    public void realmSet$mp4(String mp4) {
        this.mp4 = mp4;
    }

    @Override
    public void realmSet$tgs(String tgs) {
        this.tgs = tgs;
    }

    @Override
    public void realmSet$webm(String webm) {
        this.webm = webm;
    }

    @Override
    public void realmSet$webp(String webp) {
        this.webp = webp;
    }

    @Override
    public void realmSet$webpChecksum(String webpChecksum) {
        this.webpChecksum = webpChecksum;
    }

    @Override
    public void realmSet$z_fok_pack(int z_fok_pack) {
        this.z_fok_pack = z_fok_pack;
    }
}
