package com.pellano.besticky.ui.screen_main.user_packs

import com.pellano.besticky.analytic.Analytic
import com.pellano.besticky.database.data.StickerPack
import io.realm.Realm

/**
 * Button ids are distinct small ints with the same values as the constants in screen_stickers.
 */
const val UNDEFINED = 0
const val BUTTON_TELEGRAM = 1
const val BUTTON_WHATS_APP = 2
const val BUTTON_EXPORT = 3
const val BUTTON_EXPORT_GALLERY = 4
const val BUTTON_SHARE_STICKER = 5

fun sendExportAnalytic(pack_id: String, destination: String) {
    // use closes the Realm even on the early return when no pack has this id.
    Realm.getDefaultInstance().use { realm ->
        val pack: StickerPack = realm.where(StickerPack::class.java).equalTo("id", pack_id).findFirst() ?: return

        val templatePackNames: MutableList<String> = ArrayList(pack.stickers.size)
        for(sticker in pack.stickers){
            // A sticker with no template title is sent as "null". Otherwise it is
            // "title,stickerId", e.g. "Cats,12".
            if (sticker.parentTemplatePackTitle == null){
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
