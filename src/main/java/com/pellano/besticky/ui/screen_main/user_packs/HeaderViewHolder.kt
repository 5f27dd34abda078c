/*
 * Holds a header row: init looks up the author and counter views once, and setData fills them.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val authorView: TextView
    val counterView: TextView
    fun setData(author : String, count: Int) {
        authorView.text = author
        // count is passed twice, once to pick the plural form and once as the format argument.
        counterView.text = itemView.resources.getQuantityString(R.plurals.item_header_counter_stickers,count,count)
    } // end setData

    init {
        authorView = view.findViewById(R.id.author)

        counterView = view.findViewById(R.id.counter)
    } // end Constructor
}
