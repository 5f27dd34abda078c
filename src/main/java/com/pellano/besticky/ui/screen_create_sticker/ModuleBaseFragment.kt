/*
 * Base for sticker-creation screens that forwards wait-dialog requests to a hosting
 * CreateStickerActivity and otherwise does nothing.
 */
package com.pellano.besticky.ui.screen_create_sticker

import com.pellano.besticky.CommonFragment

abstract class ModuleBaseFragment : CommonFragment() {

    fun showWaitDialog() {
        (activity as? CreateStickerActivity)?.showWaitDialog()
    }

    fun hideWaitDialog() {
        (activity as? CreateStickerActivity)?.hideWaitDialog()
    }
}
