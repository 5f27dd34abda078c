/*
 * Button ids for the export choices, with 0 as UNDEFINED, and a helper that sends a
 * share_ready_sticker_pack analytics event with the destination and pack name.
 */
@file:JvmName("PreparedStickersFragmentKt")

package com.pellano.besticky.ui.screen_main.prepared

import com.pellano.besticky.analytic.Analytic

const val UNDEFINED = 0
const val BUTTON_TELEGRAM = 1
const val BUTTON_WHATSAPP = 2
const val BUTTON_EXPORT_ANY = 3
const val BUTTON_EXPORT_GALLERY = 4

fun sendExportAnalytic(packName: String, destination: String) {
    Analytic.EventBuilder("share_ready_sticker_pack")
        .set("destination", destination)
        .set("stickerPackName", packName)
        .send()
}
