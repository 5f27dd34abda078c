/*
 * Stores a sticker template as a Realm object keyed by a unique string id. It holds an emoji, the
 * parrent_pack_id string, an ordered RealmList of Layer objects, a source image with its checksum,
 * a filter file with its own checksum, a priority and a stroke width. The constructor injects
 * Realm context on a managed proxy, then clears isLocal and isContentLoaded through their setters.
 * priority and strokeWidth are not set there, so they start at 0 and every string starts null. All
 * access goes through realmGet$/realmSet$ pairs, which on a plain instance just read or assign the
 * public fields.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_pellano_besticky_database_data_StickerTemplateRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class StickerTemplate extends RealmObject
        implements com_pellano_besticky_database_data_StickerTemplateRealmProxyInterface {
    /**
     * Realm enforces one row per id value in this table.
     */
    @PrimaryKey
    public String id;
    public String emoji;
    /**
     * Refers to a pack only by string value, not through a Realm relation, so Realm does nothing
     * to keep it pointing at an existing pack.
     */
    public String parrent_pack_id;
    /**
     * Layers keep insertion order; the field is null on a new plain instance until realmSet$layers
     * assigns a list.
     */
    public RealmList<Layer> layers;
    public boolean isLocal;
    public boolean isContentLoaded;
    public String sourceUserImage;
    public String checkSum;
    public int priority;
    public String filterFileName;
    public String filterCheckSum;
    public int strokeWidth;

    public StickerTemplate() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isLocal(false);
        realmSet$isContentLoaded(false);
    }

    @Override
    public String realmGet$checkSum() {
        return checkSum;
    }

    @Override
    public String realmGet$emoji() {
        return emoji;
    }

    @Override
    public String realmGet$filterCheckSum() {
        return filterCheckSum;
    }

    @Override
    public String realmGet$filterFileName() {
        return filterFileName;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isContentLoaded() {
        return isContentLoaded;
    }

    @Override
    public boolean realmGet$isLocal() {
        return isLocal;
    }

    @Override
    public RealmList<Layer> realmGet$layers() {
        return layers;
    }

    @Override
    public String realmGet$parrent_pack_id() {
        return parrent_pack_id;
    }

    @Override
    public int realmGet$priority() {
        return priority;
    }

    @Override
    public String realmGet$sourceUserImage() {
        return sourceUserImage;
    }

    @Override
    public int realmGet$strokeWidth() {
        return strokeWidth;
    }

    @Override
    public void realmSet$checkSum(String checkSum) {
        this.checkSum = checkSum;
    }

    @Override
    public void realmSet$emoji(String emoji) {
        this.emoji = emoji;
    }

    @Override
    public void realmSet$filterCheckSum(String filterCheckSum) {
        this.filterCheckSum = filterCheckSum;
    }

    @Override
    public void realmSet$filterFileName(String filterFileName) {
        this.filterFileName = filterFileName;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$isContentLoaded(boolean isContentLoaded) {
        this.isContentLoaded = isContentLoaded;
    }

    @Override
    public void realmSet$isLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    @Override
    public void realmSet$layers(RealmList<Layer> layers) {
        this.layers = layers;
    }

    @Override
    public void realmSet$parrent_pack_id(String parrent_pack_id) {
        this.parrent_pack_id = parrent_pack_id;
    }

    @Override
    public void realmSet$priority(int priority) {
        this.priority = priority;
    }

    @Override
    public void realmSet$sourceUserImage(String sourceUserImage) {
        this.sourceUserImage = sourceUserImage;
    }

    @Override
    public void realmSet$strokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
