/*
 * Receives whether HistoryOfEdit can still step down or up.
 */
package com.pellano.besticky.ui.screen_create_sticker.edit_template

interface OnHistoryStateListener {
    fun onHistoryState(moveDownPossible: Boolean, moveUpPossible: Boolean)
}
