/*
 * Header row showing a sticker count. The count is passed twice: once to choose the plural form
 * and once to fill the number into the text.
 */
package com.pellano.besticky.ui.screen_main.prepared

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val counterView = view.findViewById<TextView>(R.id.counter)!!

    fun setData(count: Int) {
        counterView.text = itemView.resources.getQuantityString(R.plurals.item_header_counter_stickers, count, count)
    }
}
