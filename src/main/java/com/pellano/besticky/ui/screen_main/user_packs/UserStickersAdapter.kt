/*
 * Lists a pack's stickers from a live Realm result sorted by id descending, with autoUpdate and
 * updateOnModification on, so edits redraw the list. Row 0 is always a header. A non-animated pack
 * with fewer than MAX_STICKER_COUNT stickers also gets a NEW row at position 1, and its stickers
 * start at position 2. In every other case the stickers start at position 1. getItemCount,
 * getItemViewType and onBindViewHolder must agree on this offset, or positions map to the wrong
 * sticker.
 */
package com.pellano.besticky.ui.screen_main.user_packs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.database.data.Sticker
import com.pellano.besticky.database.data.StickerPack
import com.pellano.besticky.utilities.OnItemClickListener
import io.realm.RealmRecyclerViewAdapter
import io.realm.Sort

const val HEADER=1
const val NEW=2
const val OTHER=3

/**
 * Non-animated packs show the NEW row only while they hold fewer than this many stickers.
 */
const val MAX_STICKER_COUNT = 29

class UserStickersAdapter(private val pack: StickerPack, private val cardSize: Int, private val listener: OnItemClickListener) : RealmRecyclerViewAdapter<Sticker, RecyclerView.ViewHolder>(
    pack.stickers.sort("id", Sort.DESCENDING), true, true
) {

    fun getCurrentPack(): StickerPack {
        return pack
    }

    override fun getItemCount(): Int {
        // Adds one row for the header, plus one for the NEW row when the pack is not animated and
        // below the limit; for example, 5 stickers give 7 rows and 29 give 30.
        return if(pack.isAnimated) super.getItemCount()+1 else if(super.getItemCount() < MAX_STICKER_COUNT) super.getItemCount()+2 else super.getItemCount()+1
    }

    override fun getItemViewType(position: Int): Int {
        return if(pack.isAnimated){
            when (position) {
                0 -> HEADER
                else -> OTHER
            }
        }else if (position == 0)
            HEADER
        else if(position == 1 && super.getItemCount() < MAX_STICKER_COUNT)
            NEW
        else
            OTHER
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (position == 0){
            try {
                (holder as HeaderViewHolder).setData(pack.publisher, super.getItemCount())
            } catch(illegalException :IllegalStateException){
                // If reading the header data throws IllegalStateException, the header shows an
                // error string instead, and when no stickers remain the listener gets the id
                // "error_occured_deleted".
                if(super.getItemCount() == 0){
                    listener.onItemClick("error_occured_deleted")
                }
                (holder as HeaderViewHolder).setData(holder.itemView.context.getString(R.string.dialog_message_error_export), super.getItemCount())
                illegalException.printStackTrace()
            }

        } else if(super.getItemCount() < MAX_STICKER_COUNT){
            if (!pack.isAnimated){
                if(position > 1) {
                    (holder as StickerViewHolder).setSticker(
                        getItem(position - 2)
                    )
                }
            } else{
                (holder as StickerViewHolder).setSticker(getItem(position - 1))
            }
        } else if(position > 0){
            (holder as StickerViewHolder).setSticker(getItem(position - 1))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            HEADER -> {
                val itemView = inflater.inflate(R.layout.item_sticker_pack_header, parent, false)
                HeaderViewHolder(itemView)
            }
            NEW -> {
                val itemView = inflater.inflate(R.layout.item_new_sticker, parent, false)
                // The NEW row receives the whole pack, while sticker rows receive only the pack
                // id.
                NewViewHolder(itemView, cardSize, pack, listener)
            }
            else -> {
                val itemView = inflater.inflate(R.layout.item_sticker_template, parent, false)
                StickerViewHolder(itemView, cardSize, pack.id, listener)
            }
        }
    }
}
