/*
 * Callbacks reporting that a sticker layer was clicked, removed or activated, with an edit-mode
 * flag.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

interface OnStickerLayerListener {
    fun onClickSticker(sticker: StickerLayerView)
    fun onRemoveSticker(sticker: StickerLayerView)
    fun onActivateSticker(sticker: StickerLayerView, isEditMode: Boolean)
}
