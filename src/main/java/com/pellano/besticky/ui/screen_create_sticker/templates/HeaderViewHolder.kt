/*
 * Fills a pack header view once, in the constructor, with the pack title, a plural-aware count of
 * its stickers and its description. Nothing rebinds it later, so each holder stays tied to one
 * pack.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellano.besticky.R
import com.pellano.besticky.database.data.PackTemplate

class HeaderViewHolder (view: View, pack: PackTemplate) :
    RecyclerView.ViewHolder(view){
    init {
        view.findViewById<TextView>(R.id.title).text = pack.title
        view.findViewById<TextView>(R.id.counter).text = view.resources
            .getQuantityString(R.plurals.item_header_counter_stickers, pack.stickers.size, pack.stickers.size)
        view.findViewById<TextView>(R.id.description).text = pack.description
    }
}
