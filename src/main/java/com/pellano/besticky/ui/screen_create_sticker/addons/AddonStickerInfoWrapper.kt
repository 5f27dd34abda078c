/*
 * Holds a sticker's image path, checksum and fok_pack ordering value.
 */
package com.pellano.besticky.ui.screen_create_sticker.addons

class AddonStickerInfoWrapper(val imagePath: String, val imageCheckSum: String, zfpack: Int) {
    val z_fok_pack = zfpack;
}
