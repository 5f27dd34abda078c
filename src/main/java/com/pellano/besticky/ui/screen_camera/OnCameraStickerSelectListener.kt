/*
 * Callback interface reporting a selected sticker's item id and its position.
 */
package com.pellano.besticky.ui.screen_camera

interface OnCameraStickerSelectListener {
    public fun onStickerSelected(item_id: String, position: Int)
}
