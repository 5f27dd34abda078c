/*
 * Makes the item at position 0 span every column of the grid, while each other item takes a single
 * column.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import androidx.recyclerview.widget.GridLayoutManager

class ColumnSpanSizeLookup(private val columns: Int) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if(position == 0)  columns else 1
    }
}
