/*
 * Builds a display model from a stored sticker image pack entirely in the constructor. The
 * stickers are copied, put in fok_pack order and turned into AddonStickerInfoWrapper entries. The
 * cover, identifiers, animation flag and localized title JSON are copied from the pack. The name
 * and icon resource IDs stay -1, and the pack is never marked as a base pack.
 */
package com.pellano.besticky.ui.screen_create_sticker.addons

import com.pellano.besticky.PaymentType
import com.pellano.besticky.database.data.stickerdb.StickerImage
import com.pellano.besticky.database.data.stickerdb.StickerImagePack
import org.json.JSONObject

class AddonPackInfoWrapper(pack: StickerImagePack) {
    val readableID : String
    val nameResId = -1
    val iconResId = -1
    val coverImageName : String
    val coverImageChecksum : String
    val packID : String
    val isAnimated : Boolean
    val addons = ArrayList<AddonStickerInfoWrapper>()
    var paymentType: PaymentType = PaymentType.FREE
    val isBasePack = false
    val isLocal : Boolean
    val localizeJsonObject : JSONObject

    init {
        isLocal = pack.isLocal
        val temp = ArrayList<StickerImage>()
        temp.addAll(pack.stickers.toList())
        // Stickers are shown in their pack order
        if(temp.size > 1){
            temp.sortWith{ s1, s2 -> s1.fok_pack.compareTo(s2.fok_pack)}
        }
        for(s in temp){
            // The path joins sticker ID and image name, e.g. ID 7 and a.webp give 7/a.webp.
            addons.add(AddonStickerInfoWrapper((s.ID + "/" + s.imageName), s.imageCheckSum, s.fok_pack))
        }
        coverImageName = pack.coverImageName
        coverImageChecksum = pack.coverImageCheckSum
        packID = pack.ID
        readableID = pack.readableID
        // Only the value 1 counts as animated.
        isAnimated = (pack.animated == 1)
        // Throws JSONException if the title data is not valid JSON.
        localizeJsonObject = JSONObject(pack.localizedTitleData)
    }
}
