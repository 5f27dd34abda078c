/*
 * Source-retained annotation whose companion holds integer codes for the actions on user packs and
 * stickers, used to tag Int parameters.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class ActionType {
    companion object {
        const val CHANGE_EMOJI = 1
        const val MOVE = 2
        const val SHARE = 3
        const val SET_COVER = 4
        const val EDIT = 5
        const val DELETE = 6
    } // end companion object
}
