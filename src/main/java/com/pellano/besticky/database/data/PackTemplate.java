/*
 * Realm-persisted template pack keyed by id, with title, covers, description, author and lists of
 * tags, categories and StickerTemplate entries, plus the same visibility, platform and
 * annual-window fields as the prepared pack; it has no accessors, so fields are used directly.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PackTemplate extends RealmObject {
    @PrimaryKey
    public String id;

    public String title;
    public String smallCover;
    public String animatedCover;
    public String description;
    /**
     * Starts as an empty string rather than null.
     */
    public String regions = "";

    public String author;

    public int priority = 0;
    public boolean isHidden = false;

    public RealmList<String> tags;
    public RealmList<String> categories;
    public RealmList<StickerTemplate> stickers;

    public boolean isUpdated = false;
    public String checkSum;
    public boolean isLocal = false;

    public boolean isPaid = false;

    public boolean isTikTok = false;
    public boolean isInstagram = false;

    public boolean isAnnual = false;
    public long bornTimeline = 0L;
    public long deadTimeline = 0L;
    public boolean isBetweenYearsRule = false;

}
