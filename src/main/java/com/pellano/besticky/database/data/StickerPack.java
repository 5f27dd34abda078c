/*
 * Stores a sticker pack as a Realm object keyed by a unique string id. It holds pack metadata, a
 * tray image file name, a long date value and an ordered RealmList of Sticker entries. Every field
 * is read and written through a realmGet$/realmSet$ pair from the Realm proxy interface. On a
 * plain instance these pairs touch the public fields directly, while a Realm-managed proxy
 * subclass overrides them to use the stored object. For that reason the constructor sets its
 * defaults through the setters rather than the fields.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_pellano_besticky_database_data_StickerPackRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class StickerPack extends RealmObject
        implements com_pellano_besticky_database_data_StickerPackRealmProxyInterface {
    public String trayImageFile;
    public String publisher;
    public String imageDataVersion;
    public boolean isAnimated;
    public long currentDate;
    /**
     * Realm keeps id unique within the StickerPack table, so storing a second pack with an
     * existing id either fails or replaces the first, depending on which Realm call is used.
     */
    @PrimaryKey
    public String id;
    public String name;
    public String publisherEmail;
    /**
     * Holds the pack's stickers in list order; on a new plain instance it stays null until
     * realmSet$stickers assigns a list.
     */
    public RealmList<Sticker> stickers;
    public String coverFileName;
    public String telegram_id;

    public StickerPack() {
        // A managed proxy must have its Realm context injected before the setters below run,
        // because its overridden setters write to the stored object; a plain instance skips this
        // step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Only trayImageFile and currentDate get defaults, "ic_pack.png" and 0, so every other
        // string starts null and isAnimated starts false.
        realmSet$trayImageFile("ic_pack.png");
        realmSet$currentDate(0L);
    }

    @Override
    public String realmGet$coverFileName() {
        return coverFileName;
    }

    @Override
    public long realmGet$currentDate() {
        return currentDate;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$imageDataVersion() {
        return imageDataVersion;
    }

    @Override
    public boolean realmGet$isAnimated() {
        return isAnimated;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$publisher() {
        return publisher;
    }

    @Override
    public String realmGet$publisherEmail() {
        return publisherEmail;
    }

    @Override
    public RealmList<Sticker> realmGet$stickers() {
        return stickers;
    }

    @Override
    public String realmGet$telegram_id() {
        return telegram_id;
    }

    @Override
    public String realmGet$trayImageFile() {
        return trayImageFile;
    }

    @Override
    public void realmSet$coverFileName(String coverFileName) {
        this.coverFileName = coverFileName;
    }

    @Override
    public void realmSet$currentDate(long currentDate) {
        this.currentDate = currentDate;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$imageDataVersion(String imageDataVersion) {
        this.imageDataVersion = imageDataVersion;
    }

    @Override
    public void realmSet$isAnimated(boolean isAnimated) {
        this.isAnimated = isAnimated;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$publisher(String publisher) {
        this.publisher = publisher;
    }

    @Override
    public void realmSet$publisherEmail(String publisherEmail) {
        this.publisherEmail = publisherEmail;
    }

    @Override
    public void realmSet$stickers(RealmList<Sticker> stickers) {
        this.stickers = stickers;
    }

    @Override
    public void realmSet$telegram_id(String telegram_id) {
        this.telegram_id = telegram_id;
    }

    @Override
    public void realmSet$trayImageFile(String trayImageFile) {
        this.trayImageFile = trayImageFile;
    }
}
