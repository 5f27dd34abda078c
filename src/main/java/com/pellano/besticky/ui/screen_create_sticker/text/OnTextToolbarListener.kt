/*
 * Adds text-styling callbacks to the toolbar listener, each passing the chosen color, background,
 * font or alignment index.
 */
package com.pellano.besticky.ui.screen_create_sticker.text

import com.pellano.besticky.ui.screen_create_sticker.OnToolbarListener

interface OnTextToolbarListener : OnToolbarListener {
    fun onChangeColor(colorInd: Int)
    fun onChangeBackgroundColor(colorInd: Int)
    fun onChangeFont(fontInd: Int)
    fun onChangeAlign(alignInd: Int)
}
