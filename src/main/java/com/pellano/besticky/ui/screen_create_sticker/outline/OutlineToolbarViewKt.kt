@file:JvmName("OutlineToolbarViewKt")

package com.pellano.besticky.ui.screen_create_sticker.outline

import com.pellano.besticky.getBorderColors

/**
 * Unknown colors map to index 0; with duplicates, the first match wins.
 */
fun getIndexByColor(color: Int): Int {
    getBorderColors().forEachIndexed { index, i ->
        if (i == color) {
            return index
        }
    }
    return 0
}
