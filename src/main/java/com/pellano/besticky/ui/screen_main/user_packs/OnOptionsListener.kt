package com.pellano.besticky.ui.screen_main.user_packs

/**
 * Listener for click on pack and options
 * Used for getting status or some info
 */
interface OnOptionsListener {
    /**
     * Request to show options for a sticker
     */
    fun onShowStickerOptions(stickerId:String)

    /**
     * Action type of the option selected for a sticker
     */
    fun onStickerOptionSelected(@ActionType type : Int, stickerId: String)

    /**
     * Option chosen for the whole pack; type is one of the ActionType constants.
     */
    fun onPackOptionSelected(@ActionType type : Int)
}
