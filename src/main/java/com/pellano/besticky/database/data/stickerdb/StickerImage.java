/*
 * Stores one sticker image as a Realm object keyed by the string ID. It holds the ints pk, ent,
 * opt, pack and fok_pack, an image name with its checksum, an adjustmentData string and an isLocal
 * flag. The constructor injects Realm context on a managed proxy, then writes 0 to the five ints
 * and false to isLocal through the setters. Each realmGet$/realmSet$ pair reads or assigns the
 * public field on a plain instance, and toString builds its text from the getters.
 */
package com.pellano.besticky.database.data.stickerdb;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_pellano_besticky_database_data_stickerdb_StickerImageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class StickerImage extends RealmObject
        implements com_pellano_besticky_database_data_stickerdb_StickerImageRealmProxyInterface {
    /**
     * Realm allows only one row per ID value in this table; the int pk is an ordinary column that
     * Realm does not check for uniqueness.
     */
    @PrimaryKey
    public String ID;
    public int pk;
    public int ent;
    public int opt;
    public int pack;
    public int fok_pack;
    public String imageCheckSum;
    public String imageName;
    public String adjustmentData;
    public boolean isLocal;

    public StickerImage() {
        // Injection comes first because the setter calls that follow go through a managed proxy's
        // overrides.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$pk(0);
        realmSet$ent(0);
        realmSet$opt(0);
        realmSet$pack(0);
        realmSet$fok_pack(0);
        realmSet$isLocal(false);
    }

    @Override
    public String realmGet$ID() {
        return ID;
    }

    @Override
    public String realmGet$adjustmentData() {
        return adjustmentData;
    }

    @Override
    public int realmGet$ent() {
        return ent;
    }

    @Override
    public int realmGet$fok_pack() {
        return fok_pack;
    }

    @Override
    public String realmGet$imageCheckSum() {
        return imageCheckSum;
    }

    @Override
    public String realmGet$imageName() {
        return imageName;
    }

    @Override
    public boolean realmGet$isLocal() {
        return isLocal;
    }

    @Override
    public int realmGet$opt() {
        return opt;
    }

    @Override
    public int realmGet$pack() {
        return pack;
    }

    @Override
    public int realmGet$pk() {
        return pk;
    }

    @Override
    public void realmSet$ID(String ID) {
        this.ID = ID;
    }

    @Override
    public void realmSet$adjustmentData(String adjustmentData) {
        this.adjustmentData = adjustmentData;
    }

    @Override
    public void realmSet$ent(int ent) {
        this.ent = ent;
    }

    @Override
    public void realmSet$fok_pack(int fok_pack) {
        this.fok_pack = fok_pack;
    }

    @Override
    public void realmSet$imageCheckSum(String imageCheckSum) {
        this.imageCheckSum = imageCheckSum;
    }

    @Override
    public void realmSet$imageName(String imageName) {
        this.imageName = imageName;
    }

    @Override
    public void realmSet$isLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    @Override
    public void realmSet$opt(int opt) {
        this.opt = opt;
    }

    @Override
    public void realmSet$pack(int pack) {
        this.pack = pack;
    }

    @Override
    public void realmSet$pk(int pk) {
        this.pk = pk;
    }

    /**
     * Reads through realmGet$ rather than the fields, so a managed proxy reports its stored
     * values; isLocal is not included. Example: with ID "a", pk 3 and everything else at its
     * construction default, the text begins StickerImage{ID='a', pk=3, ent=0 and later shows
     * imageCheckSum='null', because string concatenation prints a null String as null.
     */
    @Override
    public String toString() {
        return "StickerImage{" +
                "ID='" + realmGet$ID() + '\'' +
                ", pk=" + realmGet$pk() +
                ", ent=" + realmGet$ent() +
                ", opt=" + realmGet$opt() +
                ", pack=" + realmGet$pack() +
                ", fok_pack=" + realmGet$fok_pack() +
                ", imageCheckSum='" + realmGet$imageCheckSum() + '\'' +
                ", imageName='" + realmGet$imageName() + '\'' +
                ", adjustmentData='" + realmGet$adjustmentData() + '\'' +
                '}';
    }
}
