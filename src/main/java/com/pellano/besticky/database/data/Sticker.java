/*
 * Realm-persisted sticker keyed by id, holding a base file name, the names of its PNG, WebP, GIF
 * and two animated WebP files, an emoji, and the sticker id, pack id and pack title of a parent
 * template. setFileName derives every format name from the base name, so setting the name through
 * it keeps the five derived names in step.
 */
package com.pellano.besticky.database.data;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Sticker extends RealmObject {
    @PrimaryKey
    public String id;

    public String fileName;
    public String png;
    public String webp;
    public String gif;

    public String webpanimation;
    public String webpanimationFull;

    public String emoji;

    public String parentTemplateStickerId;
    public String parentTemplatePackId;
    public String parentTemplatePackTitle;

    public Sticker() {
        this.parentTemplateStickerId = null;
        this.parentTemplatePackId = null;
        this.parentTemplatePackTitle = null;
    }

    /**
     * Assigns fileName directly without calling setFileName, so png, webp, gif and both animation
     * names stay null until setFileName runs.
     */
    public Sticker(String fileName, String emoji) {
        this.parentTemplateStickerId = null;
        this.parentTemplatePackId = null;
        this.parentTemplatePackTitle = null;
        this.fileName = fileName;
        this.emoji = emoji;
    }

    // Standard getters & setters, etc.
    public String getFileName() {
        return fileName;
    }

    public String getAnimationWebP() {
        return webpanimation;
    }

    public String getFileNamePNG() {
        return png;
    }

    public String getFileNameWEBP() {
        return webp;
    }

    public String getFileNameGif() {
        return gif;
    }

    public String getWebpanimationFull() {
        return webpanimationFull;
    }

    /**
     * For example, "cat" gives cat.png, cat.webp, cat.gif, catanimation.webp and
     * catfullanimation.webp, with no separator before the animation suffixes; a null name clears
     * all five.
     */
    public void setFileName(String fileName) {

        this.fileName = fileName;
        if (fileName != null) {
            this.png = fileName + ".png";
            this.webp = fileName + ".webp";
            this.gif = fileName + ".gif";

            this.webpanimation = fileName + "animation.webp";
            this.webpanimationFull = fileName + "fullanimation.webp";
        } else {
            this.png = null;
            this.webp = null;
            this.gif = null;

            this.webpanimation = null;
            this.webpanimationFull = null;
        }
    }

    public String realmGet$emoji() {
        return emoji;
    }
}
