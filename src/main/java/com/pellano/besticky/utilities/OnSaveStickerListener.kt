/*
 * Argument-free callback; implementers react when onSaveSticker is invoked.
 */
package com.pellano.besticky.utilities

interface OnSaveStickerListener {
    fun onSaveSticker()
}
