package com.pellano.besticky.ui.dialogs

/**
 * Interface definition for a callback to be invoked when emoji is selected
 */
interface OnEmojiSelectedListener {
    /**
     * Receives the selected emoji as a string.
     */
    fun onEmojiSelected(emoji: String)
}
