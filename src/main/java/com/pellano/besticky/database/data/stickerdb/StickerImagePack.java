/*
 * Stores a pack of sticker images as a Realm object keyed by the string ID. It combines int codes,
 * long startDate and endDate values, a cover image name and checksum, readableID, tags, localized
 * title data, several boolean flags and an ordered RealmList of StickerImage entries. The
 * constructor injects Realm context on a managed proxy, then writes zeros, empty cover strings and
 * false flags through the setters, leaving ID, readableID, tags, localizedTitleData and stickers
 * null. All reads and writes go through realmGet$/realmSet$ pairs, and toString prints every
 * field, the list included.
 */
package com.pellano.besticky.database.data.stickerdb;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_pellano_besticky_database_data_stickerdb_StickerImagePackRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class StickerImagePack extends RealmObject
        implements com_pellano_besticky_database_data_stickerdb_StickerImagePackRealmProxyInterface {

    /**
     * Primary key: Realm keeps one row per ID, so storing a pack with an existing ID fails or
     * overwrites, depending on the Realm call used; the int pk has no such check.
     */
    @PrimaryKey
    public String ID;
    public int pk;
    public int ent;
    public int opt;
    /**
     * animated and annual are ints stored apart from the isAnnual boolean further down; the
     * constructor sets both annual and isAnnual to their zero values, and nothing in this class
     * keeps them in step.
     */
    public int animated;
    public int annual;
    public int priority;

    /**
     * Both dates default to 0L and are plain longs; nothing in this class orders them or checks
     * that startDate comes before endDate.
     */
    public long endDate;
    public long startDate;

    /**
     * Unlike the other strings, the cover name and checksum start as empty strings, so a new pack
     * returns a non-null value for them before anything is set.
     */
    public String coverImageCheckSum;
    public String coverImageName;

    public String readableID;
    public String tags;
    public boolean isHidden;
    public boolean isPaid;
        public boolean isTikTok;
        public String localizedTitleData;

    /**
     * Holds the pack's images in list order; a RealmList stores links, so the same StickerImage
     * row can appear in more than one pack's list.
     */
    public RealmList<StickerImage> stickers;

    public boolean isLocal;
    public boolean isAnnual;
    public boolean isBetweenYearsRule;

    public StickerImagePack() {
            // Context injection must run before the setter calls so that a managed proxy's
            // overridden setters can write its stored values.
            if (this instanceof RealmObjectProxy) {
                ((RealmObjectProxy) this).realm$injectObjectContext();
            }
            realmSet$pk(0);
            realmSet$ent(0);
            realmSet$opt(0);
            realmSet$animated(0);
            realmSet$annual(0);
            realmSet$priority(0);

            realmSet$endDate(0L);
            realmSet$startDate(0L);

            realmSet$coverImageCheckSum("");
            realmSet$coverImageName("");

            realmSet$isHidden(false);
            realmSet$isPaid(false);
            realmSet$isTikTok(false);
            realmSet$isLocal(false);
            realmSet$isAnnual(false);
            realmSet$isBetweenYearsRule(false);
        }

    @Override
    public String realmGet$ID() {
        return ID;
    }

    @Override
    public int realmGet$animated() {
        return animated;
    }

    @Override
    public int realmGet$annual() {
        return annual;
    }

    @Override
    public String realmGet$coverImageCheckSum() {
        return coverImageCheckSum;
    }

    @Override
    public String realmGet$coverImageName() {
        return coverImageName;
    }

    @Override
    public long realmGet$endDate() {
        return endDate;
    }

    @Override
    public int realmGet$ent() {
        return ent;
    }

    @Override
    public boolean realmGet$isAnnual() {
        return isAnnual;
    }

    @Override
    public boolean realmGet$isBetweenYearsRule() {
        return isBetweenYearsRule;
    }

    @Override
    public boolean realmGet$isHidden() {
        return isHidden;
    }

    @Override
    public boolean realmGet$isLocal() {
        return isLocal;
    }

    @Override
    public boolean realmGet$isPaid() {
        return isPaid;
    }

    @Override
    public boolean realmGet$isTikTok() {
        return isTikTok;
    }

    @Override
    public String realmGet$localizedTitleData() {
        return localizedTitleData;
    }

    @Override
    public int realmGet$opt() {
        return opt;
    }

    @Override
    public int realmGet$pk() {
        return pk;
    }

    @Override
    public int realmGet$priority() {
        return priority;
    }

    @Override
    public String realmGet$readableID() {
        return readableID;
    }

    @Override
    public long realmGet$startDate() {
        return startDate;
    }

    @Override
    public RealmList<StickerImage> realmGet$stickers() {
        return stickers;
    }

    @Override
    public String realmGet$tags() {
        return tags;
    }

    @Override
    public void realmSet$ID(String ID) {
        this.ID = ID;
    }

    @Override
    public void realmSet$animated(int animated) {
        this.animated = animated;
    }

    @Override
    public void realmSet$annual(int annual) {
        this.annual = annual;
    }

    @Override
    public void realmSet$coverImageCheckSum(String coverImageCheckSum) {
        this.coverImageCheckSum = coverImageCheckSum;
    }

    @Override
    public void realmSet$coverImageName(String coverImageName) {
        this.coverImageName = coverImageName;
    }

    @Override
    public void realmSet$endDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public void realmSet$ent(int ent) {
        this.ent = ent;
    }

    @Override
    public void realmSet$isAnnual(boolean isAnnual) {
        this.isAnnual = isAnnual;
    }

    @Override
    public void realmSet$isBetweenYearsRule(boolean isBetweenYearsRule) {
        this.isBetweenYearsRule = isBetweenYearsRule;
    }

    @Override
    public void realmSet$isHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    @Override
    public void realmSet$isLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    @Override
    public void realmSet$isPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    @Override
    public void realmSet$isTikTok(boolean isTikTok) {
        this.isTikTok = isTikTok;
    }

    @Override
    public void realmSet$localizedTitleData(String localizedTitleData) {
        this.localizedTitleData = localizedTitleData;
    }

    @Override
    public void realmSet$opt(int opt) {
        this.opt = opt;
    }

    @Override
    public void realmSet$pk(int pk) {
        this.pk = pk;
    }

    @Override
    public void realmSet$priority(int priority) {
        this.priority = priority;
    }

    @Override
    public void realmSet$readableID(String readableID) {
        this.readableID = readableID;
    }

    @Override
    public void realmSet$startDate(long startDate) {
        this.startDate = startDate;
    }

    @Override
    public void realmSet$stickers(RealmList<StickerImage> stickers) {
        this.stickers = stickers;
    }

    @Override
    public void realmSet$tags(String tags) {
        this.tags = tags;
    }

    /**
     * Builds the text from the realmGet$ accessors, so a managed proxy shows its stored values. On
     * a new plain pack, ID, readableID, tags, localizedTitleData and stickers print as null, ints
     * and dates as 0, flags as false, and the cover fields as empty quotes, giving
     * StickerImagePack{ID='null', pk=0, ... coverImageName='', ... stickers=null, ...}. Once
     * stickers holds a list, that list's own toString text is spliced in after stickers=.
     */
    @Override
    public String toString() {
        return "StickerImagePack{" +
                "ID='" + realmGet$ID() + '\'' +
                ", pk=" + realmGet$pk() +
                ", ent=" + realmGet$ent() +
                ", opt=" + realmGet$opt() +
                ", animated=" + realmGet$animated() +
                ", annual=" + realmGet$annual() +
                ", priority=" + realmGet$priority() +
                ", endDate=" + realmGet$endDate() +
                ", startDate=" + realmGet$startDate() +
                ", coverImageCheckSum='" + realmGet$coverImageCheckSum() + '\'' +
                ", coverImageName='" + realmGet$coverImageName() + '\'' +
                ", readableID='" + realmGet$readableID() + '\'' +
                ", tags='" + realmGet$tags() + '\'' +
                ", isHidden=" + realmGet$isHidden() +
                ", isPaid=" + realmGet$isPaid() +
                ", isTikTok=" + realmGet$isTikTok() +
                ", localizedTitleData='" + realmGet$localizedTitleData() + '\'' +
                ", stickers=" + realmGet$stickers() +
                ", isLocal=" + realmGet$isLocal() +
                ", isAnnual=" + realmGet$isAnnual() +
                ", isBetweenYearsRule=" + realmGet$isBetweenYearsRule() +
                '}';
    }
}
