/*
 * Finds a border color's position in borderColors, falling back to position 0 when the color is
 * absent.
 */
@file:JvmName("OutlineToolbarViewKt")

package com.pellano.besticky.ui.screen_create_sticker.outline

import com.pellano.besticky.borderColors

fun getIndexByColor(color: Int): Int {
    borderColors.forEachIndexed { index, i ->
        if (i == color) {
            return index
        }
    }
    return 0
}
