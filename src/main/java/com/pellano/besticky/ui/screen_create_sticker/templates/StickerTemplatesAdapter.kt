/*
 * Feeds a pack's sticker templates into a grid, sorted by descending priority, with one header row
 * in front. The Realm results are live, so the list refreshes as templates are added, removed or
 * modified. Position 0 is always the header, which HeaderViewHolder builds from the pack. Every
 * other position maps to sticker index position minus one.
 */
package com.pellano.besticky.ui.screen_create_sticker.templates

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pellano.besticky.R
import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.database.data.StickerTemplate
import com.pellano.besticky.utilities.OnItemClickListener
import io.realm.RealmRecyclerViewAdapter
import io.realm.Sort

/**
 * The two true arguments enable automatic updates, including updates when existing objects are
 * modified.
 */
@Suppress("RedundantValueArgument")
class StickerTemplatesAdapter(
    val pack: PackTemplate,
    private val cardSize: Int,
    private val listener: OnItemClickListener
) : RealmRecyclerViewAdapter<StickerTemplate, RecyclerView.ViewHolder>(
    pack.stickers.sort("priority", Sort.DESCENDING),
    true,
    true
) {
    /**
     * Counts the header as well, so a pack with 5 stickers yields 6 rows.
     */
    override fun getItemCount(): Int {
        return super.getItemCount() + 1
    }

    /**
     * Shifts Realm change notifications by one so that they hit the adapter positions of the
     * stickers rather than the header.
     */
    override fun dataOffset(): Int {
        // Data items follow the header row.
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            FIRST
        } else {
            OTHER
        }
    }

    /**
     * The header gets its pack at creation and needs no binding. Position 3, for example, binds
     * sticker index 2.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position != 0) {
            val vh = holder as StickerTemplateViewHolder
            vh.setTemplateSticker(getItem(position - 1))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == FIRST) {
            val view = inflater.inflate(R.layout.item_template_header, parent, false)
            HeaderViewHolder(view, pack)
        } else {
            val view = inflater.inflate(R.layout.item_sticker_template, parent, false)
            StickerTemplateViewHolder(view, cardSize, listener)
        }
    }
}

/**
 * View type codes for the header and sticker rows; the two only need to differ.
 */
const val FIRST = 1
const val OTHER = 2
