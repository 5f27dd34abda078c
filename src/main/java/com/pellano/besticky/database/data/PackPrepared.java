/*
 * Realm-persisted display-ready sticker pack keyed by a string id, holding cover and title data,
 * visibility and platform flags, an annual time window and its ordered StickerPrepared list. The
 * realmGet$ accessors return readableId, isAnimated and stickers straight from their fields.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PackPrepared extends RealmObject {
    /**
     * As the Realm primary key, id must be unique among stored packs.
     */
    @PrimaryKey
    public String id;

    public String cover;
    public String coverChecksum;
    public String exportTitle;

    public String tags;

    public boolean isAnimated = false;
    public boolean isContentLoaded = false;
    public boolean isLocal = false;

    public int priority = 0;
    public boolean isCoverImageTiled = false;
    public int titleBackgroundColor = 0;
    
    public boolean isHidden = false;

    public boolean isPaid = false;

    public boolean isTikTok = false;
    public boolean isInstagram = false;

    public boolean isAnnual = false;
    /**
     * Both window bounds default to 0L, and nothing in this class checks that the born value
     * precedes the dead value.
     */
    public long bornTimeline = 0L;
    public long deadTimeline = 0L;
    public boolean isBetweenYearsRule = false;

    public String signalURL;

    /**
     * Held as one string rather than a list or map, so any per-locale structure lives inside that
     * text.
     */
    public String localizedTitlesData;
    public String readableId;

    public boolean isForTelegram = false;

    public RealmList<StickerPrepared> stickers;

    public String realmGet$readableId() {
        return readableId;
    }

    public boolean realmGet$isAnimated() {
        return isAnimated;
    }

    public RealmList<StickerPrepared> realmGet$stickers() {
        return stickers;
    }
}
