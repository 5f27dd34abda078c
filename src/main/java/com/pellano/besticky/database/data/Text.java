/*
 * Stores a text element as a Realm object with no primary key: its font, size, stroke colour and
 * width, a frame string and a caption. Access goes through realmGet$/realmSet$ pairs, which on a
 * plain instance only read or assign the public fields. The constructor does nothing except inject
 * Realm context on a managed proxy, so a new plain instance starts with null strings and zero
 * ints.
 */
package com.pellano.besticky.database.data;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_pellano_besticky_database_data_TextRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Text extends RealmObject implements com_pellano_besticky_database_data_TextRealmProxyInterface {
    public String font;
    public int strokeColor;
    public int strokeWidth;
    /**
     * Gson maps the JSON key "caption" to this field when reading and writing, so JSON for this
     * object uses "caption" rather than "text".
     */
    @SerializedName("caption")
    public String text;
    public String frame;
    public int fontSize;

    public Text() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$font() {
        return font;
    }

    @Override
    public int realmGet$fontSize() {
        return fontSize;
    }

    @Override
    public String realmGet$frame() {
        return frame;
    }

    @Override
    public int realmGet$strokeColor() {
        return strokeColor;
    }

    @Override
    public int realmGet$strokeWidth() {
        return strokeWidth;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public void realmSet$font(String font) {
        this.font = font;
    }

    @Override
    public void realmSet$fontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public void realmSet$frame(String frame) {
        this.frame = frame;
    }

    @Override
    public void realmSet$strokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Override
    public void realmSet$strokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void realmSet$text(String text) {
        this.text = text;
    }
}
