/*
 * Callback through which the outline toolbar reports a picked border size or color.
 */
package com.pellano.besticky.ui.screen_create_sticker.outline

interface OnOutlineToolbarListener {

    fun onChangeSize(size: Int)

    fun onChangeColor(colorInd: Int)

}
