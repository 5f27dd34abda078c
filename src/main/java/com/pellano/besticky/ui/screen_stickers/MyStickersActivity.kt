/*
 * Holds shared constants for the stickers screens and a helper that reports a pack export to
 * analytics. sendExportAnalytic looks up the pack by id in the default Realm, builds one entry per
 * sticker and sends a "share_out_pack" event.
 */
package com.pellano.besticky.ui.screen_stickers

import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.database.data.StickerPack
import io.realm.Realm

const val UNDEFINED = 0
const val BUTTON_TELEGRAM = 1
const val BUTTON_WHATS_APP = 2
const val BUTTON_EXPORT = 3
const val BUTTON_EXPORT_GALLERY = 4
const val BUTTON_SHARE_STICKER = 5
const val REQUEST_WRITE_FOR_GALLERY = 10101
const val SHOP_REQUEST_CODE = 53321
const val SHOW_DIALOG = "show_dialog"

fun sendExportAnalytic(pack_id: String, destination: String) {
    // The use block closes the realm even when no pack matches, and in that case no event is sent.
    Realm.getDefaultInstance().use { realm ->
        val pack: StickerPack = realm.where(StickerPack::class.java).equalTo("id", pack_id).findFirst() ?: return

        // Each sticker adds "title,stickerId", or the literal "null" when it has no parent
        // template title, so the list length equals the sticker count. For example, a sticker from
        // template "Cats" with id 7 plus a plain sticker give ["Cats,7", "null"].
        val templatePackNames: MutableList<String> = ArrayList(pack.stickers.size)
        for(sticker in pack.stickers) {
            if (sticker.parentTemplatePackTitle == null) {
                templatePackNames.add("null")
            } else {
                templatePackNames.add(sticker.parentTemplatePackTitle + "," + sticker.parentTemplateStickerId)
            }
        }

        Analytic.EventBuilder("share_out_pack")
                .set("amountEmojiInPack", pack.stickers.size)
                .set("destination", destination)
                .set("templatePackName", templatePackNames)
                .send()
    }
}
